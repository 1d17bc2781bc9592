package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;

import java.util.Map;

/**
 * The AM3000 brushless motor drivers on the CAN bus.
 */
public abstract class M32CUserModeCanBrushlessDevice extends M32CUserModeCanDevice {
    M32CUserModeCanBrushlessDevice(Client client, String application, Map<String, Object> setup, Context context) {
        super(client, application, setup, context, "Motors", 0x85, LPC11_SECTORS);
    }

    public static class AM3000MotorsDevice extends M32CUserModeCanBrushlessDevice {
        public AM3000MotorsDevice(Client client, String application, Map<String, Object> setup, Context context) {
            super(client, application, setup, context);
        }
    }
}
