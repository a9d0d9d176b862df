/*
 * Drives BluePadActivity end to end against a server that is started and paired before each test
 * and stopped after it. Each test builds the pad from an intent, connects through the options
 * menu, and fires touch and click events at its views. It then polls the server's log, through
 * RemoteDriver's received and count, for the entries it expects. Timing rests on Waiting's pause
 * and waitFor, and on idling the main looper where the pad's handling is delayed. leave() destroys
 * any pad that is still alive before it stops the server.
 */
package pt.teixeira.BlueServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import blueserver.BlueServerStandIn;
import pt.teixeira.R;
import pt.teixeira.blueapps.BluePadLite.SplashScreen;

@RunWith(RobolectricTestRunner.class)
public class BluePadActivityTest {

	private BlueServerStandIn mServer;
	/**
	 * Stays null in tests that never call start(), and leave() relies on that to skip teardown for
	 * them.
	 */
	private ActivityController<BluePadActivity> mController;
	private BluePadActivity mPad;

	@Before
	public void startServer() {
		mServer = BlueServerStandIn.start();
		mServer.pairWithPhone();
	}

	@After
	public void leave() {
		// The isDestroyed check stops leave() from destroying again a pad that the test already
		// destroyed itself, as the first test does.
		if (mController != null && !mPad.isDestroyed())
			mController.pause().stop().destroy();
		mServer.stop();
	}

	private void start(Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, so findViewById works as
		// soon as this returns.
		mController = Robolectric.buildActivity(BluePadActivity.class, intent).setup();
		mPad = mController.get();
	}

	private void connect() {
		connectFromMenu(mPad);
		// connectFromMenu only starts the link, so this waits up to 5 s, under the label
		// "permission acknowledged", before any gesture is sent.
		waitFor("permission acknowledged", 5000, () -> received(mServer, "R******"));
	}

	private View view(int id) {
		return mPad.findViewById(id);
	}

	/**
	 * Sends DOWN at time "at" and UP 50 ms later at (50, 50), with the same down time, so the view
	 * sees one short press. Callers choose the times so they can space taps apart.
	 */
	private void tap(View view, long at) {
		view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 50, 50, 0));
	}

	@Test
	public void splashOpensThePadWhoseGesturesReachTheServer() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The splash hands over only after its own delay, so the test polls isFinishing instead of
		// checking right away.
		waitFor("the splash to hand over", 5000, splash::isFinishing);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(BluePadActivity.class.getName(), next.getComponent().getClassName());
		// The splash must pass 3 as EXTRA_APP_NAME, and the other tests build the pad with that
		// same value.
		assertEquals(3, next.getIntExtra("EXTRA_APP_NAME", 0));

		start(next);
		connect();
		assertTrue(received(mServer, "B+02***"));
		assertEquals("Blue Pad | " + mServer.name(), ((TextView) view(R.id.title_left_text)).getText().toString());

		// This is a drag path across mousePad. It is checked later only through a log line
		// starting "P-" that contains "pointer moved by".
		drag(view(R.id.mousePad), new float[][] { { 0.3f, 0.3f }, { 0.4f, 0.35f }, { 0.5f, 0.4f }, { 0.5f, 0.4f } });
		// First tap, followed by 400 ms of main-looper time. The two taps 150 ms apart that come
		// next must add one CL2**** and one more CL1****, which is why the counts below are
		// CL1**** 2 and CL2**** 1.
		long now = SystemClock.uptimeMillis();
		tap(view(R.id.mousePad), now);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		now = SystemClock.uptimeMillis();
		tap(view(R.id.mousePad), now);
		tap(view(R.id.mousePad), now + 150);
		view(R.id.rightButton).performClick();
		view(R.id.leftButton).performClick();
		// A 50 ms hold on the up arrow must send exactly one KU*****, like the 100 ms cancelled
		// press in heldArrowRepeatsUntilReleased.
		touch(view(R.id.arrowUp), 0.5f, 0.5f, 50);

		// The wait is for KU, the last command sent. The extra 1.5 s lets late entries arrive, so
		// the exact counts below would catch any extra one.
		waitFor("the pad's commands", 5000, () -> received(mServer, "KU"));
		pause(1500);
		List<String> log = mServer.log();
		// Movement is matched only by prefix and wording, never by exact amounts.
		assertTrue(log.toString(), log.stream().anyMatch(line -> line.startsWith("P-") && line.contains("pointer moved by ")));
		assertEquals(log.toString(), 2, count(mServer, "CL1****"));
		assertEquals(1, count(mServer, "CL2****"));
		assertEquals(1, count(mServer, "CR1****"));
		assertEquals(1, count(mServer, "KU*****"));
		assertTrue(log.contains("KU*****  arrow up key"));

		// Destroying the pad here must itself make the server log the disconnect entry. Because of
		// that, leave() skips its own teardown for this test.
		mController.pause().stop().destroy();
		waitFor("disconnect", 3000, () -> received(mServer, "B-02***"));
	}

	@Test
	public void splashLeftBeforeItsDelayOpensThePadOnlyOnceOnReturn() {
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();

		// The splash is paused straight after setup and left in the background for 2.5 s, past its
		// hand-over, and it must not start the pad during that time.
		splash.pause();
		pause(2500);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());

		// Resumed, paused and resumed again. getNextStartedActivity removes the start it returns,
		// so the second call returning null shows that two resumes still gave only one start.
		splash.resume().pause().resume();
		waitFor("the splash to hand over", 5000, splash.get()::isFinishing);
		// The extra 500 ms gives a duplicate start time to appear before the queue is read.
		pause(500);
		assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void padActionOfflineIsDroppedWithANotice() {
		// The pad is built but never connected, so the click below must be dropped.
		start(new Intent().putExtra("EXTRA_APP_NAME", 3));

		view(R.id.rightButton).performClick();

		// The not_connected toast must show, and after 300 ms the server's log must still be
		// empty.
		assertEquals(mPad.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		pause(300);
		assertTrue(mServer.log().isEmpty());
	}

	@Test
	public void heldArrowRepeatsUntilReleased() {
		start(new Intent().putExtra("EXTRA_APP_NAME", 3));
		connect();
		ImageView left = (ImageView) view(R.id.arrowLeft);
		// Both events share this down time, which is how MotionEvent ties them into one gesture.
		long down = SystemClock.uptimeMillis();

		left.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// getCreatedFromResId tells which resource the current drawable came from: orange while
		// pressed, white again after release.
		assertEquals(R.drawable.my_icon_arrow_l_orange, shadowOf(left.getDrawable()).getCreatedFromResId());
		// A hold of 1.6 s, from which at least four KL***** entries are expected below.
		pause(1600);
		left.dispatchTouchEvent(MotionEvent.obtain(down, down + 1600, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(R.drawable.my_icon_arrow_l_white, shadowOf(left.getDrawable()).getCreatedFromResId());

		// The count is taken 300 ms after release. A further second must add nothing, which shows
		// the repeat ended on release.
		pause(300);
		long held = count(mServer, "KL*****");
		assertTrue(held >= 4);
		pause(1000);
		assertEquals(held, count(mServer, "KL*****"));

		// a touch that the system cancels ends like a release
		ImageView downArrow = (ImageView) view(R.id.arrowDown);
		down = SystemClock.uptimeMillis();
		downArrow.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// An ACTION_CANCEL 100 ms after the press.
		downArrow.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		assertEquals(R.drawable.my_icon_arrow_d_white, shadowOf(downArrow.getDrawable()).getCreatedFromResId());
		pause(1500);
		// The cancelled press sent exactly one KD***** and nothing followed it.
		assertEquals(1, count(mServer, "KD*****"));
	}
}
