package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;

import java.util.Map;

/**
 * An AM3000 M32C board flashed in user mode by its kernel.
 */
public abstract class M32CUserModeDevice extends KernelDevice {
    M32CUserModeDevice(Client client, String application, Map<String, Object> setup, Context context, String label) {
        super(client, application, setup, context, label, "kernels/am3000/usermode.mot", 0xa6, 0, FLASH_BLOCKS);
    }

    public static class AM3000Device extends M32CUserModeDevice {
        public AM3000Device(Client client, String application, Map<String, Object> setup, Context context) {
            super(client, application, setup, context, "Main board");
        }
    }
}
