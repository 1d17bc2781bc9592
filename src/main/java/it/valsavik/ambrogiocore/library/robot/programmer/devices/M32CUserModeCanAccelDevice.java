package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;

import java.util.Map;

/**
 * The AM3000 accelerometer board on the CAN bus.
 */
public abstract class M32CUserModeCanAccelDevice extends M32CUserModeCanDevice {
    M32CUserModeCanAccelDevice(Client client, String application, Map<String, Object> setup, Context context) {
        super(client, application, setup, context, "Accelerometers", 0x89, LPC11_SECTORS);
    }

    public static class AM3000AccelsDevice extends M32CUserModeCanAccelDevice {
        public AM3000AccelsDevice(Client client, String application, Map<String, Object> setup, Context context) {
            super(client, application, setup, context);
        }
    }
}
