/*
 * Shows two lists: bonded devices straight away, and other devices as the discovery broadcasts
 * report them. It returns the tapped device's MAC to the caller. onCreate registers the receiver
 * before starting discovery, and onDestroy cancels discovery and unregisters it. Each row is one
 * string, name and address joined by ROW_SEPARATOR, which onItemClick and DeviceAdapter both split
 * apart again.
 */
package pt.teixeira.Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired devices and the ones found by a discovery started when it opens. A tapped
 * device is returned to the caller with its MAC address in EXTRA_DEVICE_ADDRESS; Back returns
 * RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	/** Rows read "NAME\nMAC"; a row without a MAC only tells that there is no device */
	private static final String ROW_SEPARATOR = "\n";

	private BluetoothAdapter mBtAdapter;
	private DeviceAdapter mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set up front, so leaving in any way other than tapping a device reports a cancel.
		setResult(Activity.RESULT_CANCELED);

		DeviceAdapter pairedDevicesArrayAdapter = new DeviceAdapter();
		mNewDevicesArrayAdapter = new DeviceAdapter();
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(this);
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(this);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// The receiver is registered before doDiscovery, so no ACTION_FOUND from this scan is
		// missed.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices())
			pairedDevicesArrayAdapter.add(device.getName() + ROW_SEPARATOR + device.getAddress());
		if (pairedDevicesArrayAdapter.getCount() == 0)
			pairedDevicesArrayAdapter.add(getResources().getText(R.string.none_paired).toString());

		doDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A scan already running is cancelled and restarted, so the results come from this
		// screen's scan.
		if (mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String[] row = ((String) parent.getItemAtPosition(position)).split(ROW_SEPARATOR);
		// A device row splits into a name and a MAC, and row[1] is returned. Placeholder rows such
		// as none_paired have no separator, so tapping one does nothing and the list stays open.
		if (row.length < 2)
			return;
		// Discovery is stopped right away rather than waiting for onDestroy, since the caller
		// connects as soon as the result arrives.
		mBtAdapter.cancelDiscovery();

		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, row[1]);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// paired devices are listed already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
					mNewDevicesArrayAdapter.add(device.getName() + ROW_SEPARATOR + device.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				setTitle(R.string.select_device);
				// The none_found row is added only when discovery ends with no unbonded device
				// listed.
				if (mNewDevicesArrayAdapter.getCount() == 0)
					mNewDevicesArrayAdapter.add(getResources().getText(R.string.none_found).toString());
			}
		}
	};

	/** Shows a row's name and MAC in layout device_name */
	private class DeviceAdapter extends ArrayAdapter<String> {
		DeviceAdapter() {
			super(DeviceListActivity.this, R.layout.device_name, R.id.deviceName);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			// Placeholder rows split into one part; their text shows as the name with an empty
			// MAC.
			String[] parts = getItem(position).split(ROW_SEPARATOR);
			((TextView) row.findViewById(R.id.deviceName)).setText(parts[0]);
			((TextView) row.findViewById(R.id.deviceMac)).setText(parts.length > 1 ? parts[1] : "");
			return row;
		}
	}
}
