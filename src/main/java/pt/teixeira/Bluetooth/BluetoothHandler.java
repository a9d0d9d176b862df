/*
 * Keeps one RFCOMM client link and its state. connect() starts a ConnectThread, which on success
 * hands the socket to a ConnectedThread that reads until the stream fails. State changes, device
 * names, reads, failures and whole strings are posted as Messages to the Handler given to the
 * constructor, so they arrive on that Handler's thread. Methods touching mState and the thread
 * fields hold the instance lock. Each thread checks that it is still the current one before
 * reporting, so a replaced or cancelled thread stays silent. The string collector is static,
 * shared by all instances and guarded by sStringSync.
 */
package pt.teixeira.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import pt.teixeira.BlueServer;

/**
 * Client side of one RFCOMM link to the PC's Blue Server. Connecting and reading run on their own
 * threads; everything they learn is sent to the activity's Handler.
 */
public class BluetoothHandler {

	private static final String TAG = "BLUETOOTH HANDLER";
	private static final boolean D = false;

	/** Serial Port Profile, the service the Blue Server listens on */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** CONNECTION STATES, as the activities compare them */
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	/** HANDLER MESSAGES: what 0 belongs to the activities' own notifications */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_FAILURE = 5;
	public static final int MESSAGE_STRING_RECEIVED = 7;

	/** arg1 of MESSAGE_FAILURE */
	public static final int FAILURE_UNABLE_TO_CONNECT = 0;
	public static final int FAILURE_CONNECTION_LOST = 1;

	public static final String DEVICE_NAME = "device_name";

	/** The server ends every string it sends with this byte */
	public static final byte END_OF_STRING = BlueServer.AsciiValue.FS;

	/** Whether reads (MESSAGE_READ) and writes (MESSAGE_WRITE) are reported to the Handler */
	public static boolean REPORT_DATA_IN_TO_UI = true;
	public static boolean REPORT_DATA_OUT_TO_UI = false;

	/** Set when a whole string has arrived; the activities clear it once they have read it */
	public static volatile boolean mNewStringReceived = false;

	private static final Object sStringSync = new Object();
	private static boolean sReportEndOfString = false;
	private static boolean sReportEndOfImage = false;
	/**
	 * These are static, so bytes from any instance's link feed the same collector.
	 */
	private static final ByteArrayOutputStream sStringCollection = new ByteArrayOutputStream();
	private static String sStringBuffer = "";

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothHandler(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		mState = STATE_NONE;
	}

	/**
	 * While on, incoming bytes are also collected into a string up to END_OF_STRING.
	 */
	public static void setReportEndOfString(boolean report) {
		synchronized (sStringSync) {
			sReportEndOfString = report;
		}
	}

	public static void setReportEndOfImage(boolean report) {
		sReportEndOfImage = report;
	}

	/** Empties what is being collected */
	public static void clearBufferCollections() {
		synchronized (sStringSync) {
			// Only the partly received string is dropped. sStringBuffer, the last whole string, is
			// kept.
			sStringCollection.reset();
		}
	}

	/** The last whole string received */
	public static String getStringBuffer() {
		synchronized (sStringSync) {
			return sStringBuffer;
		}
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		// Every state change is posted with the new state in arg1, including changes made on the
		// worker threads.
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/** Connects to the device on a thread of its own, dropping any link there was */
	public synchronized void connect(BluetoothDevice device) {
		// Earlier threads are cancelled first, so at most one of each exists at a time. Cancelled
		// threads find they are no longer current and report nothing.
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		// STATE_CONNECTING is posted after start(). The new thread needs this lock before it can
		// reach connected(), so STATE_CONNECTED can never be posted ahead of it.
		setState(STATE_CONNECTING);
	}

	/** Called holding this object's lock */
	private void connected(ConnectedThread link, BluetoothDevice device) {
		// The ConnectThread is dropped without cancel() because its socket now belongs to link.
		mConnectThread = null;
		mConnectedThread = link;
		link.start();

		Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(DEVICE_NAME, device.getName());
		msg.setData(bundle);
		// The name is posted before setState, so the Handler sees the device name before
		// STATE_CONNECTED.
		mHandler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	/** Closes the link; a link that was up is reported as stopped */
	public synchronized void stop() {
		// Example: stop() during STATE_CONNECTING posts only STATE_NONE. From STATE_CONNECTED it
		// also posts MESSAGE_FAILURE with FAILURE_CONNECTION_LOST.
		boolean wasConnected = (mState == STATE_CONNECTED);
		cancelThreads();
		setState(STATE_NONE);
		if (wasConnected)
			mHandler.obtainMessage(MESSAGE_FAILURE, FAILURE_CONNECTION_LOST, -1).sendToTarget();
	}

	public void write(byte[] out) {
		ConnectedThread r;
		// The thread is fetched under the lock but written to outside it, so a slow write does not
		// block getState or stop. A write while not connected is dropped silently, and one racing
		// a cancel fails inside ConnectedThread, where the exception is caught.
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/** Called holding this object's lock */
	private void connectionFailed(int reason) {
		// A failure leaves the state at STATE_LISTEN and then posts MESSAGE_FAILURE with the
		// reason in arg1.
		setState(STATE_LISTEN);
		mHandler.obtainMessage(MESSAGE_FAILURE, reason, -1).sendToTarget();
	}

	/** Collects string bytes while asked to; a whole string is kept and reported */
	private void collectString(byte[] data, int size) {
		synchronized (sStringSync) {
			if (!sReportEndOfString)
				return;
			// Example: the bytes 'a', 'b', END_OF_STRING, 'c' report "ab" and leave "c" collected
			// for the next read. One read can complete several strings, and each one is posted.
			for (int i = 0; i < size; i++) {
				if (data[i] != END_OF_STRING) {
					sStringCollection.write(data[i]);
					continue;
				}
				sStringBuffer = sStringCollection.toString();
				sStringCollection.reset();
				mNewStringReceived = true;
				mHandler.obtainMessage(MESSAGE_STRING_RECEIVED, sStringBuffer).sendToTarget();
			}
		}
	}

	/** Opens the socket and connects it */
	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		@Override
		public void run() {
			// Discovery is cancelled first because a running scan slows down connecting.
			mAdapter.cancelDiscovery();
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mmSocket.connect();
				// Building the ConnectedThread opens the streams and can throw, which lands in the
				// same catch as a failed connect.
				ConnectedThread link = new ConnectedThread(mmSocket);
				synchronized (BluetoothHandler.this) {
					// Only the current ConnectThread may install its link. If connect() or stop()
					// replaced or cleared it meanwhile, the fresh link is closed instead.
					if (mConnectThread == this) {
						connected(link, mmDevice);
						return;
					}
				}
				// stopped or replaced while connecting
				link.cancel();
			} catch (IOException e) {
				if (D) Log.e(TAG, "unable to connect", e);
				// The half-opened socket is closed before any failure is reported.
				cancel();
				synchronized (BluetoothHandler.this) {
					if (mConnectThread == this) {
						mConnectThread = null;
						connectionFailed(FAILURE_UNABLE_TO_CONNECT);
					}
				}
			}
		}

		void cancel() {
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads from a connected socket until it closes, and writes to it */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private volatile boolean mmCanceled = false;

		ConnectedThread(BluetoothSocket socket) throws IOException {
			mmSocket = socket;
			mmInStream = socket.getInputStream();
			mmOutStream = socket.getOutputStream();
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					int bytes = mmInStream.read(buffer);
					// read returns -1 at the end of the stream. Throwing here sends that case down
					// the same lost-connection path as an I/O error.
					if (bytes < 0)
						throw new IOException("stream closed");
					if (REPORT_DATA_IN_TO_UI)
						mHandler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
					collectString(buffer, bytes);
				}
			} catch (IOException e) {
				// cancel() closes the streams, which makes read throw. mmCanceled tells that apart
				// from a real loss, so nothing is reported.
				if (mmCanceled)
					return;
				if (D) Log.e(TAG, "connection lost", e);
				synchronized (BluetoothHandler.this) {
					if (mConnectedThread == this) {
						mConnectedThread = null;
						connectionFailed(FAILURE_CONNECTION_LOST);
					}
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
				if (REPORT_DATA_OUT_TO_UI)
					mHandler.obtainMessage(MESSAGE_WRITE, buffer.length, -1, buffer).sendToTarget();
			} catch (IOException e) {
				if (D) Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			// The flag is set before closing, so the reader's resulting exception is already seen
			// as a cancel.
			mmCanceled = true;
			try {
				mmOutStream.close();
				mmInStream.close();
				mmSocket.close();
			} catch (IOException e) {
			}
			interrupt();
		}
	}
}
