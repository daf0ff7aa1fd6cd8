package lib.android.common.audio;

/**
 * Builds mono buffers of a steady wave, made to be looped: each buffer holds a whole number of
 * periods, so its last sample runs straight on into its first and the loop does not click.
 */
public class WaveGenerator {

    private WaveGenerator() {
    }

    /**
     * Number of frames for about the given duration that holds a whole number of periods. The
     * period count is that of the duration (at least one), and the frames are rounded from it.
     */
    private static int frameCount(float frequency, double duration, int sampleRate) {
        long periods = periodCount(frequency, duration);
        return (int) Math.max(1, Math.round(periods * (double) sampleRate / frequency));
    }

    private static long periodCount(float frequency, double duration) {
        return Math.max(1, Math.round(duration * frequency));
    }

    /**
     * Position within the period of frame i, 0 up to 1. The frequency is nudged by at most half a
     * frame over the buffer, so that exactly `periods` periods fill `frames` frames.
     */
    private static double phase(int i, long periods, int frames) {
        return (double) ((i * periods) % frames) / frames;
    }

    /** Sine of amplitude 1, as floats in -1..1. */
    public static float[] sineFloat(float frequency, double duration, int sampleRate) {
        int frames = frameCount(frequency, duration, sampleRate);
        long periods = periodCount(frequency, duration);
        float[] samples = new float[frames];
        for (int i = 0; i < frames; i++) {
            samples[i] = (float) Math.sin(2.0 * Math.PI * phase(i, periods, frames));
        }
        return samples;
    }

    /** Square wave, +amplitude for the first half of each period and -amplitude for the second. */
    public static float[] squareFloat(float frequency, double duration, int sampleRate, float amplitude) {
        int frames = frameCount(frequency, duration, sampleRate);
        long periods = periodCount(frequency, duration);
        float[] samples = new float[frames];
        for (int i = 0; i < frames; i++) {
            samples[i] = phase(i, periods, frames) < 0.5 ? amplitude : -amplitude;
        }
        return samples;
    }

    /** sineFloat as 16-bit little-endian PCM, two bytes per frame. */
    public static byte[] sineBytes(float frequency, double duration, int sampleRate) {
        return toPcm16(sineFloat(frequency, duration, sampleRate));
    }

    /** squareFloat as 16-bit little-endian PCM, two bytes per frame. */
    public static byte[] squareBytes(float frequency, double duration, int sampleRate, float amplitude) {
        return toPcm16(squareFloat(frequency, duration, sampleRate, amplitude));
    }

    private static byte[] toPcm16(float[] samples) {
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            int value = Math.round(Math.max(-1f, Math.min(1f, samples[i])) * Short.MAX_VALUE);
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }
}
