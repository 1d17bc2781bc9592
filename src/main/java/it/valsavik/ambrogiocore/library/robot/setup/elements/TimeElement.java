/*
 * Shows one menu time setting as a label beside a read-only time field, and touching the field
 * opens a time picker. The time is kept as hour and minute bytes in elementInfo and shown in the
 * system's time format. It is sent to MenuManager.menuTimeSet both when the view is built and
 * after each pick. onCreate must run before onCreateView, which uses the formatter that onCreate
 * makes.
 */
package it.valsavik.ambrogiocore.library.robot.setup.elements;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import it.valsavik.ambrogiocore.library.robot.setup.MenuManager;
import it.valsavik.ambrogiocore.library.utility.Utils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Time picker element
 */
public class TimeElement extends ElementFragment{

    private EditText time;
    /**
     * Follows the device's time format settings, 12 or 24 hour, and is set in onCreate.
     */
    private DateFormat formatter;

    public TimeElement(){
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        formatter = android.text.format.DateFormat.getTimeFormat(getContext().getApplicationContext());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Context context = getActivity();
        BaseView view = (BaseView) super.onCreateView(inflater, container, savedInstanceState);

        RelativeLayout base = new RelativeLayout(context);
        // ELEMENT_HEIGHT comes from the base fragment and is converted from dp to pixels.
        base.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dps2pixels(ELEMENT_HEIGHT, getActivity())));

        view.postOnBody(base);

        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        rows.setWeightSum(100f);
        rows.setGravity(Gravity.CENTER);

        base.addView(rows);

        RelativeLayout timeContainer = new RelativeLayout(getActivity());
        timeContainer.setLayoutParams(new LinearLayout.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0, 100f));
        stylizeView(timeContainer, getActivity());

        LinearLayout timeRow = new LinearLayout(getActivity());
        timeRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        timeRow.setWeightSum(100f);
        timeRow.setOrientation(LinearLayout.HORIZONTAL);

        timeContainer.addView(timeRow);

        TextView timeText = new TextView(context);
        timeText.setLayoutParams(new LinearLayout.LayoutParams(0, AbsListView.LayoutParams.MATCH_PARENT, 50f));
        timeText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        timeText.setText(name);

        timeRow.addView(timeText);

        RelativeLayout timeValueWrapper = new RelativeLayout(getActivity());
        timeValueWrapper.setLayoutParams(new LinearLayout.LayoutParams(0, AbsListView.LayoutParams.MATCH_PARENT,  50f));
        timeValueWrapper.setGravity(Gravity.CENTER);

        timeRow.addView(timeValueWrapper);

        time = new EditText(getActivity());
        time.setLayoutParams(new RelativeLayout.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // Shows the current time first; the stored time set below replaces it at once.
        time.setText(formatter.format(new Date()));

        //Set time from element info
        int hour = elementInfo.getByte("hour");
        int minute = elementInfo.getByte("minute");
        // Hour and minute become milliseconds for Utils.dateSinceStartDate. For example, 7:30
        // gives (25200 + 1800) * 1000 = 27,000,000 ms.
        time.setText(formatter.format(Utils.dateSinceStartDate((hour * 60 * 60 + minute * 60)*1000)));

        // Each build of the view sends the stored time to MenuManager, even when it has not
        // changed.
        MenuManager.menuTimeSet(getContext(), id, elementInfo);

        time.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the down event opens the picker, so one touch opens one dialog and not one
                // per move or up event.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    final EditText label = time;
                    new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Picked values fit in a byte, with hours 0 to 23 and minutes 0 to 59.
                            // Storing them makes the next dialog open at this time.
                            elementInfo.putByte("hour", (byte)hourOfDay);
                            elementInfo.putByte("minute",(byte)minute);
                            label.setText(formatter.format(Utils.dateSinceStartDate((hourOfDay * 60 * 60 + minute * 60)*1000)));

                            MenuManager.menuTimeSet(getContext(), id, elementInfo);
                        }
                    }, elementInfo.getByte("hour"), elementInfo.getByte("minute"), android.text.format.DateFormat.is24HourFormat(context)).show();
                }
                // Returning false passes the event on to the EditText's own touch handling.
                return false;
            }
        });

        // Not focusable, so the field cannot be typed into and the time changes only through the
        // picker.
        time.setFocusable(false);
        timeValueWrapper.addView(time);

        rows.addView(timeContainer);

        return view;
    }
}
