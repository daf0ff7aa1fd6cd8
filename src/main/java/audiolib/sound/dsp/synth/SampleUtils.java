package audiolib.sound.dsp.synth;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * Reads raw WAV clips into float samples and mixes them into a bar. Decoded clips are kept, so a
 * reconfigure does not decode the same three clips again.
 */
public class SampleUtils {
    private static SampleUtils instance;
    private final HashMap<Integer, float[]> cache = new HashMap<>();

    public static synchronized SampleUtils getInstance() {
        if (instance == null) {
            instance = new SampleUtils();
        }

        return instance;
    }

    /**
     * Decodes a 16-bit PCM WAV clip from res/raw into mono samples in [-1, 1]; several channels are
     * averaged. A clip that can't be read gives an empty array, so it adds nothing to a mix.
     */
    public synchronized float[] loadSamples(int resId, Context context) {
        float[] samples = cache.get(resId);

        if (samples != null) {
            return samples;
        }

        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;

            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }

            samples = decodeWav(out.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            samples = new float[0];
        }

        cache.put(resId, samples);
        return samples;
    }

    // Walks the RIFF chunks: "fmt " gives the channel count, "data" the 16-bit little-endian frames.
    private static float[] decodeWav(byte[] wav) {
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 1;
        buffer.position(12);

        while (buffer.remaining() >= 8) {
            String id = new String(wav, buffer.position(), 4, java.nio.charset.StandardCharsets.US_ASCII);
            buffer.position(buffer.position() + 4);
            int size = buffer.getInt();
            int start = buffer.position();

            if (id.equals("fmt ")) {
                channels = Math.max(1, buffer.getShort(start + 2));
            } else if (id.equals("data")) {
                int frames = Math.min(size, buffer.remaining()) / (2 * channels);
                float[] samples = new float[frames];

                for (int i = 0; i < frames; i++) {
                    float sum = 0;

                    for (int c = 0; c < channels; c++) {
                        sum += buffer.getShort(start + (i * channels + c) * 2) / 32768f;
                    }

                    samples[i] = sum / channels;
                }

                return samples;
            }

            // Chunks are padded to an even length.
            buffer.position(Math.min(wav.length, start + size + (size & 1)));
        }

        return new float[0];
    }

    /**
     * Adds src into dst from offset, held to [-1, 1]. The clip stops at the end of dst, so a clip
     * late in the bar is cut off rather than overrunning.
     */
    public static void mixInto(float[] src, float[] dst, int offset) {
        for (int i = 0; i < src.length && offset + i < dst.length; i++) {
            dst[offset + i] = Math.max(-1f, Math.min(1f, dst[offset + i] + src[i]));
        }
    }

    /**
     * Float samples to 16-bit little-endian PCM, two bytes per sample. Values beyond [-1, 1] are
     * clipped.
     */
    public static byte[] toPcm(float[] samples) {
        byte[] pcm = new byte[samples.length * 2];

        for (int i = 0; i < samples.length; i++) {
            short value = (short) (Math.max(-1f, Math.min(1f, samples[i])) * 32767);
            pcm[i * 2] = (byte) value;
            pcm[i * 2 + 1] = (byte) (value >> 8);
        }

        return pcm;
    }
}
