/*
 * Builds a one-row editor for a date held in elementInfo as three bytes: "day", "month" counted
 * from 1, and "year" as years after 2000. onCreate prepares a locale date formatter that
 * onCreateView needs to show the value. Touching the field opens a DatePickerDialog on the held
 * date. Each date chosen is written back, shown and sent with this element's id to
 * MenuManager.menuDateSet.
 */
package it.valsavik.ambrogiocore.library.robot.setup.elements;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.valsavik.ambrogiocore.library.robot.setup.MenuManager;
import it.valsavik.ambrogiocore.library.utility.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateElement extends ElementFragment{


    /**
     * Formats a Date in the device's locale date style; it is set in onCreate.
     */
    private DateFormat formatter;
    private EditText date;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        formatter = android.text.format.DateFormat.getDateFormat(getContext().getApplicationContext());
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final Context context = getActivity();
        final BaseView view = (BaseView) super.onCreateView(inflater, container, savedInstanceState);

        //dichiaro layout base
        RelativeLayout base = new RelativeLayout(context);
        // A single row, so the height is one ELEMENT_HEIGHT, unlike the doubled height of
        // CycleElement.
        base.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dps2pixels(ELEMENT_HEIGHT, getActivity())));

        view.postOnBody(base);

        //layout con righe data
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rows.setWeightSum(100);
        rows.setGravity(Gravity.CENTER);

        base.addView(rows);


        //riga data
        RelativeLayout dateContainer = new RelativeLayout(getActivity());
        // Weight 100 out of a sum of 100 gives this only row the full height.
        dateContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                100));

        stylizeView(dateContainer, getActivity());

        final LinearLayout dateRow = new LinearLayout(getActivity());
        dateRow.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dateRow.setWeightSum(100);
        dateRow.setOrientation(LinearLayout.HORIZONTAL);


        dateContainer.addView(dateRow);

        //label nome
        TextView nameText = new TextView(context);
        nameText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 50));

        nameText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // The label is the element's name, read from the bundle in ElementFragment.onCreate.
        nameText.setText(name);

        dateRow.addView(nameText);

        //wrap per campo data
        RelativeLayout dateValueWrapper = new RelativeLayout(getActivity());
        dateValueWrapper.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 50));
        dateValueWrapper.setGravity(Gravity.CENTER);

        dateRow.addView(dateValueWrapper);

        date = new EditText(getActivity());
        date.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The date shown and stored is the one elementInfo holds (the robot's, or the last one
        // picked); today's date only when it holds none.
        final Calendar calendar = Calendar.getInstance();
        // This starts from now, including the time of day; the set(year, month, day) below changes
        // only the date fields.
        calendar.setTime(new Date());
        // Only "day" is checked; "month" and "year" are assumed present with it, and any that is
        // missing reads as 0.
        if (elementInfo.containsKey("day"))
            calendar.set(elementInfo.getByte("year")+2000, elementInfo.getByte("month")-1, elementInfo.getByte("day"));
        date.setText(formatter.format(calendar.getTime()));
        // Normalises the bundle to the date shown; for 15 March 2024 it stores day 15, month 3 and
        // year 24. A byte holds up to 127, so years up to 2127 keep a positive stored value.
        elementInfo.putByte("day", (byte)calendar.get(Calendar.DATE));
        elementInfo.putByte("month", (byte)(calendar.get(Calendar.MONTH) + 1));
        elementInfo.putByte("year", (byte) (calendar.get(Calendar.YEAR)-2000));
        // That date is sent right away, even if the user never opens the picker.
        MenuManager.menuDateSet(getContext(), id, elementInfo);
        date.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A new Calendar is made on each touch and set to the date held, so the picker
                    // opens on the last date chosen.
                    final Calendar calendar = Calendar.getInstance();
                    // There is no setTime here, so the time of day is the current one and only the
                    // date comes from the bundle.
                    calendar.set(elementInfo.getByte("year")+2000, elementInfo.getByte("month")-1, elementInfo.getByte("day"));
                    final EditText label = date;
                    new DatePickerDialog(getActivity(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int day) {
                                    calendar.set(Calendar.YEAR, year);
                                    // The picker's month is counted from 0 like Calendar.MONTH, so
                                    // it is set unchanged and 1 is added only when storing.
                                    calendar.set(Calendar.MONTH, month);
                                    calendar.set(Calendar.DATE, day);

                                    // The date is stored in the same byte layout as when the view
                                    // was built, so the next touch reopens on it.
                                    elementInfo.putByte("day", (byte)calendar.get(Calendar.DATE));
                                    elementInfo.putByte("month", (byte)(calendar.get(Calendar.MONTH) + 1));
                                    elementInfo.putByte("year", (byte) (calendar.get(Calendar.YEAR)-2000));

                                    label.setText(formatter.format(calendar.getTime()));
                                    // Each pick sends the whole updated bundle again.
                                    MenuManager.menuDateSet(getContext(), id, elementInfo);
                                }
                            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
                }
                // Returning false leaves the touch to the EditText as well.
                return false;
            }
        });
        // Not focusable, so nothing can be typed and the dialog is the only way to change the
        // date.
        date.setFocusable(false);
        dateValueWrapper.addView(date);

        rows.addView(dateContainer);

        return view;
    }

}
