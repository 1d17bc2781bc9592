package it.valsavik.ambrogiocore.library.communication.protocol.protocols;

import it.valsavik.ambrogiocore.library.communication.protocol.Command;

/**
 * A bridge kernel on the main board (service 0x81). Setmode sets the serial line's mode; "" is
 * nonzero when it was taken.
 */
public class Bridge {
    public static class Setmode extends Command {
        public Setmode() { super(0x20, new Object[]{"mode", S}, new Object[]{"", B}); }
    }
}
