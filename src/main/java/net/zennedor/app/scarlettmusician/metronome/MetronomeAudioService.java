/*
 * Runs the metronome as an Android service that clients both start and bind. It owns a
 * MetronomeEngine for the sound, a Stopwatch for elapsed time, and a foreground notification with
 * return, play/pause and close buttons. Clients bind through LocalBinder, call configure,
 * startMetronome, seekToBeat and stopMetronome, and register listeners for beats, timer ticks and
 * playback actions. Notification buttons send PendingIntents back into onStartCommand carrying an
 * action string. A start intent with extras reconfigures the engine, stores the notification
 * colours and texts, and shows the notification. The engine's position callback advances
 * currentBeat and barCount, and timer ticks refresh the notification text.
 */
package net.zennedor.app.scarlettmusician.metronome;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.NotificationTarget;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.zennedor.app.scarlettmusician.MainActivity;
import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.Stopwatch;

public class MetronomeAudioService extends Service {

    /* Binder for clients */
    public class LocalBinder extends Binder {
        public MetronomeAudioService getService() {
            return MetronomeAudioService.this;
        }
    }

    /**
     * Called from the engine position callback with the beat index, after currentBeat and barCount
     * have been updated.
     */
    public interface BeatListener {
        void onBeat(int beat);
    }

    /**
     * Called from onTick with the value the Stopwatch passes, before the notification text is
     * refreshed.
     */
    public interface TickListener {
        void onTick(long time);
    }

    /**
     * Receives 0 after a resume from the notification, 1 after a pause and 2 after close. The
     * result is read only for 1, where true makes the service stop itself.
     */
    public interface PlaybackListener {
        boolean onAction(int type);
    }

    private Context appContext;

    /* Binder instance */
    private IBinder binder = new LocalBinder();

    /* Core metronome engine */
    private MetronomeEngine engine;
    /* Stopwatch timer */
    private Stopwatch timer;

    /* Current metronome configuration */
    private float accentFrequency, beatFrequency, toneDuration, subFrequency;
    /**
     * currentBeat and barCount are written by the engine position listener; barCount goes up each
     * time beat 0 is reported.
     */
    private int currentBeat, barCount, tempo, soundType;
    private ArrayList<BeatObject> beatObjects;

    /* Notification parts */
    private Notification notification;
    private boolean notificationShown;
    /**
     * notificationTick counts updateNotification calls since the notification was last re-shown.
     */
    private int notificationTick, backgroundColour, toolbarColour, textColour, buttonColour;
    private String titleText, barFormat;
    /**
     * Replaced on every buildNotification; updateNotification and loadIconIntoViews write into
     * whichever pair is current.
     */
    private RemoteViews compactViews, expandedViews;
    private NotificationManager notificationManager;

    /* Listeners */
    private BeatListener beatListener;
    private TickListener tickListener;
    private PlaybackListener playbackListener;

    /* Binding behaviour */
    private int bindCount;
    /**
     * bindCount goes up in onBind and onRebind and down in onUnbind. stopWhenUnbound is set by
     * stopIfIdle, so later unbinds keep checking whether the service can stop.
     */
    private boolean stopWhenUnbound;

    @Override
    public IBinder onBind(Intent intent) {
        /* Increase number of clients */
        bindCount++;

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /* Reset binding behaviour */
        bindCount = 0;
        // Auto-stop starts off until a client calls stopIfIdle.
        stopWhenUnbound = false;

        /* Create notification channel */
        createNotificationChannel();

        /* Setup timer */
        timer = new Stopwatch(1000L);

        /* Keep global application context */
        appContext = getApplicationContext();

        notificationShown = false;
        notificationTick = 0;

        /* Create engine */
        createEngine();
    }

    @SuppressLint({"NewApi", "ApplySharedPref"})
    @Override
    public void onDestroy() {
        /* Release engine */
        if (engine != null)
            engine.release();

        /* Pause timer */
        if (timer != null)
            timer.pause();

        /* Update shared preferences to indicate service not running */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // commit writes synchronously, so the false flag is stored before the service finishes
        // tearing down.
        prefs.edit().putBoolean("net.zennedor.app.scarlettmusician.metronome.service.running", false).commit();
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onRebind(Intent intent) {
        bindCount++;

        super.onRebind(intent);
    }

    @SuppressLint({"NewApi", "ApplySharedPref"})
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getAction() != null) {

            switch (intent.getAction()) {
                    // Stops sound and timer, drops the foreground notification, deletes the
                    // channel on Android 8+, and stops the service. The listener is told with 2
                    // afterwards. START_NOT_STICKY keeps this intent from being redelivered.
                    case "net.zennedor.app.scarlettmusician.metronome.notification.action.close": /* Close notification action */

                        /* Close engine */
                        stopMetronome();

                        /* Remove foreground */
                        stopForeground(true);

                        /* Clean up notification channel */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            notificationManager.deleteNotificationChannel("net.zennedor.app.scarlettmusician.metronome.notification");

                        /* Stop service */
                        stopSelf();

                        /* Notify listener */
                        if (playbackListener != null)
                            playbackListener.onAction(2);


                        return START_NOT_STICKY;

                    // Brings MainActivity forward asking for tab 0. NEW_TASK is needed because a
                    // service context starts it, and the ACTION_CLOSE_SYSTEM_DIALOGS broadcast
                    // collapses the notification shade first.
                    case "net.zennedor.app.scarlettmusician.metronome.notification.action.return": /* Return to metronome action */

                        /* Set main intent */
                        Intent returnIntent = new Intent(appContext, MainActivity.class);

                        /* Assign flags */
                        returnIntent.putExtra("main_set_tab", 0);
                        returnIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        appContext.sendBroadcast(closeIntent);
                        appContext.startActivity(returnIntent);
                        break;

                    // Toggles on the engine's playing state and keeps the button icon in step with
                    // it.
                    case "net.zennedor.app.scarlettmusician.metronome.notification.action.play": /* Play/Pause metronome action */

                        /* Check for state */
                        if (engine.getPlaying()) {
                            /* Pause playback */
                            stopMetronome();

                            /* Send event to listener */
                            if (playbackListener != null) {
                                // A true result from the listener means the pause should end the
                                // service, so it leaves foreground and stops here.
                                if (playbackListener.onAction(1)) { /* Check for stop */
                                    stopForeground(true);
                                    stopSelf();
                                    return START_NOT_STICKY;
                                }
                            }

                            /* Set drawable to play button */
                            loadIconIntoViews(R.id.play_pause_button, R.drawable.ic_play_nv);
                        } else {

                            /* Resume playback */
                            startMetronome();
                            // startMetronome restarts the engine from scratch, so this seek
                            // continues from the beat last reported instead of the bar start.
                            seekToBeat(currentBeat);

                            /* Set drawable to pause button */
                            loadIconIntoViews(R.id.play_pause_button, R.drawable.ic_pause_nv);

                            /* Send event to listener */
                            if (playbackListener != null)
                                playbackListener.onAction(0);
                        }
                        break;
                    }
        } else if (intent.getExtras() != null) {

            /* Get metronome parameters */
            int accentFrequency = intent.getIntExtra("accent_frequency", 2200);
            // These defaults match the ones in createEngine(). The engine is reconfigured with a
            // fixed tone duration of 0.05 s. The service fields used by the setters keep what
            // configure() last set.
            int beatFrequency = intent.getIntExtra("beat_frequency", 1800);
            int subFrequency = intent.getIntExtra("sub_frequency", 1500);
            int tempo = intent.getIntExtra("tempo", 120);
            // Missing int extras fall back to these defaults; beat_objects has no default and may
            // be null.
            ArrayList<BeatObject> beatObjects = intent.getParcelableArrayListExtra("beat_objects");
            int soundType = intent.getIntExtra("sound_type", 3);

            /* Update engine */
            engine.reconfigure(accentFrequency, beatFrequency, subFrequency, 0.05F, tempo, beatObjects, soundType);

            /* Get notification parameters */
            textColour = intent.getIntExtra("text_colour", Color.BLACK);
            backgroundColour = intent.getIntExtra("background_colour", Color.WHITE);
            toolbarColour = intent.getIntExtra("toolbar_colour", Color.BLACK);
            titleText = intent.getStringExtra("title_string");
            barFormat = intent.getStringExtra("bar_format_string");

            /* Assign listener */
            timer.setListener(this::onTick);

            /* Check for button tint colour */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                buttonColour = intent.getIntExtra("button_colour", Color.BLACK);
            else
                buttonColour = Color.BLACK;

            /* Update shared preferences to indicate metronome service is running */
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            prefs.edit().putBoolean("net.zennedor.app.scarlettmusician.metronome.service.running", true).commit();

            /* Display notification */
            showNotification();

        }

        // If the system kills the service, it is restarted and this last start intent is
        // redelivered, which runs the extras branch again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        /* Decrease client count */
        bindCount--;

        /* Check for auto stop */
        if (stopWhenUnbound)
            stopIfIdle();

        // Returning true makes Android call onRebind for later clients, where bindCount is raised
        // again.
        return true;
    }

    /**
     * Each frequency or sound setter stores one field, pushes the whole configuration to the
     * engine, then seeks back to currentBeat so playback continues at the same beat; the seek also
     * resumes the timer.
     */
    public void setBeatFrequency(float frequency) {
        this.beatFrequency = frequency;
        engine.reconfigure(accentFrequency, beatFrequency, subFrequency, toneDuration, tempo, beatObjects, soundType);
        seekToBeat(currentBeat);
    }

    public void setBarCount(int barCount) {
        this.barCount = barCount;
    }

    public void setCurrentBeat(int currentBeat) {
        this.currentBeat = currentBeat;
    }
    public int getCurrentBeat() {
        return currentBeat;
    }

    public long getElapsedTime() {
        return timer.getElapsedTime();
    }

    public void hideNotification() {
        stopForeground(true);
        // Id 22 is the same id used by startForeground, notify and the Glide notification targets.
        notificationManager.cancel(22);
        notificationShown = false;
    }

    /**
     * Each state query returns false while no engine exists.
     */
    public boolean isStarted() {
        return (engine != null) && engine.isTrackReady();
    }

    public boolean isMuted() {
        return (engine != null) && engine.isMuted();
    }

    public boolean isPlaying() {
        return (engine != null) && engine.getPlaying();
    }

    /**
     * With no bound clients it stops at once. Otherwise each onUnbind calls this again, and the
     * service stops when the count reaches zero.
     */
    public void stopIfIdle() {
        stopWhenUnbound = true;
        if (bindCount == 0) {
            hideNotification();
            stopSelf();
        }
    }

    /**
     * Calls start() on the Stopwatch along with zeroing the bar and beat position; the next beat 0
     * then raises barCount to 1.
     */
    public void resetCounters() {
        /* Reset bar and beat position */
        barCount = 0;
        currentBeat = 0;
        timer.start();
    }

    /**
     * The views are rebuilt on every call, which also drops any text set by updateNotification
     * until its next tick.
     */
    public void showNotification() {

        /* Build notification object */
        buildNotification();

        /* Display notification */
        startForeground(22, notification);

        notificationShown = true;
    }

    /**
     * Does nothing without an engine; otherwise the engine restarts and the timer resumes
     * counting.
     */
    public void startMetronome() {

        if (engine == null)
            return;

        engine.restart();
        timer.resume();
    }

    /**
     * Releases the engine rather than pausing it, which is why startMetronome calls restart.
     * Pausing the timer stops elapsed time from counting.
     */
    public void stopMetronome() {
        if (engine != null)
            engine.release();

        timer.pause();
    }

    public void setSubFrequency(float frequency) {
        this.subFrequency = frequency;
        engine.reconfigure(accentFrequency, beatFrequency, subFrequency, toneDuration, tempo, beatObjects, soundType);
        seekToBeat(currentBeat);
    }

    public void setSoundType(int type) {
        soundType = type;
        engine.reconfigure(accentFrequency, beatFrequency, subFrequency, toneDuration, tempo, beatObjects, soundType);
        seekToBeat(currentBeat);
    }

    /**
     * playFromBeat starts the engine at the given beat index, and the timer resumes with it.
     */
    public void seekToBeat(int beat) {
        if (engine == null)
            return;

        engine.playFromBeat(beat);
        timer.resume();
    }

    /**
     * All buttons share request code 0. PendingIntent matching compares the intent action, so each
     * action string still gets its own PendingIntent.
     */
    public static void bindActionButton(int viewId, String action, RemoteViews views, Context context) {
        /* Build service action intent */
        Intent mIntent = new Intent(context, MetronomeAudioService.class);
        mIntent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, mIntent, 0);

        /* Assign action */
        views.setOnClickPendingIntent(viewId, pendingIntent);
    }

    /**
     * 60000 ms per minute divided by beats per minute, rounded: tempo 120 gives 500, and tempo 90
     * gives 666.67, which rounds to 667.
     */
    public int getBeatIntervalMillis() {
        /* Calculate milliseconds between beats */
        return Math.round(60000f / tempo);
    }

    private void onTick(long time) {
        /* Give client opportunity to hook into timer */
        if (tickListener != null) {
            tickListener.onTick(time);
        }

        /* Update bar text */
        updateNotification();
    }

    /**
     * Beat interval times the number of beats: 4 beats at tempo 120 give 4 × 500 = 2000 ms.
     */
    public int getBarDuration() {
        /* Work out duration of bar */
        return getBeatIntervalMillis() * beatObjects.size();
    }

    /**
     * Minutes and seconds wrap within their unit, and hours are shown only from one hour up. 65000
     * ms gives "01:05", and 3725000 ms gives "01:02:05". Locale.ENGLISH keeps the digits ASCII on
     * any device locale.
     */
    private static String formatElapsed(long ms) {

        long seconds = TimeUnit.MILLISECONDS.toSeconds(ms) % TimeUnit.MINUTES.toSeconds(1);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms) % TimeUnit.HOURS.toMinutes(1);
        long hours = TimeUnit.MILLISECONDS.toHours(ms);

        if (hours < 1) {
            return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        }

        return String.format(Locale.ENGLISH,"%02d:%02d:%02d", hours, minutes, seconds);
    }

    public void setBeatListener(BeatListener listener) {
        this.beatListener = listener;
    }

    public void setTickListener(TickListener listener) {
        this.tickListener = listener;
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    public int getBarCount() {
        return barCount;
    }

    /**
     * Calls start() on the Stopwatch and then adds time, so elapsed time continues from a chosen
     * value instead of zero.
     */
    public void resetTimer(long time) {
        /* Reset timer */
        timer.start();

        /* Set time */
        timer.addTime(time);
    }

    /**
     * The fields are stored even when no engine exists, so later setters and getBarDuration have
     * values to use.
     */
    public void configure(float accentFrequency, float beatFrequency, float subFrequency, float toneDuration, int tempo, ArrayList<BeatObject> beatObjects, int soundType) {

        /* Reset current configuration */
        this.accentFrequency = accentFrequency;
        this.beatFrequency = beatFrequency;
        this.subFrequency = subFrequency;
        this.toneDuration = toneDuration;
        this.tempo = tempo;
        this.beatObjects = beatObjects;
        this.soundType = soundType;

        /* Check for active engine */
        if (engine == null)
            return;

        engine.reconfigure(accentFrequency, beatFrequency, subFrequency, toneDuration, tempo, beatObjects, soundType);
    }

    public void setAccentFrequency(float frequency) {
        accentFrequency = frequency;
        engine.reconfigure(accentFrequency, beatFrequency, subFrequency, toneDuration, tempo, beatObjects, soundType);
        seekToBeat(currentBeat);
    }

    /**
     * Enabled is the inverse of muted; the call is ignored without an engine.
     */
    public void setEnabled(boolean flag) {
        if (engine == null)
            return;

        engine.setMuted(!flag);
    }

    /**
     * Both layouts get the same three buttons and title. The notification must be built before
     * loadIconIntoViews runs at the end, because that method returns early while notification is
     * null.
     */
    private void buildNotification() {

        /* Setup remote views for metronome notification */
        compactViews = new RemoteViews(getPackageName(), R.layout.layout_metronome_notification);
        expandedViews = new RemoteViews(getPackageName(), R.layout.layout_metronome_notification_big);

        /* Bind buttons and actions */
        bindActionButton(R.id.content, "net.zennedor.app.scarlettmusician.metronome.notification.action.return", compactViews, this);
        bindActionButton(R.id.play_pause_button, "net.zennedor.app.scarlettmusician.metronome.notification.action.play", compactViews, this);
        bindActionButton(R.id.close_button, "net.zennedor.app.scarlettmusician.metronome.notification.action.close", compactViews, this);

        bindActionButton(R.id.content, "net.zennedor.app.scarlettmusician.metronome.notification.action.return", expandedViews, this);
        bindActionButton(R.id.play_pause_button, "net.zennedor.app.scarlettmusician.metronome.notification.action.play", expandedViews, this);
        bindActionButton(R.id.close_button, "net.zennedor.app.scarlettmusician.metronome.notification.action.close", expandedViews, this);

        /* Set title */
        compactViews.setTextViewText(R.id.title, titleText);
        expandedViews.setTextViewText(R.id.title, titleText);

        /* Assign remote views to notification builder */
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "net.zennedor.app.scarlettmusician.metronome.notification");
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.ic_metronome_notification);
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(compactViews);
        builder.setCustomBigContentView(expandedViews);
        // A zero vibration pattern, no sound and alert-once keep the frequent notify calls from
        // updateNotification from buzzing or chiming.
        builder.setVibrate(new long[] { 0 });
        builder.setSound(null);
        builder.setOnlyAlertOnce(true);

        /* Check for custom notification style */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setColor(backgroundColour);
            builder.setColorized(true);
        } else {
            builder.setColor(toolbarColour);
        }

         /* Build notification */
        notification = builder.build();

        /* Apply text colour (Android 8 and above) */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            compactViews.setTextColor(R.id.title, textColour);
            compactViews.setTextColor(R.id.details, textColour);
            expandedViews.setTextColor(R.id.title, textColour);
            expandedViews.setTextColor(R.id.details, textColour);
        }

        /* Set all button drawabls */
        loadIconIntoViews(R.id.close_button, R.drawable.ic_cross_nv);
        loadIconIntoViews(R.id.play_pause_button, R.drawable.ic_pause_nv);
    }

    /**
     * Updates are skipped until showNotification has run. Once the tick count passes 100, the
     * notification is rebuilt through showNotification and the count restarts, so the re-show
     * repeats every 101 updates.
     */
    private void updateNotification() {

        if (!notificationShown)
            return;

        /* Periodically re-show the foreground notification */
        if (notificationTick > 100) {

            /* Show notification to refresh  */
            showNotification();

            /* Reset tick */
            notificationTick = 0;
        }

        /* Build bar number and elapsed time text */
        String text = formatBarText(barCount, barFormat) + " - " + formatElapsed(timer.getElapsedTime());

        /* Update notification */
        compactViews.setTextViewText(R.id.details, text);
        expandedViews.setTextViewText(R.id.details, text);

        /* Update notification */
        notificationManager.notify(22, notification);

        /* Iterate tick */
        notificationTick++;
    }

    /**
     * notificationManager is fetched here for all API levels, since hideNotification, the close
     * action and updateNotification use it. The channel is created only on Android 8+, and its id
     * matches the builder and the close action.
     */
    private void createNotificationChannel() {

        /* Build notification channel */
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        /* Check for Android 8 or above */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("net.zennedor.app.scarlettmusician.metronome.notification", "Metronome Running", NotificationManager.IMPORTANCE_LOW);

            /* Set parameters */
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[] {0} );

            /* Register in system */
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * A Glide transformation that recolours an icon. SRC_IN keeps each pixel's alpha and replaces
     * its colour with tintColour, so the shape stays and only the colour changes. equals, hashCode
     * and the disk cache key all depend on tintColour, so Glide caches one result per tint.
     */
    private class TintTransformation extends BitmapTransformation {

        private int tintColour;

        TintTransformation(int tintColour) {
            this.tintColour = tintColour;
        }

        @Override
        public Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {

            /* Get bitmap config */
            Bitmap.Config config =
                    toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;

            // Draws at the source bitmap's size, taking a reusable bitmap from Glide's pool;
            // outWidth and outHeight are not used.
            Bitmap bitmap = pool.get(toTransform.getWidth(), toTransform.getHeight(), config);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();

            /* Set colour filter */
            paint.setColorFilter(new PorterDuffColorFilter(tintColour, PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(toTransform, 0, 0, paint);

            return bitmap;
        }

        /* Overridden methods */
        @Override
        public boolean equals(Object o) {
            return o instanceof TintTransformation && ((TintTransformation) o).tintColour == tintColour;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(("net.zennedor.app.scarlettmusician.transformations.TintImage" +
                    tintColour).getBytes());
        }

        @Override
        public int hashCode() {
            return -981656613 + 31 * tintColour;
        }
    }

    /**
     * Only works once buildNotification has set the views and notification. Each RemoteViews gets
     * its own NotificationTarget with id 22, so Glide reposts the notification when a tinted icon
     * is ready.
     */
    private void loadIconIntoViews(int viewId, int drawableId) {

        /* Check notification views are setup */
        if (compactViews == null)
            return;

        if (notification == null)
            return;

        /* Check for context */
        if (appContext == null)
            return;

        NotificationTarget notificationTarget = new NotificationTarget(appContext, viewId, compactViews, notification, 22);
        Glide.with(appContext).asBitmap().load(drawableId).apply(new RequestOptions().transform(new TintTransformation(buttonColour))).into(notificationTarget);

        notificationTarget = new NotificationTarget(appContext, viewId, expandedViews, notification, 22);
        Glide.with(appContext).asBitmap().load(drawableId).apply(new RequestOptions().transform(new TintTransformation(buttonColour))).into(notificationTarget);
    }

    /**
     * barFormat receives the bar number as its one argument; Math.max lifts 0 to 1, so the text
     * shows bar 1 before the first bar change.
     */
    private static String formatBarText(int barNumber, String barFormat) {
        return String.format(barFormat, Math.max(1, barNumber));
    }

    /**
     * Starts the engine with one default beat, and with values equal to the extras defaults in
     * onStartCommand, until a client or start intent reconfigures it.
     */
    private void createEngine() {

        /* Generate default beat objects */
        ArrayList<BeatObject> beatObjects = new ArrayList<>();
        beatObjects.add(new BeatObject());

        /* Create engine */
        engine = new MetronomeEngine(44100,
                2200.0F,
                1800.0F,
                1500.0F,
                0.05F,
                120,
                beatObjects,
                appContext,
                3);

        // Runs on each beat the engine reports. Beat 0 marks a new bar, so barCount goes from 0 to
        // 1 on the first downbeat. The beat listener is told after both counters are current.
        engine.setPositionListener(beat -> {

            /* Update current beat */
            currentBeat = beat;

            /* Check for bar number update */
            if (currentBeat == 0)
                setBarCount(++barCount);

            /* Update position */
            if (beatListener != null)
                beatListener.onBeat(currentBeat);
        });
    }
}
