package it.valsavik.ambrogiocore.library.communication;

/**
 * Told of a Client's link: connecting, connected, failed, lost or closed. Calls come on the link's
 * own threads, never on the UI thread.
 */
public interface ConnectionListener {
    void onDeviceConnected(String name, String address);

    void onDeviceConnecting();

    void onDeviceDisconnected();

    void onDeviceConnectionFailed();
}
