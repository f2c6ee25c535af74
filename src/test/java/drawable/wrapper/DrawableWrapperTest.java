/*
 * Checks that an empty anonymous subclass of DrawableWrapper passes bounds, level, state, alpha,
 * tint, hotspot and visibility on to the drawable it wraps. It also checks that invalidate and
 * schedule calls from the wrapped drawable reach the wrapper's callback naming the wrapper. It
 * then swaps in another drawable and expects the old one to stop reaching the host.
 */
package drawable.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawableWrapperTest {
    /** Keeps the tint and hotspot that reach it. */
    static final class Inner extends ColorDrawable {
        /**
         * Filled only by the overrides below, which store the values instead of calling super, so
         * each assertion sees exactly what the wrapper forwarded.
         */
        ColorStateList tint;
        float hotspotX;
        Rect hotspotBounds;

        Inner() {
            super(Color.BLUE);
        }

        @Override
        public void setTintList(ColorStateList tint) {
            this.tint = tint;
        }

        @Override
        public void setHotspot(float x, float y) {
            hotspotX = x;
        }

        @Override
        public void setHotspotBounds(int left, int top, int right, int bottom) {
            hotspotBounds = new Rect(left, top, right, bottom);
        }
    }

    /** The host's side: records each call with the drawable it names. */
    static final class Host implements Drawable.Callback {
        /**
         * Kept as parallel lists: the entry at each index of who is the drawable named by the call
         * at the same index.
         */
        final List<String> calls = new ArrayList<>();
        final List<Drawable> who = new ArrayList<>();

        @Override
        public void invalidateDrawable(Drawable d) {
            calls.add("invalidate");
            who.add(d);
        }

        @Override
        public void scheduleDrawable(Drawable d, Runnable what, long when) {
            calls.add("schedule");
            who.add(d);
        }

        @Override
        public void unscheduleDrawable(Drawable d, Runnable what) {
            calls.add("unschedule");
            who.add(d);
        }
    }

    @Test
    public void subclassForwardsStateAndRelaysCallbacks() {
        Inner inner = new Inner();
        // The subclass overrides nothing, so every assertion tests the forwarding DrawableWrapper
        // gives its subclasses as inherited.
        DrawableWrapper wrapper = new DrawableWrapper(inner) {
        };
        wrapper.setBounds(1, 2, 30, 40);
        wrapper.setLevel(5000);
        int[] pressed = {android.R.attr.state_pressed};
        wrapper.setState(pressed);
        wrapper.setAlpha(128);
        // The int color reaches Inner as a ColorStateList, so it is read back through
        // getDefaultColor.
        wrapper.setTint(Color.RED);
        wrapper.setHotspot(7f, 8f);
        wrapper.setHotspotBounds(0, 0, 10, 10);

        assertEquals(new Rect(1, 2, 30, 40), inner.getBounds());
        assertEquals(5000, inner.getLevel());
        assertArrayEquals(pressed, inner.getState());
        assertEquals(128, inner.getAlpha());
        assertEquals(Color.RED, inner.tint.getDefaultColor());
        assertEquals(7f, inner.hotspotX, 0f);
        assertEquals(new Rect(0, 0, 10, 10), inner.hotspotBounds);
        // Visibility is checked after the other state because hiding is forwarded like the other
        // calls; the second argument asks for no restart.
        wrapper.setVisible(false, false);
        assertFalse(inner.isVisible());

        Host host = new Host();
        // Only the wrapper gets the host; the inner drawable's calls reach the host only through
        // the wrapper.
        wrapper.setCallback(host);
        Runnable tick = () -> { };
        inner.invalidateSelf();
        inner.scheduleSelf(tick, 5);
        inner.unscheduleSelf(tick);
        assertEquals(List.of("invalidate", "schedule", "unschedule"), host.calls);
        // Each relayed call names the wrapper, not inner, so the host sees only the drawable it
        // attached to.
        assertEquals(List.of(wrapper, wrapper, wrapper), host.who);

        // Replacing the wrapped drawable must clear the old one's callback; otherwise inner would
        // still reach the host and the call count would grow past 3.
        wrapper.setWrapped(new ColorDrawable());
        assertNull(inner.getCallback());
        inner.invalidateSelf();
        assertEquals(3, host.calls.size());
    }
}
