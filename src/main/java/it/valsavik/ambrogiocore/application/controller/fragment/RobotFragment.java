/*
 * Shows one connected robot and its action menu, and owns the client link to it. onCreateView
 * builds the client from the arguments and connects to the given address, with the host activity
 * as connection listener; only the Bluetooth type creates a client. Once connected, through
 * deviceConnected or on resume, the robot is identified and saved, the header and menu are filled,
 * and a routine may be started for its program id. Menu taps open the drive, programmer, setup or
 * manual activities, or go to the routine. onPause stops the routine, and onDestroy disconnects
 * and drops the client.
 */
package it.valsavik.ambrogiocore.application.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.controller.DriveActivity;
import it.valsavik.ambrogiocore.application.controller.ManualActivity;
import it.valsavik.ambrogiocore.application.controller.ProgrammerActivity;
import it.valsavik.ambrogiocore.application.controller.SetupActivity;
import it.valsavik.ambrogiocore.application.controller.routine.CommunicationBoxRoutine;
import it.valsavik.ambrogiocore.application.controller.routine.Routine;
import it.valsavik.ambrogiocore.application.model.manuals.ManualsResourceManager;
import it.valsavik.ambrogiocore.application.model.robots.Robot;
import it.valsavik.ambrogiocore.application.model.robots.RobotMenuItem;
import it.valsavik.ambrogiocore.application.model.robots.RobotsResourceManager;
import it.valsavik.ambrogiocore.application.view.RobotMenuList;
import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.communication.ConnectionListener;
import it.valsavik.ambrogiocore.library.communication.bluetooth.BluetoothSPP;
import it.valsavik.ambrogiocore.library.robot.commons.FirmwareManager;
import it.valsavik.ambrogiocore.library.robot.commons.ImageManager;
import it.valsavik.ambrogiocore.library.robot.commons.PacketManager;
import it.valsavik.ambrogiocore.library.robot.programmer.memory.RobotRecognizer;
import it.valsavik.ambrogiocore.library.utility.ListViewUtility;

import java.util.List;

public class RobotFragment extends Fragment implements RobotMenuList.OnMenuItemClickListener, Routine.RoutineListener, ImageManager.ImageRobotListener {

    /**
     * Connection type passed to newInstance; it is the only type initConnection turns into a
     * client.
     */
    public static final int BLUETOOTH_CONNECTION_TYPE = 3000;

    private static final String CONNECTION_TYPE_KEY = "_TYPE_";
    private static final String CONNECTION_ADDRESS_KEY = "_ADDRESS_";

    /**
     * Null until initBluetoothConnection runs, and null again after onDestroy.
     */
    private Client connection;
    private Robot robot;
    private Routine routine;

    // UI
    private ImageView image;
    private TextView name;
    private TextView model;
    private TextView revision;
    private RobotMenuList menu;
    private OnDeviceStatusListener mDeviceStatusListener;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment RobotFragment.
     */
    public static RobotFragment newInstance(int type, String addressOrDevice) {
        // Type and address go into the arguments bundle, which the framework keeps across fragment
        // recreation; initConnection reads them back.
        Bundle args = new Bundle();
        args.putInt(CONNECTION_TYPE_KEY, type);
        args.putString(CONNECTION_ADDRESS_KEY, addressOrDevice);
        RobotFragment fragment = new RobotFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_robot, container, false);

        // UI
        image = (ImageView) view.findViewById(R.id.ac_robot_image);
        name = (TextView) view.findViewById(R.id.ac_robot_name);
        model = (TextView) view.findViewById(R.id.ac_robot_model);
        revision = (TextView) view.findViewById(R.id.ac_robot_revision);
        menu = (RobotMenuList) view.findViewById(R.id.ac_menu_list);

        // A blank robot record; analyzeRobot either fills it or swaps in a stored one with the
        // same address.
        robot = new Robot();

        initConnection();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Does work only when the link is already up; otherwise filling the screen waits for
        // deviceConnected.
        if (connection != null && connection.isConnected()) {

            ImageManager.getInstance(getContext()).setImageRobotListener(this);

            if (robot == null) {
                // recognize robot programid and revision and save it to local db
                analyzeRobot();
            }

            // update ui
            updateUI();

            if (routine == null) {
                // setup the current robot routine
                initRoutine();
            }
        }


    }

    @Override
    public void onDestroy() {

        // The listener removed here is the same host activity that initConnection added, cast the
        // same way.
        if (connection != null) {
            connection.removeConnectionListener((ConnectionListener) getActivity());
            connection.disconnect();
            connection = null;
        }

        stopRoutine();

        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement OnDeviceStatusListener, and a failed cast is rethrown with a
        // clearer message. initBluetoothConnection needs this field, and onAttach runs before
        // onCreateView.
        try {
            mDeviceStatusListener = (OnDeviceStatusListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDeviceStatusListener");
        }
    }



    private void initConnection() {

        int caseType = getArguments().getInt(CONNECTION_TYPE_KEY);
        String address = getArguments().getString(CONNECTION_ADDRESS_KEY);

        // Any type other than BLUETOOTH_CONNECTION_TYPE leaves connection unset.
        switch (caseType) {
            case BLUETOOTH_CONNECTION_TYPE:
                initBluetoothConnection();
                break;
            default:
                break;
        }


        // A null address skips connecting, although the client still exists for the Bluetooth
        // type.
        if (address != null) {
            // The cast requires the host activity to implement ConnectionListener; otherwise it
            // throws ClassCastException.
            connection.addConnectionListener((ConnectionListener) getActivity());
            connection.connect(address);
        }

    }

    private void initBluetoothConnection() {

        BluetoothSPP bt = new BluetoothSPP(getContext().getApplicationContext());

        // setup bluetooth env
        bt.setupService();
        bt.setDeviceTarget(false);
        bt.setService((byte) 0x80);

        // If Bluetooth is switched off it is turned on. If the device has none, the host is told
        // BLUETOOTH_UNAVAILABLE. The client is kept either way.
        if(bt.isBluetoothAvailable()){
            if(!bt.isBluetoothEnabled()){
                bt.enable();
            }
        } else {
            mDeviceStatusListener.onDeviceStatus(OnDeviceStatusListener.BLUETOOTH_UNAVAILABLE);
        }

        connection = bt;

    }

    private void analyzeRobot() {

        String address = connection.getConnectedDeviceAddress();
        // Robot.find with the "address = ?" clause looks up records for this device. Reusing the
        // first match makes the save below update that record instead of adding another.
        List<Robot> existingRobotsByAddress = Robot.find(Robot.class, "address = ?", address);

        if (existingRobotsByAddress.size() > 0) {
            robot = existingRobotsByAddress.get(0);
        }

         // try to recognize programid and revision of current robot if is in Main state and is supported by ambrogiocore protocol
        RobotRecognizer recognizer = new RobotRecognizer(connection, getActivity());
        // getProgramId writes the id into this one-element array and returns whether the robot is
        // in boot.
        byte[] programid = new byte[1];
        boolean isInBoot = recognizer.getProgramId(programid);

        robot.programid = programid[0];

        // The revision is read only outside boot; in boot it is stored as 0 and shown as "r0".
        if (!isInBoot) {
            robot.revision = recognizer.getRevision();
        } else {
            robot.revision = 0;
        }


        robot.address = address;
        robot.save();
    }

    private void updateUI() {

        // All view changes are posted to the main thread, so the caller's thread does not matter.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                createRobotMenu();

                image.setImageBitmap(ImageManager.getInstance(getActivity()).getImageDrawable((byte) robot.programid));
                model.setText(PacketManager.getInstance(getActivity()).getRobotModel((byte) robot.programid));
                // For example, revision 12 shows as "r12"; the name field is then cleared and
                // hidden.
                revision.setText("r" + robot.revision);
                name.setText("");
                name.setVisibility(View.GONE);
            }
        });

    }


    private void initRoutine() {

        // Stopping first ensures at most one routine runs, even when this is called again after a
        // reconnect.
        stopRoutine();

        // Only program id -51 has a routine; any other id leaves routine null, so no routine runs.
        switch (robot.programid) {
            case -51:
                routine = new CommunicationBoxRoutine(getActivity(), connection, robot, this);
                break;
            default:
                break;
        }


        if (routine != null) {
            routine.start();
        }

    }

    /**
     * Does nothing when no routine exists. Setting the field to null lets onResume and initRoutine
     * start a fresh one.
     */
    private void stopRoutine() {
        if (routine != null) {
            routine.stop();
            routine = null;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The routine and the image listener stop on pause, and onResume starts them again if
        // still connected.
        stopRoutine();
        ImageManager.getInstance(getContext()).removeImageRobotListener(this);
    }

    private void createRobotMenu() {

        // A NullPointerException anywhere in this block stops the menu setup at that point without
        // an error, for example when the catalog has no entry for the program id.
        try {
            RobotsResourceManager robotsResourceManager = RobotsResourceManager.instance(getActivity());
            // Menu actions come from the catalog entry for the program id; "read" is added only
            // when a manual model exists for that id.
            List<RobotMenuItem> items = robotsResourceManager.getRobotByProgramID((byte) robot.programid).getActions();

            ManualsResourceManager manualsResourceManager = ManualsResourceManager.instance(getActivity());
            if (manualsResourceManager.getModelByProgramId((byte)robot.programid) != null) {
                items.add(new RobotMenuItem("read"));
            }

            menu.setMenuItems(items);
            menu.setMenuItemClickListener(this);
            menu.setUpdateAvailable(false);
            // The update flag is set only when the stored revision is below FirmwareManager's
            // revision for the program id, e.g. 3 against 5; equal or higher leaves it false.
            if (robot.revision < FirmwareManager.getInstance(getActivity()).getFirmwareRevision((byte) robot.programid))
                menu.setUpdateAvailable(true);

            // The list height is set from its rows, using the normal row height.
            ListViewUtility.setListViewHeightBasedOnChildren(menu.getList(), getResources().getDimensionPixelSize(R.dimen.ac_row_normal_height));

        } catch (NullPointerException e) {}

    }

    /**
     * Public entry for the host once the link is up. It registers for image-not-found callbacks,
     * identifies and saves the robot, fills the UI, then starts the routine. The order matters
     * because the UI and the routine both read the robot's program id.
     */
    public void deviceConnected() {

        ImageManager.getInstance(getContext()).setImageRobotListener(this);

        analyzeRobot();
        updateUI();
        initRoutine();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void handleResult(Routine sender, String action, Object params) {

        // Only results from a CommunicationBoxRoutine are examined, and "cb_status" takes no
        // action.
        if (sender instanceof CommunicationBoxRoutine) {

            switch (action) {
                case "cb_status":
                    break;
                default:
                    break;
            }


        }

    }

    @Override
    public void onMenuItemClick(int position, RobotMenuItem item) {

        // Built-in actions open an activity with the shared client and robot, and "read" needs
        // only the robot. Every other action goes to the running routine as a "menu" message, so
        // it depends on initRoutine having created one.
        switch (item.getAction()) {
            case "drive":
                DriveActivity.startActivityForResult(this.getActivity(), connection, robot);
                break;
            case "update":
                ProgrammerActivity.startActivityForResult(this.getActivity(), connection, robot);
                break;
            case "setup":
                SetupActivity.startActivityForResult(this.getActivity(), connection, robot);
                break;
            case "read":
                ManualActivity.startActivityForResult(this.getActivity(), robot);
                break;
            default:
                routine.postMessage("menu", item);
                break;
        }

    }

    @Override
    public void onRobotImageNotFound() {
        // Called through ImageManager when no image exists for the robot; it asks the user to
        // update the catalog.
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setMessage(R.string.update_catalog_alert)
                .setPositiveButton(R.string.ok, null).create();

        alertDialog.show();
    }


    /**
     * Host activities must implement this, and onAttach enforces it. BLUETOOTH_UNAVAILABLE is the
     * only status this fragment sends.
     */
    public interface OnDeviceStatusListener {

        int BLUETOOTH_UNAVAILABLE = -1;

        void onDeviceStatus(int status);
    }
}
