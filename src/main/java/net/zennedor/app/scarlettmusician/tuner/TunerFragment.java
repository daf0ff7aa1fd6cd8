/*
 * Runs a microphone pitch tuner and a reference tone generator in one page that switches between
 * the two. startDetection checks the record permission and then runs a DetectionTask in the
 * background. That task builds an FFT_YIN pitch processor and a dispatcher on the default
 * microphone, then runs the dispatcher on its own thread. Each pitch reading reaches
 * onPitchDetected on that thread, is filtered and averaged over up to three readings, is mapped to
 * the nearest note by TuningTable, and is then posted to the UI thread for display. Pressing the
 * tone button stops detection and starts the ToneGenerator; switching the tone off restarts
 * detection after a delay. onCreateView must call loadPreferences before the bind methods, because
 * loadPreferences creates the shared frequency buffer and its lock and sets the values those
 * methods display.
 */
package net.zennedor.app.scarlettmusician.tuner;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.anastr.speedviewlib.SpeedView;

import app.ui.dialog.NumberPickerBuilder;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.AudioProcessor;
import be.tarsos.dsp.io.android.AudioDispatcherFactory;
import be.tarsos.dsp.pitch.PitchDetectionHandler;
import be.tarsos.dsp.pitch.PitchDetectionResult;
import be.tarsos.dsp.pitch.PitchProcessor;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import net.zennedor.app.scarlettmusician.PlaybackControl;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;
import net.zennedor.app.scarlettmusician.piano.NoteNameFormatter;
import net.zennedor.app.scarlettmusician.piano.TuningTable;

/**
 * Fragment with the pitch tuner and the reference tone.
 */
public class TunerFragment extends Fragment implements PlaybackControl {

    /**
     * Context of the inflated view, set in onCreateView. It is used for Glide loads, locale-aware
     * formatting and theme colours, and hideToneControls casts it to AppCompatActivity.
     */
    private Context context;

    /**
     * Needle arc whose speed value is the cents error of the detected or played note; its middle
     * band is sized from tuneRange.
     */
    private SpeedView tuningArc;

    /**
     * Arc showing where the current note lies across the note range, positioned by
     * animateFrequencyArc.
     */
    private SpeedView frequencyArc;

    private AppCompatImageView indicator;
    /**
     * Spins the indicator a full turn every 16 s, repeating forever while a detector is running;
     * it is started in onDetectorReady and cancelled in stopDetection.
     */
    private ObjectAnimator indicatorAnimator;

    private Button scaleButton;

    private AppCompatImageView transposeButton;
    private Button transposeLabel;

    private AppCompatImageView tuneFrequencyButton;
    private Button tuneFrequencyLabel;

    private TextSwitcher noteSwitcher;
    private TextView frequencyText;
    private TextView errorText;

    private AppCompatImageView toneButton;
    private AppCompatImageView toneUpButton, toneDownButton;
    /**
     * Rocks the tone button between -60 and -30 degrees forever, reversing each second;
     * spinListener starts it once the initial spin of startTone ends.
     */
    private ObjectAnimator toneAnimator;

    /**
     * Told when detection cannot start or the permission is refused; while it is null, nobody is
     * notified.
     */
    private StopListener stopListener = null;

    /**
     * Set once the permission rationale dialog has been shown, so the next check requests the
     * permission instead of showing the dialog again.
     */
    private boolean rationaleShown = false;
    private boolean permissionRequested = false;
    /**
     * True between onPageShown and onPageHidden; onResume and the delayed restart start detection
     * only while it is set.
     */
    private boolean shown = false;

    /**
     * Dispatcher handed over by onDetectorReady and released by stopDetection. It is not cleared
     * after a release, and StopDetectorTask skips a dispatcher that has already stopped.
     */
    private AudioDispatcher detector = null;
    /**
     * True from startDetection until stopDetection, so a second start while running only resets
     * the buffer and a second stop does nothing.
     */
    private boolean detecting = false;

    private Handler handler;

    private ToneGenerator toneGenerator;
    private boolean toneOn = false;
    /**
     * Note number of the reference tone; changeToneNote keeps it within 12..119.
     */
    private int toneNote = 69;
    private ToneGenerator.Waveform waveform;

    // Settings
    private int transposeSemitones;
    /**
     * Reference pitch in Hz for TuningTable, clamped to 400..460 and saved rounded to a whole
     * number.
     */
    private float tuningFrequency;
    /**
     * Width in cents of the in-tune band: the indicator lights when the absolute error is below
     * it, and the arc band spans 50 minus it to 50 plus it.
     */
    private int tuneRange;

    /**
     * Last note accepted by the detection path; readings within one step of it count as the same
     * note.
     */
    private int currentNote = 0;

    private DetectionTask detectionTask;
    private StopDetectorTask releaseTask;

    /**
     * Up to three recent raw frequencies averaged by smoothFrequency. It is written from the
     * detector thread and cleared from the UI thread, so every access holds bufferLock.
     */
    private ArrayList<Float> recentFrequencies;
    private ReentrantLock bufferLock;
    /**
     * Time of the last reading added to the average; a gap of more than 1000 ms from it starts a
     * fresh window.
     */
    private long lastUpdateTime;

    /**
     * Running needle and frequency-arc animations, kept so that a new value can cancel the old
     * animation before starting its own.
     */
    private ValueAnimator needleAnimator = null;
    private ValueAnimator frequencyAnimator = null;

    /**
     * Restarts detection. It is posted 1000 ms after the tone is switched off, and starts nothing
     * once the page has been hidden or paused meanwhile (showing or resuming it starts detection).
     */
    private Runnable restartDetectionRunnable = () -> {
        if (shown && isResumed()) startDetection();
    };
    /**
     * Timestamp of the previous pitch callback, used only to log the time between detections.
     */
    private long lastPeriodTime = System.currentTimeMillis();


    /**
     * Held for the whole of each onPitchDetected call, so readings are processed one at a time.
     */
    private ReentrantLock detectLock = new ReentrantLock();

    public interface StopListener {
        void onStop();
    }

    /**
     * Posts the tint change to the UI thread because it can be reached from the detector thread;
     * without an attached activity nothing changes.
     */
    private void setIndicatorOn() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            ImageViewCompat.setImageTintList(indicator, ColorStateList.valueOf(
                    ThemeUtils.getThemeAttributeValue(R.attr.colourLightOn, context)));
        });
    }

    private void setIndicatorOff() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            ImageViewCompat.setImageTintList(indicator, ColorStateList.valueOf(
                    ThemeUtils.getThemeAttributeValue(R.attr.colourLightOff, context)));
        });
    }

    /**
     * Reads each setting with its default (440 Hz, tone note 69, sine tone, range 2, no transpose)
     * and passes it through the clamping setters. It then creates the frequency buffer and lock
     * and writes the clamped values back. During onCreateView the labels are not yet bound, so the
     * setters only store values and the bind methods fill in the labels later.
     */
    private void loadPreferences() {
        if (getActivity() == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext());

        // Initial settings
        setTuningFrequency(prefs.getInt(getString(R.string.pref_key_tuning_freq), 440));

        toneNote = prefs.getInt(getString(R.string.pref_key_tone_note), 69);

        // The tone type is stored as a string. Value 0 selects sine and 1 selects square; any
        // other value leaves waveform as it was.
        switch (Integer.parseInt(prefs.getString(getString(R.string.pref_key_tone_type), "0"))) {
            case 0:
                waveform = ToneGenerator.Waveform.SINE;
                break;
            case 1:
                waveform = ToneGenerator.Waveform.SQUARE;
                break;
            default:
        }

        setTuneRange(prefs.getInt(getString(R.string.pref_key_tune_range), 2));

        setTranspose(prefs.getInt(getString(R.string.pref_key_transpose), 0));

        recentFrequencies = new ArrayList<>();
        bufferLock = new ReentrantLock();

        // Writing back stores normalised values, for example a stored frequency of 470 is saved as
        // 460.
        savePreferences();
    }

    private void notifyStopListener() {
        if (stopListener != null) {
            stopListener.onStop();
        }
    }

    /**
     * Saves the waveform as index 1 for square and 0 for anything else, matching the parse in
     * loadPreferences; the frequency is rounded to an int.
     */
    private void savePreferences() {
        int waveFormIndex;
        switch (waveform) {
            case SQUARE:
                waveFormIndex = 1;
                break;
            case SINE:
            default:
                waveFormIndex = 0;
                break;
        }
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit()
                .putInt(getString(R.string.pref_key_transpose), transposeSemitones)
                .putInt(getString(R.string.pref_key_tuning_freq), Math.round(tuningFrequency))
                .putInt(getString(R.string.pref_key_tone_note), toneNote)
                .putInt(getString(R.string.pref_key_tune_range), tuneRange)
                .putString(getString(R.string.pref_key_tone_type), Integer.toString(waveFormIndex))
                .apply();
    }

    private void resetScale() {
        scaleButton.setText(R.string.tuner_scale_equal);
    }

    /**
     * Stops the microphone and the tone before saving. shown is left set, so onResume restarts
     * detection when the page comes back.
     */
    @Override
    public void onPause() {
        stopDetection();
        stopTone();
        savePreferences();
        super.onPause();
    }

    /**
     * Detection restarts here only if onPageShown has marked the fragment as active.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!shown) {
            return;
        }
        startDetection();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPageHidden() {
        // Clears permissionRequested so that a later onPageShown may request the permission again.
        if (!shown) {
            return;
        }
        shown = false;
        permissionRequested = false;
        stopDetection();
        stopTone();
    }

    @Override
    public void onPageShown() {
        // Repeated show notifications are ignored, so detection is not started twice.
        if (shown) {
            return;
        }
        shown = true;
        startDetection();
    }

    public void reloadPreferences() {
        loadPreferences();
    }

    /**
     * Detaches and re-attaches this fragment so its view is rebuilt, which reloads preferences and
     * rebinds every control. commitNow makes the detach complete before the attach transaction is
     * queued.
     */
    public void reattachFragment() {
        FragmentManager fm = getFragmentManager();
        if (fm == null) return;
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.detach(this);
        fragmentTransaction.commitNow();
        fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.attach(this);
        fragmentTransaction.commit();
    }

    /**
     * The picker range 400..460 matches the clamp in setTuningFrequency, and the chosen whole
     * number goes straight to it.
     */
    private void showFrequencyPicker() {
        NumberPickerBuilder builder = new NumberPickerBuilder(getContext());
        builder.setEditable(false);
        builder.setAdjustResize(false);
        builder.setMinValue(400);
        builder.setMaxValue(460);
        builder.setDefaultValue(Math.round(tuningFrequency));
        builder.setTitleResId(R.string.tuner_picker_title);
        builder.setUnitsResId(R.string.tuner_frequency_unit);
        builder.setSelectionListener(this::setTuningFrequency);
        builder.setOkText(R.string.ok);
        builder.setCancelText(R.string.cancel);

        ThemeUtils.applyThemeStyle(builder, getContext());
        builder.show();
    }

    /**
     * Slides the chevrons from their offset back to their resting place and to full opacity over
     * 1000 ms. It attaches their click handlers only while the tone is on, and fades out the
     * transpose and reference controls that share that space.
     */
    private void showToneControls() {
        toneUpButton.clearAnimation();
        toneDownButton.clearAnimation();
        toneUpButton.animate()
                .translationX(0)
                .translationY(0)
                .alpha(1)
                .setDuration(1000)
                .setInterpolator(new DecelerateInterpolator(2))
                .start();
        toneDownButton.animate()
                .translationX(0)
                .translationY(0)
                .alpha(1)
                .setDuration(1000)
                .setInterpolator(new DecelerateInterpolator(2))
                .start();
        toneUpButton.setOnClickListener(v -> {
            // toneNote is changed before the call and changeToneNote clamps it, so pressing up at
            // 119 gives 120, which is clamped back to 119.
            changeToneNote(++toneNote);
        });
        toneDownButton.setOnClickListener(v -> {
            changeToneNote(--toneNote);
        });

        hideView(transposeButton);
        hideView(transposeLabel);
        hideView(tuneFrequencyButton);
        hideView(tuneFrequencyLabel);
    }

    /**
     * Picker values are indexes into tuner_transpose_options, and the displayed strings are that
     * array; setTranspose then clamps the chosen index to 0..11.
     */
    private void showTransposePicker() {
        String[] transposeOptions = getResources().getStringArray(R.array.tuner_transpose_options);
        NumberPickerBuilder builder = new NumberPickerBuilder(getContext());
        builder.setEditable(false);
        builder.setAdjustResize(false);
        builder.setMinValue(0);
        builder.setMaxValue(transposeOptions.length - 1);
        builder.setDefaultValue(transposeSemitones);
        builder.setTitleResId(R.string.tuner_transpose);
        builder.setDisplayedValues(transposeOptions);
        builder.setSelectionListener(this::setTranspose);
        builder.setOkText(R.string.ok);
        builder.setCancelText(R.string.cancel);
        ThemeUtils.applyThemeStyle(builder, getContext());
        builder.show();
    }

    /**
     * Offers 1..49 cents; setTuneRange stores the choice unclamped and resizes the arc band.
     */
    private void showTuneRangePicker() {
        NumberPickerBuilder builder = new NumberPickerBuilder(getContext());
        builder.setEditable(false);
        builder.setAdjustResize(false);
        builder.setMinValue(1);
        builder.setMaxValue(49);
        builder.setDefaultValue(tuneRange);
        builder.setTitleResId(R.string.pref_tuner_range);
        builder.setUnitsResId(R.string.tuner_error_unit);
        builder.setSelectionListener(this::setTuneRange);
        builder.setOkText(R.string.ok);
        builder.setCancelText(R.string.cancel);
        ThemeUtils.applyThemeStyle(builder, getContext());
        builder.show();
    }

    /**
     * The permission is checked first, and each failed check notifies the stop listener. The
     * buffer and the timestamp are reset on every call, even when detection is already running, so
     * stale readings never mix into the next average.
     */
    private void startDetection() {
        if (!checkRecordPermission()) {
            notifyStopListener();
            return;
        }
        clearRecentFrequencies();
        lastUpdateTime = System.currentTimeMillis();
        if (detecting) {
            return;
        }
        detecting = true;
        // Cancels a leftover start task before a new start is queued. A queued release still runs,
        // so the previous detector is stopped.
        cancelTasks();
        // Constructor order is pitch handler, error callback, ready callback. The pitch handler
        // passes on only the detection result and ignores the audio event.
        detectionTask = new DetectionTask(
                (result, event) -> onPitchDetected(result),
                this::notifyStopListener,
                this::onDetectorReady
        );
        detectionTask.execute();
    }

    /**
     * Does nothing unless the tone is on. The tone button gets its normal tint back, its rocking
     * is cancelled, and it rotates to -45 degrees; setListener(null) keeps spinListener from
     * restarting the rocking. The chevrons slide out over 1000 ms, and the texts are reset to the
     * default note and blanks.
     */
    private void stopTone() {
        if (!toneOn) {
            return;
        }
        if (toneGenerator != null) {
            toneGenerator.stop();
        }
        if (toneButton != null) {
            ImageViewCompat.setImageTintList(toneButton, ColorStateList.valueOf(
                    ThemeUtils.getThemeAttributeValue(R.attr.colourButton, toneButton.getContext())));
            toneButton.clearAnimation();
            toneAnimator.cancel();
            toneButton.animate()
                    .rotation(-45)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(500)
                    .setListener(null)
                    .start();
            hideToneControls(1000);
        }
        toneOn = false;
        // lastNoteText is updated with the text, so the next showNote compares against what is
        // really displayed.
        lastNoteText = getString(R.string.tuner_default_note);
        noteSwitcher.setText(lastNoteText);
        frequencyText.setText(" ");
        errorText.setText(" ");
    }

    /**
     * Does nothing unless detection is running. A start still in flight is cancelled, and its
     * onCancelled stops any dispatcher it had already started. A dispatcher that was handed over
     * is stopped in the background, and the indicator eases back to 0 degrees.
     */
    private void stopDetection() {
        if (!detecting) {
            return;
        }
        detecting = false;
        clearRecentFrequencies();
        cancelTasks();
        if (detector != null) {
            releaseTask = new StopDetectorTask(detector);
            releaseTask.execute();
            indicatorAnimator.cancel();
            indicator.animate()
                    .rotation(0)
                    .setDuration(1000)
                    .setInterpolator(new DecelerateInterpolator(2))
                    .setListener(null)
                    .start();
        }
    }

    private void changeToneNote(int newNote) {
        // Example: 10 becomes 12 and 125 becomes 119.
        newNote = Math.min(119, Math.max(12, newNote));
        toneNote = newNote;
        // While no tone is playing only toneNote changes; the sound and the display are updated
        // only during playback.
        if (toneGenerator.isPlaying()) {
            float newFrequency = TuningTable.forReference(tuningFrequency).getFrequency(toneNote);
            toneGenerator.updateWaveform(newFrequency, waveform);

            showNote(newNote);
            showFrequency(newFrequency);
            animateFrequencyArc(newNote);
            animateNeedle(0, true);
        }
    }

    /**
     * Ticks sit at ±10 to ±50 with no tick at 0, and each label is the rounded tick value. The
     * band runs from 50 minus tuneRange to 50 plus tuneRange percent, so the default range of 2
     * gives 48 to 52. A tap on the click area opens the range picker.
     */
    private void bindTuningArc(View view) {
        tuningArc = view.findViewById(R.id.arc_tuning);
        tuningArc.setSpeedAt(0);
        tuningArc.setTicks(
                -50f, -40f, -30f, -20f, -10f, 10f, 20f, 30f, 40f, 50f);
        tuningArc.setOnPrintTickLabel((i, tickPosition) -> Integer.toString(
                Math.round(tickPosition)));
        tuningArc.setLowSpeedPercent(50 - tuneRange);
        tuningArc.setMediumSpeedPercent(50 + tuneRange);

        frequencyArc = view.findViewById(R.id.arc_frequency);
        frequencyArc.setSpeedAt(50);
        // Labels count down by tick index: index 0 shows O9, index 1 shows O8, and so on.
        frequencyArc.setOnPrintTickLabel((i, tickPosition) -> "O" + (9 - i));

        View clickArea = view.findViewById(R.id.tuning_arc_click_area);
        clickArea.setOnClickListener(v -> showTuneRangePicker());
    }

    /**
     * Loads the indicator icon with a cross-fade and prepares its endless 16 s linear spin;
     * onDetectorReady starts the spin.
     */
    private void bindIndicator(View view) {
        indicator = view.findViewById(R.id.indicator);
        RequestBuilder<Drawable> request = Glide.with(context)
                .load(R.drawable.ic_fix);
        request.transition(DrawableTransitionOptions.withCrossFade());
        request.into(indicator);
        indicatorAnimator = ObjectAnimator.ofFloat(indicator, "rotation", 0, 360);
        indicatorAnimator.setRepeatMode(ValueAnimator.RESTART);
        indicatorAnimator.setRepeatCount(Animation.INFINITE);
        indicatorAnimator.setInterpolator(new LinearInterpolator());
        indicatorAnimator.setDuration(16000);
    }

    @SuppressLint("SetTextI18n")
    private void bindTuneFrequency(View view) {
        tuneFrequencyButton = view.findViewById(R.id.button_tune_frequency);

        tuneFrequencyLabel = view.findViewById(R.id.label_tune_frequency);
        tuneFrequencyLabel.setOnClickListener(v -> showFrequencyPicker());

        tuneFrequencyButton.setOnClickListener(v -> showFrequencyPicker());
        RequestBuilder<Drawable> request = Glide.with(context)
                .load(R.drawable.ic_tune);
        request.transition(DrawableTransitionOptions.withCrossFade());
        request.into(tuneFrequencyButton);

        // Called again now that the label is bound, so the label shows the value loaded earlier.
        setTuningFrequency((int) tuningFrequency);
    }

    private void bindScaleButton(View view) {
        scaleButton = view.findViewById(R.id.button_scale);
        resetScale();
    }

    /**
     * The frequency and error texts shrink on a single line between 1 px and text_normal in 1 px
     * steps; unit 0 is pixels, matching getDimensionPixelSize. The two note views may grow up to
     * text_very_large, and the switcher cross-fades between them over animation_time.
     */
    private void bindFrequencyText(View view) {
        Resources res = view.getResources();
        int smallestTextSize = res.getDimensionPixelSize(R.dimen.text_normal);
        int largestTextSize = res.getDimensionPixelSize(R.dimen.text_very_large);

        frequencyText = view.findViewById(R.id.frequency);
        frequencyText.setMaxLines(1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(frequencyText, 1, smallestTextSize, 1,
                0);

        errorText = view.findViewById(R.id.error);
        errorText.setMaxLines(1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(errorText, 1, smallestTextSize, 1, 0);

        int shortAnimationDuration = view.getResources().getInteger(R.integer.animation_time);
        Animation in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(shortAnimationDuration);
        Animation out = new AlphaAnimation(1.0f, 0.0f);
        out.setDuration(shortAnimationDuration);

        noteSwitcher = view.findViewById(R.id.note);
        noteSwitcher.setInAnimation(in);
        noteSwitcher.setOutAnimation(out);

        TextView note1 = view.findViewById(R.id.note_1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(note1, 1, largestTextSize, 1, 0);
        TextView note2 = view.findViewById(R.id.note_2);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(note2, 1, largestTextSize, 1, 0);
    }

    /**
     * The Handler is created on the UI thread during onCreateView, so the delayed restart runs
     * there. Turning the tone on cancels any pending restart before stopping detection, so
     * detection cannot come back while the tone plays. hideToneControls(0) moves the chevrons off
     * at once before first display.
     */
    private void bindToneButton(View view) {
        toneGenerator = new ToneGenerator(44100);
        handler = new Handler();

        toneButton = view.findViewById(R.id.tone);
        RequestBuilder<Drawable> request = Glide.with(context)
                .load(R.drawable.ic_fork);
        request.transition(DrawableTransitionOptions.withCrossFade());
        request.into(toneButton);
        toneButton.setOnClickListener(v -> {
            if (toneOn) {
                stopTone();
                handler.postDelayed(restartDetectionRunnable, 1000);
            } else {
                handler.removeCallbacks(restartDetectionRunnable);
                stopDetection();
                startTone(toneNote);
            }
        });

        toneUpButton = view.findViewById(R.id.tone_up);
        Glide.with(context)
                .load(R.drawable.ic_chevron)
                .into(toneUpButton);

        toneDownButton = view.findViewById(R.id.tone_down);
        Glide.with(context)
                .load(R.drawable.ic_chevron)
                .into(toneDownButton);

        hideToneControls(0);

        toneAnimator = ObjectAnimator.ofFloat(toneButton, "rotation", -60f, -30f);
        toneAnimator.setDuration(1000);
        toneAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        toneAnimator.setRepeatMode(ValueAnimator.REVERSE);
        toneAnimator.setRepeatCount(Animation.INFINITE);
    }
    /**
     * Binds the transpose icon and label to the same picker and calls setTranspose so the label
     * shows the loaded value.
     */
    @SuppressLint("SetTextI18n")
    private void bindTransposeButton(View view) {
        transposeButton = view.findViewById(R.id.button_transpose);

        transposeLabel = view.findViewById(R.id.label_transpose);
        transposeLabel.setOnClickListener(v -> showTransposePicker());

        transposeButton.setOnClickListener(v -> showTransposePicker());
        RequestBuilder<Drawable> request = Glide.with(context)
                .load(R.drawable.ic_transpose);
        request.transition(DrawableTransitionOptions.withCrossFade());
        request.into(transposeButton);
        setTranspose(transposeSemitones);
    }

    /**
     * The view becomes clickable at once, while the fade-in takes 1000 ms.
     */
    private void showView(View view) {
        view.clearAnimation();
        view.animate()
                .alpha(1)
                .setDuration(1000)
                .start();
        view.setClickable(true);
    }

    /**
     * Clicks are disabled at once, so a control that is still fading out ignores taps.
     */
    private void hideView(View view) {
        view.clearAnimation();
        view.animate()
                .alpha(0)
                .setDuration(1000)
                .start();
        view.setClickable(false);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tuner, container, false);

        context = view.getContext();
        // Must run before the bind calls: it creates the buffer and lock and sets the values they
        // display.
        loadPreferences();

        bindFrequencyText(view);
        bindTuningArc(view);
        bindIndicator(view);
        bindTransposeButton(view);
        bindTuneFrequency(view);
        bindToneButton(view);
        bindScaleButton(view);

        // Runs on every layout pass, so the arc thickness follows size changes such as rotation.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                this::updateArcSizes
        );
        return view;
    }

    /**
     * Arc thickness is one eighth of the tuning arc width, and tick labels are pushed out past it
     * by half a margin. For example, a width of 800 px gives a 100 px arc with padding of 100 plus
     * the half margin; both arcs use the tuning arc's width.
     */
    private void updateArcSizes() {
        if (getActivity() == null) {
            return;
        }
        Resources res = getResources();
        int half_margin = res.getDimensionPixelSize(R.dimen.ui_margin_half);
        int arcWidth = tuningArc.getWidth() / 8;
        tuningArc.setSpeedometerWidth(arcWidth);
        tuningArc.setTickPadding(half_margin + arcWidth);

        frequencyArc.setSpeedometerWidth(arcWidth);
        frequencyArc.setTickPadding(half_margin + arcWidth);
    }

    /**
     * Builds the pitch processor and the microphone dispatcher off the UI thread and starts the
     * dispatcher on its own thread. The result array holds the processor at index 0 and the
     * dispatcher at index 1; after a failure, entries can be null, and the array is still
     * delivered to the ready callback.
     */
    private static class DetectionTask extends AsyncTask<Void, Void, Object[]> {
        private AudioProcessor pitchDetector = null;
        private PitchDetectionHandler pitchHandler;
        private ResultCallback resultCallback;
        private ErrorCallback errorCallback;

        DetectionTask(PitchDetectionHandler pitchHandler,
                      ErrorCallback errorCallback, ResultCallback resultCallback) {
            this.pitchHandler = pitchHandler;
            this.errorCallback = errorCallback;
            this.resultCallback = resultCallback;
        }

        @Override
        protected Object[] doInBackground(Void... params) {
            Object[] results = new Object[2];
            try {
                // Both the processor and the dispatcher use 44100 Hz with 4096-sample buffers and
                // no overlap, so each buffer the dispatcher reads is one pitch estimate.
                if (pitchDetector == null) {
                    // Initialise system
                    pitchDetector = new PitchProcessor(
                            PitchProcessor.PitchEstimationAlgorithm.FFT_YIN,
                            44100.0f,
                            4096,
                            pitchHandler
                    );
                }
                results[0] = pitchDetector;
                AudioDispatcher detector = AudioDispatcherFactory.fromDefaultMicrophone(
                        44100,
                        4096,
                        0
                );
                detector.addAudioProcessor(pitchDetector);
                results[1] = detector;
                // From here the pitch handler is called on this thread, not the UI thread.
                new Thread(detector, "TunerThread").start();
            } catch (Exception e) {
                e.printStackTrace();
                // The error callback runs on the background thread.
                errorCallback.onError();
            }
            return results;
        }

        @Override
        protected void onPostExecute(Object[] results) {
            // A cancelled start never reaches the ready callback, so a dispatcher that
            // startDetection no longer expects is never stored in the fragment's detector field.
            if (isCancelled()) {
                return;
            }
            resultCallback.onResult(results);
        }

        @Override
        protected void onCancelled(Object[] results) {
            // A start cancelled after its detector thread began stops that detector, which was
            // never handed over.
            if (results != null && results[1] != null) {
                new StopDetectorTask((AudioDispatcher) results[1]).execute();
            }
        }
    }

    private interface ResultCallback {
        void onResult(Object[] results);
    }

    private interface ErrorCallback {
        void onError();
    }

    /**
     * Stops a dispatcher off the UI thread; a dispatcher that is already stopped is left alone, so
     * releasing the same one twice is harmless.
     */
    private static class StopDetectorTask extends AsyncTask<Void, Void, Void> {
        private AudioDispatcher detector;

        StopDetectorTask(AudioDispatcher detector) {
            this.detector = detector;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (detector.isStopped()) {
                return null;
            }
            detector.stop();
            return null;
        }
    }

    /**
     * Cancels the start task with interruption allowed. A null field means it was never started.
     * Release tasks are never cancelled, or their detector would go on recording.
     */
    private void cancelTasks() {
        if (detectionTask != null) {
            detectionTask.cancel(true);
        }
    }

    /**
     * Takes the same lock as smoothFrequency, because the detector thread may be adding a reading
     * at the same moment.
     */
    private void clearRecentFrequencies() {
        try {
            bufferLock.lock();
            recentFrequencies.clear();
        } finally {
            bufferLock.unlock();
        }
    }

    /**
     * Returns true only if the permission is already granted. The first denial requests it
     * directly. When a rationale is due, the dialog is shown once, and the next call requests it.
     * permissionRequested limits this to one request until onPageHidden clears it.
     */
    private boolean checkRecordPermission() {
        if (getContext() == null) {
            return false;
        }
        if ((ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO))
                != PackageManager.PERMISSION_GRANTED) {
            if (!(shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) || rationaleShown) {
                if (!permissionRequested) {
                    requestPermissions(
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            0
                    );
                    permissionRequested = true;
                }
            } else {
                // The dialog background is set from colourBackground after show(), and
                // rationaleShown is set straight after, so the next denied check requests the
                // permission. Pressing OK requests the permission itself and clears the flag.
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setTitle(getString(R.string.tuner_permission_title));
                alertDialog.setMessage(getString(R.string.tuner_permission_detail));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok),
                        (dialog, which) -> {
                            if (!permissionRequested) {
                                requestPermissions(
                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                        0
                                );
                                permissionRequested = true;
                            }
                            rationaleShown = false;
                            dialog.dismiss();
                        });
                alertDialog.show();
                TypedValue typedValue = new TypedValue();
                getContext()
                        .getTheme()
                        .resolveAttribute(R.attr.colourBackground, typedValue, true);
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(typedValue.data));
                rationaleShown = true;
            }
            // Every denied path returns false; once the user grants the permission, detection is
            // started from onRequestPermissionsResult.
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                  int[] grantResults) {
        // Request code 0 matches the one used in checkRecordPermission. An empty result array, as
        // from an interrupted request, counts as refusal and notifies the listener.
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDetection();
                } else {
                    notifyStopListener();
                }
            default:
        }
    }

    /**
     * Stores the running dispatcher so stopDetection can release it, and restarts the indicator
     * spin from 0.
     */
    private void onDetectorReady(Object[] result) {
        detector = (AudioDispatcher) result[1];

        indicatorAnimator.cancel();
        indicatorAnimator.start();
    }

    /**
     * Runs on the detector thread. Each return path unlocks detectLock before leaving, and UI work
     * is posted with runOnUiThread. A reading is shown only when its nearest note is within one
     * step of the previous note; otherwise the note shows ... and the average restarts.
     */
    private void onPitchDetected(PitchDetectionResult pitchResult) {
        detectLock.lock();

        // An unpitched (-1) or unlikely reading (probability below 0.9) is dropped before it can
        // enter the average.
        float pitch = (pitchResult.getPitch() <= 0 || pitchResult.getProbability() < 0.9f)
                ? 0 : smoothFrequency(pitchResult.getPitch());

        // Calculate time between detections
        Log.e("Tuner", "Detect period: " + (System.currentTimeMillis() - lastPeriodTime));
        lastPeriodTime = System.currentTimeMillis();
        // A dropped reading, or a smoothed pitch of 0 or less, counts as no usable detection and
        // turns the indicator off.
        if (pitch <= 0) {
            detectLock.unlock();
            setIndicatorOff();
            return;
        }

        if (getActivity() == null) {
            detectLock.unlock();
            return;
        }

        Pair<Integer, Float> nearest = TuningTable.forReference(
                tuningFrequency).getNearestNote(pitch);
        int note = nearest.first;
        float error = nearest.second;

        if (isNearCurrentNote(note)) {
            getActivity().runOnUiThread(() -> showDetection(pitch, note, error));
        } else {
            // lastNoteText is set to the placeholder so the next showNote counts as a change and
            // redraws the name.
            lastNoteText = "...";
            getActivity().runOnUiThread(() -> noteSwitcher.setText("..."));
        }
        detectLock.unlock();
    }

    /**
     * Example: with currentNote 60, notes 59, 60 and 61 return true. Note 63 clears the buffer,
     * sets currentNote to 63 and returns false, so the first reading of a new note is held back
     * and the next reading of 63 is shown.
     */
    private boolean isNearCurrentNote(int note) {
        boolean same = false;
        if ((note - 1) == currentNote) {
            same = true;
        }
        if ((note + 1) == currentNote) {
            same = true;
        }
        if (note == currentNote) {
            same = true;
        }

        // Notes within a semitone of the current note count as the same note
        if (!same) {
            clearRecentFrequencies();
            currentNote = note;
            return false;
        }
        return true;
    }

    /**
     * Starts or retunes the tone and shows its note with a centred needle. Only the first start
     * spins the button to -60 degrees; spinListener then starts the rocking, and the tone controls
     * are brought in.
     */
    private void startTone(int newNote) {
        float frequency = TuningTable.forReference(tuningFrequency).getFrequency(newNote);
        toneGenerator.start(frequency, waveform);
        showNote(newNote);
        showFrequency(frequency);
        animateFrequencyArc(newNote);
        animateNeedle(0, true);

        ImageViewCompat.setImageTintList(toneButton, ColorStateList.valueOf(
                ThemeUtils.getThemeAttributeValue(R.attr.colourButtonActive, toneButton.getContext())));
        if (!toneOn) {
            showCentsError(0);
            toneButton.clearAnimation();
            toneButton.animate()
                    .rotation(-60f)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(500)
                    .setListener(spinListener)
                    .start();
            showToneControls();
            toneOn = true;
        }
    }

    /**
     * Animator calls onAnimationEnd even after a cancel, so the cancel handler removes the
     * listeners first; a cancelled spin therefore never starts the rocking.
     */
    private AnimatorListenerAdapter spinListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationCancel(Animator animation) {
            animation.removeAllListeners();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            toneAnimator.start();
        }
    };

    /**
     * Text last put in the switcher; a repeated name is not set again, so the fade animation does
     * not replay.
     */
    private String lastNoteText = null;

    /**
     * Only the displayed name is transposed. For example, note 69 with a transpose of 2 is
     * formatted as note 71, while the sound and the error use the untransposed note.
     */
    private void showNote(int newNote) {
        Spannable newNoteText = NoteNameFormatter.getInstance().formatNoteName(
                newNote + transposeSemitones);
        if (!newNoteText.toString().equals(lastNoteText)) {
            noteSwitcher.setText(newNoteText);
            lastNoteText = newNoteText.toString();
        }
    }

    /**
     * Keeps a sliding window of the last three readings and returns their mean. Example: 440, 442,
     * 444 and 446 arriving within a second leave 442, 444 and 446, which average to 444. A pause
     * of more than 1000 ms since the previous reading empties the window, so the new reading is
     * returned alone.
     */
    private float smoothFrequency(float newFrequency) {
        try {
            bufferLock.lock();
            long now = System.currentTimeMillis();
            // If more than 1000 ms have passed since the last averaged reading, the older readings
            // are emptied and this one starts a new window.
            if ((now - lastUpdateTime) > 1000) {
                recentFrequencies.clear();
            }
            recentFrequencies.add(newFrequency);
            if (recentFrequencies.size() > 3) {
                recentFrequencies.remove(0);
            }
            if (recentFrequencies.size() < 1) {
                return 0;
            }

            lastUpdateTime = now;

            float average = 0;
            for (int i = 0; i < recentFrequencies.size(); i++) {
                Float f = recentFrequencies.get(i);
                if (f == null) {
                    f = 0f;
                }
                average += f;
            }
            int count = recentFrequencies.size();
            average = average / count;
            return average;
        } finally {
            bufferLock.unlock();
        }
    }
    /**
     * Always shows a sign and one decimal in the user's locale, for example 0 gives +0.0 followed
     * by the unit.
     */
    private void showCentsError(float centsError) {
        String errorString = String.format(
                ThemeUtils.getLocale(context),
                "%+.1f %s",
                centsError,
                context.getString(R.string.tuner_error_unit)
        );

        errorText.setText(errorString);
    }

    /**
     * Two decimals in the user's locale, for example 440 gives 440.00 followed by the unit; in
     * some locales the decimal mark is a comma.
     */
    private void showFrequency(float frequency) {
        String frequencyString = String.format(
                ThemeUtils.getLocale(context),
                "%.2f %s",
                frequency,
                context.getString(R.string.tuner_frequency_unit)
        );
        frequencyText.setText(frequencyString);
    }

    /**
     * Example: 470 is stored as 460 and 390 as 400. The label is updated only once it is bound.
     */
    private void setTuningFrequency(int frequency) {
        tuningFrequency = ThemeUtils.clamp(frequency, 400, 460);
        if (tuneFrequencyLabel == null) return;
        String labelText = String.format(
                ThemeUtils.getLocale(context),
                getString(R.string.tune_format),
                Math.round(tuningFrequency),
                getString(R.string.tuner_frequency_unit)
        );
        tuneFrequencyLabel.setText(labelText);
    }

    /**
     * The value is not clamped here. For example, 5 makes the arc band 45 to 55 percent and lights
     * the indicator below 5 cents.
     */
    private void setTuneRange(int tuneRange) {
        this.tuneRange = tuneRange;
        if (tuningArc == null) return;
        tuningArc.setLowSpeedPercent(50 - tuneRange);
        tuningArc.setMediumSpeedPercent(50 + this.tuneRange);
    }

    /**
     * The old animation loses its update listener before it is cancelled, so it cannot move the
     * needle again. Animated moves take 150 ms from the current needle position; otherwise the
     * needle jumps.
     */
    private void animateNeedle(float newValue, boolean animate) {
        if (needleAnimator != null) {
            needleAnimator.removeAllUpdateListeners();
            needleAnimator.cancel();
        }
        if (animate) {
            needleAnimator = ValueAnimator
                    .ofFloat(tuningArc.getSpeed(), newValue);
            needleAnimator.setDuration(150);
            needleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            needleAnimator.addUpdateListener(animation -> {
                tuningArc.setSpeedAt((Float) animation.getAnimatedValue());
            });
            needleAnimator.start();
        } else {
            tuningArc.setSpeedAt(newValue);
        }
    }

    private void animateFrequencyArc(int detectedNote) {
        if (frequencyAnimator != null) {
            frequencyAnimator.removeAllUpdateListeners();
            frequencyAnimator.cancel();
        }
        // Position = ((note + 1) - 12) / 108 * 100, and the arc is set to 100 minus that. Example:
        // note 69 gives 58/108 ≈ 53.7 percent, so the arc sits at about 46.3. Note 119 gives 100,
        // so the arc sits at 0.
        float detectedPercent = (((detectedNote + 1) - 12f) / 108f) * 100f;
        frequencyAnimator = ValueAnimator
                .ofFloat(frequencyArc.getSpeed(), (100f - detectedPercent));
        frequencyAnimator.setDuration(150);
        frequencyAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        frequencyAnimator.addUpdateListener(animation -> {
            frequencyArc.setSpeedAt((Float) animation.getAnimatedValue());
        });
        frequencyAnimator.start();
    }

    private void showDetection(float frequency, int detectedNote, float error) {
        showNote(detectedNote);

        showFrequency(frequency);

        showCentsError(error);

        // The needle glides only while the note is unchanged; a step to the neighbouring note
        // makes it jump. currentNote is updated after this comparison.
        if (detectedNote == currentNote) {
            animateNeedle(error, true);
        } else {
            animateNeedle(error, false);
        }
        currentNote = detectedNote;

        animateFrequencyArc(detectedNote);

        updateIndicatorColour(error);
    }

    /**
     * Removes the chevron click handlers and slides the chevrons apart as they fade. In portrait
     * they move half the screen width to either side; in landscape they move half the screen
     * height up and down. The transpose and reference controls fade back in; a duration of 0
     * applies all this at once.
     */
    private void hideToneControls(int duration) {
        toneUpButton.clearAnimation();
        toneDownButton.clearAnimation();
        toneUpButton.setOnClickListener(null);
        toneDownButton.setOnClickListener(null);
        int viewWidth = 0, viewHeight = 0;
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewWidth = ThemeUtils.getScreenWidth((AppCompatActivity) context) / 2;
        } else {
            viewHeight = ThemeUtils.getScreenHeight((AppCompatActivity) context) / 2;
        }
        toneUpButton.animate()
                .translationX(viewWidth)
                .translationY(-viewHeight)
                .alpha(0)
                .setDuration(duration)
                .setInterpolator(new AccelerateInterpolator(2))
                .start();
        toneDownButton.animate()
                .translationX(-viewWidth)
                .translationY(viewHeight)
                .alpha(0)
                .setDuration(duration)
                .setInterpolator(new AccelerateInterpolator(2))
                .start();

        showView(transposeButton);
        showView(transposeLabel);
        showView(tuneFrequencyButton);
        showView(tuneFrequencyLabel);
    }

    private void updateIndicatorColour(float error) {
        // The comparison is strict: with a range of 2, an error of 1.9 lights the indicator but
        // 2.0 does not.
        if (Math.abs(error) < tuneRange) {
            setIndicatorOn();
        } else {
            setIndicatorOff();
        }
    }

    private void setTranspose(int semitones) {
        // Clamped to 0..11 before it indexes tuner_transpose_options. The label is set only once it is
        // bound, as in loadPreferences during view creation.
        transposeSemitones = ThemeUtils.clamp(semitones, 0, 11);
        if (transposeLabel == null) return;
        String[] transposeOptions = getResources().getStringArray(R.array.tuner_transpose_options);
        String labelText = String.format(
                ThemeUtils.getLocale(context),
                getString(R.string.transpose_format),
                transposeOptions[transposeSemitones]
        );
        transposeLabel.setText(labelText);
    }
}
