package it.valsavik.ambrogiocore.library.communication.protocol.protocols;

import it.valsavik.ambrogiocore.library.communication.protocol.Command;

import static it.valsavik.ambrogiocore.library.communication.protocol.Command.B;
import static it.valsavik.ambrogiocore.library.communication.protocol.Command.buf;

/**
 * The robot application's remote protocol (service 0x83): pairing, keypresses and the setup menu.
 * "id" is the phone's 16-byte identity (Client.getUUID), "option_id" a menu element. Text fields
 * (label, message, desc) are ASCII; "number" is a phone number, two digits a byte, 0xF padded; "pin"
 * holds one digit (0-9) a byte, "digits" of them count.
 */
public class Remote {
    private static Object[] id(Object... more) {
        Object[] a = new Object[more.length + 2];
        a[0] = "id";
        a[1] = buf(16);
        System.arraycopy(more, 0, a, 2, more.length);
        return a;
    }

    private static Object[] option(Object... more) {
        Object[] a = new Object[more.length + 2];
        a[0] = "option_id";
        a[1] = B;
        System.arraycopy(more, 0, a, 2, more.length);
        return id(a);
    }

    private static final Object[] OK = {"ok", B};
    private static final Object[] RESULT = {"result", B};

    /** result: the remote protocol version (0xFF for 0), 0 when refused. */
    public static class PairRequest extends Command {
        public PairRequest() { super(0x40, id(), RESULT); }
    }

    public static class Keypress extends Command {
        public Keypress() { super(0x41, id("key", B), OK); }
    }

    public static class MenuEntry extends Command {
        public MenuEntry() { super(0x42, id(), OK); }
    }

    public static class MenuExit extends Command {
        public MenuExit() { super(0x43, id(), OK); }
    }

    public static class OptionDown extends Command {
        public OptionDown() { super(0x44, option(), new Object[]{"child_id", B}); }
    }

    public static class OptionUp extends Command {
        public OptionUp() { super(0x45, option(), new Object[]{"parent_id", B}); }
    }

    /** next_id is option_id itself when there is no next element. */
    public static class OptionNext extends Command {
        public OptionNext() { super(0x46, option(), new Object[]{"next_id", B}); }
    }

    public static class OptionLabel extends Command {
        public OptionLabel() { super(0x47, option(), new Object[]{"label", buf(0)}); }
    }

    public static class OptionType extends Command {
        public OptionType() { super(0x48, option(), new Object[]{"type", B}); }
    }

    public static class OptionSingleGet extends Command {
        public OptionSingleGet() { super(0x49, option(), new Object[]{"single_id", B}); }
    }

    public static class OptionSingleSet extends Command {
        public OptionSingleSet() { super(0x4A, option("single_id", B), OK); }
    }

    public static class OptionValueGet extends Command {
        public OptionValueGet() { super(0x4B, option(), new Object[]{"value", S, "min", S, "max", S, "step", S, "desc", buf(0)}); }
    }

    public static class OptionValueSet extends Command {
        public OptionValueSet() { super(0x4C, option("value", S), OK); }
    }

    public static class OptionTimeGet extends Command {
        public OptionTimeGet() { super(0x4D, option(), new Object[]{"hour", B, "minute", B}); }
    }

    public static class OptionTimeSet extends Command {
        public OptionTimeSet() { super(0x4E, option("hour", B, "minute", B), OK); }
    }

    /** year counts from 2000, month from 1. */
    public static class OptionDateGet extends Command {
        public OptionDateGet() { super(0x4F, option(), new Object[]{"day", B, "month", B, "year", B}); }
    }

    public static class OptionDateSet extends Command {
        public OptionDateSet() { super(0x50, option("day", B, "month", B, "year", B), OK); }
    }

    public static class OptionMultipleGet extends Command {
        public OptionMultipleGet() { super(0x51, option("multiple_id", B), new Object[]{"sel", B}); }
    }

    public static class OptionMultipleSet extends Command {
        public OptionMultipleSet() { super(0x52, option("multiple_id", B, "sel", B), OK); }
    }

    public static class OptionPhoneGet extends Command {
        public OptionPhoneGet() { super(0x53, option(), new Object[]{"number", buf(8)}); }
    }

    public static class OptionPhoneSet extends Command {
        public OptionPhoneSet() { super(0x54, option("number", buf(8)), OK); }
    }

    /** Times in seconds from midnight. */
    public static class OptionCycletimeGet extends Command {
        public OptionCycletimeGet() { super(0x55, option(), new Object[]{"start_time", I, "stop_time", I, "time_format", B}); }
    }

    public static class OptionCycletimeSet extends Command {
        public OptionCycletimeSet() { super(0x56, option("start_time", I, "stop_time", I), RESULT); }
    }

    public static class OptionPinInsert extends Command {
        public OptionPinInsert() { super(0x57, option("pin", buf(8), "digits", B), RESULT); }
    }

    public static class GetString extends Command {
        public GetString() { super(0x58, option(), new Object[]{"message", buf(0)}); }
    }

    public static class EraseErrors extends Command {
        public EraseErrors() { super(0x59, new Object[0], OK); }
    }
}
