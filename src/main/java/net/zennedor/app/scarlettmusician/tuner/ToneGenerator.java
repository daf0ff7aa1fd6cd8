package net.zennedor.app.scarlettmusician.tuner;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;

import lib.android.common.audio.WaveGenerator;

// plays single tones
class ToneGenerator {
    public enum Waveform {
        SINE, SQUARE
    }

    private int sampleRate;
    private AudioTrack track;
    private Boolean playing;
    private Handler handler;
    private float currentVolume;
    private Runnable fadeRunnable;

    ToneGenerator(int sampleRate) {
        playing = false;
        // A Handler built with no Looper binds to the current thread's looper, so this constructor
        // must run on a looper thread.
        handler = new Handler();
        currentVolume = 0f;
        this.sampleRate = sampleRate;
    }

    private void fadeOut() {
        // stores current vol to fade from this level
        final float startVolume = currentVolume;
        // Cancels any running fade so that two runnables never step the volume at the same time.
        if(fadeRunnable != null)
            handler.removeCallbacks(fadeRunnable);

        fadeRunnable = new Runnable() {
            // 100 steps of 5 ms each. With startVolume 1.0, the first step gives 0.99 and the
            // volume reaches 0 at 0 ms.
            private float remainingMilliseconds = 500;
            private float volume = 0f;

            @Override
            public void run() {
                // 5 ms intervals to 500ms
                remainingMilliseconds -= 5;
                // A linear ramp from startVolume down to 0. With startVolume 0.8 and 250 ms
                // remaining, the volume is 0.4.
                volume = (remainingMilliseconds / 500f) * startVolume;
                applyVolume(volume);
                currentVolume = volume;

                if (remainingMilliseconds > 0f) {
                    handler.postDelayed(this, 5);
                } else {
                    // fade complete
                    //noinspection ConstantConditions
                    track.stop();
                    // The track is released at the end of the fade, so the next start builds a new
                    // one in initTrack.
                    releaseTrack();
                }
            }
        };

        handler.postDelayed(fadeRunnable, 5);
    }

    private void initTrack() {
        // track already exists so return
        if (track != null)
            return;

        // track will be initialised, not playing anymore
        playing = false;

        // API 21 and up support float pcm
        //noinspection deprecation
        int format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? AudioFormat.ENCODING_PCM_FLOAT : AudioFormat.ENCODING_PCM_16BIT;

        // build track
        int bufSize = sampleRate * 72;
        try {
            // The static buffer size is sampleRate * 72 bytes, for example 3,175,200 bytes at
            // 44100 Hz. In MODE_STATIC, the wave is written once and then looped.
            track = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    format,
                    bufSize,
                    AudioTrack.MODE_STATIC);

            // mute output
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                track.setVolume(0f);
            else
                track.setStereoVolume(0f, 0f);

            track.flush();
        } catch(Exception exc) {
            // track creation can fail, log and carry on
            exc.printStackTrace();
        }
        // A track the device refused (for example its static buffer) is not kept, so start() plays
        // nothing instead of using it.
        if (track != null && track.getState() == AudioTrack.STATE_UNINITIALIZED) {
            track.release();
            track = null;
        }
    }

    private void releaseTrack() {
        // Requires a non-null track, and is only called once a fade-out completes.
        track.release();
        track = null;
    }

    private void fadeIn() {
        // store for reference
        final float startVolume = currentVolume;
        // Fade-in covers only the distance left to full volume. From 0.3 the range is 0.7, so the
        // volume is 0.65 at 250 ms.
        final float volumeRange = 1f - startVolume;
        //noinspection ConstantConditions
        track.play();

        if(fadeRunnable != null)
            handler.removeCallbacks(fadeRunnable);

        fadeRunnable = new Runnable() {
            // timer
            private float elapsedMilliseconds = 0f;
            private float volume = 0f;

            @Override
            public void run() {
                // 5ms intervals to 500ms
                elapsedMilliseconds += 5f;
                volume = startVolume + ((elapsedMilliseconds / 500f) * volumeRange);
                applyVolume(volume);
                currentVolume = volume;

                // The last step lands at exactly 500 ms, which gives a volume of exactly 1.
                if (elapsedMilliseconds < 500f)
                    handler.postDelayed(this, 5);
            }
        };

        handler.postDelayed(fadeRunnable, 5);
    }

    void start(float frequency, Waveform type) {
        // already playing
        if (playing)
            return;

        // refresh track if needed
        initTrack();

        // no track could be built, so there is nothing to play
        if (track == null)
            return;

        // A fade-out may still be playing the track. It is stopped and flushed first, as in
        // updateWaveform, since a playing track takes no new loop points.
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            track.stop();
            track.flush();
        }

        // write samples of specified frequency
        writeSamples(frequency, type);

        // fade can begin
        fadeIn();

        playing = true;
    }

    void stop() {
        if (!playing)
            return;

        // fade out. track will be stopped and released when fade is over
        fadeOut();

        // playing turns false at once while the fade-out goes on. A start() during the fade reuses
        // the live track, and its fadeIn cancels the fade-out runnable before the track is
        // released.
        playing = false;
    }

    private float[] generateFloatSamples(float frequency, Waveform type) {
        switch (type) {
            case SINE:
                return WaveGenerator.sineFloat(frequency, 1.0, sampleRate);
            case SQUARE:
                return WaveGenerator.squareFloat(frequency, 1.0, sampleRate, 0.8f);
            default:
                throw new IllegalArgumentException();
        }
    }

    void updateWaveform(float frequency, Waveform type) {
        // if already playing, stop only current wave then resume, rather than stopping outright
        if(playing) {
            // no fade, simply stop
            //noinspection ConstantConditions
            track.stop();
            // The track is stopped and flushed before the rewrite, so the new wave starts at
            // position 0 with no old samples left.
            track.flush(); // clear buffers
            writeSamples(frequency, type); // rewrite current buffer to update the wave freq/type and reset to position 0
            track.play();
        } else
            start(frequency, type);
    }

    /**
     * Requires a non-null track.
     */
    private void applyVolume(float volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            track.setVolume(volume);
        else
            //noinspection deprecation
            track.setStereoVolume(volume, volume);
    }

    private byte[] generateByteSamples(float frequency, Waveform type) {
        switch (type) {
            case SINE:
                return WaveGenerator.sineBytes(frequency, 1.0, sampleRate);
            case SQUARE:
                return WaveGenerator.squareBytes(frequency, 1.0, sampleRate, 0.8f);
            default:
                throw new IllegalArgumentException();
        }
    }

    private void writeSamples(float frequency, Waveform type) {
        // supports pcm_float if newer api version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // write samples
            float[] samples = generateFloatSamples(frequency, type);
            //noinspection ConstantConditions
            track.write(samples, 0, samples.length, AudioTrack.WRITE_BLOCKING);
            // Loop points are counted in frames. A mono float track has one sample per frame, and
            // a loop count of -1 repeats forever.
            track.setLoopPoints(0, samples.length, -1);
        } else {
            // write 16 bit pcm as bytes
            byte[] samples = generateByteSamples(frequency, type);
            //noinspection ConstantConditions,deprecation
            track.write(samples, 0, samples.length);
            // 16-bit mono uses 2 bytes per frame, so 882 bytes make 441 frames.
            track.setLoopPoints(0, samples.length / 2, -1);
        }
    }

    Boolean isPlaying() {
        return playing;
    }
}
