/*
 * Shows two tappable TextViews from an inflated layout and keeps one index as the selection. Every
 * tap, and any call to setSelected, goes through one path: store the index, recolour both choices,
 * then tell the listener if the value changed. The chosen item swaps the main and background
 * colours, so it looks inverted against the other.
 */
package it.valsavik.ambrogiocore.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;

/**
 * A selector between two choices, index 0 and 1. The listener hears every change of the selected
 * index with the new and the old value.
 */
public class TwoChoicesWidget extends LinearLayout {

    private TextView[] choices;
    private int selected;
    private OnSelectionChangeListener selectionListener;

    public interface OnSelectionChangeListener {
        void onChange(int newValue, int oldValue);
    }

    public TwoChoicesWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        // The layout has to be inflated into this view before findViewById can find the two
        // choices.
        inflate(context, R.layout.widget_two_choices, this);
        choices = new TextView[]{(TextView) findViewById(R.id.ac_first_choice), (TextView) findViewById(R.id.ac_second_choice)};
        for (int i = 0; i < choices.length; i++) {
            final int index = i;
            choices[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelected(index);
                }
            });
        }
        // The first choice starts selected; refresh runs directly, so no listener hears this
        // initial state.
        selected = 0;
        refresh();
    }

    public void setSelectionListener(OnSelectionChangeListener listener) {
        selectionListener = listener;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * The listener is told only when the index really changes.
     */
    public void setSelected(int index) {
        // The old value is saved before the change so the listener can receive both.
        int old = selected;
        selected = index;
        // Colours are refreshed even when the index is unchanged, so repeating a selection is
        // harmless.
        refresh();
        if (old != index && selectionListener != null) {
            selectionListener.onChange(index, old);
        }
    }

    @SuppressWarnings("deprecation")
    private void refresh() {
        int main = getResources().getColor(R.color.ac_main_color);
        int background = getResources().getColor(R.color.ac_background_color);
        for (int i = 0; i < choices.length; i++) {
            // The selected choice gets the main colour as its background and the background colour
            // as its text; the other choice gets the reverse.
            choices[i].setBackgroundColor(i == selected ? main : background);
            choices[i].setTextColor(i == selected ? background : main);
        }
    }
}
