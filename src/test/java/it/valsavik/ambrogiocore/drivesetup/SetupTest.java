/*
 * Opens SetupActivity from a ConnectedRobot's menu and walks SimulatedRobot's setup menu. Each
 * row's element is opened, edited through its picker, stepper, list or text field, and checked
 * against the values the robot stores by element id and field name. Further tests cover the
 * command order of pairing and menu entry, closing the screen while rows still load, closing on
 * cancelled pairing or a refused menu, and keeping the menu across recreation and rotation. The
 * helpers find the single ListView in the container and advance the main looper after each action.
 */
package it.valsavik.ambrogiocore.drivesetup;

import static it.valsavik.ambrogiocore.drivesetup.ConnectedRobot.await;
import static it.valsavik.ambrogiocore.drivesetup.ConnectedRobot.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.controller.SetupActivity;
import it.valsavik.ambrogiocore.application.controller.fragment.SetupFragment;
import it.valsavik.ambrogiocore.library.robot.setup.elements.MenuElement;
import it.valsavik.ambrogiocore.library.robot.setup.elements.ValueElement;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Setup from the robot's menu: pairing, the menu's rows, each element writing back, leaving. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp") // every row on screen
public class SetupTest {
    private ConnectedRobot link;
    private SetupActivity setup;

    /** The element's list, once all its rows show. */
    private ListView list() throws InterruptedException {
        assertTrue(await(() -> {
            List<ListView> l = find(setup.findViewById(R.id.container), ListView.class);
            return l.size() == 1 && l.get(0).getChildCount() > 0 && l.get(0).getChildCount() == l.get(0).getAdapter().getCount();
        }));
        return find(setup.findViewById(R.id.container), ListView.class).get(0);
    }

    /** Each row's texts, name and value (or its inline editor's). */
    private List<String> rows() throws InterruptedException {
        // Each TextView's text in the row is followed by "|" in view-tree order. Buttons are
        // TextViews too, so "Height|-|40 mm|+|" lists name, minus button, value and plus button.
        List<String> rows = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (TextView text : find(list.getChildAt(i), TextView.class)) row.append(text.getText()).append('|');
            rows.add(row.toString());
        }
        return rows;
    }

    private boolean highlighted(int row) throws InterruptedException {
        // A selected row has the ac_main_light_color background, which is read from its
        // ColorDrawable.
        int color = ((ColorDrawable) list().getChildAt(row).getBackground()).getColor();
        return color == setup.getResources().getColor(R.color.ac_main_light_color);
    }

    private void open(int row) throws InterruptedException {
        ListView list = list();
        list.performItemClick(list.getChildAt(row), row, row);
        // A condition that is already true advances the looper one 10 ms step, letting posted work
        // from the click run.
        await(() -> true);
    }

    private EditText field(int index) {
        return find(setup.findViewById(R.id.container), EditText.class).get(index);
    }

    private void pick(int index) throws InterruptedException {
        // A down touch on the field is what opens its picker, so no click is needed; then it waits
        // until a dialog is showing.
        field(index).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
    }

    private void ok(View in) throws InterruptedException {
        // Clicks the first Button inside in, the row's OK button when in is the list.
        find(in, Button.class).get(0).performClick();
        await(() -> true);
    }

    private static void ok() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
    }

    private void back() throws InterruptedException {
        setup.onBackPressed();
        await(() -> true);
    }

    private int value(int id, String field) {
        // Values are stored per element id and field name. Going through Number accepts any
        // numeric type the robot stored.
        return ((Number) link.robot.values.get(id).get(field)).intValue();
    }

    @Test
    public void walksTheMenuAndWritesEachElementBack() throws Exception {
        link = new ConnectedRobot();
        setup = link.open("setup", SetupActivity.class).get();
        assertEquals(List.of("Date|6/15/24|", "Time|9:30 AM|", "Height|-|40 mm|+|", "Mode|Eco|", "Days||", "Access||",
                "Phone|0123456|", "Cycle|8:00 AM - 6:00 PM|", "Info|Ready|", "Erase errors||"), rows());
        List<String> commands = link.robot.commands;
        assertTrue(commands.indexOf("Remote$PairRequest") >= 0);
        // Pairing must come before entering the menu.
        assertTrue(commands.indexOf("Remote$PairRequest") < commands.indexOf("Remote$MenuEntry"));

        open(0);
        // the robot's date shows, and opening sends no other
        assertEquals("6/15/24", field(0).getText().toString());
        // Opening the date shows the robot's stored day, month and year without writing a new
        // date.
        assertEquals(List.of(15, 6, 24), List.of(value(1, "day"), value(1, "month"), value(1, "year")));
        pick(0);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2025, 2, 14);
        ok();
        assertEquals(List.of(14, 3, 25), List.of(value(1, "day"), value(1, "month"), value(1, "year")));
        back();
        open(1);
        pick(0);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 45);
        ok();
        // Compared in minutes from midnight: 7 × 60 + 45 = 465.
        assertEquals(7 * 60 + 45, value(2, "hour") * 60 + value(2, "minute"));
        back();
        // Clicks the row's second button, the plus, five times. From 40 in steps of 5 the value
        // reaches 60 after four clicks, so the fifth sends nothing and four OptionValueSet
        // commands are counted.
        for (int i = 0; i < 5; i++) find(list().getChildAt(2), Button.class).get(1).performClick();
        // 45, 50, 55, 60: the editor stops at the maximum
        assertEquals(60, value(3, "value"));
        assertEquals(4, commands.stream().filter("Remote$OptionValueSet"::equals).count());
        // each redraw of the list put its editor in the row again: one is left
        assertEquals(1, setup.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ValueElement).count());

        // In the single-choice element the current mode, Eco, is highlighted; choosing Max writes
        // single_id 12.
        open(3);
        assertEquals(List.of("Eco||", "Max||"), rows());
        assertTrue(highlighted(0));
        assertFalse(highlighted(1));
        list().performItemClick(null, 1, 1);
        await(() -> true);
        assertEquals(12, value(4, "single_id"));

        // In the multi-choice element each tap toggles its own day. Tapping Tue and then Mon
        // leaves sel13 at 0 and sel14 at 1, and the highlights follow.
        open(4);
        assertEquals(List.of("Mon||", "Tue||"), rows());
        assertTrue(highlighted(0));
        list().performItemClick(null, 1, 1);
        list().performItemClick(null, 0, 0);
        await(() -> true);
        assertEquals(List.of(0, 1), List.of(value(5, "sel13"), value(5, "sel14")));
        assertFalse(highlighted(0));
        assertTrue(highlighted(1));
        back();

        open(5);
        assertEquals(List.of("Code||OK|"), rows());
        // The toasts come from the PIN check: 1234 is accepted and 1235 refused.
        field(0).setText("1234");
        ok(list());
        assertEquals("PIN accepted", ShadowToast.getTextOfLatestToast());
        field(0).setText("1235");
        ok(list());
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        back();

        open(6);
        assertEquals("0123456", field(0).getText().toString());
        field(0).setText("3471234");
        ok(setup.findViewById(R.id.container));
        // The entered digits are written to the robot as a buffer whose first four bytes read back
        // as the asserted int.
        assertEquals(0x3471234f, ((ByteBuffer) link.robot.values.get(7).get("number")).duplicate().getInt());

        open(7);
        pick(0);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(6, 0);
        ok();
        // The robot stores the cycle start in seconds: 6 × 3600 = 21600.
        assertEquals(6 * 3600, value(8, "start_time"));
        back();

        // Back on the top menu, every row shows the values written above.
        assertEquals(List.of("Date|3/14/25|", "Time|7:45 AM|", "Height|-|60 mm|+|", "Mode|Max|", "Days||", "Access||",
                "Phone|3471234|", "Cycle|6:00 AM - 6:00 PM|", "Info|Ready|", "Erase errors||"), rows());
        open(9);
        // Opening Erase errors only asks for confirmation; the command goes out after OK.
        assertFalse(commands.contains("Remote$EraseErrors"));
        ok();
        assertTrue(commands.contains("Remote$EraseErrors"));

        // Back on the top menu finishes the activity and leaves the robot's menu, so inMenu is
        // false afterwards.
        back();
        assertTrue(setup.isFinishing());
        assertTrue(commands.contains("Remote$OptionUp") && commands.contains("Remote$MenuExit"));
        assertFalse(link.robot.inMenu);
    }

    @Test
    public void listLaidOutAndScreenClosedWhileTheMenuLoads() throws Exception {
        link = new ConnectedRobot();
        ActivityController<SetupActivity> screen = link.open("setup", SetupActivity.class);
        setup = screen.get();
        // Waits until the MenuElement is in the container but not yet back-ready, meaning its rows
        // are still loading.
        assertTrue(await(() -> setup.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuElement
                && !((MenuElement) setup.getSupportFragmentManager().findFragmentById(R.id.container)).isBackReady()));
        Dialog loading = ShadowDialog.getLatestDialog();
        ListView list = find(setup.findViewById(R.id.container), ListView.class).get(0);
        int exactly = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        // measured once the first row is read (the robot holding its next answer), laid out after the second
        for (boolean read = false; !read; Thread.sleep(1)) {
            synchronized (link.robot) {
                read = link.robot.commands.contains("Remote$OptionNext");
                if (read) list.measure(exactly, exactly);
            }
        }
        while (link.robot.commands.stream().filter("Remote$OptionNext"::equals).count() < 2) Thread.sleep(1);
        list.layout(0, 0, 400, 400);

        // Destroying the screen mid-load must also dismiss the loading dialog.
        screen.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    @Test
    public void screenClosesWhenPairingIsCancelledOrTheMenuRefused() throws Exception {
        link = new ConnectedRobot();
        link.robot.refusePairing = true;
        setup = link.open("setup", SetupActivity.class).get();
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        // Cancelling the refused-pairing dialog closes the screen before any menu entry command is
        // sent.
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(await(setup::isFinishing));
        assertFalse(link.robot.commands.contains("Remote$MenuEntry"));

        link.robot.refusePairing = false;
        // With the robot already in its menu, entry is refused and the screen closes with a
        // Service Unsupported toast.
        link.robot.inMenu = true;
        setup = link.open("setup", SetupActivity.class).get();
        assertTrue(await(setup::isFinishing));
        assertEquals("Service Unsupported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turnedScreenKeepsTheMenuAndItsLinkAndARestoredOneWithoutCloses() throws Exception {
        link = new ConnectedRobot();
        ActivityController<SetupActivity> controller = link.open("setup", SetupActivity.class);
        // The recreated activity still shows the loaded menu.
        setup = controller.recreate().get();
        assertEquals("Date|6/15/24|", rows().get(0));
        // turned and back, the menu loaded
        for (String turn : new String[] {"+land", "+port"}) {
            // Each qualifier change is handed to the same controller, so the activity goes through
            // a configuration change rather than a fresh launch.
            RuntimeEnvironment.setQualifiers(turn);
            setup = controller.configurationChange(setup.getResources().getConfiguration()).get();
        }
        assertEquals("Date|6/15/24|", rows().get(0));
        // The link survives the rotations: closing it from the robot's end finishes the screen
        // with RESULT_DISCONNECTED.
        link.hangUp();
        assertTrue(await(setup::isFinishing));
        assertEquals(SetupActivity.RESULT_DISCONNECTED, shadowOf(setup).getResultCode());

        Bundle saved = new Bundle();
        controller.pause().stop().saveInstanceState(saved).destroy();
        // A new process: the static handoffs are empty again.
        SetupActivity.client_argument = null;
        SetupActivity.robot_argument = null;
        ReflectionHelpers.setStaticField(SetupFragment.class, "client_argument", null);
        ReflectionHelpers.setStaticField(SetupFragment.class, "robot_argument", null);
        // Rebuilt with saved state but with all four static handoffs cleared, the activity
        // finishes during create.
        ActivityController<SetupActivity> after = Robolectric.buildActivity(SetupActivity.class, setup.getIntent()).create(saved);
        assertTrue(after.get().isFinishing());
        after.destroy();
    }
}
