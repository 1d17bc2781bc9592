package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.communication.protocol.protocols.Bridge;
import it.valsavik.ambrogiocore.library.robot.programmer.IntelHexImage;
import it.valsavik.ambrogiocore.library.robot.programmer.Programmer;
import it.valsavik.ambrogiocore.library.robot.programmer.RomImage;
import it.valsavik.ambrogiocore.library.robot.programmer.SRecordImage;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A board flashed through a kernel loaded into the main board's RAM (service 0x80); the kernel's
 * first byte is its id. With no board service, the kernel programs the main board itself. With
 * one, the kernel is a bridge: Setmode (service 0x81) hands it that service, and the board behind
 * it is erased, written and started there; a bridge that refuses it, or a board that does not
 * answer, is a component not found. The firmware is read before anything is erased.
 */
public abstract class KernelDevice extends Programmer {
    private static final byte MAIN = (byte) 0x80;
    private static final byte BRIDGE = (byte) 0x81;
    protected static final List<Integer> FLASH_BLOCKS = Arrays.asList(0, 1, 2, 3, 4, 5, 6);
    protected static final List<Integer> LPC11_SECTORS = Arrays.asList(1, 2, 3, 4, 5, 6, 7);

    private final String label;
    private final String kernel;
    private final byte kernelId;
    private final byte board;
    private final List<Integer> sectors;

    protected KernelDevice(Client client, String application, Map<String, Object> setup, Context context,
                           String label, String kernel, int kernelId, int board, List<Integer> sectors) {
        super(client, application, setup, context);
        this.label = label;
        this.kernel = kernel;
        this.kernelId = (byte) kernelId;
        this.board = (byte) board;
        this.sectors = sectors;
    }

    public String getLabel() {
        return label;
    }

    /** An Intel HEX image for a ".hex" path, an S-record one for any other. */
    public static RomImage image(String path, Context context) {
        return path.toLowerCase(Locale.US).endsWith(".hex") ? new IntelHexImage(path, context) : new SRecordImage(path, context);
    }

    @Override
    protected void _update(Map<String, Object> setup) {
        RomImage firmware = image(application, context);
        client.setService(MAIN);
        if (!reset(10) || !poll(20)) {
            delegate.programmerConnectionError();
            return;
        }
        if (!loadKernel(image(kernel, context)) || !pollAndCheckId(kernelId)) {
            delegate.programmerUploadError();
            return;
        }
        if (board != 0) {
            client.setService(BRIDGE);
            Map<String, Object> reply = client.command(new Bridge.Setmode(), "mode", (short) (board & 0xff));
            client.setService(board);
            if ((byte) reply.get("null") != 0 || (byte) reply.get("") == 0 || !reset(5) || !poll(20)) {
                delegate.programmerComponentNotFound();
                return;
            }
        }
        if (!eraseFlash(sectors)) {
            delegate.programmerEraseError();
            return;
        }
        delegate.programmerWriting();
        if (writeProgramLPC11(firmware) && runApplication(true, 5))
            delegate.programmerUploadCompleted();
        else
            delegate.programmerUploadError();
    }
}
