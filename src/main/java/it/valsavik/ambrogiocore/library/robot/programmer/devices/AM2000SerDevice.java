package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.robot.commons.FirmwareManager;

import java.util.Map;

/**
 * A board on the AM2000 serial bridge, updated as the RX2011 receiver is.
 */
public abstract class AM2000SerDevice extends AM2000RX2011Device {
    AM2000SerDevice(Client client, String application, Map<String, Object> setup, Context context) {
        super(client, application, setup, context);
    }

    /**
     * With no file given, the firmware is the packet's rxser.bin of the robot that setup names;
     * a packet without it leaves the step out.
     */
    public static class AM2000ReceiverDevice extends AM2000SerDevice {
        public AM2000ReceiverDevice(Client client, String application, Map<String, Object> setup, Context context) {
            super(client, application != null ? application
                    : FirmwareManager.getInstance(context).getFirmwarePath("rxser.bin", (Byte) setup.get("robot")), setup, context);
        }
    }
}
