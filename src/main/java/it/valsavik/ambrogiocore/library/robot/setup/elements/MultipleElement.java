package it.valsavik.ambrogiocore.library.robot.setup.elements;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import it.valsavik.ambrogiocore.library.robot.setup.MenuManager;

import java.util.ArrayList;

/**
 * Multiple choice element: its children are options, each on or off. While the rows load,
 * MenuManager.menuGetField appends each option's (id, sel) pair to "multipleList"; a tap flips the
 * option on the robot and in that list, and checked rows are highlighted.
 */
public class MultipleElement extends MenuElement {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list must exist before the rows load; a new load starts it again.
        if (elementInfo != null) {
            elementInfo.putByteArray("multipleList", new byte[0]);
        }
        super.onCreate(savedInstanceState);
        adapter = new MultipleAdapter(getActivity(), elements);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View elementView = super.onCreateView(inflater, container, savedInstanceState);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                byte optionId = ((Bundle) parent.getItemAtPosition(position)).getByte("id");
                boolean sel = !isChecked(optionId);
                if (MenuManager.menuMultipleSet(id, optionId, (byte) (sel ? 1 : 0))) {
                    setChecked(optionId, sel);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        return elementView;
    }

    /**
     * The pairs are [row_id, sel, row_id, sel, ...].
     */
    private boolean isChecked(byte optionId) {
        byte[] pairs = elementInfo.getByteArray("multipleList");
        for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2) {
            if (pairs[i] == optionId) return pairs[i + 1] != 0;
        }
        return false;
    }

    private void setChecked(byte optionId, boolean sel) {
        byte[] pairs = elementInfo.getByteArray("multipleList");
        for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2) {
            if (pairs[i] == optionId) pairs[i + 1] = (byte) (sel ? 1 : 0);
        }
        elementInfo.putByteArray("multipleList", pairs);
    }

    private class MultipleAdapter extends ElementsAdapter {

        MultipleAdapter(Context context, ArrayList<Bundle> elements) {
            super(context, elements);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            stylizeView((ViewGroup) row, getContext(), isChecked(getItem(position).getByte("id")));
            return row;
        }
    }
}
