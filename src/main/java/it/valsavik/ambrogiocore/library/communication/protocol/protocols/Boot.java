package it.valsavik.ambrogiocore.library.communication.protocol.protocols;

import it.valsavik.ambrogiocore.library.communication.protocol.Command;

import static it.valsavik.ambrogiocore.library.communication.protocol.Command.B;

/**
 * A board's boot loader and the kernels it runs (service 0x80 for the main board; 0xff asks the
 * running kernel for the application's version). Poll answers the id of what runs: the boot id, a
 * kernel's id or the application's program id; Version answers id << 24 | revision. Write puts
 * bytes into RAM, Jump runs the kernel there: a kernel's id is its first byte (at the jump
 * address). Erase clears a flash sector, Program writes flash; an application's version word is
 * the first four bytes (big-endian) of what was written. result is 0 on refusal.
 */
public class Boot {
    private static final Object[] RESULT = {"result", B};

    public static class Reset extends Command {
        public Reset() { super(0x01, new Object[0], RESULT); }
    }

    public static class Poll extends Command {
        public Poll() { super(0x02, new Object[0], new Object[]{"id", B}); }
    }

    public static class Version extends Command {
        public Version() { super(0x03, new Object[0], new Object[]{"version", I}); }
    }

    /** result 0 when there is no application to run. */
    public static class Run extends Command {
        public Run() { super(0x04, new Object[0], RESULT); }
    }

    public static class Write extends Command {
        public Write() { super(0x05, new Object[]{"address", I, "bytes", buf(0)}, RESULT); }
    }

    public static class Jump extends Command {
        public Jump() { super(0x06, new Object[]{"address", I}, RESULT); }
    }

    public static class Erase extends Command {
        public Erase() { super(0x07, new Object[]{"sector", B}, RESULT); }
    }

    public static class Program extends Command {
        public Program() { super(0x08, new Object[]{"address", I, "bytes", buf(0)}, RESULT); }
    }

    /** year counts from 2000, month from 1. */
    public static class Datetime extends Command {
        public Datetime() { super(0x09, new Object[]{"year", B, "month", B, "day", B, "hour", B, "minute", B, "second", B}, RESULT); }
    }
}
