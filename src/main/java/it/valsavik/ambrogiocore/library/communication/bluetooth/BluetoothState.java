package it.valsavik.ambrogiocore.library.communication.bluetooth;

import java.util.UUID;

/**
 * Names shared by the Bluetooth link and the device picker.
 */
public class BluetoothState {
    /** Request code of the device picker (MainActivity answers it). */
    public static final int REQUEST_CONNECT_DEVICE = 316;

    /** The picked device's address in the picker's result. */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /** Serial port profile, spoken by the robots. */
    public static final UUID UUID_OTHER_DEVICE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** The service of an Android device on the far end. */
    public static final UUID UUID_ANDROID_DEVICE = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
}
