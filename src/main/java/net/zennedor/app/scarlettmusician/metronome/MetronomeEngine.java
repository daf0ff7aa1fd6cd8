/*
 * Renders a whole bar of metronome clicks into one sample array and plays it in a loop on a static
 * AudioTrack. The constructor or reconfigure builds the samples from the beats, tempo and sound
 * type, as 32-bit floats on Lollipop and later or as 16-bit PCM before it, and works out how many
 * frames one beat lasts. restart builds a fresh track and loads the samples. playFromBeat then
 * rewrites them, moves the play head to a beat, loops the whole array and reports each beat to the
 * BeatListener through periodic position notifications. The stored volume carries the muted state
 * across track rebuilds.
 */
package net.zennedor.app.scarlettmusician.metronome;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import audiolib.sound.dsp.synth.SampleUtils;
import audiolib.sound.dsp.synth.ToneSynth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import net.zennedor.app.scarlettmusician.R;

public class MetronomeEngine {
    /**
     * playFromBeat and its callback call this without a null check, so it must be set before
     * playback starts.
     */
    private BeatListener positionListener;
    private AudioTrack audioTrack;
    /**
     * Only one of floatSamples and pcmSamples is filled, chosen by SDK level, and the other stays
     * null.
     */
    private float[] floatSamples;
    private byte[] pcmSamples;
    /**
     * Number of beats in the bar; reconfigure sets it, and it is used to wrap reported positions.
     */
    private int beatCount;
    private Context context;
    /**
     * Frames per beat: 120 bpm at 44100 Hz gives round(0.5 * 44100) = 22050, one frame per sample
     * since the track is mono.
     */
    private int frameInterval;
    private int sampleRate;
    private Boolean playing = false;
    private Boolean muted;
    /**
     * Kept so that a rebuilt track gets the same level; mute sets it to 0 and unmute to 1.
     */
    private float volume;

    MetronomeEngine(
            int sampleRate,
            float accentFreq,
            float beatFreq,
            float subFreq,
            float toneDuration,
            int tempo,
            ArrayList<BeatObject> beats,
            Context context,
            int soundType) {

        this.context = context;
        this.sampleRate = sampleRate;
        // Seconds per beat, that is 60 / tempo, so tempo 90 gives about 0.667 s.
        float beatInterval = 1f / (tempo / 60f);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            floatSamples = buildFloatSamples(accentFreq, beatFreq, subFreq, toneDuration, beatInterval, beats, soundType);
        } else {
            pcmSamples = buildPcmSamples(accentFreq, beatFreq, subFreq, toneDuration, beatInterval, beats, soundType);
        }

        frameInterval = Math.round(beatInterval * sampleRate);

        muted = false;
        volume = 1;
    }

    /**
     * Drops any old track and clears playing, because the new track has not started yet. If the
     * constructor throws, audioTrack stays null, which restart and isTrackReady check for.
     */
    private void recreateTrack() {
        playing = false;

        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }

        int encoding;
        int buffer;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            encoding = AudioFormat.ENCODING_PCM_FLOAT;
            // In static mode the buffer size caps how much sound the track holds, so a whole bar
            // of samples has to fit in it.
            buffer = sampleRate * 96 * 4;
        } else {
            encoding = AudioFormat.ENCODING_PCM_16BIT;
            buffer = sampleRate * 96 * 4;
        }

        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, encoding, buffer, AudioTrack.MODE_STATIC);

            // Applies the stored volume so that a muted engine stays silent on the new track.
            setTrackVolume(volume, audioTrack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the whole bar into the static track. restart and playFromBeat call this on a new or
     * stopped track.
     */
    private void writeSamples() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.write(floatSamples, 0, floatSamples.length, AudioTrack.WRITE_BLOCKING);
        } else {
            audioTrack.write(pcmSamples, 0, pcmSamples.length);
        }
    }

    public Boolean getPlaying() {
        return playing;
    }

    /**
     * Records the state even with no track, so the next recreateTrack applies volume 0.
     */
    public void mute() {
        muted = true;
        volume = 0;

        if (audioTrack == null)
            return;

        setTrackVolume(0, audioTrack);
    }

    /**
     * Stops playback and detaches the listener so no more beats are reported, then frees the
     * track; since audioTrack becomes null, a second call does nothing.
     */
    public void release() {
        if (audioTrack == null)
            return;

        stop();

        audioTrack.setPlaybackPositionUpdateListener(null);
        audioTrack.flush();
        audioTrack.release();
        audioTrack = null;
    }

    /**
     * Only a track this engine marked as playing is stopped, so calling stop before any
     * playFromBeat does nothing.
     */
    public void stop() {
        if (playing) {
            playing = false;
            audioTrack.stop();
        }
    }

    public void unmute() {
        muted = false;
        volume = 1;

        if (audioTrack == null)
            return;

        setTrackVolume(1, audioTrack);
    }

    /**
     * Each restart builds a new track and then loads the current samples into it. If the track
     * cannot be built, nothing is loaded and isTrackReady stays false.
     */
    public void restart() {
        recreateTrack();
        if (audioTrack == null)
            return;

        audioTrack.flush();
        writeSamples();
    }

    /**
     * playFromBeat and the periodic callback both return early when this is false.
     */
    public boolean isTrackReady() {
        return (audioTrack != null) && (audioTrack.getState() == AudioTrack.STATE_INITIALIZED);
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Types 3 to 9 only pick an accent, beat and sub-beat clip for mixSamples, so the frequencies
     * and toneDuration affect types 0 to 2 alone.
     */
    private float[] buildFloatSamples(
            float accentFreq,
            float beatFreq,
            float subFreq,
            float toneDuration,
            float beatDuration,
            ArrayList<BeatObject> beats,
            int soundType) {

        // Sound types 0 to 2 are synthesized tones and 3 to 9 are mixed from raw clips. Any other
        // value returns null.
        switch (soundType) {
            case 0:
            case 1:
            case 2:
                return synthesizeFloat(soundType, accentFreq, beatFreq, subFreq,
                        toneDuration, beatDuration, beats);
            case 3:
                return mixSamples(beatDuration, beats,
                        R.raw.sound_metronome_1_accent,
                        R.raw.sound_metronome_1_beat,
                        R.raw.sound_metronome_1_sub);
            case 4:
                return mixSamples(beatDuration, beats,
                        R.raw.sound_metronome_2_accent,
                        R.raw.sound_metronome_2_beat,
                        R.raw.sound_metronome_2_sub);
            case 5:
                return mixSamples(beatDuration, beats,
                        R.raw.sound_wood_accent,
                        R.raw.sound_wood_beat,
                        R.raw.sound_wood_sub);
            case 6:
                return mixSamples(beatDuration, beats,
                        R.raw.sound_drum_accent,
                        R.raw.sound_drum_beat,
                        R.raw.sound_drum_sub);
            case 7:
                return mixSamples(beatDuration, beats,
                        R.raw.sound_digital_1_accent,
                        R.raw.sound_digital_1_beat,
                        R.raw.sound_digital_1_sub);
            case 8:
                return mixSamples(beatDuration, beats,
                        R.raw.sound_digital_2_accent,
                        R.raw.sound_digital_2_beat,
                        R.raw.sound_digital_2_sub);
            case 9:
                return mixSamples(beatDuration, beats,
                        R.raw.sound_hands_accent,
                        R.raw.sound_hands_beat,
                        R.raw.sound_hands_sub);
        }

        return null;
    }

    public void playFromBeat(final int beat) {
        if (!isTrackReady()) {
            return;
        }

        playing = true;
        // The old callback is detached first so that its beat offset is not used while the track
        // restarts from a new beat.
        audioTrack.setPlaybackPositionUpdateListener(null);
        audioTrack.stop();
        writeSamples();
        // Starts at the chosen beat's first frame, so beat 2 at 22050 frames per beat gives frame
        // 44100.
        audioTrack.setPlaybackHeadPosition(frameInterval * beat);

        // Loop points are in frames: one float is one mono frame, while 16-bit PCM takes two bytes
        // per frame, hence the division. A count of -1 repeats the bar until the track is stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.setLoopPoints(0, floatSamples.length, -1);
        } else {
            audioTrack.setLoopPoints(0, pcmSamples.length / 2, -1);
        }

        audioTrack.play();
        // Asks for one notification per beat's worth of played frames.
        audioTrack.setPositionNotificationPeriod(frameInterval);
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onPeriodicNotification(AudioTrack track) {
                if (!isTrackReady()) {
                    return;
                }

                // These guards keep the division and modulo below from using zero.
                if (frameInterval <= 0) {
                    return;
                }

                if (beatCount <= 0) {
                    return;
                }

                // Adds the starting beat and wraps by the bar length: a head of 66150 at 22050
                // frames per beat gives 3, plus beat 1 makes 4, and 4 % 4 beats is 0.
                int position = (track.getPlaybackHeadPosition() / frameInterval + beat)
                        % beatCount;

                positionListener.onBeat(position);
            }

            @Override
            public void onMarkerReached(AudioTrack track) {

            }
        });

        // The starting beat is reported at once, because the periodic callback fires only after
        // frameInterval frames have played.
        positionListener.onBeat(beat);
    }

    /**
     * Lays out the bar in order: for each beat its first sub-beat slot, then each further slot,
     * with each slot holding a tone or silence followed by silence up to the slot's end. The
     * buffer holds ceil(beats * beatLength * sampleRate) floats, so 4 beats of 0.5 s at 44100 Hz
     * gives 88200.
     */
    private float[] synthesizeFloat(
            int soundType,
            float accentFreq,
            float beatFreq,
            float subFreq,
            float defaultToneLength,
            float beatLength,
            ArrayList<BeatObject> beats) {

        FloatBuffer buffer = FloatBuffer.allocate((int) Math.ceil(beats.size() * beatLength * sampleRate));

        for (int i = 0; i < beats.size(); i++) {
            float subBeatLength = beatLength / beats.get(i).getSubBeats();
            float toneLength;

            // Shorten the tone so it never fills more than half of a sub-beat
            if (subBeatLength < defaultToneLength * 2) {
                // A 0.5 s beat with 4 sub-beats gives 0.125 s slots; a 0.1 s default tone is more
                // than half of that, so the tone drops to 0.0625 s.
                toneLength = subBeatLength / 2;
            } else {
                toneLength = defaultToneLength;
            }

            // Accent is tested before mute. The dialog never sets both flags on one beat.
            // An unticked first sub-beat silences an accented beat too, as in mixSamples.
            if (beats.get(i).getAccented() && beats.get(i).isSubBeatAccented(0)) {
                buffer.put(generateTone(soundType, accentFreq, toneLength, sampleRate));
            }

            else if (beats.get(i).getMuted()) {
                buffer.put(ToneSynth.silence(toneLength, sampleRate));
            }

            else if (!beats.get(i).isSubBeatAccented(0)) {
                buffer.put(ToneSynth.silence(toneLength, sampleRate));
            }

            else {
                buffer.put(generateTone(soundType, beatFreq, toneLength, sampleRate));
            }

            // Pads the first slot so that tone plus silence equals subBeatLength, and later
            // sounding slots reuse this same remainder.
            float remaining = (subBeatLength - toneLength);
            buffer.put(ToneSynth.silence(remaining, sampleRate));

            for (int x = 1; x < beats.get(i).getSubBeats(); x++) {
                    // A muted beat fills every later slot with silence, whatever its ticks.
                    if (beats.get(i).getMuted()) {
                        buffer.put(ToneSynth.silence(subBeatLength, sampleRate));
                    }

                    else if (!beats.get(i).isSubBeatAccented(x)) {
                        buffer.put(ToneSynth.silence(subBeatLength, sampleRate));
                    }

                    else {
                        buffer.put(generateTone(soundType, subFreq, toneLength, sampleRate));
                        buffer.put(ToneSynth.silence(remaining, sampleRate));
                    }
            }
        }

        // array() returns the whole backing array, so any capacity left unwritten stays zero,
        // which plays as silence.
        return buffer.array();
    }

    /**
     * Rebuilds the samples and the frames per beat for new settings and records the bar length.
     * The track is not touched, so the new samples reach it on the next restart or playFromBeat.
     */
    public void reconfigure(float accentFreq, float beatFreq, float subFreq, float toneDuration, int tempo, ArrayList<BeatObject> beats, int soundType) {
        float beatInterval = 1f / (tempo / 60f);
        beatCount = beats.size();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            floatSamples = buildFloatSamples(accentFreq, beatFreq, subFreq, toneDuration, beatInterval, beats, soundType);
        } else {
            pcmSamples = buildPcmSamples(accentFreq, beatFreq, subFreq, toneDuration, beatInterval, beats, soundType);
        }

        frameInterval = (int) (Math.round((double) beatInterval * sampleRate));
    }

    public void setMuted(boolean muted) {
        if(muted) {
            mute();
        } else {
            unmute();
        }
    }

    /**
     * setVolume needs API 21; older versions set both stereo channels to the same gain.
     */
    private static void setTrackVolume(float volume, AudioTrack audioTrack) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.setVolume(volume);
        }

        else {
            audioTrack.setStereoVolume(volume, volume);
        }
    }

    public void setPositionListener(BeatListener listener) {
        positionListener = listener;
    }

    /**
     * Uses the same sound-type mapping as buildFloatSamples but produces 16-bit PCM bytes; any
     * other type returns null.
     */
    private byte[] buildPcmSamples(
            float accentFreq,
            float beatFreq,
            float subFreq,
            float toneDuration,
            float beatDuration,
            ArrayList<BeatObject> beats,
            int soundType) {

        switch (soundType) {
            case 0:
            case 1:
            case 2:
                return buildPcmStream(soundType, accentFreq, beatFreq, subFreq, toneDuration, beatDuration, beats);
            case 3:
                return toPcmMix(beatDuration, beats,
                        R.raw.sound_metronome_1_accent,
                        R.raw.sound_metronome_1_beat,
                        R.raw.sound_metronome_1_sub);
            case 4:
                return toPcmMix(beatDuration, beats,
                        R.raw.sound_metronome_2_accent,
                        R.raw.sound_metronome_2_beat,
                        R.raw.sound_metronome_2_sub);
            case 5:
                return toPcmMix(beatDuration, beats,
                        R.raw.sound_wood_accent,
                        R.raw.sound_wood_beat,
                        R.raw.sound_wood_sub);
            case 6:
                return toPcmMix(beatDuration, beats,
                        R.raw.sound_drum_accent,
                        R.raw.sound_drum_beat,
                        R.raw.sound_drum_sub);
            case 7:
                return toPcmMix(beatDuration, beats,
                        R.raw.sound_digital_1_accent,
                        R.raw.sound_digital_1_beat,
                        R.raw.sound_digital_1_sub);
            case 8:
                return toPcmMix(beatDuration, beats,
                        R.raw.sound_digital_2_accent,
                        R.raw.sound_digital_2_beat,
                        R.raw.sound_digital_2_sub);
            case 9:
                return toPcmMix(beatDuration, beats,
                        R.raw.sound_hands_accent,
                        R.raw.sound_hands_beat,
                        R.raw.sound_hands_sub);
        }

        return null;
    }

    /**
     * Any sound type other than 0 to 2 gives an empty array, so no tone is added.
     */
    private float[] generateTone(int soundType, float freq, float toneDuration, int sampleRate) {
        switch (soundType) {
            case 0:
                return ToneSynth.sineTone(freq, toneDuration, sampleRate, .02f);
            case 1:
                return ToneSynth.squareTone(freq, toneDuration, sampleRate, 0f);
            case 2:
                return ToneSynth.triangleTone(freq, toneDuration, sampleRate, 0f);
        }

        return new float[0];
    }

    /**
     * Starts from an all-zero bar and mixes a clip in at each sounding position. Muted beats are
     * skipped outright, including their sub-beats. The first slot uses the accent or beat clip,
     * and each later ticked slot uses the sub clip.
     */
    private float[] mixSamples(double beatDuration, ArrayList<BeatObject> beats, int accentResId, int beatResId, int subResId) {
        // Same length as synthesizeFloat's buffer: ceil(sampleRate * beatDuration * beats) floats.
        float[] mixedSamples = new float[(int) Math.ceil(sampleRate * beatDuration * beats.size())];

        float[] accentSamples = SampleUtils.getInstance().loadSamples(accentResId, context);
        float[] beatSamples = SampleUtils.getInstance().loadSamples(beatResId, context);
        float[] subSamples = SampleUtils.getInstance().loadSamples(subResId, context);

        for (int i = 0; i < beats.size(); i++) {
            if (beats.get(i).getMuted())
                continue;

            double subBeatDuration = beatDuration / beats.get(i).getSubBeats();

            if (beats.get(i).isSubBeatAccented(0)) {
                if (beats.get(i).getAccented()) {
                    SampleUtils.mixInto(accentSamples, mixedSamples, (int) Math.round(i * beatDuration * sampleRate));
                }

                else {
                    SampleUtils.mixInto(beatSamples, mixedSamples, (int) Math.round(i * beatDuration * sampleRate));
                }
            }

            for (int x = 1; x < beats.get(i).getSubBeats(); x++) {
                if (beats.get(i).isSubBeatAccented(x)) {
                    // With 0.5 s beats and 3 sub-beats, slot 2 of beat 1 starts at round((0.5 +
                    // 0.3333) * 44100) = 36750.
                    SampleUtils.mixInto(subSamples, mixedSamples, (int) Math.round((i * beatDuration + x * subBeatDuration) * sampleRate));
                }
            }
        }

        return mixedSamples;
    }

    /**
     * Follows synthesizeFloat slot by slot but writes 16-bit PCM bytes into a growing stream, so
     * no size is computed up front.
     */
    private byte[] buildPcmStream(int soundType,
                                     float accentFreq,
                                     float beatFreq,
                                     float subFreq,
                                     float toneDuration,
                                     float beatDuration,
                                     ArrayList<BeatObject> beats) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            for (int i = 0; i < beats.size(); i++) {
                float subBeatLength = beatDuration / beats.get(i).getSubBeats();
                float toneLength;

                // Shorten the tone so it never fills more than half of a sub-beat
                if (subBeatLength < toneDuration * 2) {
                    toneLength = subBeatLength / 2;
                } else {
                    toneLength = toneDuration;
                }

                if (beats.get(i).getAccented() && beats.get(i).isSubBeatAccented(0)) {
                    stream.write(toPcmTone(soundType, accentFreq, toneLength, sampleRate));
                } else if (beats.get(i).getMuted()) {
                    stream.write(ToneSynth.silencePcm(toneLength, sampleRate));
                } else if (!beats.get(i).isSubBeatAccented(0)) {
                    stream.write(ToneSynth.silencePcm(toneLength, sampleRate));
                } else {
                    stream.write(toPcmTone(soundType, beatFreq, toneLength, sampleRate));
                }

                float remaining = (subBeatLength - toneLength);
                stream.write(ToneSynth.silencePcm(remaining, sampleRate));

                for (int x = 1; x < beats.get(i).getSubBeats(); x++) {
                    if (beats.get(i).getMuted()) {
                        stream.write(ToneSynth.silencePcm(subBeatLength, sampleRate));
                    } else if (!beats.get(i).isSubBeatAccented(x)) {
                        stream.write(ToneSynth.silencePcm(subBeatLength, sampleRate));
                    } else {
                        stream.write(toPcmTone(soundType, subFreq, toneLength, sampleRate));
                        stream.write(ToneSynth.silencePcm(remaining, sampleRate));
                    }
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        }

        return stream.toByteArray();
    }

    /**
     * A sound type outside 0 to 2 makes generateTone return an empty array, and that empty array
     * is what gets converted.
     */
    private byte[] toPcmTone(int soundType, float freq, float toneDuration, int sampleRate) {
        return SampleUtils.toPcm(generateTone(soundType, freq, toneDuration, sampleRate));
    }

    /**
     * Mixes the whole bar in floats first, then converts it to PCM in one pass.
     */
    private byte[] toPcmMix(double beatDuration, ArrayList<BeatObject> beats, int primarySampleResId, int secondarySampleResId, int tertiarySampleResId) {
        return SampleUtils.toPcm(mixSamples(beatDuration, beats, primarySampleResId, secondarySampleResId, tertiarySampleResId));
    }

    /**
     * Receives playFromBeat's starting beat first, then indices from 0 to beatCount - 1 from the
     * periodic callback.
     */
    public interface BeatListener {
        void onBeat(int position);
    }
}
