package host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadow keeps a displayed-child count of its own, which the real showNext()
 * never updates, so a TextSwitcher shows the wrong child. This empty shadow lets Android's code
 * run as it does on a device.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
