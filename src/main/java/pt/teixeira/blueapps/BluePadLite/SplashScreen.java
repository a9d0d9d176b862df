package pt.teixeira.blueapps.BluePadLite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import pt.teixeira.BlueServer;
import pt.teixeira.BlueServerActivity.BluePadActivity;
import pt.teixeira.Util;

public class SplashScreen extends Activity {

	// the wait of the current resume, stopped when the splash is paused
	private Thread mWait = null;

	public void onCreate(Bundle savedInstance) {
		
		super.onCreate(savedInstance);		
		setContentView(R.layout.splash_screen);
		
		// Sets the full screen preference
		boolean fullScreen = PreferenceManager.getDefaultSharedPreferences(this).
				getBoolean("CAT_ENHANCED_PREF_FULL_SCREEN", true);
		
		// The preference defaults to full screen when it has never been set.
		if(fullScreen)			
			Util.updateFullscreenStatus(true, this);	
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// The wait runs off the UI thread. After 2 s it opens the main activity and finishes the
		// splash, so Back does not return to it. A pause ends the wait, and the next resume starts
		// it again.
		mWait = new Thread(new Runnable() {			
			@Override
			public void run() {
				
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;
				}
				
				Intent nextTask = new Intent(getApplicationContext(),BluePadActivity.class);
				nextTask.putExtra("EXTRA_APP_NAME", BlueServer.APP_NAME_BLUE_PAD_LITE);
				startActivity(nextTask);
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
				SplashScreen.this.finish();	
			}
		});
		mWait.start();
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		mWait.interrupt();
	}
	
	
}
