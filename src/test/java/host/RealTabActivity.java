package host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Robolectric's own shadows fake tabs (a detached TabHost with no tabs). This empty shadow, with
 * RealTabHost and RealTabSpec, lets Android's tab code run as it does on a device.
 */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivityGroup {
}
