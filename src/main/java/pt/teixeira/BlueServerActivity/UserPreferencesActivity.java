/*
 * Builds the settings screen for whichever app launched it: onCreate reads the app type from the
 * launching intent's "EXTRA_APP_NAME" extra, loads the matching preference XML and wires listeners
 * for the keys that layout holds. It then fills the paired-device list and applies full screen if
 * that setting is saved. A single PrefChangesHandler serves as both change and click listener for
 * every wired preference, and it reads and writes the default shared preferences held in the prefs
 * field. The device list's enabled state follows the CAT_CONNECT_PREF_ON checkbox. Picking a
 * device saves its address under SET_LAST_DEVICE_MAC, so the next time the screen opens,
 * setUpDeviceList can show that device again.
 */
package pt.teixeira.BlueServerActivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import pt.teixeira.BlueServer;
import pt.teixeira.R;
import pt.teixeira.Util;

/**
 * The Preferences Activity shared between all the applications
 * sets up different values and is called from the menu options 
 *
 */
public class UserPreferencesActivity extends PreferenceActivity {

	/**
	 * Each string is both a preference key and a shared-preferences key, and findPreference looks
	 * preferences up by these exact strings, so a value must match the key used in the XML
	 * resources.
	 */
	public final static String CAT_CONNECT_PREF_ON = "CAT_CONNECT_PREF_ON";
	public final static String CAT_CONNECT_PREF_DEV = "CAT_CONNECT_PREF_DEV";
	public final static String CAT_CONNECT_PREF_CHOICE = "CAT_CONNECT_PREF_CHOICE";
	public final static String SET_LAST_DEVICE_MAC = "SET_LAST_DEVICE_MAC";
	public final static String SET_VOLUME_KEY_FUNCTION = "SET_VOLUME_KEY_FUNCTION";
	public final static String CAT_ENHANCED_FEATURES = "CAT_ENHANCED_FEATURES";
	public final static String CAT_ENHANCED_PREF_MIDBUTTON = "CAT_ENHANCED_PREF_MIDBUTTON";
	public final static String CAT_ENHANCED_PREF_FULL_SCREEN = "CAT_ENHANCED_PREF_FULL_SCREEN";
	public final static String CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH = "CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH";
	public final static String CAT_ENHANCED_PREF_VIBRATE = "CAT_ENHANCED_PREF_VIBRATE";
	public final static String CAT_ENHANCED_PREF_SLIDE_ACTION_ARROW = "CAT_ENHANCED_PREF_SLIDE_ACTION_ARROW";
	public final static String CAT_ENHANCED_PREF_SLIDE_QUALITY = "CAT_ENHANCED_PREF_SLIDE_QUALITY";
	public final static String CAT_ENHANCED_PREF_SLIDE_NOTES_SIZE = "CAT_ENHANCED_PREF_SLIDE_NOTES_SIZE";
	public final static String CAT_ENHANCED_PREF_COLOR = "CAT_ENHANCED_PREF_COLOR";
	public final static String CAT_ENHANCED_PREF_SOUND = "CAT_ENHANCED_PREF_SOUND";
	public final static String CAT_ENHANCED_PREF_LOCK_BUTTONS = "CAT_ENHANCED_PREF_LOCK_BUTTONS";
	public final static String CAT_ENHANCED_PREF_PAD_BUTTON_SIZE = "CAT_ENHANCED_PREF_PAD_BUTTON_SIZE";
	public final static String CAT_ENHANCED_PREF_PAD_SENSIVITY = "CAT_ENHANCED_PREF_PAD_SENSIVITY";
	public final static String CAT_ENHANCED_PREF_PLAYER_AUTO_START = "CAT_ENHANCED_PREF_PLAYER_AUTO_START";
	public final static String CAT_ENHANCED_PREF_PLAYER_FAST_SCROLL = "CAT_ENHANCED_PREF_PLAYER_FAST_SCROLL";  
	public final static String CAT_ENHANCED_PREF_VIDEO_FULL_SCREEN = "CAT_ENHANCED_PREF_VIDEO_FULL_SCREEN";
	public final static String FILES_RECENT_PATH_LAST_SELECTED = "FILES_RECENT_PATH_LAST_SELECTED";
	public final static String FILES_RECENT_LIST = "FILES_RECENT_LIST";
	public final static String FILES_FAVS_LIST = "FILES_FAVS_LIST";
	public final static String FILES_RECENT_MAX_STORAGE = "FILES_RECENT_MAX_STORAGE";
	public final static String KEYBOARD_KEY_COLOR = "KEYBOARD_KEY_COLOR";
	public final static String KEYBOARD_TYPE = "KEYBOARD_TYPE";
	public final static String PAD_SENSIVITY_VALUE = "PAD_SENSIVITY_VALUE";
	public final static String CAT_SUPPORT = "CAT_SUPPORT";
	public final static String CAT_SUPPORT_PREF_APPS = "CAT_SUPPORT_PREF_APPS";
	public final static String CAT_SUPPORT_PREF_TIPS = "CAT_SUPPORT_PREF_TIPS";
	public final static String CAT_SUPPORT_PREF_HELP = "CAT_SUPPORT_PREF_HELP";
	public final static String CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD = "CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD";
	public final static String CAT_DONATE = "CAT_DONATE";
	public final static String CAT_DONATE_PREF_PAY = "CAT_DONATE_PREF_PAY";
	public final static String CAT_DONATE_PREF_EMAIL = "CAT_DONATE_PREF_EMAIL";
	public final static String CAT_CONNECT = "CAT_CONNECT";
	public final static String INFO_BLUE_SERVER_VERSION_PRESENT = "INFO_BLUE_SERVER_VERSION_PRESENT";
	public final static String INFO_BLUE_SERVER_VERSION_MOUSE = "INFO_BLUE_SERVER_VERSION_MOUSE";
	public final static String INFO_BLUE_SERVER_VERSION_PAD = "INFO_BLUE_SERVER_VERSION_PAD";
	public final static String INFO_BLUE_SERVER_VERSION_MPLAYER = "INFO_BLUE_SERVER_VERSION_MPLAYER";
	public static final String INFO_BLUE_SERVER_VERSION_KEYBOARD = "INFO_BLUE_SERVER_VERSION_KEYBOARD";
	public final static String ANNOYANCE_REPEAT_TIME = "ANNOYANCE_REPEAT_TIME";

	
	/**
	 * One handler instance is registered for every listener; prefs is assigned in onCreate before
	 * setUpDeviceList or the handler reads it.
	 */
	PrefChangesHandler mPrefChangesHandler;
	SharedPreferences prefs;
	
	// This determines what the user sees the available features and preferences
	int mBlueServerAppType = BlueServer.APP_NAME_NONE;
	
	// Sets up the correct preferences resource
	// some features may not be available in certain licenses
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mPrefChangesHandler = new PrefChangesHandler();
		// When the extra is missing, the fallback value drops into the default branch unless it
		// equals one of the case constants.
		mBlueServerAppType = getIntent().getIntExtra("EXTRA_APP_NAME", BlueServer.APP_NAME_NONE);
		
		// Each branch loads one resource and wires only the click targets it names. The loaded XML
		// must define every key looked up here, because findPreference returns null for an absent
		// key and the chained call would then throw.
		switch (mBlueServerAppType) {
		case BlueServer.APP_NAME_BLUE_MOUSE_PRO:
			addPreferencesFromResource(R.xml.preferences_bluemouse_pro);
			findPreference(CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD).setOnPreferenceClickListener(mPrefChangesHandler);
			break;
		case BlueServer.APP_NAME_BLUE_PAD_LITE:
			addPreferencesFromResource(R.xml.preferences_blue_pad_lite);
			findPreference(CAT_DONATE_PREF_PAY).setOnPreferenceClickListener(mPrefChangesHandler);
			findPreference(CAT_DONATE_PREF_EMAIL).setOnPreferenceClickListener(mPrefChangesHandler);
			findPreference(CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD).setOnPreferenceClickListener(mPrefChangesHandler);
			break;
		case BlueServer.APP_NAME_BLUE_PAD_PRO:
			addPreferencesFromResource(R.xml.preferences_blue_pad_pro);
			findPreference(CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD).setOnPreferenceClickListener(mPrefChangesHandler);
			break;
		case BlueServer.APP_NAME_BLUE_KEYBOARD_LITE:
			addPreferencesFromResource(R.xml.preferences_blue_keyboard_lite);
			findPreference(CAT_DONATE_PREF_PAY).setOnPreferenceClickListener(mPrefChangesHandler);
			findPreference(CAT_DONATE_PREF_EMAIL).setOnPreferenceClickListener(mPrefChangesHandler);
			break;
		case BlueServer.APP_NAME_BLUE_KEYBOARD_PRO:
			addPreferencesFromResource(R.xml.preferences_blue_keyboard_pro);
			break;
		case BlueServer.APP_NAME_BLUE_PLAYER_LITE:
			addPreferencesFromResource(R.xml.preferences_blueplayer_lite);
			findPreference(CAT_DONATE_PREF_PAY).setOnPreferenceClickListener(mPrefChangesHandler);
			findPreference(CAT_DONATE_PREF_EMAIL).setOnPreferenceClickListener(mPrefChangesHandler);
			break;
		case BlueServer.APP_NAME_BLUE_PLAYER_PRO:
			addPreferencesFromResource(R.xml.preferences_blueplayer_pro);
			break;
		case BlueServer.APP_NAME_BLUE_PRESENT_LITE:
			addPreferencesFromResource(R.xml.preferences_bluepresent_lite);
			// Only the two present layouts register the slide-switch list; its changes are copied
			// into SET_VOLUME_KEY_FUNCTION by onPreferenceChange.
			ListPreference keyboardSlidePref = (ListPreference) findPreference(CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH);
			keyboardSlidePref.setOnPreferenceChangeListener(mPrefChangesHandler);
			findPreference(CAT_DONATE_PREF_PAY).setOnPreferenceClickListener(mPrefChangesHandler);
			findPreference(CAT_DONATE_PREF_EMAIL).setOnPreferenceClickListener(mPrefChangesHandler);
			break;
		case BlueServer.APP_NAME_BLUE_PRESENT_PRO:
			addPreferencesFromResource(R.xml.preferences_bluepresent_pro);
			ListPreference keyboardSlidePrefPro = (ListPreference) findPreference(CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH);
			keyboardSlidePrefPro.setOnPreferenceChangeListener(mPrefChangesHandler);
			break;
		default:
			addPreferencesFromResource(R.xml.preferences_bluemouse_lite);
			findPreference(CAT_DONATE_PREF_PAY).setOnPreferenceClickListener(mPrefChangesHandler);
			findPreference(CAT_DONATE_PREF_EMAIL).setOnPreferenceClickListener(mPrefChangesHandler);
			findPreference(CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD).setOnPreferenceClickListener(mPrefChangesHandler);
			break;
		}

		// Makes the preference view transparent
		getListView().setBackgroundColor(0);
		// A zero cache color hint stops the list from painting an opaque colour while it scrolls,
		// so the gradient window background stays visible.
		getListView().setCacheColorHint(0);
		getWindow().setBackgroundDrawableResource(R.drawable.gradient_000_whiteblue);
		
		// These lookups and the checkbox below run for every app type, so every resource must
		// contain them.
		ListPreference devListPref = (ListPreference) findPreference(CAT_CONNECT_PREF_DEV);
		Preference connectionPref = (Preference) findPreference(CAT_CONNECT_PREF_CHOICE);
		// prefs must be set here, before setUpDeviceList, which reads the saved device address
		// from it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// sets up list of available devices from adapter - also displays the
		// last preference made to remember the last device selection
		
		try 
		{
			// Only enabled when there are paired devices
			if(setUpDeviceList(devListPref) != 0)
			{
				// Both default to enabled when the checkbox was never saved. When the count is
				// zero, setUpDeviceList has already disabled both, so they are not re-enabled.
				devListPref.setEnabled(prefs.getBoolean(CAT_CONNECT_PREF_ON, true));
				connectionPref.setEnabled(prefs.getBoolean(CAT_CONNECT_PREF_ON, true));
			}
		} 
		catch (Exception e) 
		{
			// Reached when building the list throws. One example is
			// BluetoothAdapter.getDefaultAdapter returning null on hardware without Bluetooth,
			// which throws a NullPointerException. The inner try ignores a second failure here.
			try
			{
				devListPref.setEnabled(false);
				connectionPref.setEnabled(false);
			}
			catch(Exception e2){}
		}

		CheckBoxPreference connectionPrefChoice = (CheckBoxPreference) findPreference(CAT_CONNECT_PREF_ON);
		
		// Listeners are attached after the list is built, so the setValue call in setUpDeviceList
		// does not reach the handler.
		connectionPrefChoice.setOnPreferenceChangeListener(mPrefChangesHandler);
		devListPref.setOnPreferenceChangeListener(mPrefChangesHandler);
		findPreference(CAT_SUPPORT_PREF_APPS).setOnPreferenceClickListener(mPrefChangesHandler);
		findPreference(CAT_SUPPORT_PREF_HELP).setOnPreferenceClickListener(mPrefChangesHandler);
		
		// Full screen is off unless it was saved as true.
		boolean fullScreen = prefs.getBoolean(CAT_ENHANCED_PREF_FULL_SCREEN, false);
		if (fullScreen)
			Util.updateFullscreenStatus(true, this);
	}
	
	// Finds the devices from the adapter list and formats them into a title and value to show
	int setUpDeviceList(ListPreference list) throws Exception {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		// Two parallel arrays: index i of strEntry is the text shown and index i of strEntryVal is
		// the value stored for that same device.
		CharSequence[] strEntry = new CharSequence[btAdapter.getBondedDevices().size()];
		CharSequence[] strEntryVal = new CharSequence[btAdapter.getBondedDevices().size()];

		int idx = 0;
	
		for (BluetoothDevice dev : btAdapter.getBondedDevices()) {
			// A device named "Laptop" appears as "LAPTOP", a newline, then its address, while its
			// stored value is the address alone.
			strEntry[idx] = dev.getName().toUpperCase() + "\n"
					+ dev.getAddress();
			strEntryVal[idx] = dev.getAddress();
			idx++;
		}

		// Is only available if a device is found
		if (idx == 0) {
			// With no bonded devices, entries are never set and both preferences are disabled; the
			// zero return tells onCreate not to re-enable them.
			list.setEnabled(false);
			((Preference) findPreference(CAT_CONNECT_PREF_CHOICE))
					.setEnabled(false);

		} else {
			list.setEntries(strEntry);
			list.setEntryValues(strEntryVal);
			// The saved address selects the matching entry, from which the title and summary below
			// are taken. With none saved, or one no longer paired, no entry matches and they keep
			// their defaults.
			String lastSelection = prefs.getString(SET_LAST_DEVICE_MAC,
					"please make a selection");
			list.setValue(lastSelection);

			// getEntry is null when the saved address matched no entry. Otherwise the title takes
			// the text before the newline, the upper-cased name, and the summary shows the
			// address.
			if (list.getEntry() != null) {
				String devName = list.getEntry().toString();
				String devMac = list.getValue();
				((Preference) findPreference(CAT_CONNECT_PREF_CHOICE))
						.setTitle(devName.toString().split("\n")[0]);
				((Preference) findPreference(CAT_CONNECT_PREF_CHOICE))
						.setSummary(devMac);
			}

		}
		// Returns the number of bonded devices listed, and zero when none are listed.
		return idx;
	}

	/**
	 * Acts as both the change and the click listener so one instance can be registered on every
	 * preference.
	 */
	class PrefChangesHandler implements Preference.OnPreferenceChangeListener,
			Preference.OnPreferenceClickListener {

		// Handles the different value changes from all the application preferences and displays the correct content
		public boolean onPreferenceChange(Preference pref, Object newVal) {
			// Returning false from onPreferenceChange rejects the new value, so any key not
			// matched below is not saved.
			boolean ret = false;

			if (pref.getKey().equals(CAT_CONNECT_PREF_ON)) {
					
				ListPreference devList = (ListPreference) UserPreferencesActivity.this
				.findPreference(CAT_CONNECT_PREF_DEV);
		Preference connectionPref = (Preference) UserPreferencesActivity.this
				.findPreference(CAT_CONNECT_PREF_CHOICE);
		
		// Exception is thrown if there are no available devices
		try {
			// An empty list, or entries that were never set (getEntries returns null and the next
			// line throws), both fall into the catch that disables the device controls.
			if(devList.getEntries().length == 0)
			{
				throw new Exception();
			}
			// For the checkbox newVal is a Boolean, so its string form converts back to the same
			// value; both controls follow the checkbox.
			devList.setEnabled(Boolean.valueOf(newVal.toString()));
			connectionPref.setEnabled(Boolean.valueOf(newVal.toString()));
		} 
		catch (Exception e) 
		{
					devList.setEnabled(false);
					connectionPref.setEnabled(false);
					// Restores the default title and summary from string resources, replacing any
					// device name shown earlier.
					connectionPref.setTitle(getResources().getString(R.string.pref_paired_device_title));
					connectionPref.setSummary(getResources().getString(R.string.pref_paired_device_summary));
		}
				// The checkbox change is accepted even when the catch ran, so its new state is
				// still saved.
				ret = true;

			} else if (pref.getKey().equals(CAT_CONNECT_PREF_DEV)) {
				try {
					ListPreference list = (ListPreference) pref;
					// The change listener runs before the list stores the new value, so the value
					// is set by hand to make getEntry return the newly picked device.
					list.setValue(String.valueOf(newVal));

					String devName = list.getEntry().toString();
					String devMac = list.getValue();
					((Preference) findPreference(CAT_CONNECT_PREF_CHOICE))
							.setTitle(devName.toString().split("\n")[0]);
					((Preference) findPreference(CAT_CONNECT_PREF_CHOICE))
							.setSummary(devMac);

					SharedPreferences.Editor editPrefs = prefs.edit();
					// The address is also copied to SET_LAST_DEVICE_MAC, the key setUpDeviceList
					// reads to restore the selection; commit writes it synchronously.
					editPrefs.putString(SET_LAST_DEVICE_MAC, devMac);

					editPrefs.commit();

				} catch (Exception e) {
				}
				ret = true;
			} else if (pref.getKey().equals(CAT_ENHANCED_PREF_KEY_AS_SLIDE_SWITCH)) {
				try {
										
					ListPreference list = (ListPreference) pref;
					// Sets the value first, as for the device list, then mirrors it into
					// SET_VOLUME_KEY_FUNCTION. Any failure is swallowed and the change is still
					// accepted.
					list.setValue(String.valueOf(newVal));
					String newSetting = list.getValue();
					
					SharedPreferences.Editor editPrefs = prefs.edit();
					editPrefs.putString(SET_VOLUME_KEY_FUNCTION, newSetting);
					
					editPrefs.commit();

				} catch (Exception e) {
				}
				ret = true;
			}

			return ret;
		}

		// Starts different activities based on the selection of the user
		@Override
		public boolean onPreferenceClick(Preference pref) {

			// Returning true reports the click as handled; only the last branch returns false.
			boolean sucess = true;
			// The keys are compared as literals that equal the CAT_* constants above.
			if(pref.getKey().equals("CAT_SUPPORT_PREF_APPS")||pref.getKey().equals("CAT_DONATE_PREF_PAY"))
			{
				Intent appMarketIntent = new Intent(Intent.ACTION_VIEW);
				// The market scheme opens a store search, and the default category lets a store
				// app resolve it.
				appMarketIntent.setData(Uri.parse("market://search?q=Sample Developer"));
				appMarketIntent.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(appMarketIntent);
			}
			else if(pref.getKey().equals("CAT_SUPPORT_PREF_HELP"))
			{
				Intent appMarketIntent = new Intent(Intent.ACTION_VIEW);
				// Opens the help page in a browser through the browsable category.
				appMarketIntent.setData(Uri.parse("http://project-home.example/"));
				appMarketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				startActivity(appMarketIntent);
			}
			else if(pref.getKey().equals("CAT_DONATE_PREF_EMAIL"))
			{
				Intent email = new Intent(Intent.ACTION_SEND);
				// Starts a send action with the recipient prefilled in EXTRA_EMAIL, so the user
				// picks an app to write the message.
				email.setType("plain/text");
				String[] to = {"developer@mail.example"};
				email.putExtra(Intent.EXTRA_EMAIL, to);
				email.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(email);
			}
			else
			{
				// The keyboard store page is opened, yet this branch, like any unmatched key,
				// returns false.
				if(pref.getKey().equals("CAT_SUPPORT_PREF_BUY_MOTION_KEYBOARD"))
				{
					Intent appMarketIntent = new Intent(Intent.ACTION_VIEW);
					appMarketIntent.setData(Uri.parse("https://market.android.com/details?id=com.example.keyboard"));
					startActivity(appMarketIntent);
				}
				sucess = false;
			}
			
			return sucess;
		}
	}

}
