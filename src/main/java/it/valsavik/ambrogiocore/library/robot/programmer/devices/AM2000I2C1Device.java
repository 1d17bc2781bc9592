/*
 * Boards behind the I2C bridge kernel whose sectors 0 to 6 are erased; each subclass supplies only
 * a label and the board value used for Setmode and the client's service.
 */
package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;

import java.util.Map;

/**
 * A board on the AM2000's first I2C bus, through the I2C bridge kernel.
 */
public abstract class AM2000I2C1Device extends KernelDevice {
    /**
     * AM2000I2C2Device uses these too, so both buses load the same kernel, which must report 0x85
     * once loaded.
     */
    static final String I2C_BRIDGE = "kernels/am2000/bridgei2c.a37";
    static final int I2C_BRIDGE_ID = 0x85;

    AM2000I2C1Device(Client client, String application, Map<String, Object> setup, Context context, String label, int board) {
        super(client, application, setup, context, label, I2C_BRIDGE, I2C_BRIDGE_ID, board, FLASH_BLOCKS);
    }

    /**
     * Setmode and the service both use 0x84.
     */
    public static class AM2000DisplayDevice extends AM2000I2C1Device {
        public AM2000DisplayDevice(Client client, String application, Map<String, Object> setup, Context context) {
            super(client, application, setup, context, "Display", 0x84);
        }
    }
}
