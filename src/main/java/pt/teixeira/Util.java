/*
 * Static helpers for the window's full-screen flag, the music volume and network status. None of
 * them keeps any state.
 */
package pt.teixeira;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

/**
 * Small helpers shared by the activities.
 */
public class Util
{
	/**
	 * Sets or clears the window's full-screen flag.
	 */
	public static void updateFullscreenStatus(boolean useFullscreen, Activity activity)
	{
		if(useFullscreen)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	/**
	 * Sets the music stream to the given fraction (0.0 to 1.0) of its maximum volume.
	 */
	public static void adjustSoundStreamLevel(float level, Context ctx)
	{
		AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Example: a level of 0.5 with a maximum of 15 gives (int) 7.5 = 7, because the cast
		// rounds down. The flags value 0 shows no volume UI.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(level * max), 0);
	}
	
	/**
	 * True when the active network is connected.
	 */
	public static boolean checkInternetConnection(Context ctx)
	{
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that counts as not
		// connected.
		return network != null && network.isConnected();
	}
}
