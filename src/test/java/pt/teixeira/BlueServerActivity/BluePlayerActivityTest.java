/*
 * Drives BluePlayerActivity against a server that is started and paired before each test. Tests
 * connect from the menu, feed file-browser results back with receiveResult, touch the wheel
 * control and press keys. They then check both the views and the entries the server receives.
 * mBlueService is static, so tests read the link through the class and can capture it before an
 * instance is destroyed. leave() interrupts mAutoConnectDialogThread and destroys a live player
 * before stopping the server. PRO, at the end, is the app type most tests start with.
 */
package pt.teixeira.BlueServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.teixeira.RemoteDriver.connectFromMenu;
import static pt.teixeira.RemoteDriver.count;
import static pt.teixeira.RemoteDriver.drag;
import static pt.teixeira.RemoteDriver.received;
import static pt.teixeira.RemoteDriver.touch;
import static pt.teixeira.Waiting.pause;
import static pt.teixeira.Waiting.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import blueserver.BlueServerStandIn;
import pt.teixeira.BlueServer;
import pt.teixeira.Bluetooth.BluetoothHandler;
import pt.teixeira.R;
import pt.teixeira.View.MediaPlayerControl;

@RunWith(RobolectricTestRunner.class)
public class BluePlayerActivityTest {

	private BlueServerStandIn mServer;
	private ActivityController<BluePlayerActivity> mController;
	private BluePlayerActivity mPlayer;

	@Before
	public void startServer() {
		mServer = BlueServerStandIn.start();
		mServer.pairWithPhone();
	}

	@After
	public void leave() {
		// a destroyed player's 15 s permission guard would otherwise stop a later test's link
		if (mPlayer != null && mPlayer.mAutoConnectDialogThread != null)
			mPlayer.mAutoConnectDialogThread.interrupt();
		// Tests that destroyed the player themselves are not destroyed a second time.
		if (mController != null && !mPlayer.isDestroyed())
			mController.pause().stop().destroy();
		mServer.stop();
	}

	/**
	 * appType is sent as EXTRA_APP_NAME, and it is what separates the lite behaviour from PRO in
	 * these tests.
	 */
	private void start(int appType) {
		mController = Robolectric.buildActivity(BluePlayerActivity.class,
				new Intent().putExtra("EXTRA_APP_NAME", appType)).setup();
		mPlayer = mController.get();
	}

	private void connect() {
		connectFromMenu(mPlayer);
		// The link counts as ready only when the status text starts with "succefully connected",
		// spelled as the player shows it. The wait allows up to 8 s.
		waitFor("permission granted", 8000, () -> status().startsWith("succefully connected"));
	}

	/** Open Media, then the browser's result for the given server path, which plays the track */
	private void open(String path, String track) {
		shadowOf(mPlayer).clickMenuItem(R.id.menu_get_files);
		// getNextStartedActivityForResult removes the request it returns, so each open() uses up
		// exactly one. The request's own intent is handed back so the result goes to the matching
		// request.
		IntentForResult browser = shadowOf(mPlayer).getNextStartedActivityForResult();
		assertEquals(FileBrowserActivity.class.getName(), browser.intent.getComponent().getClassName());
		shadowOf(mPlayer).receiveResult(browser.intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra("FILES_RECENT_PATH_LAST_SELECTED", path));
		// The track label must match in full, padding included.
		waitFor("track info", 8000, () -> text(R.id.trackNameLabel).equals(track));
	}

	private String text(int id) {
		return ((TextView) mPlayer.findViewById(id)).getText().toString();
	}

	private String status() {
		// The status is the switcher's current view. RealViewAnimator makes that follow the real
		// showNext().
		return ((TextView) ((TextSwitcher) mPlayer.findViewById(R.id.statusLabelTextSwicther)).getCurrentView()).getText().toString();
	}

	private MediaPlayerControl wheel() {
		return (MediaPlayerControl) mPlayer.findViewById(R.id.player);
	}

	private void tapCentre(long holdMs) {
		// Taps the middle of wheelControl, and the hold time picks the action: the first test
		// shows that 50 ms toggles between play and pause, while 1000 ms stops.
		touch(mPlayer.findViewById(R.id.wheelControl), 0.5f, 0.5f, holdMs);
	}

	@Test
	public void connectsOpensPlaysPausesSeeksStopsAndLeaves() {
		// Written with commit() before start(), so the player already finds false when it is
		// created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("CAT_ENHANCED_PREF_PLAYER_FAST_SCROLL", false).commit();
		start(PRO);
		waitFor("first tip", 3000, () -> status().equals("Use Menu button to start new connection"));

		connect();
		assertEquals("Blue Pad | " + mServer.name(), text(R.id.title_left_text));
		assertTrue(received(mServer, "B+05***"));

		open("C:\\BlueMedia\\Intro.mp3", "   1 |  Intro.mp3   ");
		assertEquals(MediaPlayerControl.STATE_PLAY, wheel().getState());

		// After 1.5 s of play, a short tap must pause. By the time S*7**** arrives, the chrono
		// must have moved off 00:00.
		pause(1500);
		tapCentre(50);
		waitFor("paused with its time", 5000, () -> received(mServer, "S*7****") && !text(R.id.chrono).equals("00:00"));
		assertEquals(MediaPlayerControl.STATE_PAUSE, wheel().getState());

		// A drag around the lower right of the wheel. The seek must log S+90015 and bring the
		// chrono to "00:16" or later. Comparing the text works because both values are fixed-width
		// mm:ss.
		drag(mPlayer.findViewById(R.id.wheelControl), new float[][] { { 0.9f, 0.5f }, { 0.85f, 0.7f }, { 0.7f, 0.85f }, { 0.5f, 0.9f }, { 0.5f, 0.9f } });
		waitFor("seek", 5000, () -> received(mServer, "S+90015") && text(R.id.chrono).compareTo("00:16") >= 0);

		tapCentre(50);
		waitFor("playing", 5000, () -> received(mServer, "S*6****"));
		assertEquals(MediaPlayerControl.STATE_PLAY, wheel().getState());

		// A one-second hold stops playback and puts the chrono back to 00:00.
		tapCentre(1000);
		waitFor("stopped", 5000, () -> received(mServer, "S*5****") && text(R.id.chrono).equals("00:00"));
		assertEquals(MediaPlayerControl.STATE_STOP, wheel().getState());

		// The event passed is null, so only the key code reaches the handler.
		mPlayer.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sure you want to exit?", shadowOf(exit).getMessage().toString());
		// Confirming the dialog finishes the player. The 100 ms pause lets the click's work run
		// before isFinishing is read.
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pause(100);
		assertTrue(mPlayer.isFinishing());
		mController.pause().stop().destroy();
		waitFor("disconnect", 3000, () -> received(mServer, "B-05***"));
		// Destroying this player clears the static link field.
		assertNull(BluePlayerActivity.mBlueService);
	}

	/**
	 * Checks that the latest dialog is showing and contains the message, then dismisses it.
	 * getLatestAlertDialog returns the newest dialog even after dismissal, so the dismiss is what
	 * makes the next call's isShowing check depend on a newer dialog.
	 */
	private AlertDialog dialogShowing(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains(message));
		dialog.dismiss();
		return dialog;
	}

	@Test
	public void liteStopsPlayingAfter30sAndOffersTheUpgradeButProPlaysOn() {
		start(BlueServer.APP_NAME_BLUE_PLAYER_LITE);
		// With no link yet, 36 s of main-looper time leaves the lite player's ads flipper on child
		// 2 and GONE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
		ViewFlipper ads = (ViewFlipper) mPlayer.findViewById(R.id.adsFlipper);
		assertEquals(2, ads.getDisplayedChild());
		assertEquals(View.GONE, ads.getVisibility());

		connect();
		open("C:\\BlueMedia\\Intro.mp3", "   1 |  Intro.mp3   ");
		// The lite limit is waited for for up to 40 s. S*5**** is the same entry the first test
		// waits for as "stopped".
		waitFor("the play time limit", 40000, () -> received(mServer, "S*5****"));
		dialogShowing("Playing time for demo version expired");
		waitFor("stopped by the server", 5000, () -> wheel().getState() == MediaPlayerControl.STATE_STOP);
		// The lite player is torn down here, so mPlayer and mController belong to the PRO player
		// by the time leave() runs.
		mController.pause().stop().destroy();

		start(PRO);
		connect();
		open("C:\\BlueMedia\\Intro.mp3", "   1 |  Intro.mp3   ");
		// 32 s of PRO play, beyond the span that stopped the lite player, keeps it playing.
		// S*5**** stays at the single entry from the lite run.
		pause(32000);
		assertEquals(1, count(mServer, "S*5****"));
		assertEquals(MediaPlayerControl.STATE_PLAY, wheel().getState());
	}

	@Test
	public void offlineCommandsAreRefusedWithTheNotConnectedDialog() {
		start(PRO);
		String notConnected = "You are not yet connected to a device!";

		// The next button, a wheel tap, the volume key and Open Media must each raise the same
		// dialog. dialogShowing dismisses each one, so every check sees a new dialog.
		mPlayer.findViewById(R.id.nextBtn).performClick();
		dialogShowing(notConnected);
		tapCentre(50);
		dialogShowing(notConnected);
		assertEquals(MediaPlayerControl.STATE_STOP, wheel().getState());
		mPlayer.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		dialogShowing(notConnected);
		shadowOf(mPlayer).clickMenuItem(R.id.menu_get_files);
		dialogShowing(notConnected);

		// No browser was started, and after 300 ms the server has logged nothing.
		assertNull(shadowOf(mPlayer).getNextStartedActivity());
		pause(300);
		assertTrue(mServer.log().isEmpty());
	}

	@Test
	public void connectedWithoutMediaTheWheelAsksForAFileAndVolumeKeysReachTheServer() {
		start(PRO);
		connect();

		tapCentre(50);
		dialogShowing("You did not yet loaded a media file!");
		// Tapping with no media open must leave the wheel stopped instead of starting playback.
		assertEquals(MediaPlayerControl.STATE_STOP, wheel().getState());

		mPlayer.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		mPlayer.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		// Volume keys are sent even when no media is open. The play entry S*6**** must never be
		// sent.
		waitFor("volume commands", 3000, () -> received(mServer, "S*2****") && received(mServer, "S*1****"));
		assertFalse(received(mServer, "S*6****"));
	}

	@Test
	public void serverGoingOfflineResetsThePlayer() {
		start(PRO);
		connect();
		open("C:\\BlueMedia\\Intro.mp3", "   1 |  Intro.mp3   ");

		mServer.announceShutdown();

		// After the announced shutdown, labels, wheel and chrono all reset. The link state must no
		// longer be 3, the same value the link-lost waits in these tests rule out.
		waitFor("player reset", 5000, () -> text(R.id.trackNameLabel).equals("no media available"));
		assertEquals(MediaPlayerControl.STATE_STOP, wheel().getState());
		assertEquals("00:00", text(R.id.chrono));
		assertTrue(BluePlayerActivity.mBlueService.getState() != 3);
		// The title loses the " | name" suffix it gained when the link came up.
		waitFor("title without the link", 3000, () -> text(R.id.title_left_text).equals("Blue Pad"));
	}

	@Test
	public void linkLostBeforeTheSettingsPushShowsTheNotConnectedNotice() {
		start(PRO);
		connect();
		// A pause and resume cycle while connected. The server is then stopped, and the player
		// must fall back to the not-connected status and dialog.
		mController.pause().resume();

		mServer.stop();
		waitFor("link lost", 3000, () -> BluePlayerActivity.mBlueService.getState() != 3);
		waitFor("not-connected notice", 5000, () -> status().equals(mPlayer.getString(R.string.not_connected)));
		dialogShowing("You are not yet connected to a device!");
	}

	@Test
	public void leavingWhileConnectingStopsTheLinkAndItsPermissionGuard() {
		start(PRO);
		// The link is captured before connecting, because destroy clears the static field while
		// its state is still checked afterwards.
		BluetoothHandler link = BluePlayerActivity.mBlueService;
		connectFromMenu(mPlayer);
		// Idling the main looper lets the connect request run far enough to create
		// mAutoConnectDialogThread, which is read next.
		shadowOf(Looper.getMainLooper()).idle();
		Thread guard = mPlayer.mAutoConnectDialogThread;

		// Destroying mid-connect must end the guard thread within 3 s and leave the captured link
		// in STATE_NONE.
		mController.pause().stop().destroy();

		waitFor("the guard to end", 3000, () -> !guard.isAlive());
		assertEquals(BluetoothHandler.STATE_NONE, link.getState());
	}

	@Test
	public void recreatedWhilePlayingTheLiteEndsItsOldThreadsAndLinkWithoutWaiting() {
		start(BlueServer.APP_NAME_BLUE_PLAYER_LITE);
		connect();
		open("C:\\BlueMedia\\Intro.mp3", "   1 |  Intro.mp3   ");
		// old keeps the first instance, so its mDemoProducer can still be checked after recreate()
		// replaces mPlayer.
		BluePlayerActivity old = mPlayer;

		// recreate() is timed in wall-clock time and must return in under 4 s, so tearing down the
		// old instance can't wait on its threads or link.
		long before = System.currentTimeMillis();
		mController.recreate();
		mPlayer = mController.get();
		assertTrue(System.currentTimeMillis() - before < 4000);

		// Order matters here. The old demo thread ends and S*5**** is already sent while B-05***
		// is still absent, and B-05*** then follows within 8 s.
		waitFor("the old demo thread to end", 3000, () -> !old.mDemoProducer.isAlive());
		assertTrue(received(mServer, "S*5****"));
		assertFalse(received(mServer, "B-05***"));
		waitFor("the old link's disconnect", 8000, () -> received(mServer, "B-05***"));
	}

	@Test
	public void laterStartConnectsToTheSavedDeviceByItself() {
		start(PRO);
		// The first player is only there to get a context for the preferences. CAT_CONNECT_PREF_ON
		// and the server's address are committed before the second start reads them.
		mController.pause().stop().destroy();
		PreferenceManager.getDefaultSharedPreferences(mPlayer).edit().putBoolean("CAT_CONNECT_PREF_ON", true)
				.putString("SET_LAST_DEVICE_MAC", mServer.address()).commit();

		start(PRO);

		waitFor("automatic connection", 8000, () -> status().startsWith("succefully connected"));
		// Exactly one B+05*** means the automatic connection ran once.
		assertEquals(1, count(mServer, "B+05***"));
	}

	@Test
	public void playlistIsOfferedForAWplAndItsButtonsAndPickedRowMoveInIt() {
		start(PRO);
		// One RoboMenu is filled once by onCreateOptionsMenu. Each onPrepareOptionsMenu call then
		// updates that same playlist item, so it reflects the current file.
		Menu menu = new RoboMenu(mPlayer);
		mPlayer.onCreateOptionsMenu(menu);
		MenuItem playlist = menu.findItem(R.id.menu_start_present);
		connect();

		open("C:\\BlueMedia\\Intro.mp3", "   1 |  Intro.mp3   ");
		mPlayer.onPrepareOptionsMenu(menu);
		// With a single mp3 open, the item is titled Playlist but disabled. Opening the .wpl
		// enables it.
		assertEquals("Playlist", playlist.getTitle().toString());
		assertFalse(playlist.isEnabled());

		open("C:\\BlueMedia\\Party.wpl", "   1 |  Song A.mp3   ");
		mPlayer.onPrepareOptionsMenu(menu);
		assertTrue(playlist.isEnabled());

		mPlayer.findViewById(R.id.nextBtn).performClick();
		waitFor("next track", 5000, () -> text(R.id.trackNameLabel).equals("   2 |  Song B.wma   "));
		mPlayer.findViewById(R.id.previousBtn).performClick();
		waitFor("previous track", 5000, () -> text(R.id.trackNameLabel).equals("   1 |  Song A.mp3   "));
		mPlayer.findViewById(R.id.muteBtn).performClick();
		waitFor("mute", 3000, () -> received(mServer, "S+0****"));

		shadowOf(mPlayer).clickMenuItem(R.id.menu_start_present);
		// A lambda can capture only effectively final locals, so a one-slot array holds the
		// request it finds. Polling is needed because the request may start after the click
		// returns.
		IntentForResult[] shown = new IntentForResult[1];
		waitFor("playlist screen", 8000, () -> (shown[0] = shadowOf(mPlayer).getNextStartedActivityForResult()) != null);
		assertEquals(Arrays.asList("1 | Song A.mp3", "2 | Song B.wma", "3 | Intro.mp3"),
				shown[0].intent.getStringArrayListExtra(PlaylistDisplayActivity.EXTRA_PLAYLIST_DATA));

		// The real PlaylistDisplayActivity is built from the player's request. Clicking row 2, the
		// third track, sets its result, which is handed back to the player under the same request.
		PlaylistDisplayActivity list = Robolectric.buildActivity(PlaylistDisplayActivity.class, shown[0].intent).setup().get();
		shadowOf((ListView) list.findViewById(R.id.playlistData)).performItemClick(2);
		shadowOf(mPlayer).receiveResult(shown[0].intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		waitFor("picked track", 5000, () -> text(R.id.trackNameLabel).equals("   3 |  Intro.mp3   "));
		// Picking that row also sends S*80002 to the server.
		assertTrue(received(mServer, "S*80002"));
	}

	/**
	 * The app type most tests pass. The lite tests pass APP_NAME_BLUE_PLAYER_LITE instead.
	 */
	private static final int PRO = BlueServer.APP_NAME_BLUE_PLAYER_PRO;
}
