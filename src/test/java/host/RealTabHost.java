package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets Android's TabHost run as it does on a device: see RealTabActivity. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
