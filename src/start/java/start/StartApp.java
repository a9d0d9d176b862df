/*
 * Runs the Session class through JUnitCore so that Robolectric can host the app. The command-line
 * activity name and app type reach Session as system properties. Session starts the
 * BlueServerStandIn and pairs it, then builds either the launcher activity followed by whatever
 * that one started, or the named activity with its app type. After waiting it prints the visible
 * texts and the server's log and writes a PNG. main turns the JUnit result into the exit code.
 */
package start;

import static org.robolectric.Shadows.shadowOf;
import static pt.teixeira.Waiting.pause;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import blueserver.BlueServerStandIn;
import pt.teixeira.BlueServer;

/**
 * Starts the app in Robolectric the way Android would, with the Blue Server stand-in attached,
 * Bluetooth on and the stand-in's PC paired. With no argument it starts the launcher, lets the
 * splash's 2 s pass and starts the activity the splash asked for; given an activity (its class
 * name, with or without its package) and an app type, it starts that one, as `am start` would.
 * It prints what the screen shows and the stand-in's log, saves a PNG of the screen under
 * target/, and ends. It is not a test.
 *
 *     mvn -q process-test-classes exec:java -Dexec.mainClass=start.StartApp -Dexec.classpathScope=test [-Dexec.args="BluePlayerActivity 7"]
 */
public class StartApp {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		if (args.length > 0)
			System.setProperty("start.activity", args[0]);
		if (args.length > 1)
			System.setProperty("start.appType", args[1]);
		// The run happens in this process; the stack trace of any failure goes to stderr.
		Result result = JUnitCore.runClasses(Session.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		// Robolectric's main thread never ends by itself
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** One run of the app, hosted by Robolectric */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Session {

		@Test
		public void run() throws Exception {
			BlueServerStandIn server = BlueServerStandIn.start();
			server.pairWithPhone();
			Context context = RuntimeEnvironment.getApplication();

			Intent intent;
			String name = System.getProperty("start.activity");
			if (name == null) {
				Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				// setup() takes the activity through create, start, resume and making it visible.
				Activity splash = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
				print(splash);
				pause(2500);
				// If the splash has started nothing by now, intent is null and building the next
				// activity fails.
				intent = shadowOf(splash).getNextStartedActivity();
			} else {
				intent = new Intent().setClassName(context, activityName(context, name));
				// The app type defaults to "0" when only the activity is given. A non-numeric
				// value throws NumberFormatException and fails the run.
				intent.putExtra(BlueServer.EXTRA_APP_NAME, Integer.parseInt(System.getProperty("start.appType", "0")));
			}
			Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
			pause(1000);

			print(activity);
			System.out.println("== Blue Server stand-in's log");
			for (String line : server.log())
				System.out.println(line);
			saveScreen(activity);
		}

		@SuppressWarnings("unchecked")
		private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
			// The class comes from the intent's component, so only explicit intents can be started
			// here.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		}

		/** The manifest's activity with that name, or whose class has that simple name */
		private static String activityName(Context context, String name) throws Exception {
			ActivityInfo[] activities = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo activity : activities)
				if (activity.name.equals(name) || activity.name.endsWith("." + name))
					return activity.name;
			throw new IllegalArgumentException("no activity " + name + " in the manifest");
		}

		/** The screen's visible texts, title bar included, then any dialog on top */
		private static void print(Activity activity) {
			System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
			printTexts(activity.getWindow().getDecorView());
			// Dialogs listed here may since have been dismissed; isShowing skips those no longer
			// on screen.
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog.isShowing()) {
					System.out.println("== dialog:");
					printTexts(dialog.getWindow().getDecorView());
				}
		}

		private static void printTexts(View view) {
			// An invisible or gone view hides its whole subtree, so the recursion stops there.
			if (view.getVisibility() != View.VISIBLE)
				return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				System.out.println("  " + ((TextView) view).getText());
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					printTexts(((ViewGroup) view).getChildAt(i));
		}

		private static void saveScreen(Activity activity) throws Exception {
			View screen = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size. createBitmap throws on a zero width
			// or height, so the screen must have been laid out by setup().
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The file goes into target/ relative to the working directory, which has to exist.
			// There is one file per activity class, overwritten on each run.
			File png = new File("target", "screen-" + activity.getClass().getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== screen saved to " + png.getPath());
		}
	}
}
