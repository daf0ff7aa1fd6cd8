/*
 * Checks that FluteView colours each key by its fingering digit, keeps two keys flashing in
 * opposite colours, and rejects a fingering of the wrong length. The view sits at a fixed 800 by
 * 200 px in a Robolectric activity. Its colours are read back by drawing it into a Canvas that
 * only records circles.
 */
package net.zennedor.android.keyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FluteViewTest {

    /** Draws the flute and names the colour of each finger-hole key, keyed by its x (800 px wide). */
    private static Map<Integer, String> holeColours(FluteView flute) {
        // Circles are keyed by rounded centre x, so a later circle at the same x replaces an
        // earlier one.
        Map<Integer, String> colours = new HashMap<>();
        flute.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                String name = "?";
                // A colour is recognised by comparing the paint's filter with a new SRC_IN filter
                // of each colour. Any other filter is recorded as "?".
                if (new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN).equals(paint.getColorFilter()))
                    name = "on";
                else if (new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN).equals(paint.getColorFilter()))
                    name = "off";
                else if (new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN).equals(paint.getColorFilter()))
                    name = "half";
                colours.put(Math.round(cx), name);
            }
        });
        return colours;
    }

    @Test
    public void fingeringClosesOpensHalfClosesAndFlashesKeys() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Created as ReferenceFingeringFragment does, by reflection with a Context.
        FluteView flute = FluteView.class.getConstructor(android.content.Context.class).newInstance(activity);
        flute.setColour(Color.RED, Color.GREEN, Color.BLUE);
        // The fixed 800 px width is what puts the holes at the x positions checked below, and
        // idling runs the pending layout.
        activity.setContentView(flute, new FrameLayout.LayoutParams(800, 200));
        shadowOf(Looper.getMainLooper()).idle();

        // Finger holes are keys 0, 2, 4, 8, 10 and 12, at x 50, 150, 250, 400, 500 and 600.
        flute.setFingering("100040002030000000");
        // By key index, key 0 is '1' and shows the closed colour, key 2 is '0' and shows open, and
        // key 4 is '4' and shows half. Keys 8 and 10 hold '2' and '3'.
        Map<Integer, String> first = holeColours(flute);
        assertEquals("on", first.get(50));
        assertEquals("off", first.get(150));
        assertEquals("half", first.get(250));
        // The two trill phases always show opposite colours...
        assertNotEquals(first.get(400), first.get(500));

        // ...and swap when the Flasher ticks (every 500 ms).
        Map<Integer, String> later = first;
        // Polls with real sleeps, at most 40 times 50 ms, and stops as soon as the key at x 400
        // changes colour.
        for (int i = 0; i < 40 && later.get(400).equals(first.get(400)); i++) {
            Thread.sleep(50);
            later = holeColours(flute);
        }
        assertEquals(first.get(500), later.get(400));
        assertEquals(first.get(400), later.get(500));
        assertEquals("on", later.get(50));

        // Seventeen digits instead of eighteen must throw.
        assertThrows(IllegalArgumentException.class, () -> flute.setFingering("10004000203000000"));
    }
}
