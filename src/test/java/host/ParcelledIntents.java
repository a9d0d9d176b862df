/*
 * Shadows Instrumentation so that every activity start sends the intent through a Parcel first.
 * The started activity then gets a rebuilt copy instead of the caller's own Intent object.
 */
package host;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * On Android an activity's intent reaches the system as a parcel, so the started activity gets a
 * copy of its extras. Robolectric keeps the very object; this shadow hands it on parcelled, as
 * Android does.
 */
@Implements(Instrumentation.class)
public class ParcelledIntents extends ShadowInstrumentation {

	@Implementation
	@Override
	protected ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
			Intent intent, int requestCode, Bundle options) {
		// Parcel.obtain takes a parcel from a pool, and the finally block hands it back with
		// recycle even if writing or rebuilding throws.
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			// This rewind is required because writeToParcel leaves the position at the end, and
			// createFromParcel reads from the current position.
			parcel.setDataPosition(0);
			// Robolectric receives the rebuilt Intent, so later changes to the caller's extras
			// don't show in the started activity.
			return super.execStartActivity(who, contextThread, token, target, Intent.CREATOR.createFromParcel(parcel),
					requestCode, options);
		} finally {
			parcel.recycle();
		}
	}
}
