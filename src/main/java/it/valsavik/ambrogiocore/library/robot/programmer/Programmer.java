package it.valsavik.ambrogiocore.library.robot.programmer;

import android.content.Context;
import android.util.Log;

import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.communication.protocol.Command;
import it.valsavik.ambrogiocore.library.communication.protocol.protocols.Boot;
import it.valsavik.ambrogiocore.library.utility.Utils;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Talks to a board's boot loader through the client on the service the caller selected. The
 * primitives retry a command the given number of times while it gets no answer. A device subclass
 * programs its board in _update, which update runs and which reports to the delegate; this base
 * class restarts the board's application.
 */
public class Programmer {
    private static final String TAG = "PROGRAMMER";
    private static final int BLOCK_SIZE = 128;

    protected Client client;
    protected Context context;
    protected String application;
    protected Map<String, Object> setup;
    protected ProgrammerDelegate delegate;

    private byte polledId;

    public interface ProgrammerDelegate {
        void programmerConnectionError();
        void programmerUploadError();
        void programmerEraseError();
        void programmerComponentNotFound();
        void programmerWriting();
        void programmerProgress(float progress);
        void programmerUploadCompleted();
    }

    public Programmer(Client client, Context context) {
        this(client, null, null, context);
    }

    public Programmer(Client client, String application, Context context) {
        this(client, application, null, context);
    }

    public Programmer(Client client, String application, Map<String, Object> setup, Context context) {
        this.client = client;
        this.application = application;
        this.setup = setup;
        this.context = context;
    }

    public String getLabel() {
        return "Main";
    }

    /** Runs this board's update, reporting to delegate. */
    public void update(ProgrammerDelegate delegate) {
        this.delegate = delegate;
        _update(setup);
    }

    protected void _update(Map<String, Object> setup) {
        if (reset(5) && runApplication(true, 5)) delegate.programmerUploadCompleted();
        else delegate.programmerConnectionError();
    }

    /** The answer to cmd, or null when none came in retries tries. */
    private Map<String, Object> ask(Command cmd, int retries, Object... args) {
        for (int i = 0; i < retries; i++) {
            Map<String, Object> reply = client.command(cmd, args);
            if ((Byte) reply.get("null") == 0) return reply;
        }
        return null;
    }

    private boolean done(Map<String, Object> reply) {
        return reply != null && (Byte) reply.get("result") != 0;
    }

    /** Stops what runs and returns the board to its boot loader. */
    public boolean reset(int retries) {
        return ask(new Boot.Reset(), retries) != null;
    }

    /** True when the board answers; the id it gives is kept for pollAndCheckId. */
    public boolean poll(int retries) {
        Map<String, Object> reply = ask(new Boot.Poll(), retries);
        if (reply != null) polledId = (Byte) reply.get("id");
        return reply != null;
    }

    /** id << 24 | revision of what runs, 0 with no answer. */
    public int getVersion(int retries) {
        Map<String, Object> reply = ask(new Boot.Version(), retries);
        return reply == null ? 0 : (Integer) reply.get("version");
    }

    public int getVersion() {
        return getVersion(5);
    }

    public boolean runApplication() {
        return runApplication(false, 5);
    }

    /** With check, true only when the board had an application to start. */
    public boolean runApplication(boolean check, int retries) {
        Map<String, Object> reply = ask(new Boot.Run(), retries);
        return reply != null && (!check || done(reply));
    }

    /** Polls once; id[0] gets the polled id. True when it is one of ids. */
    public boolean pollAndCheckId(List<Byte> ids, byte[] id) {
        if (!poll(5)) return false;
        id[0] = polledId;
        return ids.contains(polledId);
    }

    /** Polls until the board gives id, 20 tries. */
    public boolean pollAndCheckId(byte id) {
        for (int i = 0; i < 20; i++) {
            if (poll(1) && polledId == id) return true;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Writes the kernel into RAM and jumps to its start. */
    public boolean loadKernel(RomImage image) {
        long[] range = range(image);
        return write(new Boot.Write(), image, range, false)
                && done(ask(new Boot.Jump(), 3, "address", (int) range[0]));
    }

    public boolean eraseFlash(List<Integer> sectors) {
        for (Integer sector : sectors) {
            if (!done(ask(new Boot.Erase(), 3, "sector", sector.byteValue()))) return false;
        }
        return true;
    }

    /** Writes the image into flash, reporting the progress to the delegate. */
    public boolean writeProgramLPC11(RomImage image) {
        return write(new Boot.Program(), image, range(image), true);
    }

    public boolean setDatetime() {
        Calendar c = Calendar.getInstance();
        return done(ask(new Boot.Datetime(), 3, "year", (byte) (c.get(Calendar.YEAR) - 2000),
                "month", (byte) (c.get(Calendar.MONTH) + 1), "day", (byte) c.get(Calendar.DAY_OF_MONTH),
                "hour", (byte) c.get(Calendar.HOUR_OF_DAY), "minute", (byte) c.get(Calendar.MINUTE),
                "second", (byte) c.get(Calendar.SECOND)));
    }

    /** XOR of the bytes. */
    public byte checksum(List<Byte> bytes) {
        byte sum = 0;
        for (Byte b : bytes) sum ^= b;
        return sum;
    }

    public void log(String message) {
        Log.d(TAG, getLabel() + ": " + message);
    }

    /** Lowest address and end of the image's blocks. */
    private long[] range(RomImage image) {
        long[] range = {Long.MAX_VALUE, 0};
        for (int i = 0; i < image.getBlockCount(); i++) {
            RomImage.Block b = image.listAt(i);
            range[0] = Math.min(range[0], b.getAddress());
            range[1] = Math.max(range[1], b.getAddress() + b.size());
        }
        return range;
    }

    private boolean write(Command cmd, RomImage image, long[] range, boolean progress) {
        for (long addr = range[0]; addr < range[1]; addr += BLOCK_SIZE) {
            int length = (int) Math.min(BLOCK_SIZE, range[1] - addr);
            ByteBuffer buffer = Utils.byteListToByteBuffer(image.getBytes(length, addr));
            if (!done(ask(cmd, 3, "address", (int) addr, "bytes", buffer))) return false;
            if (progress && delegate != null) {
                delegate.programmerProgress((float) (addr + length - range[0]) / (range[1] - range[0]));
            }
        }
        return true;
    }
}
