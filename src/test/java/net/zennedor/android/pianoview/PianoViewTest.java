/*
 * Checks the MIDI numbers that PianoView reports to its key listener when a sub-key is tapped,
 * before and after the lowest octave changes. Taps go straight to the view's onTouchEvent. Each
 * callback is logged as "down n" or "up n" in call order.
 */
package net.zennedor.android.pianoview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import net.zennedor.app.scarlettmusician.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PianoViewTest {

    /**
     * Filled by the listener in hostPiano and compared whole at the end, so any extra or missing
     * callback fails.
     */
    private final List<String> events = new ArrayList<>();

    private PianoView hostPiano() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        // The theme is set before setup so the activity's views are created with it.
        activity.setTheme(R.style.ThemeScarlett);
        controller.setup();
        PianoView piano = new PianoView(activity);
        piano.setOnKeyPressedListener(new PianoView.KeyPressListener() {
            public void onKeyDown(int midi) { events.add("down " + midi); }
            public void onKeyUp(int midi) { events.add("up " + midi); }
        });
        activity.setContentView(piano);
        shadowOf(Looper.getMainLooper()).idle();
        return piano;
    }

    /** Presses and releases the middle of one sub-key, as PianoFragment passes touches on. */
    private void tap(PianoView piano, int keyId, int subKeyId) {
        Rect rect = new Rect();
        // The sub-key is found inside its key by id, and the event point is the exact centre of
        // its visible rectangle.
        piano.findViewById(keyId).findViewById(subKeyId).getGlobalVisibleRect(rect);
        long now = SystemClock.uptimeMillis();
        piano.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY(), 0));
        // The release comes 50 ms after the press at the same point, so each tap should log down
        // and then up for one note.
        piano.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, rect.exactCenterX(), rect.exactCenterY(), 0));
    }

    @Test
    public void keyReportsItsNoteForTheLowestOctaveAndAnotherOctaveShiftsIt() {
        PianoView piano = hostPiano();

        tap(piano, R.id.key_1, R.id.sub_key_1);   // C, lowest row, default octave 4
        tap(piano, R.id.key_2, R.id.sub_key_1);   // C#, a black key over the white ones
        piano.setLowestOctave(2);
        tap(piano, R.id.key_12, R.id.sub_key_3);  // B, top row: two octaves above the lowest

        // At octave 4, C is 12 × (4 + 1) = 60 and C# is 61. With the lowest octave set to 2, the
        // top row's B is in octave 4, which gives 12 × 5 + 11 = 71.
        assertEquals(List.of("down 60", "up 60", "down 61", "up 61", "down 71", "up 71"), events);
    }
}
