/*
 * Groups the LPC11 boards that share the second bus's bridge kernel and sector list; it adds
 * nothing beyond the constructor.
 */
package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;

import java.util.Map;

/**
 * An LPC11 board of the AM2000 on the second I2C bus: each one answers at its own address.
 */
public abstract class AM2000LPC11Device extends AM2000I2C2Device {
    AM2000LPC11Device(Client client, String application, Map<String, Object> setup, Context context, String label, int board) {
        super(client, application, setup, context, label, board);
    }

    /**
     * Each subclass's board value is both the Setmode mode and the service the client switches to:
     * Encoders 0x86, GSM 0x87, Compass 0x88. A bridge that refuses the mode, or a board that does
     * not answer there, makes the step component-not-found.
     */
    public static class AM2000EncMagDualDevice extends AM2000LPC11Device {
        public AM2000EncMagDualDevice(Client client, String application, Map<String, Object> setup, Context context) {
            super(client, application, setup, context, "Encoders", 0x86);
        }
    }

    public static class AM2000GsmDevice extends AM2000LPC11Device {
        public AM2000GsmDevice(Client client, String application, Map<String, Object> setup, Context context) {
            super(client, application, setup, context, "GSM", 0x87);
        }
    }

    public static class AM2000Compass3DDevice extends AM2000LPC11Device {
        public AM2000Compass3DDevice(Client client, String application, Map<String, Object> setup, Context context) {
            super(client, application, setup, context, "Compass", 0x88);
        }
    }
}
