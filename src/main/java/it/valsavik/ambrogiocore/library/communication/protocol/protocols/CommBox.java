package it.valsavik.ambrogiocore.library.communication.protocol.protocols;

import it.valsavik.ambrogiocore.library.communication.protocol.Command;

/**
 * The communication box (service 0x99). status: 0 idle, 1 searching its base, 2 charging, 3 out of
 * its base.
 */
public class CommBox {
    public static class Status extends Command {
        public Status() { super(0x30, new Object[0], new Object[]{"status", B}); }
    }

    public static class Home extends Command {
        public Home() { super(0x31, new Object[0], new Object[]{"ok", B}); }
    }

    public static class Out extends Command {
        public Out() { super(0x32, new Object[0], new Object[]{"ok", B}); }
    }
}
