package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.communication.protocol.protocols.Boot;
import it.valsavik.ambrogiocore.library.robot.programmer.Programmer;
import it.valsavik.ambrogiocore.library.robot.programmer.RomImage;
import it.valsavik.ambrogiocore.library.robot.programmer.SRecordImage;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The init step of an AM2000 line: runs the line's config tool (an S-record kernel whose first
 * byte is TOOL_ID) on the main board, with the packet's config version ("configVersion") in the
 * RAM byte that follows the tool, and returns the board to its boot loader once the tool runs.
 */
public class Line200ConfigUpdate extends Programmer {
    private static final byte TOOL_ID = (byte) 0x87;

    public Line200ConfigUpdate(Client client, String application, Map<String, Object> setup, Context context) {
        super(client, application, setup, context);
    }

    public String getLabel() {
        return "Config";
    }

    @Override
    protected void _update(Map<String, Object> setup) {
        RomImage tool = new SRecordImage(application, context);
        long end = 0;
        for (int i = 0; i < tool.getBlockCount(); i++)
            end = Math.max(end, tool.listAt(i).getAddress() + tool.listAt(i).size());

        client.setService((byte) 0x80);
        if (!reset(10) || !poll(20)) {
            delegate.programmerConnectionError();
            return;
        }
        Map<String, Object> reply = client.command(new Boot.Write(), "address", (int) end,
                "bytes", ByteBuffer.wrap(new byte[]{(Byte) setup.get("configVersion")}));
        if ((byte) reply.get("null") != 0 || (byte) reply.get("result") == 0
                || !loadKernel(tool) || !pollAndCheckId(TOOL_ID) || !reset(5)) {
            delegate.programmerUploadError();
            return;
        }
        delegate.programmerUploadCompleted();
    }
}
