/*
 * Turns touch-pad gestures, mouse-button taps and arrow presses into fixed-length framed text
 * commands, and sends them over a BluetoothHandler link to the PC server. onCreate builds the UI
 * and the handler, and may reconnect to the last saved device. onStart asks for Bluetooth to be
 * turned on, and onActivityResult handles both that answer and a device picked in
 * DeviceListActivity. Link state changes and incoming bytes come back through mHandler on the UI
 * thread, where a new link is announced with a go-online command and server queries are answered
 * with clear-to-send. Every outgoing command goes through sendCommand, which drops it while no
 * link is up.
 */
package pt.teixeira.BlueServerActivity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import pt.teixeira.BlueServer;
import pt.teixeira.BlueServer.Action.Keyboard;
import pt.teixeira.BlueServer.Action.Mouse;
import pt.teixeira.BlueServer.AsciiValue;
import pt.teixeira.BlueServer.Command;
import pt.teixeira.Bluetooth.BluetoothHandler;
import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.R;
import pt.teixeira.View.MousePad;

/**
 * The Blue Pad remote: a touch pad that moves the PC's pointer and clicks, and arrow keys.
 */
public class BluePadActivity extends Activity implements MousePad.OnPadActionListener, MousePad.OnPadButtonClickListener
{
	/** INTER-ACTIVITY REQUEST CODES */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	
	/** DEBUG TAGS */
	private static final boolean D = true;
	private static final String TAG_MAIN_DEBUG = "BLUE PAD ACTIVITY";
	
	/** The pad announces itself to the server as this device */
	private static final String DEVICE_TYPE = BlueServer.DeviceType.MOUSE_PAD;
	
	/** Every command is this long, padded with '*', and a pad move's deltas have two digits */
	private static final int COMMAND_LENGTH = 7;
	private static final int MAX_PAD_DELTA = 99;
	
	/** APP TYPE */
	int mBlueServerAppType = BlueServer.APP_NAME_BLUE_PAD_LITE;
	
	/** BLUETOOTH COMMUNICATION */
	BluetoothHandler mBlueService = null;
	BluetoothAdapter mBluetoothAdapter = null;
	String mConnectedDeviceName = null;
	SharedPreferences prefs;
	
	/** UI ELEMENTS */
	MousePad mMousePad = null;
	private TextView mAppName = null;
	private TextView mTitle = null;
	private ImageView mTitleIcon = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The app type from the launching intent falls back to the lite pad. It is handed on
		// unchanged to the preferences screen.
		mBlueServerAppType = getIntent().getIntExtra(BlueServer.EXTRA_APP_NAME, BlueServer.APP_NAME_BLUE_PAD_LITE);
		
		// custom title bar, as the player's
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.blue_pad_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		mAppName = (TextView) findViewById(R.id.title_left_text);
		mAppName.setText(R.string.app_name);
		mTitle = (TextView) findViewById(R.id.title_right_text);
		mTitleIcon = (ImageView) findViewById(R.id.onlineStatusImage);
		mTitleIcon.setImageResource(R.drawable.offline_icon);
		
		mMousePad = (MousePad) findViewById(R.id.padLayout);
		mMousePad.setOnPadActionListener(this);
		mMousePad.setOnPadButtonClickListener(this);
		mMousePad.setMouseButtonsVisibility(View.VISIBLE);
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The handler reports to mHandler, so everything it learns about the link ends up in
		// handleMessage below.
		mBlueService = new BluetoothHandler(getApplicationContext(), mHandler);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Auto-connect happens here only when Bluetooth is already on. Otherwise onStart asks for
		// it, and the REQUEST_ENABLE_BT result starts the same connection.
		if(prefs.getBoolean(UserPreferencesActivity.CAT_CONNECT_PREF_ON, false) && mBluetoothAdapter.isEnabled())
			startAutomaticConnection();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// If BT is not on, request that it be enabled.
		if(!mBluetoothAdapter.isEnabled())
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// The offline notice must be sent before stop(). sendCommand writes only in
		// STATE_CONNECTED, so after stop() the notice would be dropped.
		if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED)
		{
			sendCommand(Command.CONNECT_BLUESERVER + BlueServer.Action.Connection.G0_OFFLINE + DEVICE_TYPE);
			mBlueService.stop();
		}
		mMousePad.finalize();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(D) Log.e(TAG_MAIN_DEBUG, "ON ACTIVITY RESULT: " + resultCode);
		
		switch(requestCode)
		{
			case REQUEST_CONNECT_DEVICE:
				// Any other result, such as Back in the device list, leaves the current link
				// untouched.
				if(resultCode == Activity.RESULT_OK)
				{
					// a link already up is announced as closed before the new device is connected
					if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED)
					{
						sendCommand(Command.CONNECT_BLUESERVER + BlueServer.Action.Connection.G0_OFFLINE + DEVICE_TYPE);
						mBlueService.stop();
					}
					// The address is the MAC taken from the tapped list row. connect() also
					// cancels any connect attempt that is still running.
					String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					mBlueService.connect(mBluetoothAdapter.getRemoteDevice(address));
				}
				break;
			case REQUEST_ENABLE_BT:
				if(resultCode == Activity.RESULT_OK)
				{
					if(prefs.getBoolean(UserPreferencesActivity.CAT_CONNECT_PREF_ON, false))
						startAutomaticConnection();
				}
				else
				{
					// Without Bluetooth nothing can be sent, so a refusal ends the activity.
					Toast.makeText(this, R.string.bt_not_enabled_leaving_bluepad, Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.menu_scan_devices)
		{
			startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
			return true;
		}
		if(item.getItemId() == R.id.menu_user_preferences)
		{
			Intent showPrefsWindow = new Intent(this, UserPreferencesActivity.class);
			showPrefsWindow.putExtra(BlueServer.EXTRA_APP_NAME, mBlueServerAppType);
			startActivity(showPrefsWindow);
			return true;
		}
		if(item.getItemId() == R.id.menu_exit)
		{
			finish();
			return true;
		}
		return false;
	}
	
	/** Connects to the device last chosen in the preferences */
	void startAutomaticConnection()
	{
		// The read defaults to null, so with no saved device the method does nothing.
		String address = prefs.getString(UserPreferencesActivity.SET_LAST_DEVICE_MAC, null);
		
		if(D) Log.e(TAG_MAIN_DEBUG, "TRY TO AUTOMATIC CONNECT>> Mac address = " + address);
		
		if(address != null)
			mBlueService.connect(mBluetoothAdapter.getRemoteDevice(address));
	}
	
	/**
	 * Sends a command, padded with '*' to COMMAND_LENGTH and framed with STX and ETX. When not
	 * connected the command is dropped with a notice.
	 */
	void sendCommand(String command)
	{
		if(mBlueService.getState() != BluetoothHandler.STATE_CONNECTED)
		{
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Example: "AB" becomes "AB*****". Anything longer than COMMAND_LENGTH is cut to its first
		// 7 characters, so a command's parts must fit in that length.
		String padded = (command + "*******").substring(0, COMMAND_LENGTH);
		// The two '*' placeholders reserve the first and last bytes, which are then overwritten
		// with STX and ETX. For one-byte characters the frame is COMMAND_LENGTH + 2 = 9 bytes.
		byte[] buffer = ("*" + padded + "*").getBytes();
		buffer[0] = AsciiValue.STX;
		buffer[buffer.length - 1] = AsciiValue.ETX;
		mBlueService.write(buffer);
	}
	
	/** A delta as its sign and two digits, e.g. -3 as "-03"; larger ones are sent as 99 */
	static String signedDelta(int delta)
	{
		// Example: 150 becomes MOVE_POSITIVE + "99". Zero counts as positive and becomes
		// MOVE_POSITIVE + "00".
		String sign = delta < 0 ? Mouse.MOVE_NEGATIVE : Mouse.MOVE_POSITIVE;
		return sign + String.format("%02d", Math.min(Math.abs(delta), MAX_PAD_DELTA));
	}
	
	/** MousePad.OnPadActionListener METHODS */
	@Override
	public void onPadMove(int deltaX, int deltaY)
	{
		sendCommand(Command.PAD_MOVE + signedDelta(deltaX) + signedDelta(deltaY));
	}
	
	/** type 1 is a tap, a left click; type 2 a double tap, a double click */
	@Override
	public void onPadClick(int type)
	{
		sendCommand(Command.BUTTON_CLICK + Mouse.LEFT_CLICK + type);
	}
	
	/** MousePad.OnPadButtonClickListener METHODS */
	@Override
	public void onMousePadButtonClick(int button)
	{
		// Any button other than BUTTON_MOUSE_RIGHT is sent as a left click. The trailing 1 marks a
		// single click, as type 1 does in onPadClick.
		String mouseButton = (button == MousePad.BUTTON_MOUSE_RIGHT) ? Mouse.RIGHT_CLICK : Mouse.LEFT_CLICK;
		sendCommand(Command.BUTTON_CLICK + mouseButton + 1);
	}
	
	@Override
	public void onArrowButtonClick(int arrow)
	{
		String key;
		switch(arrow)
		{
			case MousePad.BUTTON_ARROW_UP: key = Keyboard.KEYCODE_ARROW_UP; break;
			case MousePad.BUTTON_ARROW_DOWN: key = Keyboard.KEYCODE_ARROW_DOWN; break;
			case MousePad.BUTTON_ARROW_LEFT: key = Keyboard.KEYCODE_ARROW_LEFT; break;
			// Any value not matched above, not only BUTTON_ARROW_RIGHT, is sent as the right arrow
			// key.
			default: key = Keyboard.KEYCODE_ARROW_RIGHT; break;
		}
		sendCommand(Command.KEY_PRESS + key);
	}
	
	/** Answers the server's permission, keep-alive and shutdown frames with clear-to-send */
	void serverFramesReceived(byte[] data, int size)
	{
		// A frame is four bytes: STX, the query-or-info command character, a type character and
		// ETX. It is searched for at every offset, so several frames in one read are each
		// answered. Only frames lying wholly inside this read are found; with size 4 just offset 0
		// is checked, and with size 3 or less nothing is.
		for(int i = 0; i + 3 < size; i++)
		{
			if(data[i] != AsciiValue.STX || data[i + 3] != AsciiValue.ETX || data[i + 1] != Command.QUERY_OR_INFO.charAt(0))
				continue;
			// The type byte is cast to a char and compared as a one-character string against the
			// QueryOrInfoType constants.
			String info = String.valueOf((char) data[i + 2]);
			if(info.equals(BlueServer.QueryOrInfoType.QUERY_SERVER_PERMISSON)
					|| info.equals(BlueServer.QueryOrInfoType.QUERY_CLIENT_CONNECTION))
			{
				sendCommand(Command.CLEAR_TO_SEND);
			}
			else if(info.equals(BlueServer.QueryOrInfoType.INFO_SERVER_DISCONNECTED))
			{
				// Clear-to-send goes out before stop(), because afterwards sendCommand would drop
				// it.
				sendCommand(Command.CLEAR_TO_SEND);
				Toast.makeText(getApplicationContext(), "Server Connection Terminated!", Toast.LENGTH_SHORT).show();
				// stop() makes the handler post STATE_NONE, which resets the title bar through
				// handleMessage.
				mBlueService.stop();
			}
		}
	}
	
	// processes the BluetoothHandler's messages on the UI thread
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// MESSAGE_WRITE, MESSAGE_FAILURE and MESSAGE_STRING_RECEIVED match no case here and
			// are ignored.
			switch(msg.what)
			{
				case BluetoothHandler.MESSAGE_STATE_CHANGE:
					switch(msg.arg1)
					{
						case BluetoothHandler.STATE_CONNECTED:
							// Every new link first announces the pad as online, with DEVICE_TYPE,
							// before any pad command.
							sendCommand(Command.CONNECT_BLUESERVER + BlueServer.Action.Connection.GO_ONLINE + DEVICE_TYPE);
							mTitle.setText("");
							mTitleIcon.setImageResource(R.drawable.online_icon);
							// The handler posts MESSAGE_DEVICE_NAME just before this state change,
							// so mConnectedDeviceName is already set here.
							mAppName.setText(getResources().getString(R.string.app_name) + " | " + mConnectedDeviceName);
							break;
						case BluetoothHandler.STATE_CONNECTING:
							mTitle.setText(R.string.title_connecting);
							mTitleIcon.setImageResource(0);
							break;
						// STATE_NONE, and STATE_LISTEN after a failed or lost link, both show the
						// offline look.
						default:
							mTitle.setText("");
							mTitleIcon.setImageResource(R.drawable.offline_icon);
							mAppName.setText(R.string.app_name);
							break;
					}
					break;
				case BluetoothHandler.MESSAGE_DEVICE_NAME:
					mConnectedDeviceName = msg.getData().getString(BluetoothHandler.DEVICE_NAME);
					break;
				case BluetoothHandler.MESSAGE_READ:
					// arg1 is the number of bytes read, and obj is a copy of exactly that many
					// bytes.
					serverFramesReceived((byte[]) msg.obj, msg.arg1);
					break;
			}
		}
	};
}
