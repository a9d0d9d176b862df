/*
 * Checks DeviceListActivity's paired and newly found lists and the result it returns. Found
 * devices are fed in by broadcasting ACTION_FOUND with a Robolectric device, and the end of the
 * scan by ACTION_DISCOVERY_FINISHED. Each broadcast is followed by idling the main looper so the
 * activity's receiver runs before the lists are read. Picking a device row must finish with
 * RESULT_OK and the address in EXTRA_DEVICE_ADDRESS; a placeholder row must not.
 */
package pt.teixeira.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import blueserver.BlueServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

	private static String rowText(ListView list, int position, int viewId) {
		// Builds the row straight from the adapter rather than reading the ListView's children, so
		// the test needs no layout pass. A null convertView asks the adapter for a new view.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
	}

	private static void discover(Activity activity, String name, String address) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		// The name is set on the device's shadow, since BluetoothDevice itself offers no setter.
		shadowOf(device).setName(name);
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Delivery to the registered receiver runs on the main looper, so idling makes it happen
		// before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickedPairedDeviceIsReturnedByAddress() {
		BlueServerStandIn server = BlueServerStandIn.start();
		server.pairWithPhone();
		DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();

		ListView paired = (ListView) activity.findViewById(R.id.paired_devices);
		assertEquals(server.name(), rowText(paired, 0, R.id.deviceName));
		assertEquals(server.address(), rowText(paired, 0, R.id.deviceMac));
		// Discovery must already be running once setup() returns.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		shadowOf(paired).performItemClick(0);

		assertTrue(activity.isFinishing());
		// A pick must cancel discovery before the activity finishes.
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(server.address(), shadowOf(activity).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void discoveredDeviceIsListedAndReturned() {
		DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		// The title shows the scanning text until the finished broadcast arrives, then the select
		// text.
		assertEquals(activity.getString(R.string.scanning), activity.getTitle().toString());

		discover(activity, "LIVING ROOM PC", "00:22:44:66:88:AA");
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(activity.getString(R.string.select_device), activity.getTitle().toString());
		ListView found = (ListView) activity.findViewById(R.id.new_devices);
		assertEquals(1, found.getCount());
		assertEquals("LIVING ROOM PC", rowText(found, 0, R.id.deviceName));

		shadowOf(found).performItemClick(0);
		assertEquals("00:22:44:66:88:AA", shadowOf(activity).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void withNothingPairedOrFoundItSaysSoAndBackCancels() {
		// Nothing is bonded and the scan finds nothing, so each list must hold a single row with
		// its none text.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
		DeviceListActivity activity = controller.get();
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();

		ListView paired = (ListView) activity.findViewById(R.id.paired_devices);
		ListView found = (ListView) activity.findViewById(R.id.new_devices);
		assertEquals(activity.getString(R.string.none_paired), rowText(paired, 0, R.id.deviceName));
		assertEquals(activity.getString(R.string.none_found), rowText(found, 0, R.id.deviceName));

		// The placeholder row is not a device, so clicking it must leave the activity open.
		shadowOf(paired).performItemClick(0);
		assertFalse(activity.isFinishing());

		// Leaving with back and no pick must give RESULT_CANCELED.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
