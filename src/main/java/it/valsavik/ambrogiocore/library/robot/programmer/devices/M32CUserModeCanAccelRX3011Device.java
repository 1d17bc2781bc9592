package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import com.google.common.collect.ImmutableMap;

import it.valsavik.ambrogiocore.library.communication.Client;

import java.util.Map;

/**
 * The receiver behind the AM3000 accelerometer board: updated as the back receiver is, through the
 * accelerometer board's serial bridge kernel.
 */
public abstract class M32CUserModeCanAccelRX3011Device extends AM3000RX2011Device {
    M32CUserModeCanAccelRX3011Device(Client client, String application, Context context) {
        super(client, application, ImmutableMap.<String, Object>of("bridgeSyel", "kernels/am3000/bridgeaccel.mot"), context);
    }

    public static class AM3000AccelReceiverDevice extends M32CUserModeCanAccelRX3011Device {
        public AM3000AccelReceiverDevice(Client client, String application, Map<String, Object> setup, Context context) {
            super(client, application, context);
        }

        public String getLabel() {
            return "Front RX";
        }
    }
}
