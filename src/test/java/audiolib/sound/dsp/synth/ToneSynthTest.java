package audiolib.sound.dsp.synth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.FloatBuffer;

import org.junit.Test;

public class ToneSynthTest {

    // Lays out one beat the way MetronomeEngine.synthesizeFloat does (tone, rest, then tone + rest per
    // sub-beat) into a buffer of ceil(beat * rate): put throws if a piece rounded up overflows it.
    @Test
    public void beatPiecesNeverOverflowTheBarBuffer() {
        int rate = 44100;
        for (int tempo = 10; tempo <= 800; tempo += 13) {
            float beat = 1f / (tempo / 60f);
            for (int subs = 1; subs <= 12; subs++) {
                float sub = beat / subs;
                float tone = sub < 0.1f ? sub / 2 : 0.05f;
                FloatBuffer bar = FloatBuffer.allocate((int) Math.ceil(beat * rate));
                for (int x = 0; x < subs; x++) {
                    bar.put(ToneSynth.triangleTone(1500, tone, rate, 0f));
                    bar.put(ToneSynth.silence(sub - tone, rate));
                }
            }
        }
    }

    @Test
    public void tonesStayInRangeAndFadeFromSilence() {
        float[] sine = ToneSynth.sineTone(2200, 0.05f, 44100, .02f);
        float[] square = ToneSynth.squareTone(1800, 0.05f, 44100, 0f);
        assertEquals(2205, sine.length);
        assertEquals(0f, sine[0], 0f);
        assertEquals(0f, sine[sine.length - 1], 1e-3f);
        float peak = 0;
        for (float s : sine) peak = Math.max(peak, Math.abs(s));
        assertTrue(peak > .9f && peak <= 1f);
        // No fade: the square is at full level from the first frame.
        assertEquals(1f, square[0], 0f);
        assertEquals(2 * 2205, ToneSynth.silencePcm(0.05f, 44100).length);
    }
}
