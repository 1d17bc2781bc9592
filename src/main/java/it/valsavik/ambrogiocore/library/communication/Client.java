package it.valsavik.ambrogiocore.library.communication;

import it.valsavik.ambrogiocore.library.communication.protocol.Command;
import it.valsavik.ambrogiocore.library.utility.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A link to a robot that sends Commands as frames (see Command) on the selected service and waits
 * for their answers. One command at a time: callers on several threads take turns. A subclass
 * carries the bytes: it writes frames in send and hands what it reads to received.
 */
public abstract class Client {
    /** Seconds a command waits for its answer when the caller gives no timeout. */
    public double timeout = 0.5;

    protected byte service;
    /** This phone's identity, which the subclass sets. */
    protected ByteBuffer uuid;

    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private final Command.Reader reader = new Command.Reader();
    private final Object lock = new Object();

    protected static ByteBuffer uuidBytes(UUID id) {
        ByteBuffer b = ByteBuffer.allocate(16);
        b.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        b.rewind();
        return b;
    }

    public abstract void connect(String address);

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract String getConnectedDeviceAddress();

    /** Writes a whole frame to the link; false when it could not. */
    protected abstract boolean send(byte[] frame);

    public void setService(byte service) {
        this.service = service;
    }

    /** This phone's 16-byte identity, as the robot pairs with it. */
    public ByteBuffer getUUID() {
        return uuid.duplicate();
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    protected List<ConnectionListener> getConnectionListeners() {
        return listeners;
    }

    /** Bytes read from the link. */
    protected void received(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            byte[] frame = reader.feed(data[i]);
            if (frame != null) frames.add(frame);
        }
    }

    public Map<String, Object> command(Command cmd) {
        return command(cmd, Collections.<String, Object>emptyMap(), timeout);
    }

    public Map<String, Object> command(Command cmd, double timeout) {
        return command(cmd, Collections.<String, Object>emptyMap(), timeout);
    }

    /** Arguments as name, value, name, value... */
    public Map<String, Object> command(Command cmd, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return command(cmd, args, timeout);
    }

    /**
     * The answer's fields, "null" 0; with no answer within timeout seconds, "null" 1 and every
     * field zero.
     */
    public Map<String, Object> command(Command cmd, Map<String, Object> args, double timeout) {
        synchronized (lock) {
            byte s = service;
            frames.clear();
            if (send(cmd.frame(s, args))) {
                byte[] payload = await(s, cmd.code, System.currentTimeMillis() + (long) (timeout * 1000));
                Map<String, Object> reply = payload == null ? null : cmd.decode(payload);
                if (reply != null) return reply;
            }
            return cmd.empty();
        }
    }

    /**
     * Sends bytes as they are (RAW) on the selected service and gathers the bytes that come back
     * until they hold expected (or the first answer, with expected null). Null when that does not
     * happen within timeout seconds.
     */
    public List<Byte> command(List<Byte> cmd, List<Byte> expected) {
        byte s = service;
        byte[] data = Utils.byteListToByteBuffer(cmd).array();
        synchronized (lock) {
            frames.clear();
            if (!send(Command.frame(s, Command.RAW, data))) return null;
            long end = System.currentTimeMillis() + (long) (timeout * 1000);
            List<Byte> got = new ArrayList<>();
            byte[] payload;
            while ((payload = await(s, Command.RAW, end)) != null) {
                for (byte b : payload) got.add(b);
                if (expected == null || Collections.indexOfSubList(got, expected) >= 0) return got;
            }
            return null;
        }
    }

    private byte[] await(byte service, byte code, long end) {
        try {
            long left;
            while ((left = end - System.currentTimeMillis()) > 0) {
                byte[] f = frames.poll(left, TimeUnit.MILLISECONDS);
                if (f != null && f[1] == service && f[2] == code) return Command.payload(f);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
