/*
 * Builds a two-row editor for a cycle's start and stop times, each held in elementInfo as seconds
 * since midnight under "startTime" and "stopTime". onCreate prepares a locale time formatter, and
 * onCreateView uses it to show both stored values, so onCreate must run first. Touching either
 * field opens a TimePickerDialog preset to the stored time. Choosing a time writes the new seconds
 * back into the bundle, refreshes that field and sends the whole bundle with this element's id to
 * MenuManager.menuCycleSet.
 */
package it.valsavik.ambrogiocore.library.robot.setup.elements;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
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
import java.util.Calendar;

public class CycleElement extends ElementFragment {

    /**
     * Formats a Date as a time of day, following the device's locale and 12/24-hour setting; it is
     * built in onCreate.
     */
    private DateFormat formatter;
    /**
     * The two time fields are kept as members so the picker callbacks update the same views that
     * were built here.
     */
    private EditText cycleStart, cycleStop;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        formatter = android.text.format.DateFormat.getTimeFormat(getContext().getApplicationContext());

    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final Context context = getActivity();
        // The cast relies on ElementFragment.onCreateView, which always creates and returns a
        // BaseView.
        final BaseView view = (BaseView) super.onCreateView(inflater, container, savedInstanceState);

        //dichiaro layout base
        RelativeLayout base = new RelativeLayout(context);
        // The height is twice ELEMENT_HEIGHT (2 × 80 = 160) run through Utils.dps2pixels, because
        // this element stacks two rows where DateElement has one.
        base.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 2*Utils.dps2pixels(ELEMENT_HEIGHT, getActivity())));

        // Posting before the rows are built works: BaseView keeps the reference and adds it to its
        // body once attached, and the rows added below still appear because they go into this same
        // object.
        view.postOnBody(base);

        //layout con righe ciclo
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // With a weight sum of 100, each row's weight of 50 gives it half of the height.
        rows.setWeightSum(100);
        rows.setGravity(Gravity.CENTER);

        base.addView(rows);


        //riga start
        RelativeLayout startContainer = new RelativeLayout(getActivity());
        // Zero height plus weight 50 lets the vertical LinearLayout size the row from its weight
        // alone.
        startContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                50));

        stylizeView(startContainer, getActivity());

        final LinearLayout start = new LinearLayout(getActivity());
        start.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        start.setWeightSum(100);
        start.setOrientation(LinearLayout.HORIZONTAL);


        startContainer.addView(start);

        //label Start
        TextView startText = new TextView(context);
        // The label and the value wrapper each take weight 50 of 100, which splits the row's width
        // in half.
        startText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 50));

        startText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        startText.setText("Start: ");

        start.addView(startText);

        //wrap per campo orario
        RelativeLayout startValueWrapper = new RelativeLayout(getActivity());
        startValueWrapper.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 50));
        startValueWrapper.setGravity(Gravity.CENTER);

        start.addView(startValueWrapper);

        cycleStart = new EditText(getActivity());
        cycleStart.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The stored seconds are widened to long and multiplied by 1000 to give milliseconds. For
        // example, 08:30 is 30600 s, which becomes 30600000 ms.
        cycleStart.setText(formatter.format(Utils.dateSinceStartDate(elementInfo.getInt("startTime")*1000L)));
        // The dialog opens on ACTION_DOWN only, so the move and up events of the same tap do not
        // open it again.
        cycleStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN) {

                    Calendar calendar = Calendar.getInstance();
                    // The picker starts from the stored time, read again on each touch so it shows
                    // the last choice; a missing key reads as 0.
                    calendar.setTime(Utils.dateSinceStartDate(elementInfo.getInt("startTime") * 1000L));

                    final EditText label = cycleStart;
                    // The dialog's clock follows the device's 12/24-hour setting, matching the
                    // formatter used for the field.
                    new TimePickerDialog(getActivity(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                                    // Seconds since midnight: 08:30 gives 8 × 3600 + 30 × 60 =
                                    // 30600. The largest value, 23:59, is 86340, and 86340 × 1000
                                    // = 86340000 ms still fits an int for the conversion below.
                                    int start_time = hourOfDay * 60 * 60 + minute * 60;
                                    elementInfo.putInt("startTime", start_time);
                                    label.setText(formatter.format(Utils.dateSinceStartDate(start_time*1000)));
                                    // The whole bundle is sent, so the current stop time goes
                                    // along unchanged with the new start time.
                                    MenuManager.menuCycleSet(getContext(), id, elementInfo);

                                }
                            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(getContext())).show();
                }


                // Returning false leaves the event unconsumed, so the EditText still handles the
                // touch itself.
                return false;
            }
        });
        // Not focusable, so the field takes no typed input and the dialog is the only way to
        // change the time.
        cycleStart.setFocusable(false);
        startValueWrapper.addView(cycleStart);

        rows.addView(startContainer);

        //riga stop
        RelativeLayout stopContainer = new RelativeLayout(getActivity());
        stopContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                50));

        stylizeView(stopContainer, getActivity());

        final LinearLayout stop = new LinearLayout(getActivity());
        stop.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        stop.setWeightSum(100);
        stop.setOrientation(LinearLayout.HORIZONTAL);

        stopContainer.addView(stop);

        //label stop
        TextView stopText = new TextView(context);
        stopText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 50));

        stopText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        stopText.setText("Stop: ");

        stop.addView(stopText);

        //wrap per campo orario
        RelativeLayout stopValueWrapper = new RelativeLayout(getActivity());
        stopValueWrapper.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 50));
        stopValueWrapper.setGravity(Gravity.CENTER);

        stop.addView(stopValueWrapper);

        cycleStop = new EditText(getActivity());
        cycleStop.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Same seconds-to-milliseconds conversion as the start field, read from "stopTime"
        // instead.
        cycleStop.setText(formatter.format(Utils.dateSinceStartDate(elementInfo.getInt("stopTime")*1000L)));
        cycleStop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN) {

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(Utils.dateSinceStartDate(elementInfo.getInt("stopTime")*1000L));
                    // Logs the hour and minute the picker will open on, under the tag "CYCLE: STOP
                    // ".
                    Log.d("CYCLE: STOP ", String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + " " + String.valueOf(calendar.get(Calendar.MINUTE)));

                    final EditText label = cycleStop;
                    new TimePickerDialog(getActivity(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {


                                    // Same seconds formula as the start time; 17:45 gives 17 ×
                                    // 3600 + 45 × 60 = 63900.
                                    int stop_time = hourOfDay * 60 * 60 + minute * 60;
                                    elementInfo.putInt("stopTime",stop_time);
                                    label.setText(formatter.format(Utils.dateSinceStartDate(stop_time*1000)));
                                    // Sends the bundle with the new stop time and the unchanged
                                    // start time.
                                    MenuManager.menuCycleSet(getContext(), id, elementInfo);

                                }
                            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(getContext())).show();
                }
                return false;
            }
        });
        cycleStop.setFocusable(false);
        stopValueWrapper.addView(cycleStop);

        rows.addView(stopContainer);

        return view;
    }

}
