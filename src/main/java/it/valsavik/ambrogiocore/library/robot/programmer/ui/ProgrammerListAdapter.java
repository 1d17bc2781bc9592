package it.valsavik.ambrogiocore.library.robot.programmer.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.library.robot.programmer.ProgrammerQueue;

/**
 * The rows of a programmer queue's steps: each step's colour, its label and its state. Without a
 * queue the list is empty.
 */
public class ProgrammerListAdapter extends BaseAdapter {

    /**
     * Step colours, in step order, again from the first after the last.
     */
    private static final int[] COLORS = {0xFF2E7D32, 0xFF1565C0, 0xFFEF6C00, 0xFF6A1B9A, 0xFF00838F, 0xFFAD1457};

    private static final int[] STATE_TEXTS = {R.string.step_waiting, R.string.step_running, R.string.step_done,
            R.string.step_failed, R.string.step_not_found};

    private ProgrammerQueue queue;
    private final Context context;
    private int rowHeight;

    public ProgrammerListAdapter(ProgrammerQueue queue, Context context) {
        this.queue = queue;
        this.context = context;
    }

    /**
     * A height of 0 or less leaves the rows their own height.
     */
    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
        notifyDataSetChanged();
    }

    public void updateWithQueue(ProgrammerQueue queue) {
        this.queue = queue;
        notifyDataSetChanged();
    }

    public int getStepColor(int step) {
        return COLORS[step % COLORS.length];
    }

    @Override
    public int getCount() {
        return queue == null ? 0 : queue.count();
    }

    @Override
    public Object getItem(int position) {
        return queue.objectAtIndex(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_programmer_step, parent, false);
        }
        if (rowHeight > 0) {
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
        }

        convertView.findViewById(R.id.ac_row_color).setBackgroundColor(getStepColor(position));
        ((TextView) convertView.findViewById(R.id.ac_row_text)).setText(queue.objectAtIndex(position).getLabel());

        int state = queue.getStepState(position);
        TextView stateText = (TextView) convertView.findViewById(R.id.ac_row_state);
        stateText.setText(STATE_TEXTS[state]);
        stateText.setTextColor(state == ProgrammerQueue.STEP_FAILED ? Color.RED : Color.GRAY);
        return convertView;
    }
}
