/*
 * Opens UserPreferencesActivity with an EXTRA_APP_NAME int and checks the preference screen by
 * key. It checks which rows each app type shows, how the auto-connect switch enables the device
 * rows, what a device pick stores in default shared preferences, and which intents the support and
 * donate rows start. The helpers open the screen, find a preference by key, tap its row and pick
 * an entry from a list dialog. Every tap is followed by idling the main looper, so work the tap
 * posted has run before the assertions read prefs().
 */
package pt.teixeira.BlueServerActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import blueserver.BlueServerStandIn;
import pt.teixeira.BlueServer;
import pt.teixeira.R;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesActivityTest {

	/**
	 * Holds the screen opened last; open() replaces it, so pref, click and prefs always act on the
	 * latest one.
	 */
	private UserPreferencesActivity mScreen;

	private void open(Intent intent) {
		mScreen = Robolectric.buildActivity(UserPreferencesActivity.class, intent).setup().get();
	}

	private void open(int appType) {
		open(new Intent().putExtra("EXTRA_APP_NAME", appType));
	}

	private Preference pref(String key) {
		return mScreen.findPreference(key);
	}

	/** A tap on the preference's row */
	private void click(String key) {
		// The ListView position also counts category rows, so the row is found by scanning the
		// flattened root adapter for the very same Preference object.
		ListAdapter rows = mScreen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == pref(key)) {
				shadowOf(mScreen.getListView()).performItemClick(i);
				// Idling runs what the click posted to the main looper before the caller checks
				// state or looks for a dialog.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// A key missing from this app type's screen fails here, rather than clicking some other
		// row.
		throw new AssertionError("no row " + key);
	}

	/** A tap on a list preference's row, then on an entry of its dialog */
	private void choose(String key, int entry) {
		click(key);
		// The latest alert dialog is the one the click above opened; clickOnItem picks the entry
		// by its index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mScreen);
	}

	@Test
	public void playerMenuOpensItsScreenWhereThePairedDeviceIsChosenForAutoConnect() {
		// Pairing the server gives exactly one bonded device, which the device list below expects
		// as its only entry.
		BlueServerStandIn server = BlueServerStandIn.start();
		server.pairWithPhone();
		ActivityController<BluePlayerActivity> playerController = Robolectric.buildActivity(BluePlayerActivity.class,
				new Intent().putExtra("EXTRA_APP_NAME", BlueServer.APP_NAME_BLUE_PLAYER_LITE)).setup();
		BluePlayerActivity player = playerController.get();
		shadowOf(player).clickMenuItem(R.id.menu_user_preferences);
		Intent shown = shadowOf(player).getNextStartedActivity();
		// The started intent must carry app type 7; the same intent then opens the screen here and
		// again further down.
		assertEquals(7, shown.getIntExtra("EXTRA_APP_NAME", 0));
		open(shown);

		ListPreference devices = (ListPreference) pref("CAT_CONNECT_PREF_DEV");
		// Each entry is the device name and its address joined by a newline.
		assertArrayEquals(new CharSequence[] { server.name() + "\n" + server.address() }, devices.getEntries());
		assertNotNull(pref("CAT_ENHANCED_PREF_PLAYER_AUTO_START"));

		// Turning auto-connect on must enable both device rows.
		click("CAT_CONNECT_PREF_ON");
		assertTrue(prefs().getBoolean("CAT_CONNECT_PREF_ON", false));
		assertTrue(devices.isEnabled());
		assertTrue(pref("CAT_CONNECT_PREF_CHOICE").isEnabled());

		// Picking entry 0 must store the server's address under SET_LAST_DEVICE_MAC and show the
		// name as the choice row's title and the address as its summary.
		choose("CAT_CONNECT_PREF_DEV", 0);
		assertEquals(server.address(), prefs().getString("SET_LAST_DEVICE_MAC", null));
		assertEquals(server.name(), pref("CAT_CONNECT_PREF_CHOICE").getTitle().toString());
		assertEquals(server.address(), pref("CAT_CONNECT_PREF_CHOICE").getSummary().toString());

		click("CAT_CONNECT_PREF_ON");
		assertFalse(prefs().getBoolean("CAT_CONNECT_PREF_ON", true));
		assertFalse(devices.isEnabled());
		assertFalse(pref("CAT_CONNECT_PREF_CHOICE").isEnabled());

		// A fresh screen from the same intent must restore the saved choice and the switch, now
		// off, from preferences alone.
		open(shown);
		assertEquals(server.name(), pref("CAT_CONNECT_PREF_CHOICE").getTitle().toString());
		assertFalse(pref("CAT_CONNECT_PREF_DEV").isEnabled());
		// Ends the player's lifecycle so it does not outlive the test.
		playerController.pause().stop().destroy();
	}

	@Test
	public void withNoPairedDeviceTheDeviceRowsStayDisabled() {
		// With no bonded devices the switch can still be turned on, but both device rows stay
		// disabled and the choice row keeps its default title.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		open(BlueServer.APP_NAME_BLUE_PAD_LITE);
		assertFalse(pref("CAT_CONNECT_PREF_DEV").isEnabled());
		assertFalse(pref("CAT_CONNECT_PREF_CHOICE").isEnabled());

		click("CAT_CONNECT_PREF_ON");

		assertTrue(prefs().getBoolean("CAT_CONNECT_PREF_ON", false));
		assertFalse(pref("CAT_CONNECT_PREF_DEV").isEnabled());
		assertFalse(pref("CAT_CONNECT_PREF_CHOICE").isEnabled());
		assertEquals(mScreen.getString(R.string.pref_paired_device_title), pref("CAT_CONNECT_PREF_CHOICE").getTitle().toString());
	}

	@Test
	public void aSavedDeviceNoLongerPairedLeavesTheDeviceRowsToTheAutoConnectSwitch() {
		BlueServerStandIn.start().pairWithPhone();
		// The saved address is not the paired server's. The rows then follow the switch, which is
		// on, yet the choice row shows the default title rather than a device.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("CAT_CONNECT_PREF_ON", true).putString("SET_LAST_DEVICE_MAC", "00:11:22:33:44:55").commit();

		open(BlueServer.APP_NAME_BLUE_PAD_LITE);

		assertTrue(pref("CAT_CONNECT_PREF_DEV").isEnabled());
		assertTrue(pref("CAT_CONNECT_PREF_CHOICE").isEnabled());
		assertEquals(mScreen.getString(R.string.pref_paired_device_title), pref("CAT_CONNECT_PREF_CHOICE").getTitle().toString());
	}

	@Test
	public void everyAppTypeOpensItsOwnScreen() {
		// for app types 0 to 10: a key its screen holds, and one it lacks
		String[][] keys = {
				{ "CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD", "CAT_ENHANCED_PREF_FULL_SCREEN" },
				{ "CAT_DONATE_PREF_PAY", "CAT_ENHANCED_PREF_VIBRATE" },
				{ "CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD", "CAT_DONATE_PREF_PAY" },
				{ "CAT_ENHANCED_PREF_FULL_SCREEN", "CAT_ENHANCED_PREF_VIBRATE" },
				{ "CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD", "CAT_DONATE_PREF_PAY" },
				{ "CAT_DONATE_PREF_EMAIL", "CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD" },
				{ "CAT_SUPPORT_PREF_HELP", "CAT_DONATE_PREF_PAY" },
				{ "CAT_ENHANCED_PREF_VIBRATE", "CAT_ENHANCED_PREF_FULL_SCREEN" },
				{ "CAT_ENHANCED_PREF_VIDEO_FULL_SCREEN", "CAT_DONATE_PREF_PAY" },
				{ "CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH", "CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD" },
				{ "CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH", "CAT_DONATE_PREF_PAY" } };
		// Every app type must have the auto-connect switch and the first key of its table row, and
		// must lack the second key. The type in the message names the failing row.
		for (int type = 0; type <= 10; type++) {
			open(type);
			assertNotNull("type " + type, pref("CAT_CONNECT_PREF_ON"));
			assertNotNull("type " + type, pref(keys[type][0]));
			assertNull("type " + type, pref(keys[type][1]));
		}
	}

	@Test
	public void presentationsSlideSwitchChoiceIsCopiedToTheVolumeKeyFunction() {
		open(BlueServer.APP_NAME_BLUE_PRESENT_LITE);

		// Entry 1 of the slide-switch list must be stored in SET_VOLUME_KEY_FUNCTION as the string
		// at index 1 of the volume key function array.
		choose("CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH", 1);

		String[] functions = mScreen.getResources().getStringArray(R.array.pref_enhanced_volume_key_function);
		assertEquals(functions[1], prefs().getString("SET_VOLUME_KEY_FUNCTION", null));
	}

	@Test
	public void supportAndDonateRowsStartTheirIntents() {
		open(BlueServer.APP_NAME_BLUE_PAD_LITE);

		// getNextStartedActivity hands back started intents in order, so each check reads the
		// intent of the click just before it.
		click("CAT_SUPPORT_PREF_APPS");
		assertEquals("market://search?q=Sample Developer", shadowOf(mScreen).getNextStartedActivity().getDataString());
		click("CAT_SUPPORT_PREF_HELP");
		assertEquals("http://project-home.example/", shadowOf(mScreen).getNextStartedActivity().getDataString());
		click("CAT_DONATE_PREF_PAY");
		assertEquals(Intent.ACTION_VIEW, shadowOf(mScreen).getNextStartedActivity().getAction());
		click("CAT_DONATE_PREF_EMAIL");
		Intent email = shadowOf(mScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// The recipient travels as a string array extra, the form EXTRA_EMAIL takes with
		// ACTION_SEND.
		assertArrayEquals(new String[] { "developer@mail.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		click("CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD");
		assertEquals("https://market.android.com/details?id=com.example.keyboard", shadowOf(mScreen).getNextStartedActivity().getDataString());
	}
}
