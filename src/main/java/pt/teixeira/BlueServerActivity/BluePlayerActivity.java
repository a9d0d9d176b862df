package pt.teixeira.BlueServerActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.RequestException;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import pt.teixeira.BlueServer;
import pt.teixeira.Bluetooth.BluetoothHandler;
import pt.teixeira.Bluetooth.DeviceListActivity;
import pt.teixeira.R;
import pt.teixeira.Util;
import pt.teixeira.View.MediaPlayerControl;

public class BluePlayerActivity extends Activity implements MediaPlayerControl.OnStateChangedListener,View.OnLongClickListener,ViewSwitcher.ViewFactory, BannerListener, AdListener 
{
	/** INTER-ACTIVITY REQUEST CODES */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_RE_ENABLE_BT = 3;
	private static final int REQUEST_FILE_PATH = 4;
	private static final int REQUEST_PLAYLIST_ITEM_SELECTION = 5;
	
	/** DEBUG TAGS */
	private static final boolean D = true;
	private static final String TAG_MAIN_DEBUG = "BLUE PLAYER ACTIVITY";
	
	/** APP TYPE */
	int mBlueServerAppType = BlueServer.APP_NAME_NONE;
	
	/** SCREEN ORIENTATION */
	int mCurrentScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
	
	/** BLUETOOTH COMM SERVICE TO HANDLE CONNECTION */
	public static BluetoothHandler mBlueService = null;
	
	/** HANDLER MESSAGING CONSTANTS */
	public static final int HANDLER_MESSAGE_NOTIFICATION_ID = 0;
	
	/** MISCELANEOUS "TWO-STATES" BOOLEAN FLAGS */
	static boolean mIsFirstTimeRun = true;
	/**
	 * Read by this activity's demo thread and ad runnable. It belongs to each activity, so a
	 * recreated one does not keep the old one's running. onCreate resets it to false.
	 */
	private volatile boolean mAppDestroyed = false;
	
	/** TO RECOGNIZE PLAYLIST IN USE BY WMP */
	private static final String PLAYLIST_PLAYING = "-1";
	boolean mCurrentMediaIsPlaylist = false;
	
	/** DEMO VERSION DIALOG */
	private static final int DIALOG_BUY_PRO_VERSION = 0;
	
	/** CURRENT INTERFACE UI/LOGIC PLAYER STATUS */
	boolean mMuteOn = false;
	
	/** VIBRATION SERVICE */
	Vibrator mVibrator = null;
	
	/** INTER-ACTIVITY MEDIA DATA EXCHANGE */
	SharedPreferences prefs;
	String[] mResKeyFunction = null;
	
	/** INTER-THREAD SYNC VARIABLES */
	Object syncLinkedStatus = new Object();
	Object syncLinkServerClient = new Object();
	Object mSyncTransmission = new Object();
	
	/** UI ELEMENTS */
	static ProgressDialog mDialogCreatingMP = null;
	
    // status label used to display notifications and tips
	TextSwitcher mStatusLabelTextSwicther = null;
	
    // dialog shown while waiting for server permissions
	static ProgressDialog checkPermDialog = null;
	
    // media player main buttons
	ImageButton  mMuteBtn = null;
	ImageButton mNextBtn = null;
	ImageButton mPreviousBtn = null;
	Drawable mMutePicOn = null;
	Drawable mMutePicOff = null;
	MediaPlayerControl mPlayer = null;
    
    // display track name being played
    TextView mTrackName = null;

	private TextView mAppName = null;
    private TextView mTitle = null;
    private ImageView mTitleIcon = null;
    ClickHandler mButtonClickHandler = null;
	Thread mUpdateStatusThread = null;
	Thread mShowTipsThread = null;
	Thread mAutoConnectDialogThread = null;
	Thread mBlinkTitleIcon = null;
	
	/** BLUETOOTH COMMUNICATION */
	MessageCollectorThread mMsgCollector = new MessageCollectorThread();
	DemoEffectProducerThread mDemoProducer = new DemoEffectProducerThread();
	BluetoothAdapter mBluetoothAdapter = null;		// Bluetooth adapter
	String mConnectedDeviceName = null;				// Name of the connected device
	String mAttemptToConnectDeviceName = "";
	boolean mServerAndClientLinked = false;			// server "cleared to send" message received by client
	boolean mMediaCreatedReported = false;			// media just created information transfer from server
	boolean mFileNotExistReported = false;               // file does not exist information transfer from server
	boolean mFileCouldNotBeOpenReported = false;         // file could not be open
	
	// current track info received from server
	boolean mWaitingTrackFullInfo = false;
	boolean mWaitingInfoTrackCurrentTime = false;
	boolean mWaitingPlayerStateInfo = false;
	String[] mCurrentTrackInfo = null;
	String mCurrentTrackTime = "";
	
	private static final String TAG_ADDS_DEBUG = "ADDS DEBUG";
	/**
	 * Indexed by ADDS_MOBFOX and ADDS_ADMOB only. ADDS_EMPTY is a flipper position, not an index
	 * into this array.
	 */
	private boolean[] mAddsAvailable = new boolean[2];
	static final int ADDS_MOBFOX = 0;
	static final int ADDS_ADMOB = 1;
	static final int ADDS_EMPTY = 2;
	static final int ADDS_REFRESH_RATE = 30000;
	
	private LoadNextAdds mLoadAddsThread = null;
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		// Any failure during creation is only printed. The activity stays open in whatever state
		// it had reached.
		try
		{
			if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON CREATE +++");
			
			super.onCreate(savedInstanceState);
			// The app type comes from the launching intent, 0 when absent. It is passed on to the
			// file browser and the preferences screen.
			mBlueServerAppType = getIntent().getIntExtra("EXTRA_APP_NAME",BlueServer.APP_NAME_NONE);
			mAppDestroyed = false;
			
			// custom title bar
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	        // requestWindowFeature must come before setContentView, and setFeatureInt after it.
	        // Otherwise the custom title cannot be applied.
	        setContentView(R.layout.blue_player_main);
	        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	        mAppName = (TextView) findViewById(R.id.title_left_text);
	        mAppName.setText(R.string.app_name);
	        mTitle = (TextView) findViewById(R.id.title_right_text);
	        mTitleIcon = (ImageView) findViewById(R.id.onlineStatusImage);
	        mTitleIcon.setImageResource(R.drawable.offline_icon);
	        
			// Get local Bluetooth adapter
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			
			// demo version of the media player
			if(mBlueServerAppType == BlueServer.APP_NAME_BLUE_PLAYER_LITE)
			{
				if(D) Log.d(TAG_MAIN_DEBUG, "*******DEMO VERSION MEDIA PLAYER********");
				// Only app type 7 runs the play-time limit and the ad rotation. Type 9 instead
				// pauses and resumes the ad views and sends "A*Z****" after connecting.
				mDemoProducer.start();
				
				mLoadAddsThread = new LoadNextAdds();
	    		initAdvertisement(true);
			}
			
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			Util.adjustSoundStreamLevel(0.0f, this);
			
			// Incoming data is reported to the UI and outgoing data is not. Buffers and end-marker
			// reporting start cleared, so nothing left from an earlier session is parsed.
			BluetoothHandler.REPORT_DATA_IN_TO_UI = true;
			BluetoothHandler.REPORT_DATA_OUT_TO_UI = false;
			BluetoothHandler.clearBufferCollections();
			BluetoothHandler.setReportEndOfImage(false);
			BluetoothHandler.setReportEndOfString(false);
			init();
			
			// mIsFirstTimeRun is static, so only the first creation in a process loads defaults.
			// Later creations try automatic connection instead. On first run, the server-version
			// dialog's OK button starts the connection.
			if(mIsFirstTimeRun)
			{
				mIsFirstTimeRun = false;
				loadInitialPreferences();
			}
			else
			{
				// When Bluetooth is off here, onStart asks to enable it and the result handler
				// repeats this choice.
				if(prefs.getBoolean("CAT_CONNECT_PREF_ON", false) && mBluetoothAdapter.isEnabled())
					startAutomaticConnection();
			}
			
			if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON CREATE completed+++");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
    }
    
    public void onStart() 
    {
        super.onStart();
        if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON START +++");

        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled() )
        {
        	if(D) Log.e(TAG_MAIN_DEBUG, "Requested for another bluetooth window");
            // Every start with Bluetooth off asks to enable it. The answer arrives as
            // REQUEST_ENABLE_BT.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON START completed +++");
    }
    
    public void onResume() 
    {
    	if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON RESUME +++");
        super.onResume();
        
        if(D) Log.e(TAG_MAIN_DEBUG,"CHECKING IF MESSAGE COLLECTOR SHALL START");
      
        if(!mMsgCollector.isAlive())
        {
        	if(D) Log.e(TAG_MAIN_DEBUG,"**MESSAGE COLLECTOR STARTED");
        	// A Thread can be started only once, so the collector is started on the first resume
        	// only. It runs until onDestroy interrupts it.
        	mMsgCollector.start();
        }
        
        // Preferences are re-read on every resume, so changes made in the preferences screen take
        // effect on return.
        refreshPreferences();
        
        if(mBlueServerAppType == BlueServer.APP_NAME_BLUE_PRESENT_LITE)
        {
			if(D) Log.e(TAG_ADDS_DEBUG, "RESUMING MOBFOX");
			((MobFoxView)findViewById(R.id.mobfoxContent)).resume();
		}
        
        if(D) Log.e(TAG_MAIN_DEBUG, "+++ON RESUME completed+++");
    }
    
    public void onPause() 
    {
    	if(D) Log.e(TAG_MAIN_DEBUG, "+++ ON PAUSE +++");
        super.onPause();
        
        if(mBlueServerAppType == BlueServer.APP_NAME_BLUE_PRESENT_LITE)
        {
        	// Any failure while pausing the ad views is ignored.
        	try
        	{
				((MobFoxView)findViewById(R.id.mobfoxContent)).pause();
				((AdView)findViewById(R.id.admobContent)).stopLoading();
        	}
        	catch(Exception ex)
        	{
        		
        	}
    	}
    }

    public void onDestroy() 
    {
    	super.onDestroy();
    	
    	// Set first, so the demo thread and the ad runnable stop on their next pass.
    	mAppDestroyed = true;
    	
    	String msg;
    	
    	// player is playing
		if(mPlayer.getState() == MediaPlayerControl.STATE_PLAY) 
		{
			// A playing player is stopped on the server first. The disconnect frame follows 5 s
			// later from a thread of its own, which holds on to this activity's link, so the UI
			// thread does not wait.
			msg = "S*5****";
			sendMessage(msg);
			final BluetoothHandler playingLink = mBlueService;
			new Thread()
			{
				public void run()
				{
					try {Thread.sleep(5000);} catch (Exception e1) {};
					if (playingLink.getState() == BluetoothHandler.STATE_CONNECTED)
						playingLink.write("\u0002B-05***\u0003".getBytes());
					playingLink.stop();
				}
			}.start();
		}
		// stop the background thread holding bluetooth connection.
		else if (mBlueService != null) 
	    {
	    	if (mBlueService.getState() == BluetoothHandler.STATE_CONNECTED)
	    	{
	    		Log.e(TAG_MAIN_DEBUG, "USER request to disconnect");
	    		msg = "B";
	    		msg += "-"; // message to inform action executed
	    		msg += "05";
	    		msg += "***";
	    		sendMessage(msg);
	    	}
	    	// a link that is still connecting is stopped too
	    	mBlueService.stop();
	    }

        Log.e(TAG_MAIN_DEBUG, "--- ON DESTROY ---");
        
        // These threads are created on demand, so a null one is skipped through the caught
        // exception.
        try{mUpdateStatusThread.interrupt();}catch(NullPointerException ex){}
        try{mShowTipsThread.interrupt();}catch(NullPointerException ex){}
        try{mBlinkTitleIcon.interrupt();}catch(NullPointerException ex){}
        try{mAutoConnectDialogThread.interrupt();}catch(NullPointerException ex){}
        mMsgCollector.interrupt();
        // mBlueService is static. Clearing it makes the next onCreate build a new
        // BluetoothHandler.
        mBlueService = null;
        
        mPlayer.finalize();
        mMutePicOn = null;
        mMutePicOff = null;
        
        System.gc();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	String msg,vol;
    	
        if(D) Log.d(TAG_MAIN_DEBUG, "*** KEY DOWN DETECTED");
        
    	switch(keyCode) 
    	{
    		// Volume keys are consumed and sent to the server as "S*2****" (up) or "S*1****"
    		// (down). Returning true keeps them from changing the local volume.
    		case KeyEvent.KEYCODE_VOLUME_UP:
    			msg = "Volume increased";
    			vol = "S*2****";
    			break;
    		case KeyEvent.KEYCODE_VOLUME_DOWN:
    			msg = "Volume has been decreased";
    			vol = "S*1****";
    			break;
    		// Back opens the exit confirmation instead of closing the activity directly.
    		case KeyEvent.KEYCODE_BACK:
    			// ask user if pressed accidentally
    			showDialog(DIALOG_ID_EXIT);
    			
    			return true;
    		default:
    			return super.onKeyDown(keyCode,event);
    	}

    	sendMessage(vol);
    	// The status text is shown only when connected. When not connected, sendMessage has
    	// already shown the not-connected dialog.
    	if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED)
    	{
    		try{mUpdateStatusThread.interrupt();}catch(Exception ex){}
    		mStatusLabelTextSwicther.setText(msg);
    		mUpdateStatusThread = new StatusLabelRefresher();
    		mUpdateStatusThread.start();
    	}
    	
    	return true;  
    }
    
    
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	String msg;
    	
    	if(D) Log.e(TAG_MAIN_DEBUG, "ON ACTIVITY RESULT: " + resultCode);
    	
        switch (requestCode) 
        {
	        case REQUEST_CONNECT_DEVICE:
	            // When DeviceListActivity returns with a device to connect
	            if (resultCode == Activity.RESULT_OK) 
	            {	
	            	// connect to the selected device and request initial configuration info
	            	try
	            	{
	            		Log.e(TAG_MAIN_DEBUG, "REQUEST TO CONNECT OK");
	            		// An existing link is announced as closed with "B-05***" and stopped
	            		// before the new device is connected.
	            		if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED)
	            		{
	            			Log.e(TAG_MAIN_DEBUG, "DISCONNECTING PREVIOUS DEVICE IN SERVER");
	            			if(D) Log.e("MAIN", "DISCONNECT CURRENT DEVICE, ATTEMPT NEW CONNECTION");
	            			msg = "B";
	            			msg += "-"; // message to inform action executed
	            			msg += "05";
	            			msg += "***";
	            			sendMessage(msg);
	            			mBlueService.stop();
	            			// An empty loop serves as a short pause before reconnecting. Its
	            			// length depends on CPU speed.
	            			for(long i=0;i<100000;i++){}
	            		}
	            		
	            		Log.e(TAG_MAIN_DEBUG, "GETTING MAC");
	            		
	            		String MAC = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
	            		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(MAC);
	            		mAttemptToConnectDeviceName = device.getName().toUpperCase();
	            		mBlueService.connect(device);
	            		
	            		Log.e(TAG_MAIN_DEBUG, "CONNECTINGS STARTED");
	            		
	            		// A new connection starts with no media, so the player UI is reset to
	            		// stopped with no track. Any exception in this block, including a missing
	            		// address extra or device name, only shows the failure toast.
	            		Message resetMediaPlayer = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
	            		resetMediaPlayer.arg1 = NOTIFICATION_FAIL_TO_LOAD_MEDIA;
	            		mHandler.sendMessage(resetMediaPlayer);
	            	}
	            	catch(Exception ex)
	            	{
	            		Toast.makeText(getApplicationContext(), "Failed to connect device!", 2000).show();
	            	}
	            }
	            else
	            {
	            	Toast.makeText(getApplicationContext(), "No device selected!", 2000).show();
	            }
	            break;
	        case REQUEST_ENABLE_BT:
	            // When the request to enable Bluetooth returns
	            if (resultCode == Activity.RESULT_OK) 
	            {
	    			// Makes the same first-run or auto-connect choice as onCreate, for the case
	    			// where Bluetooth was off at creation. Refusing to enable Bluetooth closes the
	    			// activity.
	    			if(mIsFirstTimeRun)
	    			{
	    				mIsFirstTimeRun = false;
	    				loadInitialPreferences();
	    			}
	    			else
	    			{
	    				if(prefs.getBoolean("CAT_CONNECT_PREF_ON", false) && mBluetoothAdapter.isEnabled())
	    					startAutomaticConnection();
	    			}
	    			
	            } 
	            else 
	            {
	            	Toast.makeText(this, R.string.bt_not_enabled_leaving_blueplayer, Toast.LENGTH_SHORT).show();
	                finish();
	            }
	            break;
	        case REQUEST_RE_ENABLE_BT:
	            // handling BT cancelled occasions
	            if (resultCode != Activity.RESULT_OK) 
	            {
	            	if(D) Log.d(TAG_MAIN_DEBUG, "BT CANCELED DURING RE_ENABLING");
	            	Toast.makeText(this, R.string.bt_not_enabled_leaving_bluepresent, Toast.LENGTH_SHORT).show();
	                finish();
	            }
	            break;
	        case REQUEST_FILE_PATH:
	            if (resultCode == Activity.RESULT_OK)
	            {
	            	// Reports from an earlier open are cleared first, so the polling thread below
	            	// waits for this file's answer only. This also makes onStateChanged refuse
	            	// playback until the new "H" arrives.
	            	mMediaCreatedReported = false;
	            	mFileNotExistReported = false;
	            	mFileCouldNotBeOpenReported = false;
	            	BluetoothHandler.clearBufferCollections();
	            	BluetoothHandler.setReportEndOfImage(false);
	            	BluetoothHandler.setReportEndOfString(false);
	            	
	            	final String filePath = data.getStringExtra("FILES_RECENT_PATH_LAST_SELECTED");
	            	
	            	Log.e(TAG_MAIN_DEBUG, "**************");
	            	Log.e(TAG_MAIN_DEBUG,filePath);
	            	Log.e(TAG_MAIN_DEBUG, "**************");
	            	
	            	// Any path containing ".wpl" counts as a playlist, which enables the playlist
	            	// menu item.
	            	mCurrentMediaIsPlaylist = filePath.contains(".wpl");
	            	
	            	mDialogCreatingMP = new ProgressDialog(this);
	            	mDialogCreatingMP.setCancelable(false);
	            	mDialogCreatingMP.setTitle("Media Player");
	            	mDialogCreatingMP.setMessage("Starting Media Player.\nplease wait...");
	            	mDialogCreatingMP.show();
	            	// DialogCancelHandler acts only on DIALOG_CONNECTING, and this dialog is not
	            	// cancelable, so the listener never acts.
	            	mDialogCreatingMP.setOnCancelListener(new DialogCancelHandler(DIALOG_ACQUIRING));
	            	
	            	new Thread()
	            	{
	            		// Polls once a second for the "H", "I" or "J" report. The counter is
	            		// checked after each sleep. On the 27th poll (counter 26) it passes the
	            		// limit of 25 and the thread interrupts itself. The next sleep then throws
	            		// and the failure text is shown, so about 27 s without a report counts as
	            		// a timeout.
	            		final int REFRESH_TIME = 1000;
	            		final int TIMEOUT_TRIGGER = 25;
	            		int timeoutCounter = 0;
	            		
	            		@Override
	            		public void run() 
	            		{
	            			String sendMediaFileUrl = "S*F****";
	            			
	            			sendMediaFileUrl += filePath;
	            			
	            			sendMessage(sendMediaFileUrl);
	            			
	            			try
	            			{
	            				while(true)
	            				{
		            				Thread.sleep(REFRESH_TIME);
		            				
		            				if(timeoutCounter++ > TIMEOUT_TRIGGER)
		            					this.interrupt();
		            				
		            				synchronized(mSyncTransmission)
		            				{
			            				if(mMediaCreatedReported == true)
			            				{
			            					Log.e(TAG_MAIN_DEBUG, "TRANSMISSION ENDED");
			            					mHandler.post(new DialogMessageUpdateRunnable(mDialogCreatingMP, "Windows Media Player was successfully opened!"));
			            					break;
			            				}
			            				else if(mFileNotExistReported == true)
			            				{
			            					Log.e(TAG_MAIN_DEBUG, "TRANSMISSION FAIL : FAIL PATH DOES NOT EXIST");
			            					
			            					String recentFilesList = prefs.getString("FILES_RECENT_LIST", "");
			            					if(!recentFilesList.equals(""))
			            					{
			            						if(D) Log.d(TAG_MAIN_DEBUG, "**********************");
			            						if(D) Log.d(TAG_MAIN_DEBUG, "BEFORE >> " + recentFilesList);
			            						// Removes the failed path from the stored recent
			            						// list. A list equal to the path becomes empty;
			            						// otherwise every "path;" is cut out. Example:
			            						// removing "a" from "a;b" leaves "b".
			            						if(recentFilesList.equals(filePath))
			            							recentFilesList="";
			            						else
			            							recentFilesList = recentFilesList.replace(filePath+";","");
			            						if(D) Log.d(TAG_MAIN_DEBUG, "AFTER >> " + recentFilesList);
			            						if(D) Log.d(TAG_MAIN_DEBUG, "**********************");
			            						
			            						SharedPreferences.Editor prefEditor = prefs.edit();
			            						prefEditor.putString("FILES_RECENT_LIST", recentFilesList);
			            						Log.e(TAG_MAIN_DEBUG, "TRANSMISSION FAIL >> UPDATED RECENT LIST TO: " + recentFilesList);
			            						prefEditor.commit();
			            					}
			            					
			            					mHandler.post(new DialogMessageUpdateRunnable(mDialogCreatingMP, "File No longer exists!\nLocation has been moved!"));
			            					
			            					// reset media player
			    		            		Message resetMediaPlayer = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
			    		            		// The player UI is reset through the handler because
			    		            		// this code runs on a worker thread.
			    		            		resetMediaPlayer.arg1 = NOTIFICATION_FAIL_TO_LOAD_MEDIA;
			    		            		mHandler.sendMessage(resetMediaPlayer);
			            					
			            					break;
			            				}
			            				else if(mFileCouldNotBeOpenReported == true)
			            				{
			            					Log.e(TAG_MAIN_DEBUG, "TRANSMISSION FAIL : FILE EXIST BUT CAN NOT BE OPENED");
			            					
			            					String recentFilesList = prefs.getString("FILES_RECENT_LIST", "");
			            					if(!recentFilesList.equals(""))
			            					{
			            						if(D) Log.d(TAG_MAIN_DEBUG, "**********************");
			            						if(D) Log.d(TAG_MAIN_DEBUG, "BEFORE >> " + recentFilesList);
			            						// Same pruning of the recent list as for a missing
			            						// file.
			            						if(recentFilesList.equals(filePath))
			            							recentFilesList="";
			            						else
			            							recentFilesList = recentFilesList.replace(filePath+";","");
			            						if(D) Log.d(TAG_MAIN_DEBUG, "AFTER >> " + recentFilesList);
			            						if(D) Log.d(TAG_MAIN_DEBUG, "**********************");
			            						
			            						SharedPreferences.Editor prefEditor = prefs.edit();
			            						prefEditor.putString("FILES_RECENT_LIST", recentFilesList);
			            						Log.e(TAG_MAIN_DEBUG, "TRANSMISSION FAIL >> UPDATED RECENT LIST TO: " + recentFilesList);
			            						prefEditor.commit();
			            					}
			            					
			            					mHandler.post(new DialogMessageUpdateRunnable(mDialogCreatingMP, "Could not open the file.\nFile has been locked by another user."));
			            					
			            					// reset media player
			    		            		Message resetMediaPlayer = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
			    		            		resetMediaPlayer.arg1 = NOTIFICATION_FAIL_TO_LOAD_MEDIA;
			    		            		mHandler.sendMessage(resetMediaPlayer);
			            					
			            					break;
			            				}
		            				}
	            				}
	            			}
	            			catch(InterruptedException ex)
	            			{
		            			mHandler.post(new DialogMessageUpdateRunnable(mDialogCreatingMP, "Could not start media player!"));
		            			try{Thread.sleep(2000);}catch(InterruptedException e){}
	            			}
	            			
	            			try{Thread.sleep(2000);}catch(InterruptedException e){}
	            			
	            			// The dialog stays up about 2 s after its last message, or 4 s after a
	            			// timeout.
	            			mDialogCreatingMP.dismiss();
	            		}    		
	            	}.start();
	            }
	            else
	            {
	            	Toast.makeText(getApplicationContext(), "No file selected!", 2000).show();
	            }
	            break;
	        case REQUEST_PLAYLIST_ITEM_SELECTION:
	        	if(resultCode == Activity.RESULT_OK)
	        	{
	        		if(D) Log.d(TAG_MAIN_DEBUG, "PLAYLIST INDEX SELECTION RECEIVED");
	        		
	        		final int idx = data.getIntExtra("EXTRA_PLAYLIST_INDEX", -1);
	        		
	        		if(idx != -1)
		        	{
	        			// The index travels as a fixed four-digit field, so values above 9999
	        			// cannot be encoded and are refused. An index of -1 means the result
	        			// carried none.
	        			if(idx > 9999)
	        			{
	        				Toast.makeText(getApplicationContext(), "Max number of items is 9999!", 2000).show();
	        				break;
	        			}
	        			
	        			String idxStr = String.valueOf(idx);
	        			
	        			// Example: 7 becomes "0007", 42 becomes "0042", 123 becomes "0123". A
	        			// four-digit index is sent unchanged, so index 42 goes out as "S*80042".
	        			if(idxStr.length() < 2)
	        			{
	        				idxStr = "000"+idxStr;
	        			}
	        			else if(idxStr.length() <3)
	        			{
	        				idxStr = "00" + idxStr;
	        			}
	        			else if(idxStr.length() <4)
	        			{
	        				idxStr = "0" + idxStr;
	        			}
	        			
		        		String playlistItem = "S*8" + idxStr;
		        		sendMessage(playlistItem);
		        		
		        		if(D) Log.d(TAG_MAIN_DEBUG, "PLAYLIST INDEX SELECTION = " + idxStr);
		        	}
	        	}
	        // The playlist case falls through to here, which only breaks.
	        default:
	        	break;
        }
    }
    
    
    /**
     * The activity caches each dialog made here by id. Each one is built once and reused on later
     * showDialog calls.
     */
    public Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        switch(id) 
        {
        	case DIALOG_BUY_PRO_VERSION:
            	builder.setTitle("BLUE MEDIA PLAYER LITE");
                builder.setMessage("\nPlaying time for demo version expired.\n"
                		+"For full functionality, please upgrade to PRO version.\n"
                		+"\nGet now the upgrade from the android market.\n"
                		+"When buying the upgrade version, you will be supporting developer's work.\n");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setNegativeButton("Buy Pro Version", new DialogInterface.OnClickListener() 
                { 
                	public void onClick(DialogInterface dialog, int which) 
                	{
                		Intent fromTo = new Intent(Intent.ACTION_VIEW);
        				fromTo.setData(Uri.parse("market://search?q=Sample Developer"));
        				fromTo.addCategory(Intent.CATEGORY_DEFAULT);
        				
        				startActivity(fromTo);
                	}
                });
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
                { 
                	public void onClick(DialogInterface dialog, int which) 
                	{
                		dismissDialog(DIALOG_BUY_PRO_VERSION);
                	}
                });	
                dialog = builder.create();
                break;
            case DIALOG_INFO_NOT_CONNECTED:
            	builder.setTitle("CONNECTION");
            	
                builder.setMessage("\nYou are not yet connected to a device!\n" +
                		"\nPlease press menu button, and select 'Connect' menu item.\n"+
                		"Select then a bluetooth device to connect to. If no devices available, scan for new devices.\n" +
                		"\nNOTE: Ensure Blue Server is running in your computer when connecting your device.");

                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
                { 
                	public void onClick(DialogInterface dialog, int which) 
                	{
                		dismissDialog(DIALOG_INFO_NOT_CONNECTED);
                	}
                });
                
                builder.setNegativeButton("Connect Now", new DialogInterface.OnClickListener() 
                { 
                	public void onClick(DialogInterface dialog, int which) 
                	{
                		// show list of devices to connect
            			Intent serverIntent = new Intent(BluePlayerActivity.this, DeviceListActivity.class);
                        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                        
                        dismissDialog(DIALOG_INFO_NOT_CONNECTED);
                	}
                });	
            	
            	dialog = builder.create();
                break;
            case DIALOG_INFO_BLUE_SERVER_VERSION:
            	builder.setTitle("BLUE SERVER v3.0");
            	
                builder.setMessage("\nNOTE: You need install and configure Blue Server software in your computer in order to run this App.\n" +
                		"This App requires Blue Server version v3.0 (or higher) to be installed.\n\n"+
                		"You may download lastest Blue Server installation files and documents (FREE) from:\n" +
                		"blue-server.example/downloads/list"); 

                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
                { 
                	public void onClick(DialogInterface dialog, int which) 
                	{
                		dismissDialog(DIALOG_INFO_BLUE_SERVER_VERSION);
                		// On first run, automatic connection starts from here, once the user
                		// confirms the server-version notice.
                		if(prefs.getBoolean("CAT_CONNECT_PREF_ON", false) && mBluetoothAdapter.isEnabled())
        					startAutomaticConnection();
                	}
                });
                
                builder.setNegativeButton("Download Now", new DialogInterface.OnClickListener() 
                { 
                	public void onClick(DialogInterface dialog, int which) 
                	{
                		Intent fromTo = new Intent(Intent.ACTION_VIEW);
        				fromTo.setData(Uri.parse("http://blue-server.example/downloads/list"));
        				fromTo.addCategory(Intent.CATEGORY_BROWSABLE);
        				startActivity(fromTo);
                		dismissDialog(DIALOG_INFO_BLUE_SERVER_VERSION);
                	}
                });	
            	
            	dialog = builder.create();
                break;
            case DIALOG_INFO_NO_MEDIA_FILE_LOADED:
            	builder.setTitle("MEDIA PLAYER");
            	
                builder.setMessage("\nYou did not yet loaded a media file!\n" +
                		"\nPlease press menu button, and select 'Open Media' menu item.\n");

                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
                { 
                	public void onClick(DialogInterface dialog, int which) 
                	{
                		dismissDialog(DIALOG_INFO_NO_MEDIA_FILE_LOADED);
                	}
                });
                
                builder.setNegativeButton("Open Media File", new DialogInterface.OnClickListener() 
                { 
                	public void onClick(DialogInterface dialog, int which) 
                	{
                		final Intent getFiles = new Intent(BluePlayerActivity.this, FileBrowserActivity.class);
                		getFiles.putExtra("EXTRA_APP_NAME",mBlueServerAppType);
            			startActivityForResult(getFiles, REQUEST_FILE_PATH);
                        
                        dismissDialog(DIALOG_INFO_NO_MEDIA_FILE_LOADED);
                	}
                });	
            	
            	dialog = builder.create();
                break;
            case DIALOG_ID_LIST_ITEM_OPTION:
            	builder.setTitle("Options");
            	final String[] choices = {"Add to Favorites", "Remove from Favorites"};
            	builder.setItems(choices, new DialogInterface.OnClickListener() 
            	{
            		public void onClick(DialogInterface dialog, int item) 
            		{
            			Toast.makeText(getApplicationContext(), choices[item], Toast.LENGTH_SHORT).show();
            		}
            	});
            	
            	dialog = builder.create();
            	break;
            case DIALOG_ID_EXIT:
            	builder.setMessage("Sure you want to exit?").setCancelable(false)
        				.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
        				{
        			        public void onClick(DialogInterface dialog, int id) 
        			        {
        			        	BluePlayerActivity.this.finish();
        			        }
        			    })
        			    .setNegativeButton("No", new DialogInterface.OnClickListener() 
        			    {
        					public void onClick(DialogInterface dialog, int id) 
        					{
        						dialog.cancel();
        					}
        				});
        		dialog = builder.create();
            	break;
            default: 
            	dialog = null;
        }
        return dialog;
    }
    
    
    
    public boolean onCreateOptionsMenu(Menu menu1) 
    {
        Log.e(TAG_MAIN_DEBUG, "+++ ON CREATE OPTIONS MENU +++");
        // Inflate the menu items
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_and_file_menu, menu1);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	Log.e(TAG_MAIN_DEBUG, "+++ ON PREPARE OPTIONS MENU+++");
    	// This item is reused as "show playlist". It is enabled only while connected and the
    	// opened media is a playlist.
    	MenuItem item = menu.findItem(R.id.menu_start_present);
    	item.setTitle(getResources().getString(R.string.menu_show_playlist));
    	
    	if(mCurrentMediaIsPlaylist && mBlueService.getState() == BluetoothHandler.STATE_CONNECTED)
    		item.setEnabled(true);
    	else
    		item.setEnabled(false);
    	
    	item = menu.findItem(R.id.menu_get_files);
    	item.setTitle("Open Media");
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	Log.e(TAG_MAIN_DEBUG, "+++ ON MENU ITEM SELECTED +++");
        
    	boolean eventConsumed = false;
    	
        // get files
        if (item.getItemId() == R.id.menu_get_files) 
        {
        	if(mBlueService.getState() != BluetoothHandler.STATE_CONNECTED)
        	{
        		mStatusLabelTextSwicther.setText(getResources().getString(R.string.not_connected));
        		try{mUpdateStatusThread.interrupt();}catch(Exception ex){}
	    		mUpdateStatusThread = new StatusLabelRefresher();
	    		mUpdateStatusThread.start();
        		
        		new StatusLabelRefresher().start();
        		showDialog(DIALOG_INFO_NOT_CONNECTED);
        	}
        	else
        	{
        		final Intent getFiles = new Intent(this, FileBrowserActivity.class);
        		getFiles.putExtra("EXTRA_APP_NAME",mBlueServerAppType);
    			startActivityForResult(getFiles, REQUEST_FILE_PATH);
        	}
        	
        	eventConsumed = true;
        }
        // help - how to use
        else if (item.getItemId() == R.id.menu_help) 
        {
        	Intent showPromotionVideo = new Intent();
        	showPromotionVideo.setAction(Intent.ACTION_VIEW);
        	showPromotionVideo.addCategory(Intent.CATEGORY_BROWSABLE);
        	showPromotionVideo.setData(Uri.parse("vnd.youtube:VIDEO_ID_PLACEHOLDER"));
        	startActivity(showPromotionVideo);
        	
        	eventConsumed = true;
        }
        // start new connection
        else if (item.getItemId() == R.id.menu_scan_devices) 
        {
        	// check if BT is still enabled
        	if(!mBluetoothAdapter.isEnabled()) 
        	{
        		try{mUpdateStatusThread.interrupt();}catch(Exception ex){}
        		mStatusLabelTextSwicther.setText("bluetooth disabled!");
        		mUpdateStatusThread = new StatusLabelRefresher();
        		mUpdateStatusThread.start();
        		
        		Intent re_Enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            startActivityForResult(re_Enable, REQUEST_RE_ENABLE_BT);
	        }
	        else
	        {
	            // show list of devices to connect
	            Intent serverIntent = new Intent(this, DeviceListActivity.class);
	            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	        }
        	
        	eventConsumed = true;
        }
        // preferences
        else if (item.getItemId() == R.id.menu_user_preferences) 
        {	
			final Intent showPrefsWindow = new Intent(this, UserPreferencesActivity.class);
			showPrefsWindow.putExtra("EXTRA_APP_NAME",mBlueServerAppType);
			startActivity(showPrefsWindow);

            eventConsumed = true;
        }
        // exit
        else if (item.getItemId() == R.id.menu_exit) 
        {
        	finish();
			
        	eventConsumed = true;
        }
        else if(item.getItemId() == R.id.menu_start_present)
        {
        	// Requests the playlist with "S*I****" and turns on end-of-string reporting before
        	// GetPlaylistData starts polling for the reply.
        	String next = "S*I****";
        	sendMessage(next);
        	BluetoothHandler.setReportEndOfString(true);
        	Log.e(TAG_MAIN_DEBUG,"***STARTING TO FETCH PLAYLIST DATA***");
        	new GetPlaylistData().start();
        	
        	eventConsumed = true;
        }
       
        return eventConsumed;
    }
    
    
    void init()
    {
    	Log.e(TAG_MAIN_DEBUG, "***INIT METHOD started***");
    	
    	
    	// Initialize the BluetoothService to perform bluetooth connections
    	if(mBlueService == null)
    		mBlueService = new BluetoothHandler(getApplicationContext(), mHandler);
    	
    	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    			
        // text switcher initialize
    	mStatusLabelTextSwicther = (TextSwitcher) findViewById(R.id.statusLabelTextSwicther);
    	mStatusLabelTextSwicther.setFactory(this);
    	Animation in = AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left);
    	Animation out = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
    	mStatusLabelTextSwicther.setInAnimation(in);
    	mStatusLabelTextSwicther.setOutAnimation(out);

        // vibration service and mute button pictures
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        
        mMutePicOn = getResources().getDrawable(android.R.drawable.ic_lock_silent_mode_off);
        mMutePicOff = getResources().getDrawable(android.R.drawable.ic_lock_silent_mode);
        mButtonClickHandler = new ClickHandler();
        
        // get mute, next and back buttons from screen to individually handle them
        mMuteBtn = (ImageButton) findViewById(R.id.muteBtn);
        mMuteBtn.setOnClickListener(mButtonClickHandler);
        mNextBtn = (ImageButton) findViewById(R.id.nextBtn);
        mNextBtn.setOnClickListener(mButtonClickHandler);
        mPreviousBtn = (ImageButton) findViewById(R.id.previousBtn);
        mPreviousBtn.setOnClickListener(mButtonClickHandler);
        // handle important callback --> onStateChanged
        mPlayer = (MediaPlayerControl) findViewById(R.id.player);
        mPlayer.setOnStateChangedListener(this);
        // The player starts stopped (1) until the server reports a media file.
        mPlayer.setState(MediaPlayerControl.STATE_STOP);
        
        // enable long clicks on track name label
        mTrackName = (TextView) findViewById(R.id.trackNameLabel);
        mTrackName.setOnLongClickListener(this);
        
        Log.e(TAG_MAIN_DEBUG, "***INIT METHOD completed***");
    }
    
    void loadInitialPreferences()
    {
    	SharedPreferences.Editor prefEditor = prefs.edit();
    	
		Log.e(TAG_MAIN_DEBUG,"CALLED TO LOAD INITIAL PREFS ON FIRST TIME RUN");
		
		prefEditor.putBoolean("CAT_CONNECT_PREF_ON", false);
		prefEditor.putBoolean("CAT_ENHANCED_PREF_VIBRATE", true);
		prefEditor.putBoolean("CAT_ENHANCED_PREF_PLAYER_AUTO_START", true);
		prefEditor.putBoolean("CAT_ENHANCED_PREF_VIDEO_FULL_SCREEN", true);
		prefEditor.putBoolean("CAT_ENHANCED_PREF_PLAYER_FAST_SCROLL", false);
		prefEditor.putBoolean("CAT_SUPPORT_PREF_TIPS", true);
		// The keys above are rewritten on every first creation in a process. This flag, once true,
		// keeps the server-version notice from showing again.
		if(prefs.getBoolean("INFO_BLUE_SERVER_VERSION_MPLAYER", false) == false)
		{
			Log.e("changing info state","*************************** change to true " + " = already shown");
			prefEditor.putBoolean("INFO_BLUE_SERVER_VERSION_MPLAYER", true);
			showDialog(DIALOG_INFO_BLUE_SERVER_VERSION);
			
		}
		prefEditor.commit();
    }
    
    void refreshPreferences()
    {
    	mPlayer.setVibrationState(prefs.getBoolean("CAT_ENHANCED_PREF_VIBRATE", true));
		showTipsOnStatusBar(prefs.getBoolean("CAT_SUPPORT_PREF_TIPS", true));
		if(prefs.getBoolean("CAT_ENHANCED_PREF_PLAYER_FAST_SCROLL", true))
			mPlayer.setScrollSpeed(MediaPlayerControl.SCROLL_SPEED_FAST);
		else
			mPlayer.setScrollSpeed(MediaPlayerControl.SCROLL_SPEED_SLOW);
		
		// Settings are pushed to the server only while connected.
		if(mBlueService.getState() == BluetoothHandler.STATE_CONNECTED)
	    {
    		new Thread()
    		{
    			public void run() 
    			{
    				// Runs off the UI thread. It waits 2 s, sends the auto-start setting, waits
    				// 500 ms, then sends the full-screen setting. "+" means on, so auto start on
    				// is sent as "S+H****".
    				try{Thread.sleep(2000);}catch(InterruptedException e){}
    				
    				String val;
    				
    				boolean autoStart = prefs.getBoolean("CAT_ENHANCED_PREF_PLAYER_AUTO_START", true);
    			
    				if(autoStart == true)
    					val="+";
    				else
    					val="-";
    				
    				final String msg = "S" + val + "H****";
    			
    				sendMessage(msg);
    				
    				try{Thread.sleep(500);}catch(InterruptedException e){}
    				
    				boolean fullScreen = prefs.getBoolean("CAT_ENHANCED_PREF_VIDEO_FULL_SCREEN", true);
    	    		
    	    		if(fullScreen == true)
        				val="+";
        			else
        				val="-";
    	    	
    	    		final String m = "S" + val + "G****";
    	    	
    	    		sendMessage(m);
    			}
    		}.start();
	    }
    }
    
    void showTipsOnStatusBar(boolean show)
    {
    	if(show == true)
    	{
    		// The old tip thread is interrupted before a new one starts, so only one thread posts
    		// tips. onResume calls this, so tips restart from the first on every resume.
    		try{mShowTipsThread.interrupt();}catch(Exception ex){}
    		mShowTipsThread = new TipsRefresher(mHandler,TipsRefresher.DELAY_10_SEC);
    		mShowTipsThread.start();
    	}
    	else
    	{
    		try{mShowTipsThread.interrupt();}catch(Exception ex){}
    	}
    }
    
    void startAutomaticConnection()
    {
    	// "FAIL" is the default returned when no device address has been saved.
    	String address = prefs.getString("SET_LAST_DEVICE_MAC", "FAIL");
		
		Log.e(TAG_MAIN_DEBUG, "TRY TO AUTOMATIC CONNECT>> Mac address = " + address);
		
		if(address != "FAIL")
		{
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			
			mAttemptToConnectDeviceName = device.getName();
			
			Log.e(TAG_MAIN_DEBUG, "TRY TO AUTOMATIC CONNECT");
			
			// attempt to connect to the device (it will run on a separate thread)
			mBlueService.connect(device);
			
			Log.e(TAG_MAIN_DEBUG,"REQUEST SENT TO BT HANLDER");
			
			mStatusLabelTextSwicther.setText("automatic connection in progress...");
			mUpdateStatusThread = new StatusLabelRefresher();
			mUpdateStatusThread.start();
		}
		else
		{
			mStatusLabelTextSwicther.setText("no device yet set for automatic connection");
			mUpdateStatusThread = new StatusLabelRefresher();
			mUpdateStatusThread.start();
		}
    }
    
    /** method to send data to server */
    private void sendMessage(String message) 
    {
    	// A worker thread can still send after onDestroy has dropped the service; nothing goes out.
    	if (mBlueService == null)
    		return;
    	
    	// Check that we're actually connected before trying anything  ** IMPORTANT
    	if (mBlueService.getState() != BluetoothHandler.STATE_CONNECTED)
    	{
    		// When the link is not in state 3, nothing is written. The caller only gets the
    		// not-connected status text and dialog, so a command issued while offline is dropped,
    		// not held for later. They are shown on the UI thread, whichever thread sent.
    		runOnUiThread(new Runnable()
    		{
    			public void run()
    			{
    				mStatusLabelTextSwicther.setText(getResources().getString(R.string.not_connected));
    				try{mUpdateStatusThread.interrupt();}catch(Exception ex){}
    				mUpdateStatusThread = new StatusLabelRefresher();
    				mUpdateStatusThread.start();
    				
    				new StatusLabelRefresher().start();
    				showDialog(DIALOG_INFO_NOT_CONNECTED);
    			}
    		});
    		
    		return;
    	}

    	// Check that there's actually something to send
    	if (message.length() > 0) 
    	{
    		// Get the message bytes and tell the BluetoothService to write
    		// to be compatible with bluetoothsocket on other device
    		byte[] buffer = ("*" + message + "*").getBytes();

    		// The message is wrapped in two asterisk placeholders, which are then overwritten with
    		// STX (2) and ETX (3). Only those two bytes change, so the payload keeps its length.
    		// Example: "S*5****" goes out as nine bytes: 2, 'S', '*', '5', '*', '*', '*', '*', 3.
    		// An empty message sends nothing.
    		buffer[0] = 2; // STX
    		buffer[buffer.length - 1] = 3; // ETX

    		mBlueService.write(buffer);
    	}
    }
    
    void sendClearToSendNotification()
    {
    	String cts = "R******"; // Clear To Send - R = Reset
		sendMessage(cts);
				
		Log.d(TAG_MAIN_DEBUG,"**** CLEAR TO SEND MESSAGE SENT ****");
    }
    
    int pendingByteReceived(byte[] dataReceived)
    {
    	// Reads a two-byte value. The first byte is the result only when the second byte is a
    	// double quote; otherwise the result is 0. Example: {3, '"'} gives 3. An array shorter
    	// than two bytes throws. Bytes are signed, so values above 127 come out negative.
    	if(dataReceived[1] == '\"')
    		return (int)dataReceived[0];
    	else
    		return 0;
    }
    
    String[] pendingStringArrayReceived(String s)
    {	
    	return s.split("~");
    }
    
    /** 
     * MEDIA PLAYER PRIVATE CLASSES / INTERFACES 
     */
    
    /** OnClickListener : handler for the mute, next and previous buttons */
    class ClickHandler implements View.OnClickListener 
    {
    	public void onClick(View v) 
    	{
    		// if not connected show dialog 
    		if(mBlueService.getState() != BluetoothHandler.STATE_CONNECTED)
    		{
    			Log.e(TAG_MAIN_DEBUG,"BUTTON CLICKED, BUT NOT CONNECTION");
    			showDialog(DIALOG_INFO_NOT_CONNECTED);
    		}
    		else
    		{
    			// handle mute button
    			if (v.getId() == R.id.muteBtn) 
    			{
    				String val;
    				
    				// The mute state is toggled locally before sending. "+" means muted, so muting
    				// sends "S+0****", and mMutePicOff is shown while muted.
    				mMuteOn = !mMuteOn;
    				
    				mMuteBtn.setImageDrawable(mMuteOn ? mMutePicOff : mMutePicOn);
    				
    				if(mMuteOn)
    					val="+";
    				else
    					val="-";
    			
    				String mute = "S" + val + "0****";
    				sendMessage(mute);
    				try{mUpdateStatusThread.interrupt();}catch(Exception ex){}
    				mStatusLabelTextSwicther.setText("mute status change to "+String.valueOf(mMuteOn));
    	    		mUpdateStatusThread = new StatusLabelRefresher();
    	    		mUpdateStatusThread.start();
    			}
    			// handle next button
    			else if (v.getId() == R.id.nextBtn) 
    			{
    				final String next = "S*3****";
    				sendMessage(next);
    			}
    			// handle back button
    			else if (v.getId() == R.id.previousBtn) 
    			{
    				final String previous = "S*4****";
    				sendMessage(previous);
    			}
    		}
    	}
    }

	/**
	 * Posts the status-bar tips from a worker thread at a fixed interval until interrupted.
	 */
	class TipsRefresher extends Thread
	{
		/* interval between tips shown */
		static final int DELAY_10_SEC = 0;
		static final int DELAY_15_SEC = 1;
		static final int DELAY_20_SEC = 2;
		
		private int delay;
		private final String[] tips = {
				"Use Menu button to start new connection",
				"Use volume keys to change media volume",
				"Center position use as play/pause toggle button",
				"Long Press on center position to Stop player",
				"Full Screen mode selection in preferences menu",
				"Media Play auto start selection in preferences",
				"Scroll wheel to adjust track/video time",
				"Slide Finger on Track Name to view full name",
				"Check Preferences menu for extra options"
		};
		
		private int tipCounter;
		private Handler h;
		
		TipsRefresher(Handler uiHandler,int refreshDelay)
		{
			tipCounter = 0;
			h = uiHandler;
			
			// Maps DELAY_10_SEC, DELAY_15_SEC and DELAY_20_SEC to 10, 15 and 20 s. Any other value
			// leaves delay at 0.
			switch(refreshDelay)
			{
				case DELAY_10_SEC: delay = 10000;break;
				case DELAY_15_SEC: delay = 15000;break;
				case DELAY_20_SEC: delay = 20000;break;
			}
		}
		
		@Override
		public void run() 
		{
			try
			{
				while(true)
				{
					// The first tip is sent at once, then one every delay, starting over after the
					// last tip.
					Message msg = h.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
	    			msg.arg1 = NOTIFICATION_SHOW_NEXT_TIP;
	    			msg.obj = tips[tipCounter];
					h.sendMessage(msg);
				
					tipCounter++;
					if(tipCounter >= tips.length)
						tipCounter=0;
				
					Thread.sleep(delay);
				}
			}
			catch(InterruptedException e)
			{
				
			}
		}
	}
	
	public class SetAddsVisibility implements Runnable 
	{
		@Override
		public void run() 
		{
			if(D) Log.e(TAG_ADDS_DEBUG, "SETTING ADDS VISIBILITY");
			
			try
			{
				// MobFox is preferred over AdMob. ADDS_MOBFOX, ADDS_ADMOB and ADDS_EMPTY also
				// serve as child positions in adsFlipper, so the layout's child order must match
				// them.
				if(mAddsAvailable[ADDS_MOBFOX] == false && mAddsAvailable[ADDS_ADMOB] == false)
				{
					if(D) Log.e(TAG_ADDS_DEBUG, "NO ADDS AVAILABLE");
					
					((ViewFlipper)findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_EMPTY);
					((ViewFlipper)findViewById(R.id.adsFlipper)).setVisibility(View.GONE);
				}
				else if(mAddsAvailable[ADDS_MOBFOX] == true)
				{
					if(D) Log.e(TAG_ADDS_DEBUG, "MOBFOX AVAILABLE");
					
					((ViewFlipper)findViewById(R.id.adsFlipper)).setVisibility(View.VISIBLE);
					((ViewFlipper)findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_MOBFOX);
				}
				else if(mAddsAvailable[ADDS_ADMOB] == true)
				{
					if(D) Log.e(TAG_ADDS_DEBUG, "MOBFOX FAIL, ADMOB OK");
					
					((ViewFlipper)findViewById(R.id.adsFlipper)).setVisibility(View.VISIBLE);
					((ViewFlipper)findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_ADMOB);
				}
			}
			catch(Exception ex)
			{
				
			}
		}
		
	}
    
    
    
    /** RUNNABLE CLASSES - when notify events occurred : update UI */
    class StatusLabelRefresher extends Thread
	{
		/**
		 * Each status message is blanked 8 s after it is set. Callers interrupt the previous
		 * refresher before starting a new one; otherwise the older timer would blank the newer
		 * message early.
		 */
		private static final int SHOW_TIME = 8000; /* MESSAGE DISPLAY TIME */
		
		@Override
		public void run() 
		{
			try
			{
				Thread.sleep(SHOW_TIME); // display a message for 8 seconds

				Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
    			msg.arg1 = NOTIFICATION_STATUS_SHOW_END;
				mHandler.sendMessage(msg);
			}
			catch(InterruptedException e)
			{
				
			}
		}
	}
   
  
     /** ViewFactory METHODS : creates the text views used by the status text switcher */
	    public View makeView() 
	    {
	        // Called by the TextSwitcher for each of its views. setFactory in init must run before
	        // the first setText.
	        TextView t = new TextView(this);
	        t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	        t.setTextSize(14);
	        
	        return t;
	    }
    
    /** OnLongClickListener METHODS : shows the options dialog on a long click of the track name */
	    public boolean onLongClick(View v) 
	    {
	    	boolean eventConsumed = false;
	    	
	    	if(v.getId() == R.id.trackNameLabel)
	    	{
	    		showDialog(DIALOG_ID_LIST_ITEM_OPTION);
	    		eventConsumed = true;
	    	}
	    	
	    	return eventConsumed;
	    }
    
	    
	/** OnStateChangedListener METHOD: states defined in MediaPlayerControl class */
    public void onStateChanged(int newState)
	{
    	// Player input is refused, with the state forced back to 1, until the link is connected
    	// and the server has reported the media created with "H".
    	if (mBlueService.getState() != BluetoothHandler.STATE_CONNECTED)
    	{
    		mPlayer.setState(MediaPlayerControl.STATE_STOP);
    		mStatusLabelTextSwicther.setText(getResources().getString(R.string.not_connected));
    		try{mUpdateStatusThread.interrupt();}catch(Exception ex){}
    		mUpdateStatusThread = new StatusLabelRefresher();
    		mUpdateStatusThread.start();
    		
    		new StatusLabelRefresher().start();
    		showDialog(DIALOG_INFO_NOT_CONNECTED);
    	}
		else if(!mMediaCreatedReported)
		{
			mPlayer.setState(MediaPlayerControl.STATE_STOP);
    		mStatusLabelTextSwicther.setText("No media file available!");
    		try{mUpdateStatusThread.interrupt();}catch(Exception ex){}
    		mUpdateStatusThread = new StatusLabelRefresher();
    		mUpdateStatusThread.start();
    		
    		new StatusLabelRefresher().start();
    		showDialog(DIALOG_INFO_NO_MEDIA_FILE_LOADED);
		}
		else
		{
			String msg;
			String notification = "";
			
			// Pause sends "S*7****", play sends "S*6****" and stop sends "S*5****". Any other state
			// sends nothing and blanks the status text.
			switch(newState)
			{
				case MediaPlayerControl.STATE_PAUSE:
					msg = "S*7****";
					sendMessage(msg);
					notification = "on pause...";
					Log.e(TAG_MAIN_DEBUG, "STATE >> PAUSED");
					break;
				case MediaPlayerControl.STATE_PLAY:
					msg = "S*6****";
					sendMessage(msg);
					notification = "playing now";
					Log.e(TAG_MAIN_DEBUG, "STATE >> PLAY");
					break;
				case MediaPlayerControl.STATE_STOP:
					msg = "S*5****";
					sendMessage(msg);
					notification = "stopped playing current track!";
					Log.e(TAG_MAIN_DEBUG, "STATE >> STOP");
					break;
			}
			try{mUpdateStatusThread.interrupt();}catch(Exception ex){}
			mStatusLabelTextSwicther.setText(notification);
			mUpdateStatusThread = new StatusLabelRefresher();
			mUpdateStatusThread.start();
		}
	}

	/** OnStateChangedListener METHOD: */
    @Override
    public void onTimeChanged(int value) 
    {
    	if (mBlueService.getState() != BluetoothHandler.STATE_CONNECTED)
    	{
    		mStatusLabelTextSwicther.setText(getResources().getString(R.string.not_connected));
    		try{mUpdateStatusThread.interrupt();}catch(Exception ex){}
    		mUpdateStatusThread = new StatusLabelRefresher();
	    	mUpdateStatusThread.start();
    		
    		new StatusLabelRefresher().start();
    		showDialog(DIALOG_INFO_NOT_CONNECTED);
    	}
    	else if(!mMediaCreatedReported)
    	{
			mStatusLabelTextSwicther.setText("No media file available!");
			try{mUpdateStatusThread.interrupt();}catch(Exception ex){}
    		mUpdateStatusThread = new StatusLabelRefresher();
    		mUpdateStatusThread.start();
    		
    		new StatusLabelRefresher().start();
    		showDialog(DIALOG_INFO_NO_MEDIA_FILE_LOADED);
		}
		else
		{
			Log.e(TAG_MAIN_DEBUG,"****** value = "+value);
			String val = String.valueOf(Math.abs(value));
			
			// Pads the magnitude to four digits. These ifs are not exclusive, but once a value is
			// long enough the later ones no longer match. Example: 5 becomes "0005", 42 becomes
			// "0042", 123 becomes "0123", so -42 is sent as "S-90042". Zero is sent with "-".
			if(val.length() < 2)
			{
				val = "000"+val;
			}
			if(val.length() < 3)
			{
				val = "00"+val;
			}
			if(val.length() < 4)
			{
				val = "0"+val;
			}
			
			String msg = "S";
			msg += (value > 0 ? "+" : "-"); // from user to fwd = positive
			msg += "9";
			msg += val;
			
			sendMessage(msg);
		}
    }
    
    class DemoEffectProducerThread extends Thread
    {
    	final int MAX_PLAY_TIME_SEC = 30;
    	int triggerCounter = 0;
    	
    	@Override
    	public void run() 
    	{
    		Log.d(TAG_MAIN_DEBUG,"DEMO EFFECT THREAD CREATED");
    		
    	    do
    	    {
    		    try 
    		    {
    		    	// Counts seconds spent in state 3, summed across pauses. Every 30 counted
    		    	// seconds, the handler sends stop and shows the buy dialog, and the count
    		    	// restarts at 0. Example: 20 s of play, a pause, then 10 s more triggers it.
    		    	// The loop exits within about a second of onDestroy.
    		    	Thread.sleep(1000);
    		    	
    		    	// if playing media
    		    	if(mPlayer.getState() == MediaPlayerControl.STATE_PLAY)
    		    	{
    		    		triggerCounter++;
    		    	}
    		    	
    		    	if(triggerCounter == MAX_PLAY_TIME_SEC)
    		    	{
    		    		triggerCounter = 0;
    		    		final Message demoMode = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
    					demoMode.arg1 = NOTIFICATION_DEMO_MODE_TIMEOUT;
    					mHandler.sendMessage(demoMode);
    		    	}
    		    } 
    		    catch (Exception e) 
    		    {
    		    	
    		    }
    	    }while(!mAppDestroyed);
    	    
    	    Log.d(TAG_MAIN_DEBUG,"DEMO EFFECT THREAD BROKEN");
    	}
    }
    
    /** Inner RUNNABLE CLASSES - when notify events occurred : update UI */
    class BlinkImageThread extends Thread
    {
    	ImageView mImg;
    	int mRes;
    	int mRate;
    	
    	public BlinkImageThread(ImageView img, int res, int blinkRate)
    	{
    		mImg = img;
    		mRes = res;
    		mRate = blinkRate; 
    	}
    	
    	public void run() 
    	{
    		Log.e(TAG_MAIN_DEBUG,"BLINK THREAD STARTED");
    		
    		// isShowing flips before each post. The first tick clears the icon (resource 0) and
    		// the second shows mRes. At a rate of 1000 ms the icon is visible one second in every
    		// two.
    		boolean isShowing = false;
    		int currentResId;
    		
    		try
    		{
    			while(true)
    			{
    				Thread.sleep(mRate);
    			
    				if(isShowing)
    					isShowing = false;
    				else
    					isShowing = true;
    			
    				currentResId = isShowing ? 0 : mRes;
    				final Message newIcon = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
					newIcon.arg1 = NOTIFICATION_TITLE_ICON_UPDATE;
					newIcon.arg2 = currentResId;
					mHandler.sendMessage(newIcon);
    			}
    		}
    		catch(InterruptedException ex)
    		{
    			Log.e(TAG_MAIN_DEBUG,"BLINK THREAD INTERRUPTED");
    		}
    	}
    }
    
    // dialog when connection is being established
    class DialogCancelHandler implements DialogInterface.OnCancelListener
    {
    	int mmID;
    	
    	public DialogCancelHandler(int dialogID)
    	{
    		mmID = dialogID;
    	}
    	
    	public void onCancel(DialogInterface dialog)
    	{
    		// Only DIALOG_CONNECTING has an action. Cancelling before the server grant stops the
    		// link; a cancel after the grant leaves it up.
    		switch(mmID)
    		{
    			case DIALOG_CONNECTING:
    				Log.e(TAG_MAIN_DEBUG,"***CONNECTION DIALOG DISMISSED RESQUESTED (BACK BUTTON PRESSED)***");

    				synchronized(syncLinkServerClient)
    				{
    					if(mServerAndClientLinked == false)
    					{
    						Log.e(TAG_MAIN_DEBUG,"***CONNECTION INTERRUPTED***");
    						mServerAndClientLinked = false;
    						mBlueService.stop();
    					}
    				}
    				break;
    		}
    	}
    }
    
    /**
     * Posted to the handler so that a worker thread can change the dialog text on the UI thread.
     */
    class DialogMessageUpdateRunnable implements Runnable
    {
    	ProgressDialog mDialog;
    	String mMessage;
    	
    	public DialogMessageUpdateRunnable(ProgressDialog d, String msg)
    	{
    		mDialog = d;
    		mMessage = msg;
    	}
    	
		@Override
		public void run() 
		{
			mDialog.setMessage(mMessage);
		}
    	
    }
    
    // precesses posted messages to the UI
    private final Handler mHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	// what 0 (HANDLER_MESSAGE_NOTIFICATION_ID) carries this activity's own notifications
        	// in arg1. The other what values come from BluetoothHandler, so its codes must never
        	// use 0.
        	switch (msg.what) 
            {
            	case BluetoothHandler.MESSAGE_STATE_CHANGE: // bluetooth connection state changed
            		if(D) Log.e(TAG_MAIN_DEBUG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
            		switch (msg.arg1) 
            		{
            			case BluetoothHandler.STATE_CONNECTED:
            				// Connecting announces feature 05 with "B+05***". onDestroy and a
            				// switch to another device send the matching "B-05***".
            				String msg1 = "B";
		                    
		                    msg1 += "+";
		                    msg1 += "05"; // feature code as defined in server
		                    msg1 += "***";

		                    BluePlayerActivity.this.sendMessage(msg1);
		                    
		                    try{mBlinkTitleIcon.interrupt();}catch(Exception ex){}
		                    mBlinkTitleIcon = new BlinkImageThread(mTitleIcon, R.drawable.online_icon, 1000);
		                    mBlinkTitleIcon.start();
		                    
		                    mAppName.setText(getResources().getString(R.string.app_name) + " | " + mConnectedDeviceName);
		                    
		                    if(mBlueServerAppType == BlueServer.APP_NAME_BLUE_PRESENT_LITE)
		                    {
		                    	// For type 9, the "A*Z****" frame follows the announcement after
		                    	// 300 ms.
		                    	postDelayed(new Runnable()
		                    	{
		                    		@Override
		                    		public void run() 
		                    		{
		                    			Log.e(TAG_MAIN_DEBUG, "****DEMO MODE >> COMMAND TO ALLOW ANNYONCE TRANSMITTED");
		                    			String demo = "A*Z****";
		                    			BluePlayerActivity.this.sendMessage(demo);
		                    		}
		                    	}, 300);
		                    }
            				break;
            			case BluetoothHandler.STATE_CONNECTING:
            				mTitle.setText(R.string.title_connecting);
            				mTitleIcon.setImageResource(0);
            				
            				// 2º STAGE AUTHENTICATING CLIENT BY WAITING FOR SERVER TO ANSWER (15 SEC)
            				checkPermDialog = new ProgressDialog(BluePlayerActivity.this);
            				checkPermDialog.setTitle("Connecting");
            				checkPermDialog.setCancelable(true);
            				checkPermDialog.setMessage("Getting server permissions.\nauthentication in progress...");
            				checkPermDialog.setOnCancelListener(new DialogCancelHandler(DIALOG_CONNECTING));
            		        try{checkPermDialog.show();}catch(Exception ex){Log.e(TAG_MAIN_DEBUG, ex.getMessage());}
            				
            				// wait up to 15 seconds for the server to grant permission,
            				// otherwise stop the connection
            				mAutoConnectDialogThread = new Thread()
            				{
            					@Override
            					public void run() 
            					{
            						try
            						{
            							// If no permission grant has set mServerAndClientLinked
            							// within 15 s, the dialog is closed and the link is
            							// stopped. A failed connect interrupts
            							// this thread, and that path only closes the dialog.
            							Thread.sleep(15000);
            					
            							synchronized(syncLinkServerClient)
            					    	{
            								if(mServerAndClientLinked == false)
                					    	{
            									if(checkPermDialog != null)
            										checkPermDialog.dismiss();
                					    		
                					    		mServerAndClientLinked = false;
                					    		mBlueService.stop();
                					    	}
            					    	}
            						}
            						catch(InterruptedException ex)
            						{
    	    							// dismiss the dialog when interrupted as well
            							if(checkPermDialog != null)
            								checkPermDialog.dismiss();
    	    							
            							mServerAndClientLinked = false;
            						}
            					}
            				};
            				
            				mAutoConnectDialogThread.start();
            				
            				break;
            			case BluetoothHandler.STATE_LISTEN:
            			case BluetoothHandler.STATE_NONE:
            				mTitle.setText("");
            				try{mBlinkTitleIcon.interrupt();}catch(Exception ex){}
            				mTitleIcon.setImageResource(R.drawable.offline_icon);
            				
            				// notification to user request enable bluetooth again
		            		if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF && msg.arg1 == BluetoothHandler.STATE_LISTEN)
		            		{
		            			// The request to re-enable Bluetooth is made only when the adapter
		            			// is off and the service has dropped back to STATE_LISTEN.
		            			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		            			startActivityForResult(enableIntent, REQUEST_RE_ENABLE_BT);
		            		}
		            		
            				break;
            		}
            		break;
            	case HANDLER_MESSAGE_NOTIFICATION_ID:
	            	int notificationId = msg.arg1;
	            	
	            	switch(notificationId)
	            	{
	            		case NOTIFICATION_STATUS_SHOW_END:
	            			mStatusLabelTextSwicther.setText(" ");
	            			// Clearing the field marks the label as free for the next tip.
	            			mUpdateStatusThread = null;
	            			break;
	            		
	            		case NOTIFICATION_DEVICES_LINKED:
	            			
	            			mTitle.setText("");
            				
	            			try{mUpdateStatusThread.interrupt();}catch(Exception ex){}
	            			mStatusLabelTextSwicther.setText("succefully connected to "+mConnectedDeviceName);
		            		mUpdateStatusThread = new StatusLabelRefresher();
		            		mUpdateStatusThread.start();
		            		
		            		break;
		            		
	            		case NOTIFICATION_SERVER_OFF:
	            			
	            			mTitle.setText("");
	            			
	            			// show status bar notification
	            			try{mUpdateStatusThread.interrupt();}catch(Exception ex){}
	            			mStatusLabelTextSwicther.setText("server offline. please start service.");
	            			mUpdateStatusThread = new StatusLabelRefresher();
	            			mUpdateStatusThread.start();
	            			
	            			// show a toast message
	            			Toast.makeText(getApplicationContext(), "Server Connection Terminated!", 2000).show();
	            			
	            			// stop media player
	            			mPlayer.setState(MediaPlayerControl.STATE_STOP);
	            			// reset current time
	            			mPlayer.resetCurrentTime();
	            			mPlayer.setTotalTimeText("00:00");
	            			mTrackName.setText("no media available");
	            			
		            		break;
		            		
	            		case NOTIFICATION_SHOW_NEXT_TIP:
	            			// A tip is shown only while no status message is counting down and
	            			// Bluetooth is on. mUpdateStatusThread is set to null only by
	            			// NOTIFICATION_STATUS_SHOW_END, so a tip never overwrites a status
	            			// message.
	            			if(mUpdateStatusThread == null && mBluetoothAdapter.isEnabled())
	            			{
	            				try{mUpdateStatusThread.interrupt();}catch(Exception ex){}
	            				mStatusLabelTextSwicther.setText((String) msg.obj);
	            		    	mUpdateStatusThread = new StatusLabelRefresher();
	            		    	mUpdateStatusThread.start();
	            			}
	            			break;
	            			
	            		case NOTIFICATION_TITLE_ICON_UPDATE:
	            			
	            			mTitleIcon.setImageResource(msg.arg2);
	            			
	            			break;
	            			
	            		case NOTIFICATION_WHEEL_POSITION_UPDATE:
	            			
	            			mPlayer.setWheelPosition(msg.arg2);
	            			Log.e(TAG_MAIN_DEBUG, "HANDLER >> NEW WHEEL POSITION");
	            			break;
	            			
	            		case NOTIFICATION_TRACK_INFO_UPDATE:
	            			
	            			if(mCurrentTrackInfo != null)
	            			{
		            			try
		            			{
			            			// update UI with the track information received
		            				mPlayer.setTotalTimeText(mCurrentTrackInfo[IDX_TRACK_TOTAL_TIME]);
					    			mTrackName.setText("   "+mCurrentTrackInfo[IDX_TRACK_NUMBER]+" |  "+ mCurrentTrackInfo[IDX_TRACK_NAME] + "   ");
					    			if(mCurrentTrackInfo[IDX_TRACK_CURRENT_TIME].equals(PLAYLIST_PLAYING))
					    			{
					    				mPlayer.resetCurrentTime();
					    			}
					    			
					    			Log.d(TAG_MAIN_DEBUG,"***********************************");
					    			Log.d(TAG_MAIN_DEBUG,mCurrentTrackInfo[IDX_TRACK_NUMBER]+"\n");
					    			Log.d(TAG_MAIN_DEBUG,mCurrentTrackInfo[IDX_TRACK_CURRENT_TIME]+"\n");
					    			Log.d(TAG_MAIN_DEBUG,mCurrentTrackInfo[IDX_TRACK_TOTAL_TIME]+"\n");
					    			Log.d(TAG_MAIN_DEBUG,mCurrentTrackInfo[IDX_TRACK_NAME]+"\n");
					    			Log.d(TAG_MAIN_DEBUG,"***********************************");
					    			
		            			}
		            			catch(Exception ex)
		            			{
		            				
		            			}
	            			}
	            			break;
	            	
	            		case NOTIFICATION_TRACK_TIME_UPDATE:
	            			
	            			if(mCurrentTrackTime != "")
	            			{
	            				try
	            				{
	            					Log.e(TAG_MAIN_DEBUG,"HANDLER >> NEW TRACK TIME UPDATE RECEIVED");
	            				
			    					int time = Integer.parseInt(mCurrentTrackTime);
			    					mPlayer.setCurrentTimeText(time);
	            				}
	            				catch(Exception ex)
	            				{
	            					
	            				}
	            			}
	            			
	            			break;
	            			
	            		case NOTIFICATION_AUTO_START_UI_ADJUST:
	            			
	            			mPlayer.resetCurrentTime();
	            			// auto start plays the media, otherwise stop
	            			mPlayer.setState((Boolean)msg.obj == true ? MediaPlayerControl.STATE_PLAY : MediaPlayerControl.STATE_STOP);
	            			Log.e(TAG_MAIN_DEBUG, "HANDLER >> AUTO START UI ADJUSTMENT");
	            			break;
	            			
	            		case NOTIFICATION_FAIL_TO_LOAD_MEDIA:
	            			
	            			try
	            			{
	                			// stop media player
	                			mPlayer.setState(MediaPlayerControl.STATE_STOP);
	                			// reset current time
	                			mPlayer.resetCurrentTime();
	                			mPlayer.setTotalTimeText("00:00");
	                			mTrackName.setText("no media available");
	            			}
	            			catch(Exception ex)
	            			{
	            				
	            			}
	            			
	            			break;
	            			
	            		case NOTIFICATION_DEMO_MODE_TIMEOUT:
	            			
	            			String forceStop = "S*5****";
	            			
	            			BluePlayerActivity.this.sendMessage(forceStop);
	            			showDialog(DIALOG_BUY_PRO_VERSION);
	            			
	            			break;
	            	}
	            	break;
            	case BluetoothHandler.MESSAGE_FAILURE: // connection failed or stopped
            		switch(msg.arg1)
            		{
	            		case BluetoothHandler.FAILURE_UNABLE_TO_CONNECT:
	            			
	            			try{mAutoConnectDialogThread.interrupt();}catch(Exception ex){}
	            			mTitle.setText("");
		            	mStatusLabelTextSwicther.setText("unable to connect to "+mAttemptToConnectDeviceName);
		            	try{mUpdateStatusThread.interrupt();}catch(Exception ex){}
		            	mUpdateStatusThread = new StatusLabelRefresher();
		            	mUpdateStatusThread.start();
	             		break;
	             		
	            		case BluetoothHandler.FAILURE_CONNECTION_LOST: // connection stopped
	            			mTitle.setText("");
		            	mAppName.setText(R.string.app_name);
	             		mStatusLabelTextSwicther.setText("connection with "+mConnectedDeviceName+" stopped");
	             		try{mUpdateStatusThread.interrupt();}catch(Exception ex){}
	             		mUpdateStatusThread = new StatusLabelRefresher();
	             		mUpdateStatusThread.start();
	             		StatusLabelRefresher temp = new StatusLabelRefresher();
	             		temp.start();
	            		break;
            		}
            		break;
            	case BluetoothHandler.MESSAGE_DEVICE_NAME:
                    Bundle data = msg.getData();
                    mConnectedDeviceName = data.getString("device_name");
                    break;
            	case BluetoothHandler.MESSAGE_READ: // data received
            		synchronized(syncLinkedStatus)
            		{
    	        		byte[] readBuf = (byte[]) msg.obj;
    	        		
    	        		Log.e(TAG_MAIN_DEBUG,"NEW MESSAGE FROM BLUETOOTH HANDLER");
    	        		
    	        		// While a player-state value is expected, the incoming bytes are that
    	        		// value rather than framed commands, so they bypass the queue. The flag is
    	        		// cleared after a single read.
    	        		if(mWaitingPlayerStateInfo == true)
    	        		{
    	        			Log.e(TAG_MAIN_DEBUG,"DATA RECEIVED : player state changed info received");
    	        			
    	        			final int val = pendingByteReceived(readBuf);
    	        			
    	        			mPlayer.setState(val);
    	        			
    	        			mWaitingPlayerStateInfo = false;
    	        			
    	        			sendClearToSendNotification();
    	        			break;
    	        		}
    	        		else
    	        		{
    	        			Log.e(TAG_MAIN_DEBUG,"DATA RECEIVED in HANDLER");
    	        		
    	        			mMsgCollector.addCommandToQueue(readBuf, msg.arg1);
    	        		}
            		}
    	        	
            		break;
            		
            	case BluetoothHandler.MESSAGE_STRING_RECEIVED: // end of string received
            		synchronized(syncLinkedStatus)
            		{
    	        		Log.d(TAG_MAIN_DEBUG,"**************");
    	        		Log.d(TAG_MAIN_DEBUG,(String) msg.obj);
    	        		Log.d(TAG_MAIN_DEBUG,"**************");
    	        		
    	        		if(mWaitingTrackFullInfo == true)
    	    			{
    	        			try
    	        			{
    	        				// The string splits on "~" into the fields named by the IDX_TRACK_
    	        				// constants. Example: "3~-1~04:12~Intro" gives number "3", current
    	        				// time "-1" and total "04:12". A current time equal to
    	        				// PLAYLIST_PLAYING resets the shown time. Fewer than four fields
    	        				// make the display step throw, and that exception is swallowed
    	        				// there.
    	        				mCurrentTrackInfo = pendingStringArrayReceived((String) msg.obj);
    	        				Log.e(TAG_MAIN_DEBUG,"****STRING RECEIVED = \n"+(String)msg.obj);
    	        			}
    	        			catch(Exception ex)
    	        			{
    	        				
    	        			}
    	        			mWaitingTrackFullInfo = false;
    	    				sendClearToSendNotification();
    	    			}
    	    			else if(mWaitingInfoTrackCurrentTime == true)
    	    			{
    	    				try
    	    				{
    	    					// Only the first "~" field is kept. NOTIFICATION_TRACK_TIME_UPDATE
    	    					// later parses it as an int and leaves the display unchanged if
    	    					// parsing fails.
    	    					mCurrentTrackTime = pendingStringArrayReceived((String) msg.obj)[0];
    	    					if(mCurrentTrackTime.equals(""))
    	    						mCurrentTrackTime = "0";
    	    					Log.e(TAG_MAIN_DEBUG,"value received = "+mCurrentTrackTime);
    	    				}
    	    				catch(Exception ex)
    	    				{
    	    					Log.e(TAG_MAIN_DEBUG,"failed to decode string");
    	    				}
    	    				
    	    				mWaitingInfoTrackCurrentTime = false;
    	    				sendClearToSendNotification();
    	    			}
    	        	}
            		break;
        	}
        }
    };

    
    // inner queue class that will collect all messages received from bluetooth handler
    class MessageCollectorThread extends Thread
    {
    	private final int REFRESH_RATE = 200;
    	private Queue<String> mmMsgQueue;
    	
    	MessageCollectorThread()
    	{
    		// filled on the UI thread and polled by this thread
    		mmMsgQueue = new ConcurrentLinkedQueue<String>(); 
    	}
    	
    	@Override
		public void run() 
    	{
    		// The outer loop resumes polling after any decoding failure. Only an interrupt, which
    		// onDestroy sends, ends the thread.
    		while(true)
    		{
	    		try
	    		{
	    			while(true)
	    			{
	    				Thread.sleep(REFRESH_RATE);
	    				
	    				// At most one frame is taken every 200 ms, so a burst of frames is worked
	    				// off at five per second.
	    				String newCmd = mmMsgQueue.poll();
	    				
	    				if(newCmd != null)
	    				{
	    					String command = newCmd.substring(1,2);
							String action = newCmd.substring(2,3);
				    		
				    		Log.e(TAG_MAIN_DEBUG,"**QUEUE MESSAGE RETRIEVED AND EXECUTED = "+newCmd+" >> "+ command + ":" + action);
				    		
				    		// Only "Q" frames are acted on. A frame with any other command letter
				    		// is taken off the queue and dropped.
				    		if(command.equals("Q"))
				    		{
				    			Log.e(TAG_MAIN_DEBUG,"**QUEUE MESSAGE IS A QUERY!!!");
				    			executeCommand(action);
				    		}
	    				}
	    			}
	    		}
	    		catch(InterruptedException ex)
	    		{
	    			Log.e("BLUE PLAYER ACTIVITY","QUEUE MESSAGE COLLETCOR INTERRUPTED ON USER DEMAND");
	    			return;
	    		}
	    		catch(Exception ex)
	    		{
	    			Log.e(TAG_MAIN_DEBUG,"**MESSAGE RECEIVED BUT FAIL TO DECODE");
	    		}
    		}
		}
    	
    	/**
    	 * Scans one raw read for framed messages and queues each one it finds. Returns true if at
    	 * least one was queued. Frames are added here from the handler and taken out one at a time
    	 * by run().
    	 */
    	public boolean addCommandToQueue(byte[] serverBytes, int size)
    	{
    		boolean newMsgAdded = false;
    		
    		// A zero-length read queues nothing and returns false.
    		if(size != 0)
    		{
    			// The substring offsets below are byte offsets, so they match character positions
    			// only while every byte decodes to exactly one character.
    			String serverMsg = new String(serverBytes, 0, size);
    			
        		for(int i=0; i<size; i++)
        		{
        			// Every offset is tried as a frame start. An offset whose end falls past the
        			// array throws inside this try, which only logs and moves on.
        			try
        			{
        				// each message is framed as STX, command, action, ETX
        				if(serverBytes[i]==BlueServer.AsciiValue.STX && serverBytes[i+3]==BlueServer.AsciiValue.ETX)
        				{
        					// A frame is exactly four bytes: STX, command, action, ETX. Example:
        					// bytes 2, 'Q', '0', 3 queue a four-character string that run() splits
        					// into command "Q" and action "0". Several frames in one read are each
        					// picked up.
        					String msg = serverMsg.substring(i,i+4);
       					 
        					mmMsgQueue.add(msg);
        					newMsgAdded = true; 
        			
        					Log.e(TAG_MAIN_DEBUG,"**ADDED MESSAGE TO QUEUE : "+msg);
        				}
        			}
        			catch(Exception ex)
        			{
        				Log.e(TAG_MAIN_DEBUG,"**FAIL TO ADD MESSAGE TO QUEUE");
        			}
        		}
    		}
    		
    		return newMsgAdded;
    	}
    	
    	/**
    	 * Handles the action letter of a "Q" frame. Every recognised letter is answered with the
    	 * clear-to-send frame at the end. An unknown letter returns false and gets no reply.
    	 */
    	private boolean executeCommand(String commVal)
    	{
    		boolean marked = false;
    		
    		if(commVal.equals("0"))
			{
				Log.e(TAG_MAIN_DEBUG,"**PERMISSION QUERY RECEIVED!!");
				
				// allows two seconds for displaying dialog
				new Thread()
				{
					public void run() 
					{
						try
						{
							// Permission grant ("0"): the link is marked two seconds after the
							// query arrives, while the connecting dialog is still showing.
							Thread.sleep(2000);
							
							if(checkPermDialog !=  null)
								checkPermDialog.dismiss();
							
							// Taken under the same lock as the 15-second check in the handler. A
							// grant that lands inside those 15 s keeps that check from stopping
							// the connection.
							synchronized(syncLinkServerClient)
					    	{
								mServerAndClientLinked = true;
					    	}
							
							// update UI so dialog can be closed
							Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
			    			msg.arg1 = NOTIFICATION_DEVICES_LINKED;
							mHandler.sendMessage(msg);
						}
						catch(InterruptedException e)
						{
							
						}
					}
				}.start();
				
				marked = true;
			}
    		else if(commVal.equals("1"))
			{
				// keep alive message: only acknowledged
				marked = true;
			}
    		else if(commVal.equals("2"))
			{
				Log.e(TAG_MAIN_DEBUG,"**SERVER DISCONNECTED INFO MESSAGE RECEIVED!!!");
				
				final Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
				msg.obj = "Server has been disconnected.";
				msg.arg1 = NOTIFICATION_SERVER_OFF;
				mHandler.sendMessage(msg);
				
				mServerAndClientLinked = false;
				// The server announced that it disconnected. The UI is notified first, then the
				// link is stopped from this collector thread.
				mBlueService.stop();
				marked = true;
			}
    		
    		else if(commVal.equals("M"))
			{
    			// get current track info
    			
    			synchronized(syncLinkedStatus)
    			{
    				// "M" and "N" bracket a track-info string. "M" turns on end-of-string
    				// reporting and sets mWaitingTrackFullInfo, so the handler stores the next
    				// string in mCurrentTrackInfo. "N" turns reporting off and asks the UI to show
    				// it. Buffers are cleared at both markers, so only what arrives in between is
    				// collected.
    				BluetoothHandler.setReportEndOfString(true);
    				BluetoothHandler.clearBufferCollections();
    				mWaitingTrackFullInfo = true;
    			
    				Log.e(TAG_MAIN_DEBUG,"COMMAND RECEIVED >> TRACK INFO");
				
    				marked = true;
    			}
			}
    		else if(commVal.equals("N"))
    		{
    			synchronized(syncLinkedStatus)
    			{
    				BluetoothHandler.setReportEndOfString(false);
    				BluetoothHandler.clearBufferCollections();
    				mWaitingTrackFullInfo = false;
    			    			
    				Log.e(TAG_MAIN_DEBUG,"COMMAND RECEIVED >> TRACK INFO END");
    			
    				final Message newMsg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
		        	newMsg.arg1 = NOTIFICATION_TRACK_INFO_UPDATE;
		        	mHandler.sendMessage(newMsg);
		        	marked = true;
    			}
			}
    		else if(commVal.equals("K"))
			{
    			synchronized(syncLinkedStatus)
    			{
    				// "K" and "L" bracket the current-time string in the same way, filling
    				// mCurrentTrackTime.
    				BluetoothHandler.setReportEndOfString(true);
    				BluetoothHandler.clearBufferCollections();
    				mWaitingInfoTrackCurrentTime = true;
    			
    				Log.e(TAG_MAIN_DEBUG,"COMMAND RECEIVED >> INFO TRACK TIME NOW >> STARTED");
				
    				marked = true;
    			}
			}
    		else if(commVal.equals("L"))
			{
    			synchronized(syncLinkedStatus)
    			{
    				BluetoothHandler.setReportEndOfString(false);
    				BluetoothHandler.clearBufferCollections();
    				mWaitingInfoTrackCurrentTime = false;
    			
    				Log.e(TAG_MAIN_DEBUG,"COMMAND RECEIVED >> INFO TRACK TIME NOW >> ENDED");
    			
    				final Message newMsg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
		        	newMsg.arg1 = NOTIFICATION_TRACK_TIME_UPDATE;
		        	mHandler.sendMessage(newMsg);
		        	marked = true;
    			}
			}
    		else if(commVal.equals("O"))
			{
    			synchronized(syncLinkedStatus)
    			{
    				// "O" and "P" bracket a raw player-state value. While mWaitingPlayerStateInfo
    				// is set, the handler reads the next data with pendingByteReceived instead of
    				// queueing it as frames.
    				BluetoothHandler.clearBufferCollections();
    				mWaitingPlayerStateInfo = true;
    				
    				Log.e(TAG_MAIN_DEBUG,"COMMAND RECEIVED >> NEW PLAYER STATE INFO START");
    			
    				marked = true;
    			}
			}
    		else if(commVal.equals("P"))
			{
    			synchronized(syncLinkedStatus)
    			{
    				BluetoothHandler.clearBufferCollections();
    				mWaitingPlayerStateInfo = false;
    			
    				Log.e(TAG_MAIN_DEBUG,"COMMAND RECEIVED >> NEW PLAYER STATE INFO ENDED");
    			
		        	marked = true;
    			}
			}
    		else if(commVal.equals("H"))
			{
    			Log.e(TAG_MAIN_DEBUG,"COMMAND RECEIVED >> MEDIA CREATED SUCCEFULLY");
				
    			
    			synchronized(mSyncTransmission)
    			{
	    			// "H", "I" and "J" report the outcome of an open request. The thread started
	    			// in onActivityResult polls them once a second under this lock. The auto-start
	    			// preference is read now, when the report arrives.
	    			mMediaCreatedReported = true;
	    			
	    			final Message newMsg = mHandler.obtainMessage(HANDLER_MESSAGE_NOTIFICATION_ID);
		        	newMsg.arg1 = NOTIFICATION_AUTO_START_UI_ADJUST;
		        	newMsg.obj = prefs.getBoolean("CAT_ENHANCED_PREF_PLAYER_AUTO_START", true);
		        	mHandler.sendMessage(newMsg);
    				
					marked = true;
    			}
			}
    		else if(commVal.equals("I"))
			{
    			Log.e(TAG_MAIN_DEBUG,"COMMAND RECEIVED >> FILE NOT EXIST NOTIFICATION");
   			
    			synchronized(mSyncTransmission)
    			{
    				mFileNotExistReported = true;
    				marked =  true;
    			}
			}
    		else if(commVal.equals("J"))
    		{
    			Log.e(TAG_MAIN_DEBUG,"COMMAND RECEIVED >> FILE NOT EXIST NOTIFICATION RECEIVED");
    			
    			synchronized(mSyncTransmission)
    			{
    				mFileCouldNotBeOpenReported =  true;
    				marked =  true;
    			}
    		}
    		
    		if(marked)
    		{
    			sendClearToSendNotification();
    		}
    		
    		return marked;
    	}
    }
    
	/**
	 * Waits on a worker thread for the playlist string requested from the menu. If one arrives, it
	 * opens the playlist screen.
	 */
	class GetPlaylistData extends Thread
	{
		private final int REFRESH_TIME = 200;
    	private final int WAIT_TIMEOUT = 6000;
    	private int mmDeadlockBreaker = 0;
    	
    	ArrayList<String> mmPlaylistData;
    	
    	GetPlaylistData()
        {
        	mmPlaylistData = new ArrayList<String>();
        }
    	
    	@Override
    	public void run() 
    	{
    		// The flag is cleared before polling, so only a string that arrives after the request
    		// counts. It is cleared again at the end.
    		BluetoothHandler.mNewStringReceived = false;
    		
    		while(true)
    		{
    			try 
				{
					// The breaker is checked before each 200 ms sleep, so polling gives up after
					// 31 sleeps, about 6.2 s.
					if(mmDeadlockBreaker++ > 30)
    				{
						Log.e("BLUE PLAYER ACTIVITY","deadlock broken");
						break;
    				}
					
					Thread.sleep(REFRESH_TIME);
					
					if(BluetoothHandler.mNewStringReceived)
					{
						// Track names are separated by "*", which is escaped because split takes a
						// regular expression. Example: "Intro*Outro" gives "1 | Intro" and "2 |
						// Outro". An empty buffer still yields one entry, "1 | ".
						String[] tracks = BluetoothHandler.getStringBuffer().split("\\*");
						
						for(String item : tracks)
						{
							mmPlaylistData.add(String.valueOf(mmPlaylistData.size()+1) + " | " + item);
							Log.e("BLUE PLAYER ACTIVITY", "track name: " + item);
						}
						
						break;
					}
				} 
    			catch (InterruptedException e) 
    			{
    				Log.e("BLUE PLAYER ACTIVITY","playlist receiving interrupted");
					break;
				}
    		}
    		
    		// The playlist screen opens only when there is at least one entry.
    		if(mmPlaylistData.size() != 0)
    		{
    			Log.e(TAG_MAIN_DEBUG,"***PLAYLIST DATA RECEIVED ***"+mmPlaylistData.size());
    			
    			final Intent showPlaylist = new Intent(BluePlayerActivity.this, PlaylistDisplayActivity.class);
    			showPlaylist.putStringArrayListExtra("EXTRA_PLAYLIST_DATA", mmPlaylistData);
    			startActivityForResult(showPlaylist, REQUEST_PLAYLIST_ITEM_SELECTION);
    		}
    		else
    		{
    			Log.e(TAG_MAIN_DEBUG,"***NO DATA IN PLAYLIST***");
    			// toast must be shown from the UI thread
    			mHandler.post(new Runnable()
    			{
    				public void run()
    				{
    					Toast.makeText(getApplicationContext(), "No data in playlist", 2000).show();
    				}
    			});
    		}
    		
    		BluetoothHandler.mNewStringReceived = false;
    		Log.e(TAG_MAIN_DEBUG,"new string received changed to false");
    		mmPlaylistData.clear();
    	}
	}

	/**
	 * Requests the next banner on the UI thread and reschedules itself.
	 */
	class LoadNextAdds implements Runnable
	{
		@Override
        public void run()
		{
			if(D) Log.e(TAG_ADDS_DEBUG, "***LOAD ADDS RUNNABLE***");
			
			if(mAppDestroyed)
			{
				if(D) Log.e(TAG_ADDS_DEBUG, "***APP DESTROYED >> STOP ADDS");
			}
			else
			{
				if(D) Log.e(TAG_ADDS_DEBUG, "LOADING NEXT ADD");
			
				try
				{
					// Without an internet connection, both sources are marked unavailable and the
					// ad area is hidden.
					if(Util.checkInternetConnection(BluePlayerActivity.this) == false)
					{
						if(D) Log.e(TAG_ADDS_DEBUG, "INTERNET FAIL");
						mAddsAvailable[ADDS_MOBFOX] = false;
						mAddsAvailable[ADDS_ADMOB] = false;
					
						mHandler.post(new SetAddsVisibility());
					}
					else
					{
						if(D) Log.e(TAG_ADDS_DEBUG, "INTERNET OK");
						((MobFoxView)findViewById(R.id.mobfoxContent)).loadNextAd();
					}
		 	    	// Reposts itself every ADDS_REFRESH_RATE (30 s) until mAppDestroyed is set. An
		 	    	// exception before this repost ends the cycle.
		 	    	mHandler.postDelayed(this, ADDS_REFRESH_RATE);
				}
				catch(Exception e)
				{
				
				}
				if(D) Log.e(TAG_ADDS_DEBUG, "***LOAD ADDS RUNNABLE completed***");
            }
        }
		
	}
	
	@Override
	public void bannerLoadSucceeded() 
	{
		if(D) Log.e(TAG_ADDS_DEBUG, "MOBOX ADD RECEIVED OK");
		mAddsAvailable[ADDS_MOBFOX] = true;
		mHandler.post(new SetAddsVisibility());
	}
	
	@Override
	public void noAdFound() 
	{
		if(D) Log.e(TAG_ADDS_DEBUG, "MOBOX NO ADD AVAILABLE");
		mAddsAvailable[ADDS_MOBFOX] = false;
		
		// When MobFox has nothing, AdMob is tried, and its result arrives in onReceiveAd or
		// onFailedToReceiveAd. If the request itself throws, visibility is recomputed right away.
		try
		{
			((AdView)findViewById(R.id.admobContent)).loadAd(new AdRequest());
		}
		catch(Exception ex)
		{
			mHandler.post(new SetAddsVisibility());
		}
	}
	
	@Override
	public void bannerLoadFailed(RequestException arg0) 
	{
		if(D) Log.e(TAG_ADDS_DEBUG, "NO MOBFOX AVAILABLE");
		mAddsAvailable[ADDS_MOBFOX] = false;
		
		// Same fallback to AdMob as noAdFound.
		try
		{
			((AdView)findViewById(R.id.admobContent)).loadAd(new AdRequest());
		}
		catch(Exception ex)
		{
			mHandler.post(new SetAddsVisibility());
		}
	}
	
	@Override
	public void onDismissScreen(Ad arg0) 
	{

	}
	@Override
	public void onLeaveApplication(Ad arg0) 
	{

	}

	@Override
	public void onPresentScreen(Ad arg0) 
	{

	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) 
	{
		if(D) Log.e(TAG_ADDS_DEBUG, "ADMOB RECIEVE FAIL");
		mAddsAvailable[ADDS_ADMOB] = false;
		mHandler.post(new SetAddsVisibility());
	}

	@Override
	public void onReceiveAd(Ad arg0) 
	{
		if(D) Log.e(TAG_ADDS_DEBUG, "****ADMOB RECIEVE OK");
		mAddsAvailable[ADDS_ADMOB] = true;
		mHandler.post(new SetAddsVisibility());
	}
	
	private void initAdvertisement(boolean delayStart)
	{
		if(D) Log.e(TAG_ADDS_DEBUG, "INIT ADVERTISEMENT METHOD");
		
		// The first load waits 35 s when delayStart is set, 5 s otherwise. Until then the ad area
		// stays hidden.
		int delayMillis = 5000;
		
		if(delayStart)
			delayMillis = 35000;
		
		mAddsAvailable[ADDS_ADMOB] = false;
		mAddsAvailable[ADDS_MOBFOX] = false;
		
		((ViewFlipper)findViewById(R.id.adsFlipper)).setDisplayedChild(ADDS_ADMOB);
    	((ViewFlipper)findViewById(R.id.adsFlipper)).setVisibility(View.GONE);
    	
		((MobFoxView)findViewById(R.id.mobfoxContent)).setBannerListener(this);
    	((AdView)findViewById(R.id.admobContent)).setAdListener(this);
    	mHandler.postDelayed(mLoadAddsThread, delayMillis);
    	
    	if(D) Log.e(TAG_ADDS_DEBUG, "INIT ADVERTISEMENT METHOD completed");
	}
	
	/** MEDIA PLAYER MISC CONTANTS */
	private static final int NOTIFICATION_DEVICES_LINKED = 1;
	private static final int NOTIFICATION_STATUS_SHOW_END = 2;
	private static final int NOTIFICATION_SERVER_OFF = 0;
	private static final int NOTIFICATION_SHOW_NEXT_TIP = 3; 
	private static final int NOTIFICATION_TITLE_ICON_UPDATE = 4;
	private static final int NOTIFICATION_WHEEL_POSITION_UPDATE = 5;
	private static final int NOTIFICATION_TRACK_INFO_UPDATE = 6;
	private static final int NOTIFICATION_TRACK_TIME_UPDATE = 7;
	private static final int NOTIFICATION_AUTO_START_UI_ADJUST = 8;
	private static final int NOTIFICATION_DEMO_MODE_TIMEOUT = 9;
	private static final int NOTIFICATION_FAIL_TO_LOAD_MEDIA = 10;
	
	private static final int DIALOG_INFO_NOT_CONNECTED = 1;
	private static final int DIALOG_INFO_BLUE_SERVER_VERSION = 2;
	private static final int DIALOG_INFO_NO_MEDIA_FILE_LOADED = 3;
	private static final int DIALOG_ID_LIST_ITEM_OPTION = 4;
	private static final int DIALOG_ID_EXIT = 5;
	
	// dialogs ids
    private static final int DIALOG_CONNECTING = 20;
    /**
     * DIALOG_CONNECTING and DIALOG_ACQUIRING are passed only to DialogCancelHandler, never to
     * showDialog. They are kept apart from the dialog ids above.
     */
    private static final int DIALOG_ACQUIRING = 21;
	
    /**
     * Field positions in the "~"-separated track-info string, with the track number first.
     */
    private static final int IDX_TRACK_CURRENT_TIME = 1;
	private static final int IDX_TRACK_TOTAL_TIME = 2;
	private static final int IDX_TRACK_NAME = 3;
	private static final int IDX_TRACK_NUMBER = 0;
}
