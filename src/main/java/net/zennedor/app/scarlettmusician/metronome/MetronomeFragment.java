/*
 * Runs a metronome screen. It lays out between one and sixteen beat dots across four rows and
 * keeps the tempo, beat count and per-beat settings. MetronomeAudioService does the playback and
 * reports each beat, clock tick and playback change back through listeners. The fragment binds
 * without creating the service, so a connection only arrives once the service has been started;
 * onServiceConnected then merges the counters, pushes settings through applySettings and starts
 * playback if a start was pending. Settings, with the beat list stored as JSON, are read from
 * default shared preferences when the view is created and written back then and on pause. The
 * binding is dropped on pause, page hide and destroy, and the listeners are cleared before
 * unbinding so the service stops calling back.
 */
package net.zennedor.app.scarlettmusician.metronome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import app.ui.dialog.ActionDialogBuilder;
import app.ui.dialog.DialogBuilder;
import app.ui.dialog.MessageDialogBuilder;
import app.ui.dialog.NumberPickerBuilder;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.settings.ScarlettNumberPicker;
import net.zennedor.app.scarlettmusician.PlaybackControl;
import net.zennedor.app.scarlettmusician.ThemeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetronomeFragment extends Fragment implements BeatDotView.OnUpdateListener, PlaybackControl, ServiceConnection
{
    /**
     * The four row layouts that hold the dots, in the order line1 to line4; rebuildBeatViews uses
     * a row's index in this list as its row number.
     */
    private ArrayList<LinearLayout> beatLines;
    /**
     * One view per beat, in beat order. After rebuildBeatViews its size equals the requested
     * count, and each view carries the BeatObject that is sent to the service.
     */
    private ArrayList<BeatDotView> beatViews;

    /**
     * Wanted mute state, kept even while no service is bound; a pending start applies it with
     * setEnabled(!muted).
     */
    private boolean muted;
    private int beatCount;
    /**
     * Zero-based index of the beat last reported by the service or set here; setBeatCount and
     * applyState keep it below beatCount.
     */
    private int currentBeat;
    /**
     * Raw bar count as last set; the bar view shows at least 1.
     */
    private int barCount;

    private int tempo;
    private int soundType;
    private int accentFreq;
    private int beatFreq;
    private int subFreq;
    /**
     * Boxed flag, first set by loadPreferences through setFlashOn.
     */
    private Boolean flashOn;

    /**
     * 0 while the start button shows play, 1 while it shows pause. animateToPlay and
     * animateToPause return the new value, so a repeated call in the same state does nothing.
     */
    private int playAnimState = 0;

    /**
     * 0 hides the sweep bar, 1 sweeps once per beat, 2 sweeps once per bar, as setCurrentBeat and
     * updateSweepBarVisibility read it.
     */
    private int sweepType;
    private long elapsedMillis;

    /**
     * Taps further apart than this start a fresh tempo count, and stored intervals at or above it
     * are left out of the average.
     */
    private static final Long TAP_TIMEOUT_MS = (long)3000;
    private Handler flashHandler;
    /**
     * Kept as a single instance so flashDot can cancel a pending clear before it posts a new one.
     */
    private final Runnable clearFlashRunnable = () -> { clearFlash(); };
    /**
     * Window of the last four tap intervals; onTapTempo always pairs each remove with an add, so
     * the queue stays full.
     */
    private ArrayBlockingQueue<Long> tapTimes;
    /**
     * Time of the previous tap, used to measure the next interval.
     */
    private Long lastTapMillis;

    private MetronomeAudioService audioService;
    /**
     * Set when play is pressed before a service is connected; onServiceConnected starts playback
     * and clears it.
     */
    private boolean pendingStart = false;
    /**
     * True between bindService and unbindService, so neither call is made twice.
     */
    private boolean bound;

    private Context context;

    private TextView barCountView;
    private TextView elapsedView;
    private TextView tempoMarking;

    private ScarlettNumberPicker beatsPicker;
    private ScarlettNumberPicker bpmPicker;
    private AppCompatImageView startButton;
    /**
     * Blocks further start-button presses until the connection completes or the binding is
     * dropped.
     */
    private boolean starting = false;

    private AppCompatImageView dotGlow;
    private AppCompatImageView sweepButton;
    private AppCompatImageView flashButton;
    private View sweepBar;
    private View flashView;
    /**
     * Kept in a field so showSetListDialog can remove it and the dismiss listener can put the same
     * listener back.
     */
    private View.OnClickListener setListClickListener = view -> showSetListDialog(view);
    private AppCompatImageView setListButton;
    private AppCompatImageView muteButton;

    private boolean isFlashOn() { return flashOn; }
    private int getSweepType() { return sweepType; }
    private int getBarCount() { return barCount; }

    private long getElapsedMillis() { return elapsedMillis; }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    /**
     * The service-running check resets the start icon when nothing is playing, then bindAudio
     * connects only if the service already runs.
     */
    @Override
    public void onResume()
    {
        if (getActivity() == null)
        {
            super.onResume();
            return;
        }

        if (!ThemeUtils.isServiceRunning(getActivity(), MetronomeAudioService.class))
        {
            playAnimState = animateToPlay(startButton, playAnimState);
        }

        bindAudio();

        super.onResume();
    }


    @Override
    public void onStart()
    {
        super.onStart();
    }


    @Override
    public void onPause()
    {
        // State is saved while the views and the service reference still exist, before the binding
        // is dropped.
        savePreferences();
        unbindAudio();

        super.onPause();
    }

    /**
     * An idle service is asked to stop itself; a playing one is left running after the fragment
     * goes.
     */
    @Override
    public void onDestroy()
    {
        if (audioService != null && !audioService.isPlaying())
        {
            audioService.stopIfIdle();
        }

        unbindAudio();

        super.onDestroy();
    }
    /**
     * Binding follows page visibility, so beat callbacks reach this fragment only while its page
     * is bound.
     */
    @Override
    public void onPageShown()
    {
        bindAudio();
    }

    @Override
    public void onPageHidden()
    {
        unbindAudio();
    }

    @Override
    public void onAttach(Context context)
    {
        // Kept for resource and theme lookups made before or outside the views, such as in
        // setBarCount and updateTempoMarking.
        this.context = context;

        super.onAttach(context);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_metronome, container, false);

        // Get view for dots (beats)
        beatLines = new ArrayList<>();
        // List order sets each row's index, which the layout map in rebuildBeatViews relies on.
        beatLines.add(view.findViewById(R.id.metronome_dots_line1));
        beatLines.add(view.findViewById(R.id.metronome_dots_line2));
        beatLines.add(view.findViewById(R.id.metronome_dots_line3));
        beatLines.add(view.findViewById(R.id.metronome_dots_line4));

        tempoMarking = view.findViewById(R.id.metronome_tempo_marking);

        // Set some initial states
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // On Lollipop and later the button holds the play-to-pause animation, not started,
            // which matches playAnimState 0; older versions get the static play icon.
            AnimatedVectorDrawableCompat animation = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_play_to_pause);
            AppCompatImageView iv = view.findViewById(R.id.metronome_start_button);
            iv.setImageDrawable(animation);
        }
        else
        {
            AppCompatImageView iv = view.findViewById(R.id.metronome_start_button);
            iv.setImageResource(R.drawable.ic_play);
        }

        // Cleared before any init call, so the first bindAudio after a fresh view really binds.
        bound = false;
        muted = false;

        // Create empty list of beats/dots
        beatViews = new ArrayList<>();

        // Init interface
        initFlashButton(view);
        // The flash and sweep buttons must exist before loadPreferences, because setFlashOn and
        // setSweepType only tint them when they are set. The sweep bar is found later, so its
        // visibility is left to playback.
        initSweepButton(view);

        // Load preferences
        loadPreferences();
        // Writing the values straight back stores whatever was just loaded or defaulted, so the
        // JSON state key exists from the first run on.
        savePreferences();

        // The pickers and the tap button are set up after loading, so they start from the loaded
        // tempo and beat count.
        initTopPanelTouch(view);

        initDotGlow(view);

        // Init interface
        initBpmPicker(view);

        // Handle tempo tap button
        initTapButton(view);

        // Init interface
        initBeatsPicker(view);
        initBarCountView(view);
        initElapsedView(view);
        initStartButton(view);
        initResetButton(view);
        initSetListButton(view);
        initMuteButton(view);
        initFlashViews(view);
        initSweepBar(view);

        // Sets the marking text for the loaded tempo.
        updateTempoMarking(tempo);

        return view;
    }




    /**
     * Reloads saved settings into the fields and dots; pushing them to the service is left to
     * applySettings.
     */
    public void restoreState()
    {
        // Load saved state
        loadPreferences();
    }






    /**
     * Called when a beat dot changes, so that the new settings are applied
     */
    @Override
    public void onUpdate()
    {
        // Any edit to a dot, such as its accent, goes through the whole settings path, so the
        // service gets the changed beat list straight away.
        applySettings();
    }

    /**
     * Apply settings to audio service.
     * If the service is already started we can apply the changes immediately.
     * Otherwise sound will be updated when we start playback.
     */
    private void applySettings()
    {
        // The pickers are set from the fields first, so they show values changed elsewhere, such
        // as by tap tempo or a preset.
        if (bpmPicker != null) bpmPicker.setValue(tempo);
        if (beatsPicker != null) beatsPicker.setValue(beatCount);

        // Brings the dot count to beatCount before the beat list is read from the views.
        rebuildBeatViews(beatCount);

        // Create a new list of beat settings and pass it to audio service
        ArrayList<BeatObject> newBeatList = new ArrayList<>();
        for (BeatDotView beatView : beatViews)
        {
            newBeatList.add(beatView.getBeatObject());
        }

        updateTempoMarking(tempo);

        // Without a service only the screen is updated. startService later sends the beats in its
        // intent, and onServiceConnected calls this method again.
        if (audioService == null) return;

        audioService.configure(accentFreq, beatFreq, subFreq, 0.05F, tempo, newBeatList, soundType);

        // After reconfiguring a running service, it is moved to currentBeat so playback carries on
        // from the beat shown.
        if (audioService.isPlaying() && audioService.isStarted())
        {
            audioService.seekToBeat(currentBeat);
        }
    }



    public void setTempo(int tempo)
    {
        // Uses the same 10 to 800 range as the bpm picker; for example 900 becomes 800.
        this.tempo = ThemeUtils.clamp(tempo, 10, 800);
    }


    public void setBeatCount(int beatCount)
    {
        // Clamped to 1 to 16, the column range of the layout map in rebuildBeatViews.
        this.beatCount = ThemeUtils.clamp(beatCount, 1, 16);
        // Pulls the current beat back inside the new bar: with currentBeat 5, setting 3 beats
        // leaves it at 2.
        currentBeat = Math.min(this.beatCount-1, currentBeat);
    }




    private void initBarCountView(View view)
    {
        barCountView =  view.findViewById(R.id.bar_count);

        // A long press on the bar counter resets bars, beat and elapsed time.
        barCountView.setOnLongClickListener(v ->
        {
            resetMetronome();
            return true;
        });

        // The view shows bar 1 for a value of 0.
        setBarCount(0);
    }


    private void initBeatsPicker(View view)
    {
        beatsPicker = view.findViewById(R.id.metronome_beats_picker);

        // The limits match setBeatCount's clamp, so the picker and the field agree.
        beatsPicker.setMinValue(1);
        beatsPicker.setMaxValue(16);
        beatsPicker.setSuffix(getString(R.string.metronome_beats_suffix));
        beatsPicker.setUnarySuffix(getString(R.string.metronome_beats_suffix_unary));
        beatsPicker.setValue(beatCount);
        beatsPicker.setDialogTitle(context.getString(R.string.metronome_beats_label));
        beatsPicker.setOnValueChangedListener(value ->
        {
            // The clamp runs before applySettings, so the rebuild and the service only ever see 1
            // to 16 beats.
            setBeatCount(value);
            applySettings();
        });
    }




    /**
     * Initialised and sets functionality of metronome bpm picker
     */
    private void initBpmPicker(View view)
    {
        bpmPicker = view.findViewById(R.id.metronome_bpm_picker);

        // The limits match setTempo's clamp.
        bpmPicker.setMinValue(10);
        bpmPicker.setMaxValue(800);
        bpmPicker.setSuffix(getString(R.string.metronome_bpm_suffix));
        bpmPicker.setUnarySuffix(getString(R.string.metronome_bpm_suffix));
        bpmPicker.setValue(tempo);
        bpmPicker.setDialogTitle(context.getString(R.string.metronome_tempo_label));
        bpmPicker.setOnValueChangedListener(value ->
        {
            setTempo(value);
            applySettings();
        });
    }

    private void initElapsedView(View view)
    {
        elapsedView = view.findViewById(R.id.elapsed_time);

        // A long press on the clock resets the counters, like the bar counter.
        elapsedView.setOnLongClickListener(v ->
        {
            resetMetronome();
            return true;
        });

        setElapsedMillis(0);
    }


    /**
     * Initialise start button
     */
    private void initStartButton(View view)
    {
        startButton =  view.findViewById(R.id.metronome_start_button);
        // Tinted with the theme's button colour; SRC_IN replaces the drawable's colours with the
        // tint.
        ImageViewCompat.setImageTintList(startButton, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourButton, context)));
        ImageViewCompat.setImageTintMode(startButton, PorterDuff.Mode.SRC_IN);

        startButton.setOnClickListener((View v) ->
        {
            // The starting guard inside togglePlayback ignores presses while a start is still
            // connecting.
            togglePlayback();
        });
    }

    private void initResetButton(View view)
    {
        AppCompatImageView resetButton = view.findViewById(R.id.reset_button);
        ImageViewCompat.setImageTintList(resetButton, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourButton, context)));
        ImageViewCompat.setImageTintMode(resetButton, PorterDuff.Mode.SRC_IN);

        // A tap resets only the counters; a long press asks first and then also restores the
        // default beats and tempo.
        resetButton.setOnClickListener((View v) ->
        {
            resetMetronome();
        });

        resetButton.setOnLongClickListener((View v) ->
        {
            return showResetDialog();
        });

        // Glide loads the icon with a cross-fade; the tint set above still applies to the loaded
        // drawable.
        RequestBuilder<Drawable> reqResetButton = Glide.with(view).load(R.drawable.ic_refresh);
        reqResetButton.transition(DrawableTransitionOptions.withCrossFade());
        reqResetButton.into(resetButton);
    }

    private boolean showResetDialog()
    {
        // Returning false when getContext() is null leaves the long click unconsumed.
        if (getContext() == null) return false;

        DialogBuilder builder = new MessageDialogBuilder(getContext())
                .setTitle("Reset")
                .setMessage("Reset the Metronome to its default settings?")
                .setCancelable(true)
                .setOkText(R.string.ok)
                .setCancelText(R.string.cancel)
                .setOnConfirmListener( () ->
                {
                    // Counters first, then defaults for the fields and dots, then applySettings to
                    // push both to the pickers and the service.
                    resetMetronome();
                    applyDefaults();
                    applySettings();
                });

        ThemeUtils.applyThemeStyle(builder, getContext());
        builder.show();

        return true;
    }


    private void initSetListButton(View view)
    {
        setListButton =  view.findViewById(R.id.set_list_button);
        ImageViewCompat.setImageTintList(setListButton, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourButton, context)));
        ImageViewCompat.setImageTintMode(setListButton, PorterDuff.Mode.SRC_IN);

        // The stored listener is used, so showSetListDialog can detach and restore this exact
        // instance.
        setListButton.setOnClickListener(setListClickListener);

        RequestBuilder<Drawable> reqSaveButton = Glide.with(view).load(R.drawable.ic_save);
        reqSaveButton.transition(DrawableTransitionOptions.withCrossFade());
        reqSaveButton.into(setListButton);
    }


    private void initMuteButton(View view)
    {
        muteButton =  view.findViewById(R.id.mute_button);
        // Starts with the active tint and the unmuted icon, which matches muted being false;
        // animateToMuted and animateToUnmuted swap the tint afterwards.
        ImageViewCompat.setImageTintList(muteButton, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourButtonActive, context)));
        ImageViewCompat.setImageTintMode(muteButton, PorterDuff.Mode.SRC_IN);

        muteButton.setOnClickListener(v -> toggleMute());

        RequestBuilder<Drawable> reqMuteButton = Glide.with(view).load(R.drawable.ic_unmuted);
        reqMuteButton.transition(DrawableTransitionOptions.withCrossFade());
        reqMuteButton.into(muteButton);
    }





    private void initDotGlow(View view)
    {
        dotGlow = view.findViewById(R.id.metronome_dot_glow);
        // The glow image stays hidden until highlightBeat positions it on a dot.
        Glide.with(view.getContext()).load(R.drawable.glow).into(dotGlow);
    }

    private void setCurrentBeat(int currentBeat)
    {
        // The dot highlight runs before the field changes; highlightBeat needs a bound service and
        // returns early without one.
        highlightBeat(currentBeat);
        this.currentBeat = currentBeat;

        // Registered as the service's beat listener in onServiceConnected and cleared in
        // unbindAudio, so audioService is read here without a null check.
        setBarCount(audioService.getBarCount());

        // Type 1 restarts the sweep on every beat over one beat interval; type 2 restarts it only
        // on the first beat, over a whole bar.
        switch (sweepType)
        {
            case 1:
                animateSweep(audioService.getBeatIntervalMillis());
                break;
            case 2:
                if (currentBeat == 0)
                {
                    animateSweep(audioService.getBarDuration());
                }
                break;
        }
    }




    // Action 0 starts playback, actions 1 and 2 stop it
    private boolean handleServiceState(int action)
    {
        // Registered as the service's playback listener. The result goes back to the service: true
        // after stopping, false after starting or for any other value.
        switch (action)
        {
            case 1:
                stopPlayback();
                return true;
            case 2:
                stopPlayback();
                return true;
            case 0:
                startPlayback();
                return false;
        }

        return false;
    }


    private void updateSweepBarVisibility()
    {
        // Returns early until initSweepBar has run, so calls made while preferences load change
        // nothing.
        if (sweepBar == null) return;

        if (sweepType != 0)
        {
            sweepBar.setVisibility(View.VISIBLE);
        }
        else
        {
            sweepBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        // A connection that arrives after getActivity() becomes null is ignored.
        if (getActivity() == null) return;

        // The cast needs the binder that MetronomeAudioService returns when bound in the same
        // process.
        audioService = ((MetronomeAudioService.LocalBinder) service).getService();
        audioService.setBeatListener(this::setCurrentBeat);
        audioService.setTickListener(this::setElapsedMillis);
        audioService.setPlaybackListener(this::handleServiceState);

        // For each counter the larger value wins. Bars, elapsed time and beat kept here while
        // unbound are pushed to the service; otherwise the service's values are shown. For
        // example, a local bar 3 against service bar 1 sets the service to 3.
        if (getBarCount() > audioService.getBarCount())
            audioService.setBarCount(getBarCount());
        else
            setBarCount(audioService.getBarCount());

        if (getElapsedMillis() > audioService.getElapsedTime())
            audioService.resetTimer(getElapsedMillis());
        else
            setElapsedMillis(audioService.getElapsedTime());

        if (currentBeat > audioService.getCurrentBeat())
            audioService.setCurrentBeat(currentBeat);
        else
            currentBeat = audioService.getCurrentBeat();

        // Pushes the fragment's tempo, beats and sound settings before any pending start uses
        // them.
        applySettings();

        if (pendingStart)
        {
            // A start requested before the connection happens here, with the mute state chosen
            // meanwhile.
            audioService.setEnabled(!muted);
            audioService.startMetronome();
            audioService.seekToBeat(currentBeat);
            pendingStart = false;
        }
        else if (audioService.isMuted())
        {
            // Without a pending start, the service's own mute state wins and the button follows
            // it.
            animateToMuted(muteButton);
            muted = true;
        }

        // An idle service is dropped again at once, so after onResume's bind a stopped metronome
        // holds no binding.
        if (audioService.isPlaying())
        {
            playAnimState = animateToPause(startButton, playAnimState);
            updateSweepBarVisibility();
        }
        else
        {
            playAnimState = animateToPlay(startButton, playAnimState);
            stopService();
        }

        // The connection has completed, so the start button works again.
        starting = false;
    }


    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
        // Only the reference is cleared; bound stays true, so the next unbindAudio still calls
        // unbindService.
        audioService = null;
    }


    private void rebuildBeatViews(int count)
    {
        // Lays the dots out across the four rows so that the rows always match the shape given by
        // map, while moving as few views as possible. Views are added or removed only at the end
        // of beatViews. Views that have to change row are recreated rather than moved, and the new
        // view keeps the same BeatObject. count must be between 1 and 16, because it is
        // used as a column index into map.
        final int[][] map = new int[4][16];

        // Column c gives the row sizes for c+1 beats, and every column adds up to c+1. For 6
        // beats, column 5 gives 3 and 3; for 13 beats, column 12 gives 4, 4, 3 and 2.
        map[0] = new int[]{1,2,3,4, 3,3,4,4, 3,3,4,4, 4,4,4,4};
        map[1] = new int[]{0,0,0,0, 2,3,3,4, 3,4,4,4, 4,4,4,4};
        map[2] = new int[]{0,0,0,0, 0,0,0,0, 3,3,3,4, 3,3,4,4};
        map[3] = new int[]{0,0,0,0, 0,0,0,0, 0,0,0,0, 2,3,3,4};

        if (beatViews == null) return;

        // If there are less Views than desired, add the difference
        while (beatViews.size() < count)
        {
            // Create a new beat
            BeatObject beat = new BeatObject();
            // Beat numbers are one-based and follow list position, so a new view gets the next
            // number.
            beat.setBeatNumber(beatViews.size() + 1);

            // Instantiate and bind the view
            BeatDotView newBeatView = new BeatDotView(getContext());
            newBeatView.bindBeat(beat);

            // Set up listener that passes back updates
            newBeatView.setOnUpdateListener(this);

            // Add new view to list
            beatViews.add(newBeatView);
        }

        // If there are too many Views, remove the excess
        while (beatViews.size() > count)
        {
            // Remove it from parent and from the list
            int lastIndex = beatViews.size()-1;
            ((LinearLayout) beatViews.get(lastIndex).getParent()).removeView(beatViews.get(lastIndex));
            // Views are removed from their row before they leave the list, so no orphan remains on
            // screen.
            beatViews.remove(lastIndex);
        }

        // Get pattern for how beats will be distributed amongst the lines
        int[] oldLine = new int[beatViews.size()];
        int[] newLine = new int[beatViews.size()];
        int[] index = new int[beatLines.size()];

        // Record the line of each old view
        for (int i=0; i<beatViews.size(); i++)
        {
            // A view created above has no parent yet, so indexOf(null) gives -1, which marks it
            // for a plain append below.
            LinearLayout parent = ((LinearLayout) beatViews.get(i).getParent());
            oldLine[i] = beatLines.indexOf(parent);
        }

        // Record where each view should move to after rebuild
        int beat = 0;
        // Fills newLine row by row from the map column. Going from 4 beats to 5, column 4 gives 3
        // then 2, so newLine becomes 0,0,0,1,1.
        for (int line = 0; line < beatLines.size(); line++)
        {
            // index counts the moved-down views already placed at the start of each row, so they
            // keep beat order.
            index[line] = 0;
            for (int b = 0; b < map[line][count-1]; b++)
            {
                newLine[beat++] = line;
            }
        }

        // For each association, make the change to the view, or add to unassociated layout
        for (int i=0; i<beatViews.size(); i++)
        {

            BeatDotView bdv = beatViews.get(i);
            int newLineIndex = newLine[i];

            if (oldLine[i] != -1)
            {
                int change = newLine[i] - oldLine[i];

                if (change != 0)
                {
                    // remove and recreate it
                    ((ViewGroup) bdv.getParent()).removeView(bdv);

                    BeatDotView oldBdv = beatViews.get(i);

                    BeatDotView newBdv = new BeatDotView(getContext());
                    newBdv.bindBeat(oldBdv.getBeatObject());

                    beatViews.remove(i);
                    beatViews.add(i, newBdv);

                    int elementIndex;
                    // A view moving to a later row goes in front of the views already there,
                    // because those come after it in beat order; one moving to an earlier row goes
                    // at the end. From 4 to 5 beats, beat 4 moves from row 0 to position 0 of row
                    // 1, then the new beat 5 is appended after it.
                    if (change>0)
                    {
                        elementIndex = index[newLineIndex]++;
                    }
                    else
                    {
                        elementIndex = beatLines.get(newLineIndex).getChildCount();
                    }

                    beatLines.get(newLineIndex).addView(beatViews.get(i), elementIndex);
                }
            }
            else
            {
                // New views always sit at the end of the list, so appending to the end of their
                // row keeps beat order.
                beatLines.get(newLineIndex).addView(bdv);
            }
        }

        // Update all views with on update listener
        for (BeatDotView view : beatViews)
        {
            // Recreated views have no listener yet, so every view is given this fragment again
            // here.
            view.setOnUpdateListener(this);
        }
    }


    private void setSweepType(int sweepType)
    {
        // The value is kept even before the button exists; the button is tinted active for any
        // type other than 0.
        this.sweepType = sweepType;
        if (sweepButton == null) return;

        Context context = sweepButton.getContext();
        if (this.sweepType == 0)
        {
            ImageViewCompat.setImageTintList(sweepButton, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourButton, context)));
        }
        else
        {
            ImageViewCompat.setImageTintList(sweepButton, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourButtonActive, context)));
        }

        updateSweepBarVisibility();
    }


    private void animateSweep(int beatIntervalMillis)
    {
        if (getActivity() == null) return;

        // The bar is reset to full height, then shrunk to zero while it moves down by half its
        // height. With the default centre pivot, the collapse ends at the bar's bottom edge after
        // the given time.
        int h = sweepBar.getHeight() / 2;
        sweepBar.setScaleY(1.0F);
        sweepBar.setTranslationY(0.0F);

        // Stops any earlier sweep first, so each beat or bar starts from full height.
        sweepBar.clearAnimation();
        sweepBar.animate().scaleY(0.0F).translationY(h).setDuration(beatIntervalMillis).setInterpolator(new LinearInterpolator()).start();
    }

    private void showSweepDialog()
    {
        Context context = getContext();

        if (context == null) return;

        // The picker shows these names, and the chosen index becomes sweepType through
        // setSweepType.
        String[] values = context.getResources().getStringArray(R.array.metronome_sweep_types);

        ActionDialogBuilder dlg = new NumberPickerBuilder(context)
                .setEditable(false)
                .setAdjustResize(false)
                .setMinValue(0)
                .setMaxValue(values.length-1)
                .setDefaultValue(getSweepType())
                .setDisplayedValues(values)
                .setTitleResId(R.string.pref_metronome_sweep)
                .setSelectionListener(this::setSweepType)
                .setOkText(R.string.ok)
                .setCancelText(R.string.cancel);

        ThemeUtils.applyThemeStyle(dlg, context);
        dlg.show();
    }


    private void setBarCount(int newValue)
    {
        String barFormat = context.getString(R.string.metronome_bar_count_format);
        barCount = newValue;
        // The raw count is stored but never shown below 1, so 0 before the first bar appears as 1.
        barCountView.setText( String.format(barFormat, Math.max(1, newValue)));
    }





    /**
     * Set the elapsed time to the desired value
     */
    private void setElapsedMillis(long elapsedTimeMillis)
    {
        elapsedMillis = elapsedTimeMillis;

        // Set elapsed time
        long sec = TimeUnit.MILLISECONDS.toSeconds(elapsedTimeMillis) % TimeUnit.MINUTES.toSeconds(1);
        // Seconds and minutes wrap at 60 while hours do not. 3,725,000 ms gives 1 h 2 min 5 s and
        // shows 01:02:05, while 125,000 ms shows 02:05.
        long min = TimeUnit.MILLISECONDS.toMinutes(elapsedTimeMillis) % TimeUnit.HOURS.toMinutes(1);
        long hour = TimeUnit.MILLISECONDS.toHours(elapsedTimeMillis);

        if (hour < 1) elapsedView.setText(String.format(Locale.ENGLISH, "%02d:%02d", min, sec));
        else elapsedView.setText( String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, min, sec));
    }





    private void resetMetronome()
    {
        // With a service, the counters are reset there and read back, so the screen shows what the
        // service holds. Without one they are zeroed here, and the larger-value rule in
        // onServiceConnected then takes the service's values.
        if (audioService != null)
        {
            audioService.resetCounters();
            currentBeat = 0;
            applySettings();
            setBarCount(audioService.getBarCount());
            setElapsedMillis(audioService.getElapsedTime());
        }
        else
        {
            setBarCount(0);
            currentBeat = 0;
            setElapsedMillis(0);
        }
    }


    private void toggleMute()
    {
        // The field and the icon change even with no started service; a later pending start
        // applies muted through setEnabled.
        muted = !muted;

        if (muted)
        {
            animateToMuted(muteButton);
        }
        else
        {
            animateToUnmuted(muteButton);
        }

        if (audioService == null) return;
        if (!audioService.isStarted()) return;

        audioService.setEnabled(audioService.isMuted());
    }


    private void onTapTempo()
    {
        // Get the current time
        Long currentMillis = System.currentTimeMillis();

        // Get interval since last tap
        Long interval = currentMillis - lastTapMillis;

        // Store the current time as the last tap
        lastTapMillis = currentMillis;

        // If there was too long a gap, invalidate the previous taps
        if (interval > TAP_TIMEOUT_MS)
        {
            // Replaces every stored interval with Long.MAX_VALUE, which the average skips, so a
            // pause restarts the count. Each remove is paired with an add, so the size stays four
            // during the loop.
            for (int i=0; i<tapTimes.size(); i++)
            {
                tapTimes.remove();
                tapTimes.add(Long.MAX_VALUE);
            }
        }

        // Remove the oldest tap
        tapTimes.remove();

        // Add the most recent tap
        tapTimes.add(interval);

        // Create an array and serialize the queue to that array
        Long[] taps = new Long[tapTimes.size()];
        tapTimes.toArray(taps);

        // Average the taps and calculate tempo
        Long total = (long)0;
        int count = 0;
        for (Long tap : taps)
        {
            if (tap < TAP_TIMEOUT_MS)
            {
                count++;
                total += tap;
            }
        }

        // The first tap after a pause leaves no valid interval, so the tempo is unchanged. Taps
        // 500 ms apart give an average of 500, 2 beats per second and 120 bpm; a further 600 ms
        // gap gives 1100 / 2 = 550, and 1000 / 550 × 60 rounds to 109 bpm.
        if (count > 0)
        {
            float ms = (float) total / count;
            float beatsPerSecond = 1000.0F / Math.round(ms);
            int bpm = (int)Math.round(beatsPerSecond * 60.0);

            // Caps the top here; setTempo also raises anything below 10.
            if (bpm > 800) bpm = 800;

            setTempo(bpm);
            applySettings();
        }
    }



    /**
     * Initialise methods for detecting taps to set the metronome's tempo
     */
    private void initTapButton(View view)
    {
        ImageView tapButton = view.findViewById(R.id.tap_button);
        ImageViewCompat.setImageTintList(tapButton, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourButton, context)));
        ImageViewCompat.setImageTintMode(tapButton, PorterDuff.Mode.SRC_IN);

        tapButton.setOnClickListener((View v) ->
        {
            onTapTempo();
        });

        // The seed values are current clock times, far above the timeout, so they are never
        // averaged and are pushed out by later taps.
        tapTimes = new ArrayBlockingQueue<Long>(4);
        for (int i=0; i<4; i++)
        {
            tapTimes.add(System.currentTimeMillis());
        }
        // Dated one timeout back, so the first tap's gap is over the timeout and only starts a count.
        lastTapMillis = System.currentTimeMillis() - TAP_TIMEOUT_MS;

        RequestBuilder<Drawable> reqConductorButton = Glide.with(view).load(R.drawable.ic_conductor);
        reqConductorButton.transition(DrawableTransitionOptions.withCrossFade());
        reqConductorButton.into(tapButton);
    }


    private void initFlashViews(View view)
    {
        // The handler is created on the thread running onCreateView, and flashDot posts the clear
        // through it.
        flashHandler = new Handler();
        flashView = view.findViewById(R.id.flash);
    }


    private void initFlashButton(View view)
    {
        flashButton = view.findViewById(R.id.button_flash);

        RequestBuilder<Drawable> reqFlashButton = Glide.with(view.getContext()).load(R.drawable.ic_flash);
        reqFlashButton.transition(DrawableTransitionOptions.withCrossFade());
        reqFlashButton.into(flashButton);

        // Toggling only changes the flag and tint; flashDot reads the flag on each accented beat.
        flashButton.setOnClickListener((View v) -> { toggleFlash(); });
    }
    private void initSweepButton(View view)
    {
        sweepButton = view.findViewById(R.id.button_sweep);

        RequestBuilder<Drawable> reqSweepButton = Glide.with(view.getContext()).load(R.drawable.ic_eye);
        reqSweepButton.transition(DrawableTransitionOptions.withCrossFade());
        reqSweepButton.into(sweepButton);

        sweepButton.setOnClickListener((View v) -> { showSweepDialog(); });
    }
    private void initSweepBar(View view)
    {
        // Set last among the views, so the sweep visibility from loadPreferences is first applied
        // when playback starts.
        sweepBar = view.findViewById(R.id.sweep_bar);
    }


    private void setFlashOn(boolean flashOn)
    {
        // Stored even before the button exists; the button is tinted active while the flash is on.
        this.flashOn = flashOn;
        if (flashButton == null) return;

        Context context = flashButton.getContext();
        if (this.flashOn)
        {
            ImageViewCompat.setImageTintList(flashButton, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourButtonActive, context)));
        }
        else
        {
            ImageViewCompat.setImageTintList(flashButton, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourButton, context)));
        }
    }


    private void toggleFlash()
    {
        // Toggle the flag
        setFlashOn(!isFlashOn());
    }


    private void flashDot()
    {
        if (!flashOn) return;

        // Cancels any pending clear first, so a flash that starts before the last one ended still
        // lasts the full 75 ms.
        flashHandler.removeCallbacks(clearFlashRunnable);

        flashView.setBackgroundColor(ThemeUtils.getThemeAttributeValue(R.attr.colourDotAccentOn, context));

        flashHandler.postDelayed(clearFlashRunnable, 75);
    }


    private void clearFlash()
    {
        flashView.setBackgroundColor(Color.TRANSPARENT);
    }




    private void updateTempoMarking(int tempo)
    {
        // minRanges[i] and minRanges[i+1] bound marking i, with the lower bound inclusive, so the
        // bpm array needs one more entry than the markings array. A tempo that falls in no range
        // leaves the previous text.
        int[] minRanges = context.getResources().getIntArray(R.array.metronome_tempo_marking_bpm);
        String[] markings = context.getResources().getStringArray(R.array.metronome_tempo_markings);

        for (int i=0; i<markings.length; i++)
        {
            if (tempo < minRanges[i+1] && tempo >= minRanges[i])
            {
                tempoMarking.setText(markings[i]);
                return;
            }
        }
    }


    private void initTopPanelTouch(View view)
    {
        View topSection = view.findViewById(R.id.top_panel_area);
        // Returning true consumes every touch on the top panel, so touches there do not reach
        // views beneath.
        topSection.setOnTouchListener((v, event) -> true);
    }


    /**
     * Highlights the specified beat
     */
    private void highlightBeat(int beat)
    {
        // Runs only while a service is bound, because the flash decision below reads its playing
        // state.
        if (beatViews == null) return;
        if (audioService == null) return;

        // Record whether selected beat is accented.
        boolean isAccented = beatViews.get(beat).getBeatObject().getAccented();

        // Unselect all beats
        for (int i=0; i<beatCount; i++)
        {
            if (i == beat)
            {
                // Only the given beat's active flag is set; every dot from 0 to beatCount-1 then
                // redraws.
                beatViews.get(i).getBeatObject().setActive(true);
            }
            else
            {
                beatViews.get(i).getBeatObject().setActive(false);
            }

            beatViews.get(i).updateDot();
        }

        // The glow is centred on the dot's centre on screen, using half the glow's height as the
        // offset on both axes.
        int[] loc = new int[2];
        beatViews.get(beat).getLocationOnScreen(loc);

        int offset = dotGlow.getHeight() / 2;
        int x = loc[0] + (beatViews.get(beat).getWidth() / 2);
        int y = loc[1] + (beatViews.get(beat).getHeight() / 2);

        dotGlow.setX(x - offset);
        dotGlow.setY(y - offset);

        // Accented beats get the accent colour and, while playing, also trigger the screen flash.
        if (isAccented)
        {
            ImageViewCompat.setImageTintList(dotGlow, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourDotAccentOn, beatViews.get(beat).getContext())));

            if (audioService.isPlaying())
            {
                flashDot();
            }
        }
        else
        {
            ImageViewCompat.setImageTintList(dotGlow, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourDotOn, beatViews.get(beat).getContext())));
        }

        dotGlow.setVisibility(View.VISIBLE);
    }

    /**
     * Submits a transaction on this fragment through its fragment manager
     */
    public void reattachFragment()
    {
        FragmentManager fragMan = getFragmentManager();
        if (fragMan == null) return;
        // The detach is committed at once with commitNow, which removes the view hierarchy, before
        // the attach is queued. The view is then rebuilt through onCreateView and preferences load
        // again.
        FragmentTransaction fragTransaction = fragMan.beginTransaction();
        fragTransaction.detach(this);
        fragTransaction.commitNow();
        fragTransaction = fragMan.beginTransaction();
        fragTransaction.attach(this);
        fragTransaction.commit();
    }

    private void savePreferences()
    {
        // soundType is written as a string, to match loadPreferences' parseInt; the beat layout
        // goes under one key as the text of buildStateJson.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putBoolean(getString(R.string.pref_key_flash), isFlashOn())
                .putInt(getString(R.string.pref_key_metronome_sweep_type), getSweepType())
                .putString(getString(R.string.pref_key_metronome_sound), Integer.toString(soundType))
                .putInt(getString(R.string.pref_key_accent_freq), accentFreq)
                .putInt(getString(R.string.pref_key_beat_freq), beatFreq)
                .putInt(getString(R.string.pref_key_sub_freq), subFreq)
                .putString(getString(R.string.pref_key_metronome_state), buildStateJson().toString())
                .apply();
    }


    private void loadPreferences()
    {
        if (getActivity() == null) return;

        // Each setting falls back to its own default when its key is absent.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        setFlashOn(sharedPreferences.getBoolean(getString(R.string.pref_key_flash), false));
        setSweepType(sharedPreferences.getInt(getString(R.string.pref_key_metronome_sweep_type), 0));
        soundType = Integer.parseInt(sharedPreferences.getString(getString(R.string.pref_key_metronome_sound), Integer.toString(3)));
        accentFreq = sharedPreferences.getInt(getString(R.string.pref_key_accent_freq), 2200);
        beatFreq = sharedPreferences.getInt(getString(R.string.pref_key_beat_freq), 1800);
        subFreq = sharedPreferences.getInt(getString(R.string.pref_key_sub_freq), 1500);

        // Walk through settings, get beat states and create beats.
        String jsonString = sharedPreferences.getString(getString(R.string.pref_key_metronome_state), "[NOT_INITIALISED]");

        // The marker default means no state was ever saved, so defaults are used instead of
        // parsing.
        if (jsonString.equals("[NOT_INITIALISED]"))
        {
            applyDefaults();
            return;
        }

        JSONObject json;
        try
        {
            json = new JSONObject(jsonString);
            loadState(json);
        }
        catch (Exception e)
        {
            // Any parse or load failure falls back to four beats at 120 bpm with the first beat
            // accented.
            applyDefaults();
            e.printStackTrace();
        }
    }


    private void applyDefaults()
    {
        // Needs the beat list that onCreateView creates, so it does nothing before that.
        if (beatViews == null) return;

        setBeatCount(4);
        setTempo(120);

        // Build beat views
        rebuildBeatViews(beatCount);

        // Each of the four views gets a fresh BeatObject numbered 1 to 4, replacing any loaded
        // beat settings.
        for (int i=0; i<beatCount; i++)
        {
            BeatObject beat = new BeatObject();
            beat.setBeatNumber(i + 1);
            BeatDotView bdv = beatViews.get(i);
            bdv.bindBeat(beat);
        }

        // Emphasise the first beat
        beatViews.get(0).getBeatObject().setAccented(true);
    }

    private void loadState(JSONObject json)
    {
        try
        {
            Gson gson = new Gson();

            // Missing keys fall back to 4 beats and 120 bpm.
            beatCount = json.optInt(getString(R.string.pref_key_beat_count), 4);
            setTempo(json.optInt(getString(R.string.pref_key_tempo), 120));
            rebuildBeatViews(beatCount);

            JSONArray beats = json.optJSONArray(getString(R.string.pref_key_beat_state));

            // With no saved beat array, the rebuilt dots keep their settings and only the first
            // beat is marked accented.
            if (beats == null)
            {
                beatViews.get(0).getBeatObject().setAccented(true);
                return;
            }

            for (int i=0; i<beats.length(); i++)
            {
                BeatObject beat;
                try
                {
                    // Each entry is a JSON string holding a Gson-encoded BeatObject, as
                    // buildStateJson writes it; an entry Gson cannot parse becomes a default
                    // BeatObject.
                    beat = gson.fromJson(beats.getString(i), BeatObject.class);
                }
                catch (JsonSyntaxException ex)
                {
                    beat = new BeatObject();
                }

                // Numbers are reassigned from position, so stored numbers never matter.
                beat.setBeatNumber(i+1);

                BeatDotView bdv = beatViews.get(i);
                bdv.bindBeat(beat);
            }
        }
        catch (Exception e)
        {
            applyDefaults();
            e.printStackTrace();
        }

    }

    /**
     * Convert current metronome state to a Json object
     * @return Json object representing current state of the metronome
     */
    private JSONObject buildStateJson()
    {
        Gson gson = new Gson();

        JSONArray beatList = new JSONArray();
        for (BeatDotView beatView : beatViews)
        {
            // Each beat is stored as a Gson string inside the array, so the array holds strings,
            // not nested objects.
            beatList.put(gson.toJson(beatView.getBeatObject()));
        }

        JSONObject jsonState = new JSONObject();
        try
        {
            jsonState.put(getString(R.string.pref_key_tempo), tempo);
            jsonState.put(getString(R.string.pref_key_beat_count), beatCount);
            jsonState.put(getString(R.string.pref_key_beat_state), beatList);
        }
        catch (Exception e1)
        {
            // A failed put leaves the keys written before it, and the partial object is still
            // returned and saved.
            e1.printStackTrace();
        }

        return jsonState;
    }

    private void applyState(MetronomePreset setList)
    {
        // Walk through settings, get beat states and create beats.
        beatCount = setList.getTimeSignature();
        // Selection callback from the set list dialog: the preset's beat count, tempo and beat
        // objects replace the current ones.
        setTempo(setList.getTempo());
        rebuildBeatViews(beatCount);

        for (int i=0; i<beatCount; i++)
        {
            BeatDotView bdv = beatViews.get(i);
            // The preset's beat list needs at least beatCount entries, since it is read by index
            // up to there.
            bdv.bindBeat(setList.getBeats().get(i));
        }
        bpmPicker.setValue(tempo);
        beatsPicker.setValue(beatCount);
        // Keeps the current beat inside a shorter bar before applySettings seeks the service to
        // it.
        currentBeat = Math.min(this.currentBeat, this.beatCount-1);

        applySettings();
    }



    private void showSetListDialog(View view)
    {
        // The button is detached while the dialog is open, so further taps cannot open a second
        // one; the dismiss listener restores it.
        setListButton.setOnClickListener(null);

        // The preset snapshot holds the current beat count, tempo and each view's BeatObject.
        MetronomePreset metronomePreset = new MetronomePreset();
        metronomePreset.setTimeSignature(beatCount);
        metronomePreset.setTempo(tempo);

        ArrayList<BeatObject> beats = new ArrayList<BeatObject>();
        for (int i=0; i<beatViews.size(); i++)
        {
            beats.add(beatViews.get(i).getBeatObject());
        }
        metronomePreset.setBeats(beats);

        SetListDialogFragment dialogFragment = new SetListDialogFragment();
        dialogFragment.setSetList(metronomePreset);
        dialogFragment.showDialog(getFragmentManager());

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialogFragment.setSelectListener(this::applyState);
        dialogFragment.setDismissListener(() ->
        {
            setListButton.setOnClickListener(setListClickListener);
        });
    }



    private void startPlayback()
    {
        // Without a service, this starts and binds one and leaves the real start to
        // onServiceConnected through pendingStart. With a bound idle service, it only seeks and
        // switches the icon.
        if (audioService == null)
        {
            startService();
            // Connection callbacks arrive later on the main thread, so setting the flag after the
            // call still happens before them.
            pendingStart = true;
        }
        else if (!audioService.isPlaying())
        {
            audioService.seekToBeat(currentBeat);
            playAnimState = animateToPause(startButton, playAnimState);
        }

        // Shows the sweep bar if a sweep type is chosen.
        updateSweepBarVisibility();
    }


    private void startService()
    {
        if (getActivity() == null) return;

        Intent intent = new Intent(getActivity(), MetronomeAudioService.class);

        ArrayList<BeatObject> beatObjects = new ArrayList<>();
        for (BeatDotView beatView : beatViews)
        {
            beatObjects.add(beatView.getBeatObject());
        }

        // The service gets the beats, sound type, theme colours and display strings as intent
        // extras.
        intent.putParcelableArrayListExtra("beat_objects", beatObjects);
        intent.putExtra("sound_type", soundType);
        intent.putExtra("text_colour", ThemeUtils.getThemeAttributeValue(R.attr.colourText, getActivity()));
        intent.putExtra("background_colour", ThemeUtils.getThemeAttributeValue(R.attr.colourBackground, getActivity()));
        intent.putExtra("toolbar_colour", ThemeUtils.getThemeAttributeValue(R.attr.colourToolbar, getActivity()));
        intent.putExtra("button_colour", ThemeUtils.getThemeAttributeValue(R.attr.colourButton, getActivity()));
        intent.putExtra("title_string", getString(R.string.text_tab_metronome));
        intent.putExtra("bar_format_string", getString(R.string.metronome_bar_count_format));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // From API 26 a background start must go through startForegroundService.
            getActivity().startForegroundService(intent);
        }
        else
        {
            getActivity().startService(intent);
        }

        // The start makes the service exist, so the bind with flags 0 can now connect.
        bindAudio();
    }


    private void bindAudio()
    {
        if (getActivity() == null) return;
        if (bound) return;

        // The icon shows play until onServiceConnected finds the service playing.
        playAnimState = animateToPlay(startButton, playAnimState);

        Intent intent = new Intent(getActivity(), MetronomeAudioService.class);
        // Flags 0 means bindService does not create the service, so onServiceConnected only fires
        // for a service that is or becomes started.
        getActivity().bindService(intent, this, 0);

        bound = true;
    }


    private void togglePlayback()
    {
        // Repeated presses during a connecting start are ignored; the flag is cleared in
        // onServiceConnected or unbindAudio.
        if (starting) return;

        starting = true;

        if (audioService == null)
        {
            // A fresh start always begins on the first beat of the bar.
            currentBeat = 0;
            startPlayback();
        }
        else
        {
            if (audioService.isPlaying())
            {
                stopPlayback();
            }
            else
            {
                currentBeat = 0;
                startPlayback();
            }
        }
    }





    private void stopPlayback()
    {
        if (audioService == null) return;

        // The service is stopped and dropped first; the screen steps are skipped once the fragment
        // is no longer added.
        stopService();
        if (!isAdded()) return;

        playAnimState = animateToPlay(startButton, playAnimState);

        sweepBar.setVisibility(View.GONE);

        // INVISIBLE keeps the glow's layout space, unlike the sweep bar, which is set to GONE.
        dotGlow.setVisibility(View.INVISIBLE);

    }


    private void stopService()
    {
        // The caller must have a non-null audioService; after this call the fragment holds no
        // binding.
        audioService.stopIfIdle();
        unbindAudio();
        audioService = null;
    }

    private void unbindAudio()
    {
        // The listeners are cleared before unbinding, so the service stops calling into this
        // fragment.
        if (audioService != null)
        {
            audioService.setTickListener(null);
            audioService.setBeatListener(null);
            audioService.setPlaybackListener(null);
            audioService = null;
        }

        if (getActivity() != null && bound)
        {
            getActivity().unbindService(this);
        }

        bound = false;
        // Dropping the binding also releases the start-button guard.
        starting = false;
    }


    /**
     * Returns the new button state: unchanged when it is already 0 or the drawable cannot be
     * created, otherwise 0. On Lollipop and later the pause-to-play animation runs, and its end
     * callback swaps in the static play icon.
     */
    public static int animateToPlay(AppCompatImageView iv, int playAnimState)
    {
        // Button is already in paused state
        if (playAnimState == 0) return playAnimState;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AnimatedVectorDrawableCompat animation = AnimatedVectorDrawableCompat.create(iv.getContext(), R.drawable.anim_pause_to_play);
            if (animation == null) return playAnimState;

            animation.registerAnimationCallback(new Animatable2Compat.AnimationCallback()
            {
                @Override
                public void onAnimationEnd(Drawable drawable)
                {
                    iv.setImageResource(R.drawable.ic_play);
                }
            });

            iv.setImageDrawable(animation);
            ((Animatable) iv.getDrawable()).start();
        }
        else
        {
            iv.setImageResource(R.drawable.ic_play);
        }

        return 0;
    }

    /**
     * Returns the new state: unchanged when it is already 1 or the drawable cannot be created,
     * otherwise 1. The play-to-pause animation ends by swapping in the static pause icon.
     */
    public static int animateToPause(AppCompatImageView iv, int playAnimState)
    {
        // Button is already in playing state
        if (playAnimState == 1) return playAnimState;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AnimatedVectorDrawableCompat animation = AnimatedVectorDrawableCompat.create(iv.getContext(), R.drawable.anim_play_to_pause);
            if (animation == null) return playAnimState;

            animation.registerAnimationCallback(new Animatable2Compat.AnimationCallback()
            {
                @Override
                public void onAnimationEnd(Drawable drawable)
                {
                    iv.setImageResource(R.drawable.ic_pause_end);
                }
            });

            iv.setImageDrawable(animation);
            ((Animatable) iv.getDrawable()).start();
        }
        else
        {
            iv.setImageResource(R.drawable.ic_pause_end);
        }

        return 1;
    }

    /**
     * Runs the mute animation, ending on the static muted icon, and gives the button the plain
     * tint; it does not change any mute flag.
     */
    public static void animateToMuted(AppCompatImageView iv)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AnimatedVectorDrawableCompat animation = AnimatedVectorDrawableCompat.create(iv.getContext(), R.drawable.anim_mute);
            if (animation == null) return;

            animation.registerAnimationCallback(new Animatable2Compat.AnimationCallback()
            {
                @Override
                public void onAnimationEnd(Drawable drawable)
                {
                    iv.setImageResource(R.drawable.ic_muted);
                }
            });

            iv.setImageDrawable(animation);
            animation.start();
        }
        else
        {
            iv.setImageResource(R.drawable.ic_muted);
        }

        ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourButton, iv.getContext())));
    }

    /**
     * Runs the unmute animation, ending on the static unmuted icon, and gives the button the
     * active tint used at start-up.
     */
    public static void animateToUnmuted(AppCompatImageView iv)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AnimatedVectorDrawableCompat animation = AnimatedVectorDrawableCompat.create(iv.getContext(), R.drawable.anim_unmute);
            if (animation == null) return;

            animation.registerAnimationCallback(new Animatable2Compat.AnimationCallback()
            {
                @Override
                public void onAnimationEnd(Drawable drawable)
                {
                    iv.setImageResource(R.drawable.ic_unmuted);
                }
            });

            iv.setImageDrawable(animation);
            animation.start();
        }
        else
        {
            iv.setImageResource(R.drawable.ic_unmuted);
        }

        ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(R.attr.colourButtonActive, iv.getContext())));

    }
}
