/*
 * Static helpers that act as a user on a remote screen under Robolectric and read what a
 * BlueServerStandIn logged. connectFromMenu runs a whole device pick: the menu starts
 * DeviceListActivity for a result, that activity is built from the same intent, its first paired
 * row is clicked, and its result is handed back to the remote. touch and drag turn fractions of a
 * view's size into pixel MotionEvents, so the view must already be laid out.
 */
package pt.teixeira;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import blueserver.BlueServerStandIn;
import pt.teixeira.Bluetooth.DeviceListActivity;

/**
 * What a user does with a remote screen: connect from its menu, touch its controls.
 */
public final class RemoteDriver {

	private RemoteDriver() {
	}

	/** Menu Connect, then the first paired device in DeviceListActivity, whose result goes back */
	public static void connectFromMenu(Activity remote) {
		shadowOf(remote).clickMenuItem(R.id.menu_scan_devices);
		IntentForResult request = shadowOf(remote).getNextStartedActivityForResult();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
		// Row 0 is a device only if a server is paired first; with nothing paired it is the
		// placeholder row, and no OK result comes back.
		shadowOf((ListView) list.findViewById(pt.teixeira.Bluetooth.R.id.paired_devices)).performItemClick(0);
		// receiveResult delivers the list's result code and intent to the remote as the answer to
		// that request.
		shadowOf(remote).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** Touches the view at (x, y) of its size for the given time */
	public static void touch(View view, float x, float y, long holdMs) {
		long down = SystemClock.uptimeMillis();
		// On a view 200 pixels wide, an x of 0.5 becomes 100.
		x *= view.getWidth();
		y *= view.getHeight();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Both events keep the down time; the up event is stamped holdMs later, so a view that
		// times the press sees the full hold.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + holdMs, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger moved through the points (fractions of the view's size), then lifted */
	public static void drag(View view, float[][] points) {
		long time = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			// The first point is DOWN, the last is UP and the rest are MOVE, spaced 20 ms apart; a
			// single point gives only a DOWN.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, action,
					points[i][0] * view.getWidth(), points[i][1] * view.getHeight(), 0));
		}
	}

	/** The commands the server got that start with the given text */
	public static long count(BlueServerStandIn server, String command) {
		List<String> log = server.log();
		// Lines are matched by prefix, so a command that is a prefix of another also counts the
		// other's lines.
		return log.stream().filter(line -> line.startsWith(command)).count();
	}

	public static boolean received(BlueServerStandIn server, String command) {
		return count(server, command) > 0;
	}
}
