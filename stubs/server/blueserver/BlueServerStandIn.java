/*
 * STAND-IN, not product code: a plain stand-in for Blue Server, the PC program that the app
 * remote-controls over Bluetooth. It is reached through Robolectric's Bluetooth (see
 * ShadowStandInDevice), reads the app's STX...ETX frames, answers them by the protocol of
 * pt.teixeira.BlueServer and the activities, and keeps a readable log of every command it got. It
 * commands no machine: what it answers is computed from its own state and input.
 */
package blueserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import pt.teixeira.BlueServer;
import pt.teixeira.BlueServer.AsciiValue;
import pt.teixeira.BlueServer.QueryOrInfoType;
import pt.teixeira.Bluetooth.BluetoothHandler;

public class BlueServerStandIn {

	public static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** A server answers a moment after the request, as one over Bluetooth would */
	private static final long REPLY_DELAY_MS = 100;

	private static volatile BlueServerStandIn sCurrent;

	private final String mName;
	private final String mAddress;
	private final List<String> mLog = Collections.synchronizedList(new ArrayList<String>());
	private Connection mConnection;

	private BlueServerStandIn(String name, String address) {
		mName = name;
		mAddress = address;
	}

	/** Starts a stand-in that takes over from any earlier one */
	public static BlueServerStandIn start() {
		if (sCurrent != null)
			sCurrent.stop();
		sCurrent = new BlueServerStandIn("BLUE SERVER PC", "00:11:22:AA:BB:CC");
		return sCurrent;
	}

	public static BlueServerStandIn current() {
		return sCurrent;
	}

	public String name() {
		return mName;
	}

	public String address() {
		return mAddress;
	}

	/** Turns the phone's Bluetooth on, with this server's PC as its one paired device */
	public BluetoothDevice pairWithPhone() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(mAddress);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setEnabled(true);
		Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** Every command received so far, one line each: the command, then what it meant */
	public List<String> log() {
		synchronized (mLog) {
			return new ArrayList<String>(mLog);
		}
	}

	/** Announces the server's shutdown to the connected app (Q2), then drops the link */
	public void announceShutdown() {
		Connection connection = connection();
		if (connection != null)
			connection.send(frame(QueryOrInfoType.INFO_SERVER_DISCONNECTED), false, true);
	}

	/** Ends the server at once, as a closed program would */
	public synchronized void stop() {
		if (mConnection != null)
			mConnection.close();
		mConnection = null;
	}

	synchronized void accept(ShadowBluetoothSocket socket) {
		stop();
		mConnection = new Connection(socket);
		mConnection.start();
	}

	private synchronized Connection connection() {
		return mConnection;
	}

	/** Handles one command from the app and says what it meant */
	private String handle(Connection link, String command) {
		String type = command.substring(0, 1);
		if (type.equals(BlueServer.Command.CLEAR_TO_SEND))
			return "clear to send";
		if (type.equals(BlueServer.Command.CONNECT_BLUESERVER) && command.length() >= 4) {
			String device = deviceName(command.substring(2, 4));
			if (command.substring(1, 2).equals(BlueServer.Action.Connection.GO_ONLINE)) {
				link.send(frame(QueryOrInfoType.QUERY_SERVER_PERMISSON), true, false);
				return "client connected: " + device + ", permission granted";
			}
			return "client disconnected: " + device;
		}
		return "unknown command";
	}

	private static String deviceName(String code) {
		switch (code) {
		case BlueServer.DeviceType.MOUSE_FLOAT: return "mouse";
		case BlueServer.DeviceType.MOUSE_PAD: return "mouse pad";
		case BlueServer.DeviceType.MOUSE_COMBINED: return "combined mouse";
		case BlueServer.DeviceType.KEYBOARD_CONTROL: return "keyboard";
		case BlueServer.DeviceType.MEDIA_CONTROL: return "media player";
		case BlueServer.DeviceType.PRESENTATION_CONTROL: return "presentation";
		case BlueServer.DeviceType.PICTURE_VIEW_CONTROL: return "picture viewer";
		case BlueServer.DeviceType.ALL_IN_ONE: return "all in one";
		default: return "device " + code;
		}
	}

	/** STX, 'Q', the query or info code, ETX */
	static byte[] frame(String queryOrInfo) {
		return new byte[] { AsciiValue.STX, (byte) BlueServer.Command.QUERY_OR_INFO.charAt(0),
				(byte) queryOrInfo.charAt(0), AsciiValue.ETX };
	}

	/** A string as the app collects it: its bytes, then the end marker */
	static byte[] string(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		byte[] data = Arrays.copyOf(bytes, bytes.length + 1);
		data[bytes.length] = BluetoothHandler.END_OF_STRING;
		return data;
	}

	/** What the app writes: each write call arrives whole */
	private static class AppOutput extends PipedOutputStream {
		static final byte[] CLOSED = new byte[0];
		final LinkedBlockingQueue<byte[]> writes = new LinkedBlockingQueue<byte[]>();

		@Override
		public void write(int b) {
			writes.add(new byte[] { (byte) b });
		}

		@Override
		public void write(byte[] b, int off, int len) {
			writes.add(Arrays.copyOfRange(b, off, off + len));
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
			writes.add(CLOSED);
		}
	}

	/** One data item to the app, and whether the app answers it with clear-to-send */
	private static class Item {
		final byte[] data;
		final boolean expectsClearToSend;
		final boolean closeAfter;
		final long readyAt = System.currentTimeMillis() + REPLY_DELAY_MS;

		Item(byte[] data, boolean expectsClearToSend, boolean closeAfter) {
			this.data = data;
			this.expectsClearToSend = expectsClearToSend;
			this.closeAfter = closeAfter;
		}
	}

	/**
	 * One link. Its thread reads the app's frames and writes every answer, so the app's pipe always
	 * has a live writer. After an item that the app acknowledges, the next waits for its
	 * clear-to-send.
	 */
	private class Connection extends Thread {
		private final AppOutput mFromApp = new AppOutput();
		private final PipedOutputStream mToApp;
		private final LinkedList<Item> mPending = new LinkedList<Item>();
		private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
		private boolean mAwaitingClearToSend = false;
		private long mCloseAt = Long.MAX_VALUE;
		private volatile boolean mClosed = false;

		Connection(ShadowBluetoothSocket socket) {
			socket.setOutputStream(mFromApp);
			mToApp = socket.getInputStreamFeeder();
			setDaemon(true);
		}

		void send(byte[] data, boolean expectsClearToSend, boolean closeAfter) {
			synchronized (mPending) {
				mPending.add(new Item(data, expectsClearToSend, closeAfter));
			}
		}

		void close() {
			mClosed = true;
		}

		@Override
		public void run() {
			try {
				while (!mClosed && System.currentTimeMillis() < mCloseAt) {
					byte[] in = mFromApp.writes.poll(20, TimeUnit.MILLISECONDS);
					if (in == AppOutput.CLOSED)
						break;
					if (in != null)
						receive(in);
					sendReady();
				}
			} catch (InterruptedException | IOException e) {
				// the app's end is gone
			}
			try {
				mToApp.close();
			} catch (IOException e) {
			}
		}

		private void receive(byte[] data) {
			for (byte b : data) {
				if (b == AsciiValue.STX) {
					mFrame.reset();
				} else if (b == AsciiValue.ETX) {
					String command = new String(mFrame.toByteArray(), StandardCharsets.UTF_8);
					mFrame.reset();
					if (command.isEmpty())
						continue;
					if (command.startsWith(BlueServer.Command.CLEAR_TO_SEND))
						mAwaitingClearToSend = false;
					mLog.add(command + "  " + handle(this, command));
				} else {
					mFrame.write(b);
				}
			}
		}

		private void sendReady() throws IOException {
			while (!mAwaitingClearToSend) {
				Item item;
				synchronized (mPending) {
					item = mPending.peek();
					if (item == null || item.readyAt > System.currentTimeMillis())
						return;
					mPending.poll();
				}
				mToApp.write(item.data);
				mToApp.flush();
				mAwaitingClearToSend = item.expectsClearToSend;
				if (item.closeAfter)
					mCloseAt = System.currentTimeMillis() + 1000;
			}
		}
	}
}
