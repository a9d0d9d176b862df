/*
 * Runs BluetoothHandler against a BlueServerStandIn paired with the phone and records every
 * message the handler posts to a main-looper Handler. Each step waits, through Waiting, for the
 * recorded messages or the link state to show the expected result. The what codes read here are: 1
 * carries a state in arg1, 4 the device name, 2 a received frame with its length in arg1, 7 a
 * whole string and 5 a stop or a failure. @After stops the link before the server.
 */
package pt.teixeira.Bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pt.teixeira.Waiting.pause;
import static pt.teixeira.Waiting.waitFor;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import blueserver.BlueServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHandlerTest {

	private final List<Message> mReceived = new ArrayList<Message>();
	private final Handler mRecorder = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain(msg) keeps a copy, since the looper recycles the original once
			// handleMessage returns.
			mReceived.add(Message.obtain(msg));
		}
	};
	private BlueServerStandIn mServer;
	private BluetoothHandler mLink;

	@Before
	public void startServer() {
		mServer = BlueServerStandIn.start();
		mServer.pairWithPhone();
		mLink = new BluetoothHandler(RuntimeEnvironment.getApplication(), mRecorder);
	}

	@After
	public void stopServer() {
		mLink.stop();
		mServer.stop();
	}

	/**
	 * Returns the first recorded message with that what code, or null if none has come yet.
	 */
	private Message received(int what) {
		for (Message msg : mReceived)
			if (msg.what == what)
				return msg;
		return null;
	}

	@Test
	public void connectsExchangesFramesAndStops() {
		mLink.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mServer.address()));
		waitFor("connected", 5000, () -> mLink.getState() == BluetoothHandler.STATE_CONNECTED);

		// The start must be reported in order: state 2, then the device name, then state 3.
		waitFor("state 3", 2000, () -> mReceived.size() >= 3);
		assertEquals(1, mReceived.get(0).what);
		assertEquals(2, mReceived.get(0).arg1);
		assertEquals(4, mReceived.get(1).what);
		assertEquals(mServer.name(), mReceived.get(1).getData().getString("device_name"));
		assertEquals(1, mReceived.get(2).what);
		assertEquals(3, mReceived.get(2).arg1);

		// The server must log the frame's text and answer with the four bytes checked below,
		// reported under what 2 with 4 in arg1.
		mLink.write(new byte[] { 2, 'B', '+', '0', '5', '*', '*', '*', 3 });
		waitFor("server permission", 5000, () -> received(2) != null);
		assertTrue(mServer.log().get(0).startsWith("B+05***"));
		assertArrayEquals(new byte[] { 2, 'Q', '0', 3 }, (byte[]) received(2).obj);
		assertEquals(4, received(2).arg1);

		// the server sends nothing more until the permission is acknowledged
		BluetoothHandler.mNewStringReceived = false;
		BluetoothHandler.setReportEndOfString(true);
		mLink.write(new byte[] { 2, 'S', '*', 'C', '*', '*', '*', '*', 3 });
		// pause keeps idling the looper, so a what 7 reply would already be recorded if one had
		// come.
		pause(500);
		assertNull(received(7));
		mLink.write(new byte[] { 2, 'R', '*', '*', '*', '*', '*', '*', 3 });
		waitFor("a whole string", 5000, () -> received(7) != null);
		String root = "C:\\BlueMedia\\Music*C:\\BlueMedia\\Intro.mp3*C:\\BlueMedia\\Party.wpl*C:\\BlueMedia\\Readme.txt";
		assertEquals(root, received(7).obj);
		assertEquals(root, BluetoothHandler.getStringBuffer());
		assertTrue(BluetoothHandler.mNewStringReceived);
		BluetoothHandler.setReportEndOfString(false);

		// Clearing first means the what 1 and what 5 found below come from stop(), not from the
		// connect.
		mReceived.clear();
		mLink.stop();
		waitFor("stop reported", 2000, () -> received(5) != null);
		assertEquals(BluetoothHandler.STATE_NONE, mLink.getState());
		assertEquals(0, received(1).arg1);
		assertEquals(1, received(5).arg1);
	}

	@Test
	public void deviceWithoutBlueServerFailsToConnect() {
		// An address with no server behind it must give what 5 with arg1 0 and leave the handler
		// in STATE_LISTEN.
		mLink.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));

		waitFor("failure", 5000, () -> received(5) != null);
		assertEquals(0, received(5).arg1);
		assertEquals(BluetoothHandler.STATE_LISTEN, mLink.getState());
	}
}
