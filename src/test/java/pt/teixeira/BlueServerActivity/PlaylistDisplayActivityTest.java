/*
 * Starts PlaylistDisplayActivity with a string list extra, then checks that the playlistData
 * ListView shows one row per string. It also checks that clicking a row finishes the activity with
 * RESULT_OK and the clicked position as an int extra.
 */
package pt.teixeira.BlueServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.teixeira.R;

@RunWith(RobolectricTestRunner.class)
public class PlaylistDisplayActivityTest {

	@Test
	public void showsTheGivenRowsAndReturnsTheIndexOfThePickedOne() {
		Intent intent = new Intent().putStringArrayListExtra(PlaylistDisplayActivity.EXTRA_PLAYLIST_DATA,
				new ArrayList<String>(Arrays.asList("1 | Intro", "2 | Song A", "3 | Song B")));
		// setup() takes the activity through create, start and resume, so its list is built before
		// findViewById reads it.
		PlaylistDisplayActivity activity = Robolectric.buildActivity(PlaylistDisplayActivity.class, intent).setup().get();

		ListView list = (ListView) activity.findViewById(R.id.playlistData);
		assertEquals(3, list.getCount());
		assertEquals("2 | Song A", ((TextView) list.getChildAt(1)).getText().toString());

		shadowOf(list).performItemClick(2);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The -1 default makes a missing extra fail, since the row clicked above is 2.
		assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra(PlaylistDisplayActivity.EXTRA_PLAYLIST_INDEX, -1));
	}
}
