/*
 * Same bridge kernel and id as AM2000I2C1Device, but sectors 1 to 7 are erased, so sector 0 is
 * left as it is.
 */
package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;

import java.util.Map;

/**
 * A board on the AM2000's second I2C bus, through the I2C bridge kernel.
 */
public abstract class AM2000I2C2Device extends KernelDevice {
    AM2000I2C2Device(Client client, String application, Map<String, Object> setup, Context context, String label, int board) {
        super(client, application, setup, context, label, AM2000I2C1Device.I2C_BRIDGE, AM2000I2C1Device.I2C_BRIDGE_ID, board, LPC11_SECTORS);
    }

    /**
     * 0x85 is the Setmode mode and the service here, not the kernel id of the same value.
     */
    public static class AM2000MotorsDevice extends AM2000I2C2Device {
        public AM2000MotorsDevice(Client client, String application, Map<String, Object> setup, Context context) {
            super(client, application, setup, context, "Motors", 0x85);
        }
    }
}
