/*
 * Edits the name of a stored robot. The robot is loaded by the id in the intent extra and shown in
 * a text field. Save writes the new name, returns RESULT_OK and closes. Cancel, or leaving any
 * other way, returns RESULT_CANCELED.
 */
package it.valsavik.ambrogiocore.application.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.model.robots.Robot;

public class RenameRobotActivity extends Activity implements View.OnClickListener {

    public static final String ROBOT_ID_PARAM = "robot_id_param";
    public static final int REQUEST_CODE = 783;
    private EditText nameText;
    private Button saveButton;
    private Button cancelButton;
    private Robot robot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_robot);

        // Set first, so the back button or any exit other than save reports a cancel.
        setResult(Activity.RESULT_CANCELED);

        nameText = (EditText) findViewById(R.id.ac_robot_rename_edit_text);
        saveButton = (Button) findViewById(R.id.ac_save_button);
        cancelButton = (Button) findViewById(R.id.ac_cancel_button);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        if (getIntent().hasExtra(ROBOT_ID_PARAM)) {
            // The int id is widened to long for findById. Its default of 0 is never used, because
            // hasExtra was checked just before.
            int robotId = getIntent().getIntExtra(ROBOT_ID_PARAM,0);
            robot = Robot.findById(Robot.class, (long) robotId);
            nameText.setText(robot.name);
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by object identity against the views found in onCreate.
        if (v == saveButton) {
            robot.name = nameText.getText().toString();
            robot.save();
            setResult(Activity.RESULT_OK);
            finish();
        } else if (v == cancelButton) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
}
