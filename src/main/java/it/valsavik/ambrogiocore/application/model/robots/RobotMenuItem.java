/*
 * Maps a robot action keyword to the string resources used to show it in a menu: an icon glyph and
 * a label. The six ACTION_ constants are the keywords it recognises. getResourceIcon and
 * getResourceName both switch on the stored keyword, and any other keyword gets the platform's
 * unknownName string from both.
 */
package it.valsavik.ambrogiocore.application.model.robots;

import it.valsavik.ambrogiocore.R;

public class RobotMenuItem {
    public static final String ACTION_DRIVE = "drive";
    public static final String ACTION_UPDATE = "update";
    public static final String ACTION_READ = "read";
    public static final String ACTION_SETUP = "setup";
    public static final String ACTION_LEAVE_BASE = "leave_base";
    public static final String ACTION_FIND_BASE = "find_base";

    /**
     * Matched by a case-sensitive string switch, so "Drive" gets the fallback; a null action makes
     * both getters throw NullPointerException.
     */
    private String action;

    public RobotMenuItem(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    /**
     * Returns a string resource id, not a drawable, because the icons are defined as strings.
     */
    public int getResourceIcon() {
        int icon;
        switch (action) {
            case ACTION_DRIVE:
                icon = R.string.fa_gamepad;
                break;
            case ACTION_SETUP:
                icon = R.string.fa_cogs;
                break;
            case ACTION_UPDATE:
                icon = R.string.fa_download;
                break;
            case ACTION_READ:
                icon = R.string.fa_book;
                break;
            case ACTION_LEAVE_BASE:
                icon = R.string.fa_sign_out;
                break;
            case ACTION_FIND_BASE:
                icon = R.string.fa_sign_in;
                break;
            default:
                // Same fallback as the label, so an unknown action shows the same text as both
                // icon and name.
                icon = android.R.string.unknownName;
                break;
        }
        return icon;
    }

    /**
     * Adding a new action means adding a case here and in getResourceIcon, or it shows the
     * fallback text in both.
     */
    public int getResourceName() {
        int name;
        switch (action) {
            case ACTION_DRIVE:
                name = R.string.action_drive;
                break;
            case ACTION_SETUP:
                name = R.string.action_setup;
                break;
            case ACTION_UPDATE:
                name = R.string.action_update;
                break;
            case ACTION_READ:
                name = R.string.action_read;
                break;
            case ACTION_LEAVE_BASE:
                name = R.string.action_leave_base;
                break;
            case ACTION_FIND_BASE:
                name = R.string.action_find_base;
                break;
            default:
                name = android.R.string.unknownName;
                break;
        }
        return name;
    }
}
