package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;

import java.util.Map;

/**
 * The Nautilus main board: updated as the communication box is, through the same programming
 * kernel, and checked against the robot's program id once it runs.
 */
public class NautilusDevice extends CommBoxDevice {
    public NautilusDevice(Client client, String application, byte programid, Map<String, Object> setup, Context context) {
        super(client, application, programid, setup, context);
    }

    public String getLabel() {
        return "Main board";
    }
}
