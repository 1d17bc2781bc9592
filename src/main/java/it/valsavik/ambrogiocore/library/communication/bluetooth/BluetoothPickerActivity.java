/*
 * Fills one list from two sources: the bonded devices at once, then the ACTION_FOUND broadcasts
 * while a discovery runs. addresses and labels grow together, so a row's position indexes its
 * address. The result starts as a cancel, so leaving without a pick, or a phone with no adapter,
 * reports RESULT_CANCELED. A tap stops the discovery and returns the address.
 */
package it.valsavik.ambrogiocore.library.communication.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices and those found by a discovery started on opening. The picked device's
 * address is returned with RESULT_OK under BluetoothState.EXTRA_DEVICE_ADDRESS, for the request
 * BluetoothState.REQUEST_CONNECT_DEVICE (316).
 */
public class BluetoothPickerActivity extends AppCompatActivity {

    /**
     * Null on a phone without Bluetooth; onCreate then finishes before registering the receiver.
     */
    private BluetoothAdapter adapter;
    /**
     * Parallel to labels: entry i is the address of row i.
     */
    private List<String> addresses;
    private ArrayAdapter<String> labels;
    private TextView status;

    /**
     * Uses the request code that the caller matches in onActivityResult.
     */
    public static void startActivityForResult(Activity from) {
        from.startActivityForResult(new Intent(from, BluetoothPickerActivity.class), BluetoothState.REQUEST_CONNECT_DEVICE);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // The status reads scanning until the discovery ends.
                status.setText(R.string.select_device);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_picker);
        // Set first, so the back button or an early finish reports a cancel.
        setResult(RESULT_CANCELED);

        status = (TextView) findViewById(R.id.ac_status_text);
        addresses = new ArrayList<>();
        labels = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.ac_list_view);
        list.setAdapter(labels);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Discovery slows Bluetooth connections, so it is stopped before the caller
                // connects to the picked device.
                adapter.cancelDiscovery();
                Intent data = new Intent();
                data.putExtra(BluetoothState.EXTRA_DEVICE_ADDRESS, addresses.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });

        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            finish();
            return;
        }
        // Bonded devices are listed at once, before any discovery result arrives.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            addDevice(device);
        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before startDiscovery, so no ACTION_FOUND broadcast is missed.
        registerReceiver(receiver, filter);
        status.setText(R.string.scanning);
        adapter.startDiscovery();
    }

    /**
     * A device already listed is not added again.
     */
    private void addDevice(BluetoothDevice device) {
        // Discovery can report a bonded device, or one device several times; the address check
        // keeps one row for each.
        if (device == null || addresses.contains(device.getAddress())) return;
        addresses.add(device.getAddress());
        String name = device.getName();
        // A device named X shows as two lines, X and its address. An unnamed device shows its
        // address alone.
        labels.add(name != null ? name + "\n" + device.getAddress() : device.getAddress());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With no adapter the receiver was never registered, and unregisterReceiver would throw
        // IllegalArgumentException.
        if (adapter != null) {
            adapter.cancelDiscovery();
            unregisterReceiver(receiver);
        }
    }
}
