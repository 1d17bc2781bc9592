/*
 * Acts as the root of a robot setup menu that is walked one screen at a time. onCreate takes the
 * client and robot handed over by newInstance and pairs through AuthUtility if the catalog says
 * the robot needs it. It then enters the menu through MenuManager and pushes a MenuElement for the
 * root. Each element is an ElementFragment replaced into R.id.container on the back stack, and
 * elements call back as delegate to push child elements or to go back. The back flag makes the
 * back-stack listener resume whichever fragment ends up on top; when that is this root after
 * entry, the menu is exited and the screen left.
 */
package it.valsavik.ambrogiocore.application.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.model.robots.Robot;
import it.valsavik.ambrogiocore.application.model.robots.RobotsResourceManager;
import it.valsavik.ambrogiocore.application.utility.AuthUtility;
import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.robot.setup.MenuManager;
import it.valsavik.ambrogiocore.library.robot.setup.elements.CycleElement;
import it.valsavik.ambrogiocore.library.robot.setup.elements.DateElement;
import it.valsavik.ambrogiocore.library.robot.setup.elements.ElementFragment;
import it.valsavik.ambrogiocore.library.robot.setup.elements.InputElement;
import it.valsavik.ambrogiocore.library.robot.setup.elements.MenuElement;
import it.valsavik.ambrogiocore.library.robot.setup.elements.MultipleElement;
import it.valsavik.ambrogiocore.library.robot.setup.elements.PhoneElement;
import it.valsavik.ambrogiocore.library.robot.setup.elements.SingleElement;
import it.valsavik.ambrogiocore.library.robot.setup.elements.TimeElement;

/**
 * A simple {@link  ElementFragment} subclass.
 * Use the {@link SetupFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SetupFragment extends ElementFragment implements ElementFragment.ElementDelegate, AuthUtility.AuthDelegate {



    private static final String TAG = "SETUP";
    /**
     * newInstance passes the client and robot through these static fields, since they go into no
     * Bundle. onCreate copies them, so a second newInstance before that onCreate replaces them.
     */
    private static Client client_argument;
    private static Robot robot_argument;

    /**
     * entered is true between a successful menuEnter and menuExit; back marks that the next
     * back-stack change is a requested pop.
     */
    private boolean entered;
    private boolean back;

    private Client client;
    private Robot robot;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SetupFragment.
     */
    public static SetupFragment newInstance(Client client, Robot robot) {
        client_argument = client;
        robot_argument = robot;
        return new SetupFragment();
    }

    public SetupFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entered = false;
        back = false;
        // The root has no delegate; child elements get this fragment as theirs.
        delegate = null;

        client = client_argument;
        robot = robot_argument;

        getFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        FragmentManager manager = getFragmentManager();
                        // The manager is null once the fragment is detached. The flag is consumed
                        // here, so only pops requested through back() or
                        // elementWantDisappearAnimated resume the new top fragment.
                        if (manager != null && back) {

                            back = false;
                            ElementFragment currFrag = (ElementFragment) manager.findFragmentById(R.id.container);
                            currFrag.onFragmentResume();
                        }
                    }
                });

        try {
            // If the robot or its catalog entry is missing, the NullPointerException is caught
            // below, and the host activity finishes with RESULT_CANCELED.
            if (RobotsResourceManager.instance(getActivity()).getRobotByProgramID((byte) this.robot.programid).needsAuthentication()) {
                authenticate();
            } else {
                // Without authentication, exploring starts after 100 ms; with it, exploring waits
                // for authenticated.
                startExploringDelayed(100);
            }
        }catch (NullPointerException e) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }

    public void authenticate() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A fragment already gone (the screen was left or turned) pairs no more.
                if (isAdded())
                    AuthUtility.instance().pair(getActivity(), client, SetupFragment.this);
            }
        }, 200);
    }

    public boolean isBackAllowed() {
        ElementFragment currFrag = (ElementFragment) getFragmentManager().findFragmentById(R.id.container);
        // Back is allowed only while a child element is on top; at the root this returns false.
        return currFrag != this;
    }

    @Override
    public boolean isBackReady() {
        ElementFragment currFrag = (ElementFragment) getFragmentManager().findFragmentById(R.id.container);
        // Readiness is decided by whichever element is on top.
        return currFrag.isBackReady();
    }

    public void back() {
        // Only sets the flag that the back-stack listener consumes.
        back = true;
    }

    @Override
    public String getName() {
        return getResources().getString(R.string.main_menu);
    }

    private void startExploringDelayed(long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A fragment already gone (the screen was left or turned) explores no more.
                if (isAdded())
                    startExploring();
            }
        }, delay);
    }

    public void startExploring() {
        // The root element is a menu (type 1) with id 0 and the name "Setup", built through
        // createNewElement like any child. If menu entry fails, the screen is left and a toast is
        // shown.
        if (MenuManager.menuEnter()) {
            Bundle elementInfo = new Bundle();
            elementInfo.putByte("id", (byte)0);
            elementInfo.putString("name", "Setup");
            elementInfo.putByte("type", (byte)1);

            createNewElement(elementInfo);
            entered = true;
        } else {
            getActivity().onBackPressed();
            Toast.makeText(getActivity(), "Service Unsupported", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFragmentResume() {
        // When the root is back on top after entry, the menu is exited and the screen left. If
        // menuExit fails, the root stays and entered remains true.
        if (entered && MenuManager.menuExit()) {
            entered = false;
            getActivity().onBackPressed();
        }
    }

    private void createNewElement(Bundle elementInfo) {

        // The type byte picks the element class, e.g. 5 gives SingleElement. Type 20 only asks for
        // confirmation and sends eraseCommand, pushing no screen, and unknown types do nothing.
        int type = elementInfo.getByte("type");
        ElementFragment element;

        switch (type) {
            case 1:
                element = new MenuElement();
                break;
            case 2:
                element = new DateElement();
                break;
            case 3:
                element = new TimeElement();
                break;
            case 5:
                element = new SingleElement();
                break;
            case 6:
                element = new MultipleElement();
                break;
            case 7:
                element = new InputElement();
                break;
            case 9:
                element = new PhoneElement();
                break;
            case 17:
                element = new CycleElement();
                break;
            case 20:
                new AlertDialog.Builder(getActivity())
                        .setTitle("Confirm")
                        .setMessage("Are you sure")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MenuManager.eraseCommand();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
                return;
            default:
                return;
        }

        element.setDelegate(SetupFragment.this);

        FragmentManager manager = getFragmentManager();
        ElementFragment currFrag = (ElementFragment) manager.findFragmentById(R.id.container);
        // The element is told the name of the screen it opens from; from the root, that is the
        // main_menu string.
        elementInfo.putString("previousName", currFrag.getName());

        element.setElementInfo(elementInfo);

        // Replacing into the container with a back-stack entry lets a back press pop to the
        // previous element.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.container, element);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void authenticated(byte protocolVersion) {
        // After pairing, exploring starts after 100 ms, as in the path without authentication.
        startExploringDelayed(100);
    }

    @Override
    public void authenticationCancelled() {
        // Cancelling pairing leaves the setup screen.
        getActivity().onBackPressed();
    }

    @Override
    public void authenticationUpdateRequested() {
    }

    @Override
    public void elementWantDisappearAnimated(ElementFragment element, boolean animated) {
        // Setting back before the press makes the resulting back-stack change resume the element
        // below.
        back = true;
        getActivity().onBackPressed();
    }

    public void elementCreateElement(Bundle elementInfo) {
        // Children ask for nested elements through this method, the same path used for the root.
        createNewElement(elementInfo);
    }

    public void elementWillDisappear(ElementFragment element) { }

    public void elementWantAppearAnimated(ElementFragment element, boolean animated) { }
    public void elementStepUpDone(ElementFragment element) { }
    public boolean elementCanSelectNewElement(ElementFragment element) { return false; }
    public void elementLockBackButton(ElementFragment element) { }
    public void elementUnlockBackButton(ElementFragment element) { }
}
