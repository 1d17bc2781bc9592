package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;

import java.util.Map;

/**
 * The AM3000 LPC11 compass board on the CAN bus.
 */
public abstract class M32CUserModeCanLPC11Device extends M32CUserModeCanDevice {
    M32CUserModeCanLPC11Device(Client client, String application, Map<String, Object> setup, Context context) {
        super(client, application, setup, context, "Compasses", 0x88, LPC11_SECTORS);
    }

    public static class AM3000CompassesDevice extends M32CUserModeCanLPC11Device {
        public AM3000CompassesDevice(Client client, String application, Map<String, Object> setup, Context context) {
            super(client, application, setup, context);
        }
    }
}
