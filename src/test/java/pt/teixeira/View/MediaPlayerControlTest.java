/*
 * Shows a MediaPlayerControl as the content of a plain activity and records what its listener
 * reports, states in mStates and time changes in mTimeChanges. Taps and drags reach the
 * wheelControl view through RemoteDriver, as fractions of its size. @Before idles the looper so
 * the view is laid out first.
 */
package pt.teixeira.View;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pt.teixeira.RemoteDriver.drag;
import static pt.teixeira.RemoteDriver.touch;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerControlTest {

	private final List<Integer> mStates = new ArrayList<Integer>();
	private final List<Integer> mTimeChanges = new ArrayList<Integer>();
	private MediaPlayerControl mControl;
	private View mWheel;

	@Before
	public void showControl() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mControl = new MediaPlayerControl(activity);
		activity.setContentView(mControl);
		shadowOf(Looper.getMainLooper()).idle();
		mWheel = mControl.findViewById(R.id.wheelControl);
		mControl.setOnStateChangedListener(new MediaPlayerControl.OnStateChangedListener() {
			@Override
			public void onStateChanged(int newState) {
				mStates.add(newState);
			}

			@Override
			public void onTimeChanged(int value) {
				mTimeChanges.add(value);
			}
		});
	}

	@Test
	public void centreTapTogglesPlayAndPauseAndLongPressStops() {
		touch(mWheel, 0.5f, 0.5f, 50);
		touch(mWheel, 0.5f, 0.5f, 50);
		touch(mWheel, 0.5f, 0.5f, 50);
		// A 1000 ms hold slightly off centre is a long press. Taps toggle between 3 and 2, the
		// long press gives 1, and the next tap gives 3 again.
		touch(mWheel, 0.55f, 0.45f, 1000);
		touch(mWheel, 0.5f, 0.5f, 50);

		assertEquals(Arrays.asList(3, 2, 3, 1, 3), mStates);
		assertEquals("PLAYING", ((TextView) mControl.findViewById(R.id.stateInfoArea)).getText().toString());

		// setState changes the state without calling the listener, so the list stays at five
		// entries.
		mControl.setState(MediaPlayerControl.STATE_PAUSE);
		assertEquals(5, mStates.size());
		assertEquals(MediaPlayerControl.STATE_PAUSE, mControl.getState());
	}

	@Test
	public void turningTheWheelChangesTheTimeBySpeedAndDirection() {
		// The points go round the lower right quarter of the wheel, and the last point repeats, so
		// the closing UP adds no movement.
		float[][] quarterClockwise = { { 0.9f, 0.5f }, { 0.85f, 0.7f }, { 0.7f, 0.85f }, { 0.5f, 0.9f }, { 0.5f, 0.9f } };
		float[][] quarterBack = { { 0.5f, 0.9f }, { 0.7f, 0.85f }, { 0.85f, 0.7f }, { 0.9f, 0.5f }, { 0.9f, 0.5f } };
		float[][] nudge = { { 0.9f, 0.5f }, { 0.9f, 0.55f }, { 0.9f, 0.55f } };

		drag(mWheel, quarterClockwise);
		drag(mWheel, quarterBack);
		drag(mWheel, nudge);
		mControl.setScrollSpeed(MediaPlayerControl.SCROLL_SPEED_FAST);
		drag(mWheel, quarterClockwise);

		// A quarter turn gives 15 at normal speed and the same turn backwards gives -15, while the
		// nudge gives nothing. After SCROLL_SPEED_FAST the quarter turn gives 45, three times as
		// much, and turning reports no state change.
		assertEquals(Arrays.asList(15, -15, 45), mTimeChanges);
		assertEquals(0, mStates.size());
	}

	@Test
	public void currentTimeIsShownAsMinutesAndSeconds() {
		mControl.setCurrentTimeText(75);
		// 75 seconds shows as 01:15, minutes and seconds each in two digits.
		assertEquals("01:15", ((TextView) mControl.findViewById(R.id.chrono)).getText().toString());
	}
}
