/*
 * Uploads the application file to a receiver through a serial bridge. Each pass of _update resets
 * the target on service 0x80 and loads the bridge kernel when the top version byte is not 0x84. It
 * then sets the bridge serial mode, resets the slave, performs the 'yy' and 'F' handshakes and
 * calls program. program streams the file as checksummed packets through commandReceiver, which
 * sends on the Serialslave transceive service and reads replies back until the expected bytes
 * appear. The service id on client is shared state, so each step sets it before talking to the
 * target.
 */
package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import com.google.common.collect.ImmutableMap;

import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.communication.protocol.protocols.Bridge;
import it.valsavik.ambrogiocore.library.communication.protocol.protocols.Serialslave;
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

public class AM2000RX2011Device extends Programmer {
    /**
     * Number of passes _update makes: a failing step reports an error only once tryCount reaches
     * this, so one failed pass is retried from the reset.
     */
    private static final int MAX_TRY = 2;
    /**
     * Mode value sent with Bridge.Setmode under the "38400" key in setMode.
     */
    private static final short SERIAL_38400_N81 = 12;
    /**
     * Data bytes per program packet; with the address byte the length field is at most 121, which
     * fits a signed byte.
     */
    private static final int MAX_PACKET_BLOCK_SIZE = 120;

    public AM2000RX2011Device(Client client, String application, Map<String, Object> setup, Context context){
        super(client, application, setup, context);
    }

    public String getLabel() {
        return "Receiver";
    }

    @Override
    public void _update(Map<String, Object> setup) {
        // done is set only after program succeeds; every failure path either starts another pass
        // or notifies the delegate and returns.
        boolean done = false;
        int tryCount = 0;

        while ((!done)) {
            tryCount++;
            client.setService((byte) 0x80);
            reset(5);

            // If the poll fails and tryCount is still below MAX_TRY, the loop starts over with a
            // fresh reset.
            if (poll(20)) {
                log("poll ok");
                // 0x84: version id of the serial bridge kernel
                if ((byte) (getVersion() >> 24 & 0xff) != (byte) 0x84) {
                    // The bridge kernel is not running, so reset and poll again before loading
                    // bridgeser.a37; loadKernel's result is not checked here, and the version test
                    // below decides.
                    reset(1);
                    poll(20);
                    loadKernel(new SRecordImage("kernels/am2000/bridgeser.a37", context));
                }
                log("kernel ok");

                // Re-checks the version after a possible load: getVersion shifted right by 24 and
                // masked leaves its top byte, which must be 0x84.
                if (poll(5) && (byte) (getVersion() >> 24 & 0xff) == (byte) 0x84)
                {
                    log("bridge ok");

                    // setMode leaves the service at 0x82, and slaveReset sets 0x82 again before
                    // sending Serialslave.Reset.
                    if (setMode() && slaveReset()) {
                        log("setmode ok");
                        if (pollSerial(5) && startSerialWrite(5)) {
                            log("startWrite ok");
                            delegate.programmerWriting();
                            // Longer timeout while writing; program saves this 3, uses 0.5 per
                            // packet and puts 3 back before returning.
                            client.timeout = 3.;
                            if (program()) {
                                done = true;
                                delegate.programmerUploadCompleted();
                            } else if (tryCount >= MAX_TRY) {
                                delegate.programmerUploadError();
                                return;
                            }
                        }
                        else if (tryCount >= MAX_TRY) {
                            delegate.programmerUploadError();
                            return;
                        }
                    }
                    else if (tryCount >= MAX_TRY) {
                        delegate.programmerConnectionError();
                        return;
                    }
                }
                else if (tryCount >= MAX_TRY) {
                    delegate.programmerUploadError();
                    return;
                }
            }
            else if (tryCount >= MAX_TRY) {
                delegate.programmerUploadError();
                return;
            }
        }
        // Reached only after a successful program, because every error path returns first.
        client.timeout = 0.5;
        log("done");
    }

    /**
     * Succeeds when the reply's "null" entry is 0 and its "" entry is non-zero, the same test
     * setMode applies to its reply.
     */
    private boolean slaveReset() {
        client.setService((byte) 0x82);

        Map<String, Object> reply = client.command (new Serialslave.Reset(), 5);
        return ((byte) reply.get("null") == 0 && (byte) reply.get("") != 0);
    }

    public boolean setMode() {
        // The map holds a single entry, so the loop below makes one attempt.
        Map<String, Short> dict = ImmutableMap.of("38400",  SERIAL_38400_N81);

        for (String key : dict.keySet()) {
            client.setService((byte) 0x81);
            poll(20);

            Map<String, Object> reply = client.command (new Bridge.Setmode(), "mode", dict.get(key));
            // The service switches to 0x82 before the reply is checked, so later serial-slave
            // commands use it whether or not the mode was accepted.
            client.setService((byte) 0x82);
            if ((byte) reply.get("null") == 0 && (byte) reply.get("") != 0)
                return true;
        }
    return false;
    }

    /**
     * Returns false when the file cannot be opened or one packet fails ten sends, and true
     * otherwise, including for an empty file, which sends only the terminating packet.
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

        // The caller's timeout is put back after the terminating packet; each packet exchange uses
        // 0.5.
        double saveTimeout = client.timeout;
        client.timeout = 0.5;

        client.setService((byte) 0x82);

        // Used only for progress: 300 bytes gives 2 blocks, so the packets report 0.5, 1 and a
        // capped 1.5. Under 120 bytes it is 0, and 1.0*i/0 is Infinity, which the cap turns into
        // 1.
        int blocks = (int) (f.length() / MAX_PACKET_BLOCK_SIZE);
        int i = 0;
        long length = f.length();

        while (length > 0) {
            long thislen = length;
            // Every packet and every expected reply starts with these four bytes, and checksums
            // cover only what follows them.
            byte[] knock = {0x0, 0x0, 0x3, 0x1, };
            thislen = Math.min(thislen, MAX_PACKET_BLOCK_SIZE);

            byte[] buffer = new byte[(int)thislen];
            ArrayList<Byte> packet = new ArrayList<>();
            for (byte b : knock) {
                packet.add(b);
            }
            packet.add((byte)(thislen+1)); // number of data bytes + 1 for addr
            // addr is a byte that advances by 2 per packet, so it wraps to 0 after 128 packets,
            // that is past 15360 bytes.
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

            // Checksum over the length byte, the address and the data, everything from index 4 on.
            packet.add(checksum(packet.subList(4, packet.size())));
            List<Byte> reply = Utils.arrayToList(knock);
            // The expected acknowledgement is the four knock bytes plus the checksum of an empty
            // tail, incremented by one.
            reply.add ((byte) (checksum(reply.subList(4, reply.size())) +1));

            // Up to ten single-retry sends: count reaches 0 only on the tenth failure, and that
            // zero is what marks the packet as failed.
            int count = 10;
            while (sendProgramData(packet, reply, 1) == false) {
                count--;
                if (count <=0)
                    break;
            }
            if (count == 0){
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            length -= thislen;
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

            // Progress is posted on a new thread per packet, so the delegate is called off the
            // upload thread and the calls may arrive out of order.
            new Thread(new ProgressTask(delegate, p)).start();
        }

        // End-of-transfer packet: the knock bytes plus the checksum of nothing. Its result does
        // not change the return value.
        List<Byte> knock = Utils.arrayToList(new byte[] {0x0, 0x0, 0x3, 0x1, });
        knock.add (checksum(knock.subList(4, knock.size())));
        List<Byte> reply = Utils.arrayToList(new byte[] {0x0, 0x0, 0x3, 0x1, });
        reply.add ((byte) (checksum(reply.subList(4, reply.size())) +1));

        sendProgramData(knock, reply, 5);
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
     * Sends raw bytes with Serialslave.Transceive; commandReceiver sends an empty list to collect
     * the reply bytes.
     */
    private Map<String, Object>sendCommand(List<Byte> cmd) {
        ByteBuffer bytes = Utils.byteListToByteBuffer(cmd);
        return client.command (new Serialslave.Transceive(), "bytes", bytes);
    }

    /**
     * For each retry the command is sent once and the reply is read back up to five times. It
     * returns true at the first read that contains exp, or right after the first send when exp is
     * null, so one call costs at most retries × 6 transceives.
     */
    protected boolean commandReceiver(List<Byte>cmd, List<Byte>exp, int retries) {
        while (retries-- > 0) {
            boolean done = true;
            int polls = 5;
            sendCommand(cmd);
            // read back the reply a few times before sending the command again
            while (polls-- > 0) {
                if (exp == null) return true;
                done = true;
                try {
                    // A mark is set before every get, so reset moves back onto the first byte
                    // equal to exp[0]. With no match it moves back onto the last byte, which then
                    // fails the compare. An empty buffer never sets a mark, so reset throws and
                    // the read counts as failed, as does a null result.
                    ByteBuffer buf = (ByteBuffer) sendCommand( new ArrayList<Byte>()).get("bytes");
                    ((Buffer) buf).rewind();
                    // skip to the first expected byte
                    while ((buf.remaining() >0) && ((Buffer) buf).mark() != null &&
                            buf.get() != exp.get(0).byteValue())
                        ;
                    ((Buffer) buf).reset();
                    // The expected bytes must follow in order from the matched byte; running off
                    // the end throws and counts as a mismatch, while extra trailing bytes are
                    // ignored.
                    for (Byte c : exp) {
                        try {
                            byte data = buf.get();
                            if (c.byteValue() != data) {
                                done = false;
                            }
                        } catch (Exception e) {
                            done = false;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    done = false;
                }
                if (done)
                    return done;
            }
        }

        return false;
    }

    /**
     * Sends 0x78 and waits for the reply 'y','y'.
     */
    protected boolean pollSerial(int retries) {
        return commandReceiver (Arrays.asList(new Byte[]{(byte)0x78}),
                                Arrays.asList(new Byte[]{(byte) 'y', (byte) 'y'}),
                                retries);
    }

    /**
     * Sends 0x66 and waits for 'F'; _update calls this only after pollSerial has succeeded.
     */
    protected boolean startSerialWrite(int retries){
        return commandReceiver(Arrays.asList(new Byte[]{(byte)0x66}),
                                Arrays.asList(new Byte[]{(byte) 'F'}),
                                retries);
    }

    /**
     * Data packets use the same send-and-read-back loop as the handshake commands.
     */
    protected boolean sendProgramData (List<Byte>buffer, List<Byte>reply, int retries) {
        return commandReceiver(buffer, reply, retries);
    }
}
