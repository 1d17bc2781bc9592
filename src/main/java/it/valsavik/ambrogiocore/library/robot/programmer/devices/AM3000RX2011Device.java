/*
 * Uploads the application file to a target through a serial bridge whose kernel image path comes
 * from the setup entry "bridgeSyel". Each pass of _update loads the bridge with setBridge,
 * performs the 'yy' and 'F' handshakes, then calls program. program sends the file as checksummed
 * packets of up to 128 bytes. Each exchange is handed whole to client.command with its expected
 * reply, and a non-null result counts as success. client.timeout is shared with the client and is
 * saved and restored around the upload.
 */
package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import com.google.common.collect.ImmutableMap;

import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.robot.programmer.Programmer;
import it.valsavik.ambrogiocore.library.robot.programmer.SRecordImage;
import it.valsavik.ambrogiocore.library.utility.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AM3000RX2011Device extends Programmer {
    /**
     * Number of passes; a failed bridge, handshake or program on the first pass triggers one more.
     */
    private static final int MAX_TRY = 2;
    /**
     * With the address byte the length field becomes 129, which is sent as the byte 0x81.
     */
    protected static final int MAX_PACKET_BLOCK_SIZE = 128;

    public AM3000RX2011Device(Client client, String application, Map<String, Object> setup, Context context){
        super(client, application, setup, context);
    }

    public String getLabel() {
        return "Back RX";
    }

    @Override
    protected void _update(Map<String, Object> setup) {
        // Kept in the field because setBridge reads the kernel path from it.
        this.setup = setup;
        boolean done = false;
        int tryCount = 0;
        // Restored when the loop ends, whether by success, by error or after the last pass.
        double saveTimeout = client.timeout;

        while ((!done)) {
            tryCount++;
            boolean bridge = setBridge();
            if (bridge) log("bridge ok");
            // Short reply timeout for the handshakes, which run after a 200 ms pause.
            client.timeout = 0.5;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Up to 40 attempts each for the 'yy' poll and the write start; when the bridge
            // failed, short-circuiting skips both.
            if (bridge && pollSerial(40) && startSerialWrite(40)) {
                log("startWrite ok");
                    delegate.programmerWriting();
                    client.timeout = 3.;
                    // After a first failure, continue starts a new pass that loads the bridge
                    // again. It skips the timeout lines below, and the next pass sets the timeout
                    // anyway.
                    if (program()) {
                        try {
                            // Waits 3 s after the last packet before reporting completion.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        delegate.programmerUploadCompleted();
                        done = true;
                    } else if (tryCount < MAX_TRY)
                        continue;
                    else {
                        // Second program failure: the error is reported once and the loop ends
                        // through done.
                        delegate.programmerUploadError();
                        done = true; // no more retries
                    }
                    client.timeout = 0.5;
                    log("done");
                client.timeout = saveTimeout;
            }
            else if (tryCount >= MAX_TRY) {
                // Bridge or handshake failure on the last pass; on an earlier pass the loop simply
                // repeats.
                delegate.programmerUploadError();
                break;
            }
        }
        client.timeout = saveTimeout;
    }

    /**
     * Packets are the knock bytes, the length plus one, the address, up to 128 data bytes and a
     * checksum of everything after the knock. The expected reply is the knock plus the empty-tail
     * checksum plus one. Returns false if the file cannot be opened or a packet fails ten sends,
     * restoring client.timeout in that case too.
     */
    public boolean program() {
        client.setService((byte) 0x81);
        File f = new File(application);
        InputStream br = null;

        FileInputStream fs = null;
        try {
            fs = new FileInputStream(application);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fs != null) {
            br = new BufferedInputStream(fs);
        }
        else
            return false;

        byte addr = 0;

        double saveTimeout = client.timeout;
        client.timeout = 0.5;

        client.setService((byte) 0x82);

        // Used only for progress: 300 bytes gives 2 blocks, so the packets report 0.5, 1 and a
        // capped 1. Under 128 bytes it is 0, the division yields Infinity, and the cap makes it 1.
        int blocks = (int) (f.length() / MAX_PACKET_BLOCK_SIZE);
        int i = 0;
        long length = f.length();

        while (length > 0) {
            long thislen = length;
            byte[] knock = {0x0, 0x0, 0x3, 0x1, };
            thislen = Math.min(thislen, MAX_PACKET_BLOCK_SIZE);

            byte[] buffer = new byte[(int)thislen];
            ArrayList<Byte> packet = new ArrayList<>();
            for (byte b : knock) {
                packet.add(b);
            }
            packet.add((byte)(thislen+1)); // number of data bytes + 1 for addr
            packet.add(addr);
            // read data from file
            try {
                br.read(buffer, 0, (int)thislen);
            } catch (IOException e) {
                e.printStackTrace();
            }

            for (byte b : buffer) {
                packet.add(b);
            }

            packet.add(checksum(packet.subList(4, packet.size())));
            List<Byte> reply = Utils.arrayToList(knock);
            reply.add ((byte) (checksum(reply.subList(4, reply.size())) +1));

            // Ten single-retry sends; count hits 0 only on the tenth failure.
            int count = 10;
            while (sendProgramData(packet, reply, 1) == false) {
                count--;
                if (count <=0)
                    break;
            }
            if (count == 0){
                client.timeout = saveTimeout;
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            length -= thislen;
            // The byte address steps by 2 and wraps to 0 after 128 packets, that is past 16384
            // bytes.
            addr += 2;
            i++;

            float p = (float) (1.0*i/blocks);
            p = Math.min(p, 1.0f);
            class ProgressTask implements Runnable {
                private final ProgrammerDelegate d;
                private final float p;
                public ProgressTask(ProgrammerDelegate delegate, float p) {
                    this.d = delegate;
                    this.p = p;
                }
                @Override
                public void run() {
                    d.programmerProgress(p);
                }
            }

            new Thread(new ProgressTask(delegate, p)).start();
        }

        List<Byte> knock = Utils.arrayToList(new byte[] {0x0, 0x0, 0x3, 0x1, });
        knock.add (checksum(knock.subList(4, knock.size())));
        List<Byte> reply = Utils.arrayToList(new byte[] {0x0, 0x0, 0x3, 0x1, });
        reply.add ((byte) (checksum(reply.subList(4, reply.size())) +1));

        // The terminating packet gets a single try, and its result does not affect the return
        // value.
        sendProgramData(knock, reply, 1);
        client.timeout = saveTimeout;

        try {
            br.close();
            fs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The result of the first poll(50) is discarded. The && chain stops at the first failing step,
     * so loadKernel runs only after a good reset and poll.
     */
    private boolean setBridge() {
        client.setService ((byte) 0x80);

        poll(50);

        if ((reset(5) &&
            poll (5) && loadKernel(new SRecordImage((String) setup.get("bridgeSyel"), context))))
            return true;
            return false;
    }

    /**
     * Returns null when client.command gives no list for cmd/exp. Otherwise the bytes are copied
     * into a 64-byte buffer that is rewound for reading, and put throws BufferOverflowException
     * past 64 bytes.
     */
    private Map<String, Object>sendCommand(List<Byte> cmd, List<Byte> exp) {
        ByteBuffer bytes = ByteBuffer.allocate (64);
        List<Byte> ret = client.command (cmd, exp);

        if (ret == null)
            return null;
        for (Byte b : ret) {
            bytes.put(b);
        }
        ((Buffer) bytes).rewind();
        return ImmutableMap.of("bytes", bytes);
    }

    /**
     * Each attempt is one client.command call, and success means a non-null reply; there is no
     * read-back loop here.
     */
    protected boolean commandReceiver(List<Byte>cmd, List<Byte>exp, int retries) {
        log ("");
        while (retries-- > 0) {
            if (sendCommand(cmd, exp) != null)
                return true;
        }
        return false;
    }

    /**
     * Sends 0x78 and expects 'y','y'.
     */
    protected boolean pollSerial(int retries) {
        return commandReceiver (Arrays.asList(new Byte[]{(byte)0x78}),
                                Arrays.asList(new Byte[]{(byte) 'y', (byte) 'y'}),
                                retries);
    }

    /**
     * Sends 0x66 and expects 'F'.
     */
    protected boolean startSerialWrite(int retries){
        return commandReceiver(Arrays.asList(new Byte[]{(byte)0x66}),
                               Arrays.asList(new Byte[]{(byte) 'F'}),
                               retries);
    }

    protected boolean sendProgramData (List<Byte>buffer, List<Byte>reply, int retries) {
        return commandReceiver(buffer, reply, retries);
    }
}
