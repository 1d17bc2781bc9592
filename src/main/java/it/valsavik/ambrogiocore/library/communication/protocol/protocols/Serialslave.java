package it.valsavik.ambrogiocore.library.communication.protocol.protocols;

import it.valsavik.ambrogiocore.library.communication.protocol.Command;

/**
 * The board on the bridge's serial line (service 0x82). Reset restarts it ("" nonzero when done).
 * Transceive sends "bytes" to it and answers, in "bytes", what it had sent back before them.
 */
public class Serialslave {
    public static class Reset extends Command {
        public Reset() { super(0x28, new Object[0], new Object[]{"", B}); }
    }

    public static class Transceive extends Command {
        public Transceive() { super(0x29, new Object[]{"bytes", buf(0)}, new Object[]{"bytes", buf(0)}); }
    }
}
