/*
 * Carries Client frames over an RFCOMM socket. connect does the blocking handshake on a new
 * thread. On success, open stores the socket and starts a reader thread, which feeds received, and
 * a writer thread, which drains the outgoing queue; send only enqueues. Each pair of threads is
 * tied to its socket, and lost acts only while that socket is still current, so a stale thread
 * never closes a newer link. Listeners are called on these background threads.
 */
package it.valsavik.ambrogiocore.library.communication.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;

import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.communication.ConnectionListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A Client over a Bluetooth RFCOMM socket. connect opens it on its own thread; then one long-lived
 * thread reads frames from it and one writes them, whichever thread sends a command. The phone's
 * identity is kept in the shared preferences, so robots know it again.
 */
public class BluetoothSPP extends Client {
    private static final String PREFS = "bluetooth_spp";
    /**
     * Compared by reference, so this sentinel differs from every real frame, even an empty one.
     */
    private static final byte[] CLOSE = new byte[0];

    private final BluetoothAdapter adapter;
    private UUID serviceUuid = BluetoothState.UUID_OTHER_DEVICE;
    /**
     * Volatile because the reader thread checks it on each pass without the lock.
     */
    private volatile BluetoothSocket socket;
    /**
     * Volatile so that isConnected can read it without the lock.
     */
    private volatile boolean connected;
    private String address;
    /**
     * A new queue for each connection, and null while closed.
     */
    private BlockingQueue<byte[]> outgoing;

    public BluetoothSPP(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The identity is created once and stored, so later runs present the same one to robots.
        String id = prefs.getString("uuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", id).apply();
        }
        uuid = uuidBytes(UUID.fromString(id));
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        // Dereferences the adapter directly; call it only when isBluetoothAvailable is true.
        return adapter.isEnabled();
    }

    public void enable() {
        adapter.enable();
    }

    public void disable() {
        adapter.disable();
    }

    /** Gets the link ready for a new connection, closing any open one without notice. */
    public void setupService() {
        // Unlike disconnect, this tells no listener.
        close();
    }

    /** true for an Android device on the far end, false for a robot (serial port profile). */
    public void setDeviceTarget(boolean android) {
        serviceUuid = android ? BluetoothState.UUID_ANDROID_DEVICE : BluetoothState.UUID_OTHER_DEVICE;
    }

    @Override
    public void connect(final String address) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener l : getConnectionListeners()) l.onDeviceConnecting();
                BluetoothSocket s = null;
                String name;
                try {
                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    s = device.createRfcommSocketToServiceRecord(serviceUuid);
                    // Blocks until the link is up or fails, which is why connect runs on its own
                    // thread.
                    s.connect();
                    name = device.getName();
                    // If getting the streams throws, no field has been set yet, so the catch only
                    // closes the socket and reports the failure.
                    open(s, address);
                } catch (IOException | RuntimeException e) {
                    if (s != null) closeQuietly(s);
                    for (ConnectionListener l : getConnectionListeners()) l.onDeviceConnectionFailed();
                    return;
                }
                for (ConnectionListener l : getConnectionListeners()) l.onDeviceConnected(name, address);
            }
        }).start();
    }

    /**
     * Synchronized with close, lost and send, so the socket, queue and flag change together.
     */
    private synchronized void open(final BluetoothSocket s, String address) throws IOException {
        final InputStream in = s.getInputStream();
        final OutputStream out = s.getOutputStream();
        // The writer keeps this queue, so an old writer still finds its CLOSE after the next
        // connection has replaced outgoing.
        final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        socket = s;
        outgoing = queue;
        this.address = address;
        connected = true;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                // A read returns up to 256 bytes; received splits them into frames.
                byte[] buffer = new byte[256];
                try {
                    int n;
                    while (socket == s && (n = in.read(buffer)) >= 0) received(buffer, n);
                } catch (IOException e) {
                    // the link is gone
                }
                // Reached at end of stream, on a read error, or when this socket is no longer
                // current; in that last case lost does nothing.
                lost(s);
            }
        });
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] frame;
                    // take blocks until a frame or CLOSE arrives; CLOSE ends the loop without
                    // writing.
                    while ((frame = queue.take()) != CLOSE) {
                        out.write(frame);
                        out.flush();
                    }
                } catch (IOException | InterruptedException e) {
                    lost(s);
                }
            }
        });
        // Daemon threads never keep the process alive.
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
    }

    /** The link s broke: tells the listeners once. */
    private void lost(BluetoothSocket s) {
        synchronized (this) {
            // A stale socket was already closed or replaced. When the reader and writer both fail,
            // only the first of them reports.
            if (socket != s) return;
            // The listeners are called after the lock is released.
            close();
        }
        for (ConnectionListener l : getConnectionListeners()) l.onDeviceDisconnected();
    }

    private synchronized boolean close() {
        // Returns the old state, so a second disconnect notifies no one.
        boolean was = connected;
        connected = false;
        // Wakes the writer if it is blocked in take.
        if (outgoing != null) outgoing.add(CLOSE);
        outgoing = null;
        // Closing the socket makes a blocked read throw; the reader then calls lost, which returns
        // because socket is null by then.
        if (socket != null) closeQuietly(socket);
        socket = null;
        return was;
    }

    private static void closeQuietly(BluetoothSocket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public void disconnect() {
        if (close()) {
            for (ConnectionListener l : getConnectionListeners()) l.onDeviceDisconnected();
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public String getConnectedDeviceAddress() {
        // The address of the last link stays stored but is hidden while disconnected.
        return connected ? address : null;
    }

    @Override
    protected synchronized boolean send(byte[] frame) {
        // False makes Client.command return the empty answer without waiting.
        if (!connected) return false;
        // True means queued, not delivered; the writer thread does the writing.
        outgoing.add(frame);
        return true;
    }
}
