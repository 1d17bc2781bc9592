package it.valsavik.ambrogiocore.library.robot.setup.elements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import it.valsavik.ambrogiocore.library.robot.setup.MenuManager;

/**
 * Single choice element: its children are the options, the selected one highlighted by
 * "singleSelectedId". A tap sets that option on the robot and goes back to the parent menu, whose
 * row then shows the new "singleLabel".
 */
public class SingleElement extends MenuElement {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View elementView = super.onCreateView(inflater, container, savedInstanceState);

        // A tap selects the option instead of opening it.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                Bundle option = (Bundle) parent.getItemAtPosition(position);
                byte optionId = option.getByte("id");
                // On a refusal the old choice stays highlighted.
                if (MenuManager.menuSingleSet(id, optionId)) {
                    elementInfo.putByte("singleSelectedId", optionId);
                    elementInfo.putString("singleLabel", option.getString("name"));
                    adapter.notifyDataSetChanged();
                    transitionBack();
                }
            }
        });
        return elementView;
    }
}
