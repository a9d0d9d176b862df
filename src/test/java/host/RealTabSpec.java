package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets Android's TabHost.TabSpec run as it does on a device: see RealTabActivity. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
