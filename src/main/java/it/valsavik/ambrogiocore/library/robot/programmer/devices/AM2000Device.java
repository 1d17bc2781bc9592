/*
 * Board 0 makes KernelDevice flash the main board itself, using the programmer kernel, which must
 * report id 0x86, and erasing sectors 0 to 6.
 */
package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;

import java.util.Map;

/**
 * The AM2000 main board, flashed by its programming kernel.
 */
public class AM2000Device extends KernelDevice {
    public AM2000Device(Client client, String application, Map<String, Object> setup, Context context) {
        super(client, application, setup, context, "Main board", "kernels/am2000/programmer.a37", 0x86, 0, FLASH_BLOCKS);
    }
}
