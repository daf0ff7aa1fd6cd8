package audiolib.sound.dsp.synth;

/**
 * Builds short mono tones and silences as samples in [-1, 1]. Every piece is (int) (seconds * sampleRate)
 * frames long, truncated and never rounded up, so pieces laid end to end never outgrow a buffer sized for
 * their total time.
 */
public class ToneSynth {

    /**
     * A sine tone. fade is the length in seconds of a linear fade in and of a fade out, which keeps the
     * ends free of clicks. For example, 0.02 s at 44100 Hz ramps over 882 frames at each end.
     */
    public static float[] sineTone(float freq, float seconds, int sampleRate, float fade) {
        float[] samples = new float[frames(seconds, sampleRate)];

        for (int i = 0; i < samples.length; i++) {
            samples[i] = (float) Math.sin(2 * Math.PI * phase(freq, i, sampleRate));
        }

        applyFade(samples, fade, sampleRate);
        return samples;
    }

    /**
     * A square tone: +1 for the first half of each cycle, -1 for the second.
     */
    public static float[] squareTone(float freq, float seconds, int sampleRate, float fade) {
        float[] samples = new float[frames(seconds, sampleRate)];

        for (int i = 0; i < samples.length; i++) {
            samples[i] = phase(freq, i, sampleRate) < .5 ? 1f : -1f;
        }

        applyFade(samples, fade, sampleRate);
        return samples;
    }

    /**
     * A triangle tone, starting at 0 and rising to +1 at a quarter cycle, down to -1 at three quarters.
     */
    public static float[] triangleTone(float freq, float seconds, int sampleRate, float fade) {
        float[] samples = new float[frames(seconds, sampleRate)];

        for (int i = 0; i < samples.length; i++) {
            double p = phase(freq, i, sampleRate);

            if (p < .25) {
                samples[i] = (float) (4 * p);
            } else if (p < .75) {
                samples[i] = (float) (2 - 4 * p);
            } else {
                samples[i] = (float) (4 * p - 4);
            }
        }

        applyFade(samples, fade, sampleRate);
        return samples;
    }

    public static float[] silence(float seconds, int sampleRate) {
        return new float[frames(seconds, sampleRate)];
    }

    /**
     * 16-bit mono silence: two zero bytes per frame.
     */
    public static byte[] silencePcm(float seconds, int sampleRate) {
        return new byte[frames(seconds, sampleRate) * 2];
    }

    private static int frames(float seconds, int sampleRate) {
        return (int) (seconds * sampleRate);
    }

    // Position within the current cycle, from 0 up to (not including) 1.
    private static double phase(float freq, int frame, int sampleRate) {
        double cycles = (double) freq * frame / sampleRate;
        return cycles - Math.floor(cycles);
    }

    // A fade longer than half the tone is cut to half, so the fade in and fade out never overlap.
    private static void applyFade(float[] samples, float fade, int sampleRate) {
        int length = Math.min(frames(fade, sampleRate), samples.length / 2);

        for (int i = 0; i < length; i++) {
            float gain = (float) i / length;
            samples[i] *= gain;
            samples[samples.length - 1 - i] *= gain;
        }
    }
}
