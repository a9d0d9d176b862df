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
import java.io.File;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import pt.teixeira.BlueServer;
import pt.teixeira.BlueServer.Action.MediaPlayer;
import pt.teixeira.BlueServer.AsciiValue;
import pt.teixeira.BlueServer.QueryOrInfoType;
import pt.teixeira.Bluetooth.BluetoothHandler;

public class BlueServerStandIn {

	public static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** A server answers a moment after the request, as one over Bluetooth would */
	private static final long REPLY_DELAY_MS = 100;

	/** The served folder shows as this Windows folder, with backslashes */
	static final String WINDOWS_ROOT = "C:\\BlueMedia";

	/** Track lengths are estimated from the file size at 128 kbit/s */
	private static final int BYTES_PER_SECOND = 16000;

	private static volatile BlueServerStandIn sCurrent;

	private final String mName;
	private final String mAddress;
	private final File mFolder;
	private final List<String> mLog = Collections.synchronizedList(new ArrayList<String>());
	private Connection mConnection;

	// the PC's media player, used only by the connection's thread
	private File mMedia;
	private List<File> mPlaylist;
	private int mPlaylistIndex;
	private int mPlayerState = 1;
	private long mElapsedMs;
	private long mPlayingSince;
	private boolean mAutoStart = true;
	private int mVolume = 50;

	// the PC's pointer, on a 1920 x 1080 screen
	private int mPointerX = 960;
	private int mPointerY = 540;

	// the file browser's levels, from the root: the entries each showed, with null for "..."
	private final List<List<File>> mLevels = new ArrayList<List<File>>();

	private BlueServerStandIn(String name, String address, File folder) {
		mName = name;
		mAddress = address;
		mFolder = folder;
	}

	/**
	 * Starts a stand-in that takes over from any earlier one. It serves the folder that the system
	 * property blueserver.folder names, by default the sample folder in stubs/.
	 */
	public static BlueServerStandIn start() {
		if (sCurrent != null)
			sCurrent.stop();
		File folder = new File(System.getProperty("blueserver.folder", "stubs/sample-media")).getAbsoluteFile();
		sCurrent = new BlueServerStandIn("BLUE SERVER PC", "00:11:22:AA:BB:CC", folder);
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
		if (type.equals(BlueServer.Command.MEDIA_PLAYER) && command.length() >= 7)
			return mediaPlayer(link, command);
		if (type.equals(BlueServer.Command.PAD_MOVE) && command.length() >= 7) {
			// the pad sends its scroll distances (previous minus current position), so the
			// pointer follows the finger the other way round
			int dx = -Integer.parseInt(command.substring(1, 4));
			int dy = -Integer.parseInt(command.substring(4, 7));
			mPointerX = Math.max(0, Math.min(1919, mPointerX + dx));
			mPointerY = Math.max(0, Math.min(1079, mPointerY + dy));
			return "pointer moved by " + dx + "," + dy + " to " + mPointerX + "," + mPointerY;
		}
		if (type.equals(BlueServer.Command.BUTTON_CLICK) && command.length() >= 3) {
			String button = command.substring(1, 2).equals(BlueServer.Action.Mouse.RIGHT_CLICK) ? "right" : "left";
			return (command.substring(2, 3).equals("2") ? "double " : "") + button + " click at " + mPointerX + "," + mPointerY;
		}
		if (type.equals(BlueServer.Command.KEY_PRESS) && command.length() >= 2) {
			switch (command.substring(1, 2)) {
			case BlueServer.Action.Keyboard.KEYCODE_ARROW_UP: return "arrow up key";
			case BlueServer.Action.Keyboard.KEYCODE_ARROW_DOWN: return "arrow down key";
			case BlueServer.Action.Keyboard.KEYCODE_ARROW_LEFT: return "arrow left key";
			case BlueServer.Action.Keyboard.KEYCODE_ARROW_RIGHT: return "arrow right key";
			default: return "key " + command.substring(1, 2);
			}
		}
		return "unknown command";
	}

	private String mediaPlayer(Connection link, String command) {
		String flag = command.substring(1, 2);
		switch (command.substring(2, 3)) {
		case MediaPlayer.SET_MEDIA_URL:
			return openMedia(link, command.substring(7));
		case MediaPlayer.MEDIA_PLAY:
			return setPlayerState(link, 3, "play");
		case MediaPlayer.MEDIA_PAUSE:
			return setPlayerState(link, 2, "pause");
		case MediaPlayer.MEDIA_STOP:
			return setPlayerState(link, 1, "stop");
		case MediaPlayer.MEDIA_NEXT:
			return moveInPlaylist(link, mPlaylistIndex + 1, "next");
		case MediaPlayer.MEDIA_PREVIOUS:
			return moveInPlaylist(link, mPlaylistIndex - 1, "previous");
		case MediaPlayer.PLAYLIST_ITEM_SELECTED:
			return moveInPlaylist(link, Integer.parseInt(command.substring(3, 7)), "playlist item");
		case MediaPlayer.CHANGE_TIME:
			int seconds = Integer.parseInt(command.substring(3, 7));
			int change = flag.equals(MediaPlayer.DIRECTION_CW) ? seconds : -seconds;
			mElapsedMs = Math.max(0, elapsedMs() + change * 1000L);
			mPlayingSince = System.currentTimeMillis();
			sendTime(link);
			return "time moved by " + change + " s to " + elapsedSeconds() + " s";
		case MediaPlayer.GET_PLAYLIST_INFO:
			List<String> names = new ArrayList<String>();
			if (mPlaylist != null)
				for (File entry : mPlaylist)
					names.add(entry.getName());
			link.send(string(String.join("*", names)), false, false);
			return "playlist: " + names.size() + " entries";
		case MediaPlayer.GET_ROOT_FOLDER:
			mLevels.clear();
			return "root folder: " + enter(link, mFolder, false);
		case MediaPlayer.GET_SUB_FOLDER:
			if (mLevels.isEmpty())
				mLevels.add(entries(mFolder, false));
			List<File> level = mLevels.get(mLevels.size() - 1);
			int index = Integer.parseInt(command.substring(3, 7));
			File folder = index < level.size() ? level.get(index) : null;
			if (folder == null || !folder.isDirectory())
				return "enter entry " + index + ": not a folder, " + enter(link, null, true);
			return "enter " + toWindows(folder) + ": " + enter(link, folder, true);
		case MediaPlayer.GET_PARENT_FOLDER:
			if (mLevels.size() > 1)
				mLevels.remove(mLevels.size() - 1);
			return "up a folder";
		case MediaPlayer.VOLUME_MUTE:
			return "mute " + (flag.equals(MediaPlayer.MUTE_ON) ? "on" : "off");
		case MediaPlayer.VOLUME_UP:
			mVolume = Math.min(100, mVolume + 10);
			return "volume up to " + mVolume;
		case MediaPlayer.VOLUME_DOWN:
			mVolume = Math.max(0, mVolume - 10);
			return "volume down to " + mVolume;
		case MediaPlayer.SET_AUTO_START_MODE:
			mAutoStart = flag.equals(MediaPlayer.AUTO_START_ON);
			return "auto start " + (mAutoStart ? "on" : "off");
		case MediaPlayer.SET_FULL_SCREEN_MODE:
			return "full screen " + (flag.equals(MediaPlayer.FULL_SCREEN_ON) ? "on" : "off");
		default:
			return "unknown media player command";
		}
	}

	/** QH and the track info when the file opens, QI when it doesn't exist, QJ when it can't be read */
	private String openMedia(Connection link, String path) {
		File file = fromWindows(path);
		if (file == null || !file.exists()) {
			link.send(frame(QueryOrInfoType.INFO_FILE_NOT_EXIST), true, false);
			return "open " + path + ": no such file";
		}
		if (!file.isFile() || !file.canRead()) {
			link.send(frame(QueryOrInfoType.INFO_FILE_LOAD_FAIL), true, false);
			return "open " + path + ": can't be read";
		}
		mMedia = file;
		mPlaylist = file.getName().toLowerCase().endsWith(".wpl") ? readPlaylist(file) : null;
		mPlaylistIndex = 0;
		mElapsedMs = 0;
		mPlayingSince = System.currentTimeMillis();
		mPlayerState = mAutoStart ? 3 : 1;
		link.send(frame(QueryOrInfoType.INFO_FILE_FINISHED_TRANSFER), true, false);
		sendTrackInfo(link);
		return "open " + path + ": " + (mAutoStart ? "playing" : "stopped");
	}

	private String setPlayerState(Connection link, int state, String what) {
		mElapsedMs = state == 1 ? 0 : elapsedMs();
		mPlayingSince = System.currentTimeMillis();
		mPlayerState = state;
		link.send(frame(QueryOrInfoType.INFO_MEDIA_PLAYER_STATE_STARTED), true, false);
		link.send(new byte[] { (byte) state, AsciiValue.FS }, true, false);
		link.send(frame(QueryOrInfoType.INFO_MEDIA_PLAYER_STATE_ENDED), true, false);
		sendTime(link);
		return what + " at " + elapsedSeconds() + " s";
	}

	private String moveInPlaylist(Connection link, int index, String what) {
		if (mPlaylist == null)
			return what + ": no playlist open";
		mPlaylistIndex = Math.max(0, Math.min(mPlaylist.size() - 1, index));
		mElapsedMs = 0;
		mPlayingSince = System.currentTimeMillis();
		sendTrackInfo(link);
		return what + ": " + mPlaylist.get(mPlaylistIndex).getName();
	}

	/**
	 * Makes the folder (none: an empty one) the browser's current level and sends its listing: the
	 * entries' Windows paths, "..." first below the root, joined by "*".
	 */
	private String enter(Connection link, File folder, boolean belowRoot) {
		List<File> level = entries(folder, belowRoot);
		mLevels.add(level);
		List<String> paths = new ArrayList<String>();
		for (File entry : level)
			paths.add(entry == null ? "..." : toWindows(entry));
		link.send(string(String.join("*", paths)), false, false);
		return level.size() + " entries";
	}

	/** Folders first, then files, each by name */
	private static List<File> entries(File folder, boolean belowRoot) {
		List<File> entries = new ArrayList<File>();
		File[] files = folder == null ? null : folder.listFiles();
		if (files != null)
			entries.addAll(Arrays.asList(files));
		entries.sort((a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
				: a.getName().compareToIgnoreCase(b.getName()));
		if (belowRoot)
			entries.add(0, null);
		return entries;
	}

	/** "number~current~total~name"; a playlist's current time is -1 */
	private void sendTrackInfo(Connection link) {
		String info;
		if (mPlaylist != null) {
			File entry = mPlaylist.get(mPlaylistIndex);
			info = (mPlaylistIndex + 1) + "~-1~" + length(entry) + "~" + entry.getName();
		} else {
			info = "1~0~" + length(mMedia) + "~" + mMedia.getName();
		}
		link.send(frame(QueryOrInfoType.INFO_TRACK_INFO_STARTED), true, false);
		link.send(string(info), true, false);
		link.send(frame(QueryOrInfoType.INFO_TRACK_INFO_ENDED), true, false);
	}

	private void sendTime(Connection link) {
		link.send(frame(QueryOrInfoType.INFO_TRACK_TIME_NOW_STARTED), true, false);
		link.send(string(String.valueOf(elapsedSeconds())), true, false);
		link.send(frame(QueryOrInfoType.INFO_TRACK_TIME_NOW_ENDED), true, false);
	}

	private long elapsedMs() {
		return mPlayerState == 3 ? mElapsedMs + System.currentTimeMillis() - mPlayingSince : mElapsedMs;
	}

	private int elapsedSeconds() {
		return (int) (elapsedMs() / 1000);
	}

	private static String length(File file) {
		long seconds = file.exists() ? file.length() / BYTES_PER_SECOND : 0;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	/** The entries of a Windows Media Playlist: its media elements' sources, relative to it */
	private List<File> readPlaylist(File wpl) {
		List<File> entries = new ArrayList<File>();
		try {
			// Unlike a full XML reader, this matches only media elements whose first attribute is
			// a double-quoted src, and it decodes no entity but &amp;.
			Matcher media = Pattern.compile("<media\\s+src=\"([^\"]*)\"").matcher(new String(Files.readAllBytes(wpl.toPath()), StandardCharsets.UTF_8));
			while (media.find())
				entries.add(new File(wpl.getParentFile(), media.group(1).replace("&amp;", "&").replace('\\', File.separatorChar)));
		} catch (IOException e) {
			// an unreadable playlist has no entries
		}
		return entries;
	}

	/** The served file that a Windows path of the server names, or null outside the served folder */
	File fromWindows(String path) {
		if (!path.equals(WINDOWS_ROOT) && !path.startsWith(WINDOWS_ROOT + "\\"))
			return null;
		File file = new File(mFolder, path.substring(WINDOWS_ROOT.length()).replace('\\', File.separatorChar));
		try {
			String root = mFolder.getCanonicalPath();
			String canonical = file.getCanonicalPath();
			return canonical.equals(root) || canonical.startsWith(root + File.separator) ? file : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** The Windows path under which the server shows a served file */
	String toWindows(File file) {
		String relative = mFolder.toPath().relativize(file.toPath()).toString();
		return relative.isEmpty() ? WINDOWS_ROOT : WINDOWS_ROOT + "\\" + relative.replace(File.separatorChar, '\\');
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

		/**
		 * Unlike a PipedOutputStream, which needs a connected PipedInputStream and throws without
		 * one, this one is never connected: writes only go to the queue, flush wakes no reader,
		 * and close just queues the CLOSED marker that ends the connection's loop.
		 */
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
