/*
 * Reprograms a board through its boot service. _update resets the board on service 0x80, writes an
 * Intel-hex programming kernel into memory and jumps to it, then requires 0xcc in the top version
 * byte. It then erases with the list 1 to 7, writes the application, resets the board and starts
 * the application. Finally it checks that the top version byte matches applCode from setup. Each
 * failed check notifies the delegate once and returns.
 */
package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;
import android.util.Log;

import com.google.common.collect.ImmutableMap;

import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.communication.protocol.protocols.Boot;
import it.valsavik.ambrogiocore.library.robot.programmer.IntelHexImage;
import it.valsavik.ambrogiocore.library.robot.programmer.Programmer;
import it.valsavik.ambrogiocore.library.robot.programmer.RomImage;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CommBoxDevice extends Programmer {
    /**
     * Top version byte that the running programming kernel must report.
     */
    private static final byte NEMO_COMM_MOD_PROGRAM = (byte) 0xcc;
    /**
     * Value the started application must report in the top version byte.
     */
    private byte programid;

    public CommBoxDevice(Client client, Context context){
        super(client, context);
    }

    public CommBoxDevice(Client client, String application, Context context){
        super(client, application, context);
    }

    public CommBoxDevice(Client client, String application, byte programid, Map<String, Object>setup, Context context){
        super(client, application, setup, context);
        this.programid = programid;
        // Replaces the setup given to super with the fixed kernel path and this programid under
        // applCode.
        this.setup = ImmutableMap.of("kernelPath"   , "kernels/nautilus/programmer.hex",
                                    "applCode", new Byte(this.programid));
    }

    public String getLabel() {
        return "LPC12_COMMBOX";
    }

    @Override
    public void _update (Map<String, Object>setup) {
        client.setService ((byte) 0x80);

        // FAIL Return to Error case
        if (!reset(10)) {
            delegate.programmerConnectionError();
            return ;
        }

        // Its result is not checked; a kernel that did not start fails the version test that
        // follows.
        loadProgrammingKernel(new IntelHexImage((String) setup.get("kernelPath"), context));

        // Kernel Error
        if (!poll(20) || (byte) (getVersion()>>24 & 0xff) != NEMO_COMM_MOD_PROGRAM) {
            delegate.programmerUploadError();
            Log.i("CommBoxDevice"," Kernel Error");
            return ;
        }

        // Erase Error
        if (!eraseFlash(Arrays.asList(new Integer[]{1, 2, 3, 4, 5, 6, 7}))) {
            delegate.programmerEraseError();
            Log.i("CommBoxDevice"," Erase Error");
            return ;
        }
        Log.i("CommBoxDevice"," Erase");

        // Connection Error
        if (!poll(20)) {
            delegate.programmerConnectionError();
            return ;
        }

        delegate.programmerWriting();
        Log.i("CommBoxDevice"," Writing: "+application);
        writeProgramLPC11(new IntelHexImage(application, context));
        // Reset and runApplication follow the write so that the version read below comes from the
        // new application.
        reset(5);
        runApplication();

        // Upload Error
        if (!poll(30) || (byte) (getVersion()>>24 & 0xff) != ((Byte) setup.get("applCode")).byteValue()) {
            delegate.programmerUploadError();
            return;
        }

        // A further poll must also answer before completion is reported.
        if (!poll(20))
            delegate.programmerUploadError();
        else
            delegate.programmerUploadCompleted();
    }

    /**
     * Writes the image's full address span in 128-byte Boot.Write commands, then jumps to its
     * start. Returns false at the first reply whose "null" entry is 1 or whose "result" entry is
     * 0.
     */
    protected boolean loadProgrammingKernel (RomImage image) {
        long length;
        long addr;
        // Starts from block 0, then widens to the lowest start and the highest end over all
        // blocks. Example: blocks 0x100 with size 0x80 and 0x200 with size 0x40 give start 0x100,
        // end 0x240 and a span of 0x140 bytes.
        RomImage.Block b = image.listAt(0l);
        addr = b.getAddress();
        length = addr + b.size();
        int i;
        for (i = 0 ; i < image.getBlockCount(); i++) {
            b = image.listAt(i);
            addr = Math.min(addr, b.getAddress());
            length = Math.max(length, b.getAddress() + b.size());
        }
        long endAddress = length;
        // length now holds the span, and the gap between blocks is requested from getBytes like
        // any other address.
        length -= addr;
        long startAddress = addr;
        log ("startAddress " + startAddress);
        while (length > 0) {
            long blockLength = 128;

            // The 0x140-byte example goes out as 128, 128 and 64 bytes, reporting progress 0.4,
            // 0.8 and 1.0.
            blockLength = Math.min(blockLength, length);
            log("block addr " + addr);
            List<Byte> bytes = image.getBytes(blockLength, addr);
            ByteBuffer bytebuffer = ByteBuffer.allocate((int) blockLength);
            ((Buffer) bytebuffer).mark();
            for (i = 0; i < blockLength; i++) {
                // remove(0) consumes the list front to back, so getBytes must return at least
                // blockLength bytes or this throws IndexOutOfBoundsException.
                bytebuffer.put(bytes.remove(0).byteValue());
            }
            ((Buffer) bytebuffer).rewind();
            Map<String, Object> reply = client.command(new Boot.Write(), "address", (int) addr, "bytes", bytebuffer);

            if ((byte) reply.get("null") == 1 || (byte) reply.get("result") == 0)
                return false;

            addr += blockLength;
            length -= blockLength;
            float p = (float) (1.0*(addr - startAddress)/ (endAddress - startAddress));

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

        // Starts the kernel at the lowest image address; the jump's reply is not checked.
        client.command(new Boot.Jump(), "address", (int) startAddress);
        return true;
    }
}
