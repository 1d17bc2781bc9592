package it.valsavik.ambrogiocore.library.robot.programmer.devices;

import android.content.Context;

import it.valsavik.ambrogiocore.library.communication.Client;

import java.util.Map;

/**
 * The Nautilus beacon receiver: updated as the AM3000 back receiver is, with the bridge kernel
 * that setup names.
 */
public class NautilusRX2011Device extends AM3000RX2011Device {
    public NautilusRX2011Device(Client client, String application, Map<String, Object> setup, Context context) {
        super(client, application, setup, context);
    }

    public String getLabel() {
        return "Beacon";
    }
}
