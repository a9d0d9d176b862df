/*
 * Tests FileBrowserActivity, the tabbed screen the player starts for a result. Before each test a
 * PRO player connects to the server. openBrowser builds the browser from the player's own request,
 * so a pick can be handed back with receiveResult. The tab shadows in host let the real TabHost
 * run, and row lookups idle the main looper first so the ListView has laid out its children.
 * Picked paths and the recent and favourite lists are checked in the result intent and in the
 * default SharedPreferences.
 */
package pt.teixeira.BlueServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.teixeira.RemoteDriver.connectFromMenu;
import static pt.teixeira.RemoteDriver.received;
import static pt.teixeira.Waiting.pause;
import static pt.teixeira.Waiting.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ToggleButton;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import blueserver.BlueServerStandIn;
import pt.teixeira.BlueServer;
import pt.teixeira.R;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

	private BlueServerStandIn mServer;
	private ActivityController<BluePlayerActivity> mPlayerController;
	private BluePlayerActivity mPlayer;
	/**
	 * The player's pending Open Media request. Its intent both builds the browser and carries the
	 * result back to the player.
	 */
	private IntentForResult mRequest;
	private FileBrowserActivity mBrowser;

	@Before
	public void connectPlayer() {
		mServer = BlueServerStandIn.start();
		mServer.pairWithPhone();
		mPlayerController = Robolectric.buildActivity(BluePlayerActivity.class,
				new Intent().putExtra("EXTRA_APP_NAME", BlueServer.APP_NAME_BLUE_PLAYER_PRO)).setup();
		mPlayer = mPlayerController.get();
		connectFromMenu(mPlayer);
		// Every test starts browsing only after R****** is in the server's log.
		waitFor("server permission", 8000, () -> received(mServer, "R******"));
	}

	@After
	public void leave() {
		// Interrupted before destroy, as in BluePlayerActivityTest, so the guard thread can't act
		// on a later test's link.
		mPlayer.mAutoConnectDialogThread.interrupt();
		mPlayerController.pause().stop().destroy();
		mServer.stop();
	}

	/** The player's Open Media, showing the server's root folder */
	private void openBrowser() {
		shadowOf(mPlayer).clickMenuItem(R.id.menu_get_files);
		// The browser is built from the request intent. The looper is then advanced 100 ms, and
		// the test polls until Music is listed at the root.
		mRequest = shadowOf(mPlayer).getNextStartedActivityForResult();
		mBrowser = Robolectric.buildActivity(FileBrowserActivity.class, mRequest.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor("root folder", 5000, () -> shown(R.id.listFiles).contains("Music"));
	}

	private ListView list(int id) {
		return (ListView) mBrowser.findViewById(id);
	}

	/**
	 * Names come from the adapter, not from views, so rows that are not laid out still count. Each
	 * item is cast to String.
	 */
	private List<String> shown(int id) {
		List<String> rows = new ArrayList<String>();
		Adapter adapter = list(id).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add((String) adapter.getItem(i));
		return rows;
	}

	private String rowText(int id, int position) {
		return ((TextView) row(id, position).findViewById(R.id.list_item_text)).getText().toString();
	}

	/** A TabActivity's shadow here is host.RealTabActivity */
	private ShadowActivity browser() {
		// RealTabActivity extends ShadowActivityGroup, which is a ShadowActivity, so this gives
		// access to its results and menu clicks.
		return Shadow.extract(mBrowser);
	}

	private Intent result() {
		// Only valid once a pick has finished the browser with RESULT_OK. Called any earlier, it
		// fails here.
		assertTrue(mBrowser.isFinishing());
		assertEquals(Activity.RESULT_OK, browser().getResultCode());
		return browser().getResultIntent();
	}

	private String picked() {
		return result().getStringExtra("FILES_RECENT_PATH_LAST_SELECTED");
	}

	@Test
	public void browsesIntoAFolderAndBackThenPicksAMediaFileForThePlayer() {
		openBrowser();
		assertEquals(Arrays.asList("Music", "Intro.mp3", "Party.wpl", "Readme.txt"), shown(R.id.listFiles));
		// Loading the root listing sends S*C**** to the server.
		assertTrue(received(mServer, "S*C****"));

		// Row 0 at the root is Music. Entering it logs S*D0000, just as entering row 3 in
		// pathIsShown... logs S*D0003.
		shadowOf(list(R.id.listFiles)).performItemClick(0);
		waitFor("Music folder", 5000, () -> shown(R.id.listFiles).equals(Arrays.asList("...", "Clip.avi", "Song A.mp3", "Song B.wma")));
		assertTrue(received(mServer, "S*D0000"));

		// Inside a folder, row 0 is "..." and clicking it goes up, which the server logs as
		// S*E****.
		assertEquals("...", rowText(R.id.listFiles, 0));
		shadowOf(list(R.id.listFiles)).performItemClick(0);
		waitFor("root again", 5000, () -> shown(R.id.listFiles).get(0).equals("Music"));
		waitFor("server up a folder", 3000, () -> received(mServer, "S*E****"));

		// Row 1 at the root is Intro.mp3. A media file finishes the browser with its full server
		// path.
		shadowOf(list(R.id.listFiles)).performItemClick(1);
		assertEquals("C:\\BlueMedia\\Intro.mp3", picked());

		// Handing the result to the player makes it open the file. The server receives S*F****
		// followed by the full path.
		shadowOf(mPlayer).receiveResult(mRequest.intent, Activity.RESULT_OK, result());
		waitFor("the player opens it", 8000, () -> received(mServer, "S*F****C:\\BlueMedia\\Intro.mp3"));
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mPlayer);
	}

	/**
	 * Each call opens a fresh browser and clicks the named rows in turn, waiting inside a folder
	 * for the next name to appear. indexOf finds each row by name, and the final picked() asserts
	 * that the last click ended the browser with a result.
	 */
	private void pick(String... rows) {
		openBrowser();
		for (int i = 0; i < rows.length; i++) {
			final int depth = i;
			if (depth > 0)
				waitFor("folder " + rows[depth - 1], 5000, () -> shown(R.id.listFiles).contains(rows[depth]));
			shadowOf(list(R.id.listFiles)).performItemClick(shown(R.id.listFiles).indexOf(rows[depth]));
		}
		picked();
	}

	@Test
	public void recentListHasTheNewestFirstWithoutRepeatsWithinItsLimitAndCanBeCleared() {
		// The recent list is limited to 2. Picking Intro, Party, Intro gives Intro;Party, with the
		// repeat moved to the front and not duplicated. Song A then goes in front and pushes Party
		// out.
		prefs().edit().putInt("FILES_RECENT_MAX_STORAGE", 2).commit();
		pick("Intro.mp3");
		pick("Party.wpl");
		pick("Intro.mp3");
		assertEquals("C:\\BlueMedia\\Intro.mp3;C:\\BlueMedia\\Party.wpl", prefs().getString("FILES_RECENT_LIST", null));
		pick("Music", "Song A.mp3");
		assertEquals("C:\\BlueMedia\\Music\\Song A.mp3;C:\\BlueMedia\\Intro.mp3", prefs().getString("FILES_RECENT_LIST", null));

		openBrowser();
		// The recent tab shows names only, newest first.
		assertEquals(Arrays.asList("Song A.mp3", "Intro.mp3"), shown(R.id.listRecent));
		// With the recent tab current, delete-recent is enabled and go-to-root is disabled. The
		// menu is created and then prepared, the order Android uses.
		mBrowser.getTabHost().setCurrentTab(1);
		RoboMenu menu = new RoboMenu(mBrowser);
		mBrowser.onCreateOptionsMenu(menu);
		mBrowser.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_delete_recent).isEnabled());
		assertFalse(menu.findItem(R.id.menu_go_to_root).isEnabled());
		mBrowser.onOptionsItemSelected(menu.findItem(R.id.menu_delete_recent));
		assertEquals(Arrays.asList(), shown(R.id.listRecent));
		// Clearing stores an empty string rather than removing the key.
		assertEquals("", prefs().getString("FILES_RECENT_LIST", null));

		pick("Party.wpl");
		openBrowser();
		// After clearing, one pick of Party.wpl makes it row 0 of the recent tab, and clicking it
		// picks its full path.
		shadowOf(list(R.id.listRecent)).performItemClick(0);
		assertEquals("C:\\BlueMedia\\Party.wpl", picked());
	}

	@Test
	public void starAddsAndRemovesMediaFavoritesThatCanBePicked() {
		openBrowser();
		// Rows 0 and 2, the Music folder and Party.wpl, have no visible star, unlike row 1,
		// Intro.mp3, which is starred next.
		assertEquals(View.GONE, star(0).getVisibility());
		assertEquals(View.GONE, star(2).getVisibility());
		// Starring Intro.mp3 at the root, then Song A and Song B inside Music, adds their full
		// paths in click order, separated by semicolons.
		star(1).performClick();
		shadowOf(list(R.id.listFiles)).performItemClick(0);
		waitFor("Music folder", 5000, () -> shown(R.id.listFiles).contains("Song A.mp3"));
		star(2).performClick();
		star(3).performClick();
		assertEquals("C:\\BlueMedia\\Intro.mp3;C:\\BlueMedia\\Music\\Song A.mp3;C:\\BlueMedia\\Music\\Song B.wma",
				prefs().getString("FILES_FAVS_LIST", null));

		// A second click on Song A's star removes it, and the favourites tab follows at once,
		// showing names.
		star(2).performClick();
		assertEquals("C:\\BlueMedia\\Intro.mp3;C:\\BlueMedia\\Music\\Song B.wma", prefs().getString("FILES_FAVS_LIST", null));
		assertEquals(Arrays.asList("Intro.mp3", "Song B.wma"), shown(R.id.listFavs));

		openBrowser();
		// Favourites survive into a new browser, and clicking one picks its full path.
		assertEquals(Arrays.asList("Intro.mp3", "Song B.wma"), shown(R.id.listFavs));
		shadowOf(list(R.id.listFavs)).performItemClick(1);
		assertEquals("C:\\BlueMedia\\Music\\Song B.wma", picked());
	}

	@Test
	public void pathIsShownAndANameThatIsNoMediaIsEnteredAsAFolder() {
		openBrowser();
		shadowOf(list(R.id.listFiles)).performItemClick(0);
		waitFor("Music folder", 5000, () -> shown(R.id.listFiles).contains("Clip.avi"));
		browser().clickMenuItem(R.id.menu_view_path);
		// The path toast shows the current folder with a trailing backslash.
		assertEquals("C:\\BlueMedia\\Music\\", ShadowToast.getTextOfLatestToast());

		browser().clickMenuItem(R.id.menu_go_to_root);
		waitFor("root folder", 5000, () -> shown(R.id.listFiles).contains("Readme.txt"));
		// Readme.txt at row 3 isn't opened as a file. The server is asked to enter it as a folder
		// (S*D0003), and the listing then holds only "...".
		shadowOf(list(R.id.listFiles)).performItemClick(3);
		waitFor("entered as a folder", 5000, () -> shown(R.id.listFiles).equals(Arrays.asList("...")));
		assertTrue(received(mServer, "S*D0003"));
		// Inside that entry the path toast is empty, and the browser stays open.
		browser().clickMenuItem(R.id.menu_view_path);
		assertEquals("", ShadowToast.getTextOfLatestToast());
		assertFalse(mBrowser.isFinishing());

		// Back inside a folder goes up one level instead of finishing.
		mBrowser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("back at the root", 5000, () -> shown(R.id.listFiles).contains("Readme.txt"));
		assertFalse(mBrowser.isFinishing());
	}

	@Test
	public void backWithNoRowShownAndABrowserOpenedOfflineFallBackQuietly() {
		Intent openMedia = new Intent().putExtra("EXTRA_APP_NAME", BlueServer.APP_NAME_BLUE_PLAYER_PRO);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// This browser is built straight from an intent with no player request. Back is still
		// handled (onKeyDown returns true) and the root loads.
		mBrowser = Robolectric.buildActivity(FileBrowserActivity.class, openMedia).setup().get();
		assertTrue(mBrowser.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		waitFor("root folder", 5000, () -> shown(R.id.listFiles).contains("Music"));

		// Once the server stops and the link is lost, a new browser shows the "Not connected"
		// toast within 200 ms of looper time, and back is still handled.
		mServer.stop();
		waitFor("link lost", 3000, () -> BluePlayerActivity.mBlueService.getState() != 3);
		mBrowser = Robolectric.buildActivity(FileBrowserActivity.class, openMedia).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Not connected", ShadowToast.getTextOfLatestToast());
		assertTrue(mBrowser.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		// its folder poller gives up after about 6 s; a later test's reply is not for it
		pause(6500);
	}

	private View row(int listId, int position) {
		// Idling first runs pending layout and adapter updates, so getChildAt finds the row.
		// getChildAt counts only laid-out children, which covers these short listings.
		shadowOf(Looper.getMainLooper()).idle();
		return list(listId).getChildAt(position);
	}

	private ToggleButton star(int position) {
		// The star is the list_item_fave toggle inside a row of the file list.
		return (ToggleButton) row(R.id.listFiles, position).findViewById(R.id.list_item_fave);
	}
}
