/*
 * Checks TuningTable.getNearestNote, which returns a pair of note number and signed cents offset
 * for a frequency, using tables built by forReference for A4 = 440 Hz and A4 = 442 Hz.
 */
package net.zennedor.app.scarlettmusician.piano;

import static org.junit.Assert.assertEquals;

import androidx.core.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TuningTableTest {

    @Test
    public void aTableNoteIsInTuneNotNaN() {
        // Exact table frequencies must come back with zero cents: 440 Hz gives note 69, and
        // getFrequency(60) fed back gives note 60.
        TuningTable table = TuningTable.forReference(440f);
        Pair<Integer, Float> a4 = table.getNearestNote(440f);
        assertEquals(69, (int) a4.first);
        assertEquals(0f, a4.second, 0f);
        Pair<Integer, Float> c4 = table.getNearestNote(table.getFrequency(60));
        assertEquals(60, (int) c4.first);
        assertEquals(0f, c4.second, 0f);
    }

    @Test
    public void betweenNotesGivesNearestNoteAndSignedCents() {
        TuningTable table = TuningTable.forReference(442f);
        // 25 cents sharp and flat of A4 = 442 Hz; the table measures linearly in Hz, within ~1 cent.
        Pair<Integer, Float> sharp = table.getNearestNote((float) (442 * Math.pow(2, 25 / 1200.0)));
        assertEquals(69, (int) sharp.first);
        assertEquals(25f, sharp.second, 1f);
        Pair<Integer, Float> flat = table.getNearestNote((float) (442 * Math.pow(2, -25 / 1200.0)));
        assertEquals(69, (int) flat.first);
        assertEquals(-25f, flat.second, 1f);
        // 40 cents below C5 is nearer C5 than B4.
        Pair<Integer, Float> c5 = table.getNearestNote((float) (table.getFrequency(72) * Math.pow(2, -40 / 1200.0)));
        assertEquals(72, (int) c5.first);
        assertEquals(-40f, c5.second, 1f);
    }
}
