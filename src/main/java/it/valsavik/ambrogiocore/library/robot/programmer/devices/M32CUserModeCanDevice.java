package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;

import java.util.Map;

import java.util.List;

/**
 * A board on the AM3000's CAN bus, through the M32C's CAN bridge kernel.
 */
public abstract class M32CUserModeCanDevice extends KernelDevice {
    M32CUserModeCanDevice(Client client, String application, Map<String, Object> setup, Context context, String label, int board, List<Integer> sectors) {
        super(client, application, setup, context, label, "kernels/am3000/bridgecan.mot", 0xa5, board, sectors);
    }
}
