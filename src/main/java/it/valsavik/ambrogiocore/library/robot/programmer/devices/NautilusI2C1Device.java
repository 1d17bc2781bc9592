package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;

import java.util.Map;

/**
 * A board on the Nautilus's first I2C bus, through its I2C bridge kernel.
 */
public abstract class NautilusI2C1Device extends KernelDevice {
    NautilusI2C1Device(Client client, String application, Map<String, Object> setup, Context context, String label, int board) {
        super(client, application, setup, context, label, "kernels/nautilus/bridgei2c.mot", 0xc9, board, LPC11_SECTORS);
    }

    public static class NautilusDriversDevice extends NautilusI2C1Device {
        public NautilusDriversDevice(Client client, String application, Map<String, Object> setup, Context context) {
            super(client, application, setup, context, "Drivers", 0x85);
        }
    }
}
