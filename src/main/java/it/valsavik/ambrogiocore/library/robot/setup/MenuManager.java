/*
 * Drives a robot's setup menu through one shared Client. Each static method sends a single Remote
 * protocol command tagged with the client's UUID, then turns the reply map into a boolean, an
 * option id, or values stored in an Android Bundle. setClient must run before any other method,
 * because it sets the static client and caches the UUID that every request carries. The navigation
 * methods and menuGetField first switch the client to service 0x83 through init. The per-type
 * getters and setters send their command without switching service themselves. menuGetField reads
 * an option's label and type, then dispatches on the type to the getter that fills in the rest of
 * the bundle.
 */
package it.valsavik.ambrogiocore.library.robot.setup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.communication.protocol.Command;
import it.valsavik.ambrogiocore.library.communication.protocol.protocols.Remote;
import it.valsavik.ambrogiocore.library.utility.Utils;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.Map;

public class MenuManager {
    private static final String TAG = "SETUP";
    /**
     * Shared by every method. It stays null until setClient is called, so any call made before
     * that fails on the first client access.
     */
    private static Client client;
    /**
     * UUID cached once in setClient and sent as the "id" argument of every command except
     * eraseCommand. Calling setClient again refreshes it.
     */
    private static ByteBuffer uuid;
	/**
	 * Returned by menuNext when there is no further option or the request did not succeed.
	 */
	public static final byte MENU_NO_NEXT = -1;

    public static void setClient(Client newClient) {
        client = newClient;
        uuid = client.getUUID();
    }

    /**
     * Selects service 0x83 on the client. It reports false only when setService throws; the
     * exception is swallowed, so callers just skip their command.
     */
    public static boolean init() {
        boolean result = false;
        try {
            client.setService((byte) 0x83);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    // entrare nel menu, uscire, scorrere su e giù, entrare in sub menu, ricevere le informazioni sulla riga

    public static boolean menuEnter() {
        if (init()) {
            // enter a menu
            Command cmd = new Remote.MenuEntry();
            Map<String, Object> reply = client.command(cmd, "id", uuid);
            // A "null" entry of 0 is the sign, used throughout this class, that the reply carries
            // fields. Only then is "ok" read.
            if ((Byte) reply.get("null") == 0) {
                return (Byte)reply.get("ok") != 0;
            }
        }
        return false;
    }

    public static boolean menuExit() {
        if (init()) {
            // exit from current menu
            Command cmd = new Remote.MenuExit();
            Map<String, Object> reply = client.command(cmd, "id", uuid);
            if ((Byte) reply.get("null") == 0) {
                return (Byte)reply.get("ok") != 0;
            }
        }
        return false;
    }

    /**
     * Sends OptionDown for the given option and returns the robot's "child_id". It returns 0 when
     * init fails or the reply is empty, so 0 cannot be told apart from a real child id of 0.
     */
    public static Byte menuDown(byte id) {
        if (init()) {
            // enter a sub menu
            Command cmd = new Remote.OptionDown();
            Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id);
            if ((Byte) reply.get("null") == 0) {
                return (Byte)reply.get("child_id");
            }
        }
        return 0;
    }

    /**
     * Asks for the parent of the given option, then immediately sends OptionDown on that parent.
     * The id returned is the parent's, not the result of that OptionDown. It returns 0 on failure.
     */
    public static Byte menuUp(byte id) {
        byte ret = 0;
        if (init()) {
            // go back to the parent menu
            Command cmd = new Remote.OptionUp();
            Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id);
            if ((Byte) reply.get("null") == 0) {
                ret = (byte) reply.get("parent_id");
                menuDown(ret);
            }
        }
        return ret;
    }

	/**
	 * Convenience overload that stores the label under "name", the key menuGetField relies on.
	 */
	public static boolean menuGetLabel(byte id, Bundle element) {
		return MenuManager.menuGetLabel(id, element, "name");
	}

    /**
     * Decodes the "label" buffer through Utils.bufferToString and stores the text under the
     * caller's key. The bundle is left untouched when the reply is empty.
     */
    public static boolean menuGetLabel(byte id, Bundle element, String key) {
        Command cmd = new Remote.OptionLabel();
        Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id);
		boolean result;
		if ((Byte) reply.get("null") == 0) {
            element.putString(key, Utils.bufferToString((ByteBuffer) reply.get("label")));
            Log.d(TAG, "" + Utils.bufferToString((ByteBuffer)reply.get("label")));
			result = true;
		} else {
			result = false;
		}
        return result;
    }

    public static boolean menuGetType(byte id, Bundle element) {
        Command cmd = new Remote.OptionType();
        Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id);
		boolean result;
		if ((Byte) reply.get("null") == 0) {
            // The type code stored here is what menuGetField switches on. If this call fails,
            // Bundle.getByte later yields 0, which matches no case.
            element.putByte("type", (Byte) reply.get("type"));
			result = true;
		} else {
			result = false;
		}
        return result;
    }

    /**
     * Two requests: first the selected entry's id, then that entry's label. The label is stored
     * under "singleLabel" so it does not overwrite the option's own "name". The result is the
     * label request's result.
     */
    public static boolean menuSingleGet(byte id, Bundle element) {
        Command cmd = new Remote.OptionSingleGet();
        Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id);
		boolean result;
		if ((Byte) reply.get("null") == 0) {
            byte single_id = (Byte) reply.get("single_id");
            element.putByte("singleSelectedId", single_id);
			result = MenuManager.menuGetLabel(single_id, element, "singleLabel");
		} else {
			result = false;
		}
        return result;
    }

    public static boolean menuStringGet(byte id, Bundle element) {
        Command cmd = new Remote.GetString();
        Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id);
		boolean result;
		if ((Byte) reply.get("null") == 0) {
            element.putString("stringValue", Utils.bufferToString((ByteBuffer) reply.get("message")));
			result = true;
		} else {
			result = false;
		}
        return result;
    }

    public static boolean menuValueGet(byte id, Bundle element) {
        Command cmd = new Remote.OptionValueGet();
        Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id);
		boolean result;
		if ((Byte) reply.get("null") == 0) {
			// The four numbers are read as Short and stored with putShort, so a reply field of
			// another boxed type would fail the cast.
			element.putShort("value", (Short)reply.get("value"));
			element.putShort("min", (Short)reply.get("min"));
			element.putShort("max", (Short)reply.get("max"));
			element.putShort("step", (Short)reply.get("step"));
            element.putString("desc", Utils.bufferToString((ByteBuffer)reply.get("desc")));
			result = true;
		} else {
			result = false;
		}
        return result;
    }

	/**
	 * start_time and stop_time arrive as seconds. They are multiplied by 1000L so the product is
	 * computed as a long; for example, 3600 becomes 3,600,000 ms. The raw seconds are also kept so
	 * menuCycleSet can send them back.
	 */
	public static boolean menuCycleGet(Context context, byte id, Bundle element) {
		Command cmd = new Remote.OptionCycletimeGet();
		Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id);
		boolean result;
		if ((Byte) reply.get("null") == 0) {
			java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
			int start_time = (Integer) reply.get("start_time");
			int stop_time = (Integer) reply.get("stop_time");
			element.putInt("startTime", start_time);
			element.putInt("stopTime", stop_time);
			element.putByte("timeFormat", (Byte) reply.get("time_format"));
			String start = df.format(Utils.dateSinceStartDate(start_time*1000L));
			String stop = df.format(Utils.dateSinceStartDate(stop_time*1000L));
			element.putString("stringValue", String.format("%s - %s", start, stop));
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public static boolean menuTimeGet(Context context, byte id, Bundle element) {
        Command cmd = new Remote.OptionTimeGet();
        Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id);
		boolean result;
		if ((Byte) reply.get("null") == 0) {
            java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
            byte hour = (Byte) reply.get("hour");
			byte minute = (Byte) reply.get("minute");
			// Converts hour and minute to milliseconds before formatting. For example, hour 7 and
			// minute 30 give (25200 + 1800) * 1000 = 27,000,000. Even 23:59 stays well inside int
			// range.
			int milliseconds = ((hour*60*60) + (minute*60)) * 1000;
            element.putByte("hour", hour);
			element.putByte("minute", minute);
			element.putString("stringValue", df.format(Utils.dateSinceStartDate(milliseconds)));
			result = true;
		} else {
			result = false;
		}
        return result;
    }

	public static boolean menuDateGet(Context context, byte id, Bundle element) {
        Command cmd = new Remote.OptionDateGet();
        Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id);
		boolean result;
		if ((Byte) reply.get("null") == 0) {
            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
            byte day = (Byte) reply.get("day");
            byte month = (Byte) reply.get("month");
            byte year = (Byte) reply.get("year");
            Log.d(TAG, "Date get: "+day+"/"+month+"/"+year);
            element.putByte("day", day);
			element.putByte("month", month);
			element.putByte("year", year);
            // The year byte is an offset from 2000, and month is decremented because
            // GregorianCalendar counts months from 0, so month 1 becomes calendar month 0.
            element.putString("stringValue", df.format(new GregorianCalendar(year+2000,month-1,day).getTime()));
			result = true;
		} else {
			result = false;
		}
        return result;
    }

    /**
     * Appends a (row_id, selected) byte pair to the "multipleList" array already held in the
     * bundle, so the array grows by 2 per call. For example, an empty list and a selected row 3
     * become [3, 1]. When the reply is empty, the pair is still appended with 0.
     */
    public static boolean menuMultipleGet(Bundle element, byte row_id) {
        boolean sel = false;
        // The option id comes from the bundle rather than a parameter, so the bundle must already
        // hold "id".
        byte id = element.getByte("id");
        byte [] list = element.getByteArray("multipleList");
        Command cmd = new Remote.OptionMultipleGet();
        Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id, "multiple_id", row_id);
        if ((Byte) reply.get("null") == 0) {
            if ((Byte) reply.get("sel") != 0) {
                sel = true;
            } else {
                sel = false;
            }
        }

        byte [] newList = new byte[list.length+2];
        System.arraycopy(list, 0, newList, 0, list.length);
        newList[newList.length-2] = row_id;
        newList[newList.length-1] = (byte) (sel ? 1:0);
        Log.d(TAG, "check "+row_id+": "+sel);
        for (byte value: newList) Log.d(TAG, "["+value+"]");
        element.putByteArray("multipleList", newList);
        return sel;
    }

    public static boolean menuPhoneGet(byte id, Bundle element) {
        Command cmd = new Remote.OptionPhoneGet();
        Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id);
        if ((Byte) reply.get("null") == 0) {
            // The number is packed two decimal digits per byte, high nibble first, and a nibble of
            // 0xF ends it. For example, bytes 0x12, 0x3F decode to "123".
            byte [] phoneNumber = Utils.bufferToByteArray((ByteBuffer) reply.get("number"), false);
            byte [] phoneDec = new byte[phoneNumber.length*2];
            int count=0;
            for (int i = 0; i < phoneNumber.length; i++) {
                phoneDec[i*2] = (byte) (((phoneNumber[i]>>4)&0xf));
                phoneDec[i*2+1] =(byte) (phoneNumber[i]&0xf);
                if ((phoneDec[i*2]&0xff) == 0xf) {
                    break;
                }
                // count only advances for real digits, so the string built below stops before the
                // 0xF terminator. Adding '0' turns each nibble into its ASCII digit.
                count++;
                phoneDec[i*2] += '0';
                if ((phoneDec[i*2+1]&0xff) == 0xf) {
                    break;
                }
                count++;
                phoneDec[i*2+1] += '0';
            }
            element.putString("number", new String(phoneDec, 0, count));
            return true;
        }
        return  false;
    }

    /**
     * Returns null when init fails. Otherwise it returns a bundle holding "id", "name" and "type",
     * plus the fields of the type-specific getter. The results of the individual getters are
     * ignored, so a failed read just leaves keys absent.
     */
    public static Bundle menuGetField(Context context, byte id, Bundle multipleBundle) {
        Bundle field;
        if (!init()) {
			field = null;
        } else {
            field = new Bundle();
            field.putByte("id", id);
            menuGetLabel(id, field);
            menuGetType(id, field);
            // When a multiple-choice parent bundle is supplied, this option's selected state is
            // appended to that parent's "multipleList" rather than to the new field.
            if (multipleBundle != null) {
            	menuMultipleGet(multipleBundle, id);
            }
            Log.d(TAG, "Type "+field.getByte("type"));
            switch (field.getByte("type")){
                case 2:
                	menuDateGet(context, id, field);
                    break;
                case 3:
                	menuTimeGet(context, id, field);
                    break;
                case 4:
                	menuValueGet(id, field);
                    break;
                case 5:
                	menuSingleGet(id, field);
                    break;
                // Types 5 and 8 are read the same way, through menuSingleGet. Type codes with no
                // case keep only id, label and type.
                case 8:
                	menuSingleGet(id, field);
                    break;
                case 9:
                	menuPhoneGet(id, field);
                    break;
                case 17:
                	menuCycleGet(context, id, field);
                    break;
                case 19:
                	menuStringGet(id, field);
                    break;
            }
        }
        return field;
    }

    /**
     * The robot answers with the option's own id when there is no next one, so an unchanged id is
     * mapped to MENU_NO_NEXT.
     */
    public static Byte menuNext(byte id) {
        if (init()) {
            Command cmd = new Remote.OptionNext();
            Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id);
            if ((Byte) reply.get("null") == 0) {
                byte next_id = (byte) reply.get("next_id");
				if (next_id != id) {
					return next_id;
				} else {
					return MENU_NO_NEXT;
				}
            }
        }
        return MENU_NO_NEXT;
    }

    /*****
     * SETTERS
     */
    public static boolean menuSingleSet(byte id, byte single_id) {
        Command cmd = new Remote.OptionSingleSet();
        Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id, "single_id", single_id);
        // Setters succeed only when the reply carries fields and its "ok" byte is non-zero.
        return ((Byte) reply.get("null") == 0) && ((Byte) reply.get("ok") != 0);
    }

	public static boolean menuValueSet(byte id, Short value) {
		Command cmd = new Remote.OptionValueSet();
		Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id, "value", value);
		return ((Byte) reply.get("null") == 0) && ((Byte) reply.get("ok") != 0);
	}

	/**
	 * Unlike most setters, success here is read from the "result" byte instead of "ok".
	 */
	public static boolean menuPinCheck(byte id, ByteBuffer pin, byte digits) {
        Command cmd = new Remote.OptionPinInsert();
        Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id, "pin", pin, "digits", digits);
        return (((Byte) reply.get("null") == 0) && ((Byte) reply.get("result") != 0));
    }

	/**
	 * Sends the bundle's "startTime" and "stopTime" seconds. Only on success does it rebuild the
	 * "start - stop" display string, using the same seconds-to-milliseconds scaling as
	 * menuCycleGet.
	 */
	public static boolean menuCycleSet(Context context, byte id, Bundle element) {
		Command cmd = new Remote.OptionCycletimeSet();
		Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id, "start_time", element.getInt("startTime"), "stop_time", element.getInt("stopTime"));
		boolean result;
		if (((Byte) reply.get("null") == 0) && ((Byte) reply.get("result") != 0)) {
			java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
			long start_time = element.getInt("startTime")*1000L;
			long stop_time = element.getInt("stopTime")*1000L;
			String start = df.format(Utils.dateSinceStartDate(start_time));
			String stop = df.format(Utils.dateSinceStartDate(stop_time));
			element.putString("stringValue", String.format("%s - %s", start, stop));
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public static boolean menuTimeSet(Context context, byte id, Bundle element) {
        java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
        Command cmd = new Remote.OptionTimeSet();
        Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id, "hour", element.getByte("hour"), "minute", element.getByte("minute"));

		boolean result;
		// The display string is refreshed only after the robot accepts the new time, so a failed
		// set leaves the previous "stringValue" in place.
		if (((Byte) reply.get("null") == 0) && ((Byte) reply.get("ok") != 0)) {
			element.putString("stringValue", df.format(Utils.dateSinceStartDate(((element.getByte("hour")*60*60)+(element.getByte("minute")*60))*1000)));
			result = true;
		} else {
			result = false;
		}
		return result;
    }

    public static boolean menuDateSet(Context context, byte id, Bundle element) {
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
        Log.d(TAG, "Date set: "+element.getByte("day")+" "+element.getByte("month")+" "+element.getByte("year"));
        Command cmd = new Remote.OptionDateSet();
        Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id, "day", element.getByte("day"), "month", element.getByte("month"), "year", element.getByte("year"));

		// The display string is rebuilt before the reply is checked, so it shows the requested
		// date whatever the returned result.
		element.putString("stringValue", df.format(new GregorianCalendar(element.getByte("year")+2000, element.getByte("month")-1,element.getByte("day")).getTime()));

		return ((Byte) reply.get("null") == 0) && ((Byte)reply.get("ok") != 0);
    }


	/**
	 * Any exception while sending is caught and reported as false instead of propagating.
	 */
	public static boolean menuMultipleSet(byte id, byte multiple_id, byte sel) {
		boolean result;
		try {
			Command cmd = new Remote.OptionMultipleSet();
			Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id, "multiple_id", multiple_id, "sel", sel);
			result = ((Byte) reply.get("null") == 0) && ((Byte) reply.get("ok") != 0);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public static boolean menuPhoneSet(byte id, Bundle element) {
        Command cmd = new Remote.OptionPhoneSet();
        // riempio il buffer con gli F e lo metto a capo
        ByteBuffer numberBuffer = ByteBuffer.allocate(((ByteBuffer)cmd.args.get("number")).capacity());
        numberBuffer.mark();
        String numberString = element.getString("number");
        // Packs two digits per byte, high nibble first; an odd final digit gets 0xF in its low
        // nibble. Digits beyond the buffer's capacity are dropped. For example, "123" with
        // capacity 4 gives 0x12, 0x3F, 0xFF, 0xFF.
        for (int i = 0; i < numberBuffer.capacity() && i < (numberString.length()+1)/2; i++) {
            byte [] digits = new byte[2];
            digits[0] = (byte) (numberString.charAt(i*2)-'0');
            digits[1] = (byte) 0xf;
            if (i*2+1 < numberString.length()) {
                digits[1] = (byte) (numberString.charAt(i*2+1)-'0');
            }
            numberBuffer.put((byte)(((digits[0]<<4)&0xf0)|(digits[1] & 0x0f)));
        }
        // Every unused byte is filled with 0xFF, which the decoder in menuPhoneGet treats as the
        // end of the number.
        while (numberBuffer.remaining() > 0) {
            numberBuffer.put((byte) 0xff);
        }
        // Resets the position to 0 so the whole buffer, not the empty remainder after the puts, is
        // what the command sends.
        numberBuffer.rewind();

        Map<String, Object> reply = client.command(cmd, "id", uuid, "option_id", id, "number", numberBuffer);

		return ((Byte) reply.get("null") == 0) && ((Byte) reply.get("ok") != 0);
    }

	/**
	 * Sends EraseErrors with no arguments and without calling init. Success requires a non-empty
	 * reply with a non-zero "ok".
	 */
	public static boolean eraseCommand() {
		Command cmd = new Remote.EraseErrors();
		Map<String, Object> reply = client.command(cmd);

		return ((Byte) reply.get("null") == 0) && ((Byte) reply.get("ok") != 0);
	}
}
