package lib.android.common.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaveGeneratorTest {

    @Test
    public void sineBufferHoldsWholePeriodsSoTheLoopRunsOn() {
        float frequency = 261.6256f; // C4: not a whole number of samples per period at 44100 Hz
        float[] s = WaveGenerator.sineFloat(frequency, 1.0, 44100);
        int n = s.length;
        assertEquals(44100, n, 100);
        // A sine obeys s[i] = 2cos(w) s[i-1] - s[i-2]; carried past the end it must give s[0].
        double w = 2 * Math.PI * frequency / 44100;
        assertEquals(s[0], 2 * Math.cos(w) * s[n - 1] - s[n - 2], 1e-3);
        assertEquals(0f, s[0], 1e-6f);
    }

    @Test
    public void squareBufferEndsOnAWholePeriod() {
        float[] s = WaveGenerator.squareFloat(466.1638f, 1.0, 44100, 0.8f);
        int rises = 0;
        for (int i = 1; i < s.length; i++) if (s[i - 1] < 0 && s[i] > 0) rises++;
        // 466 periods: 465 rises inside, the last one at the loop back to s[0].
        assertEquals(465, rises);
        assertEquals(0.8f, s[0], 0f);
        assertEquals(-0.8f, s[s.length - 1], 0f);
        byte[] pcm = WaveGenerator.squareBytes(466.1638f, 1.0, 44100, 0.8f);
        assertEquals(2 * s.length, pcm.length);
        assertTrue((pcm[0] & 0xFF | pcm[1] << 8) == Math.round(0.8f * 32767));
    }
}
