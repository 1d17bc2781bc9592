/*
 * Fixes the label "Display", the value 0x84 and FLASH_BLOCKS for the AM3000 display and passes
 * them to M32CUserModeCanDevice.
 */
package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;

import java.util.Map;

/**
 * The AM3000 display (auxiliary) board on the CAN bus.
 */
public abstract class M32CUserModeCanAMAuxDevice extends M32CUserModeCanDevice {
    M32CUserModeCanAMAuxDevice(Client client, String application, Map<String, Object> setup, Context context) {
        super(client, application, setup, context, "Display", 0x84, FLASH_BLOCKS);
    }

    /**
     * Gives public access to the package-private constructor and adds nothing else.
     */
    public static class AM3000DisplayDevice extends M32CUserModeCanAMAuxDevice {
        public AM3000DisplayDevice(Client client, String application, Map<String, Object> setup, Context context) {
            super(client, application, setup, context);
        }
    }
}
