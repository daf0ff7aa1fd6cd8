/*
 * Robolectric tests for the sample helpers: mixing a clip into a bar buffer, decoding a raw
 * metronome clip to mono floats, and converting floats to PCM with two bytes per sample.
 */
package audiolib.sound.dsp.synth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.zennedor.app.scarlettmusician.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SampleUtilsTest {

    // A clip starting near the end of the bar is cut off there and clipped to [-1, 1].
    @Test
    public void mixStopsAtTheEndOfTheBar() {
        float[] bar = {0, 0, 0, 0, .8f};
        // Offset 3 leaves room for only two of the three samples: index 3 becomes 0 + .5, and
        // index 4 becomes .8 + .5 = 1.3, clipped to 1.
        SampleUtils.mixInto(new float[] {.5f, .5f, .5f}, bar, 3);
        assertArrayEquals(new float[] {0, 0, 0, .5f, 1f}, bar, 0f);
    }

    @Test
    public void rawClipDecodesToMonoFloats() {
        float[] clip = SampleUtils.getInstance().loadSamples(R.raw.sound_metronome_1_accent,
                RuntimeEnvironment.getApplication());
        // 0.03 s at 44100 Hz.
        assertEquals(1323, clip.length);
        float peak = 0;
        for (float s : clip) peak = Math.max(peak, Math.abs(s));
        assertTrue(peak > .5f && peak <= 1f);
    }

    @Test
    public void pcmIsLittleEndianAndClipped() {
        // 1.5 is clipped to 1 and becomes 32767 (ff 7f, low byte first); -1 becomes -32767 (01
        // 80); 0 gives 00 00.
        assertArrayEquals(new byte[] {(byte) 0xff, 0x7f, 0x01, (byte) 0x80, 0, 0},
                SampleUtils.toPcm(new float[] {1.5f, -1f, 0f}));
    }
}
