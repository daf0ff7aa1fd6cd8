package net.zennedor.app.scarlettmusician;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

/**
 * A parcelable stopwatch which ticks at a fixed interval
 */
public class Stopwatch implements Parcelable {

    public interface OnTickListener {
        void onTick(long elapsedTime);
    }

    /**
     * The interval between ticks in milliseconds
     */
    private long interval;

    /**
     * The running time to date in milliseconds
     */
    private long runningTime;

    /**
     * The system time as sampled at start
     */
    private long startTime;

    /**
     * The time from the last tick to the pause
     */
    private long timeSinceLastTick;

    /**
     * The number of ticks
     */
    private long tickCount;

    /**
     * A handler primarily for the timer loop
     */
    private Handler handler = new Handler();

    /**
     * The callback listener for on-tick events
     */
    private OnTickListener listener;

    /**
     * Runnable for each tick of the timer
     */
    private final Runnable tickRunnable = this::onTick;

    /**
     * Carries the accumulated time
     */
    private long accumulatedTime;

    /**
     * True if the timer is running, false if otherwise
     */
    private boolean running;

    /**
     * Creates an instance of the timer
     *
     * @param interval interval in milliseconds
     */
    public Stopwatch(long interval) {
        // The Handler field binds to this thread's Looper, so construct on a Looper thread. Ticks
        // then run on that thread.
        this.interval = interval;
        runningTime = 0;
        timeSinceLastTick = 0;
        accumulatedTime = 0;
        listener = null;
        running = false;
    }

    /**
     * Gets the time since boot
     */
    private long currentTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Called on each tick; schedules the next tick, correcting for drift
     */
    private void onTick() {
        // Example with interval 1000: if tick 3 runs at 3015 ms, drift is 15 and the next tick is
        // posted after 985 ms, aiming at 4000.
        long time = currentTime();
        ++tickCount;
        runningTime = time - startTime;

        // When a tick is more than one interval late, the delay is negative, and Handler treats
        // that as zero.
        long drift = runningTime - tickCount * interval;
        long nextTick = interval - drift;

        // Scheduled before the listener runs, so a listener calling pause cancels this tick.
        handler.postDelayed(tickRunnable, nextTick);

        if (listener == null) return;

        listener.onTick(getElapsedTime());
    }

    /**
     * Register an on-tick handler
     *
     * @param listener callback to register
     */
    public void setListener(OnTickListener listener) {
        this.listener = listener;
    }

    /**
     * Resets the timer, restarting it if it is running
     */
    public void start() {
        // Resets all counters. Ticking restarts only if already running; otherwise call resume.
        runningTime = 0;
        timeSinceLastTick = 0;
        tickCount = 0;
        accumulatedTime = 0;

        startTime = currentTime();
        // Drops the pending tick so resume does not schedule a second loop.
        if (running) {
            handler.removeCallbacks(tickRunnable);
            running = false;
            resume();
        }
    }

    public void resume() {
        // Already ticking: a second loop would double the ticks.
        if (running) return;
        // Rebuilds startTime so elapsed time continues. With runningTime 3000, timeSinceLastTick 400
        // and resume at 10000, startTime is 6600 and the first tick fires at 10600, reading 4000.
        startTime = (currentTime() - runningTime) - timeSinceLastTick;
        handler.postDelayed(tickRunnable, this.interval - timeSinceLastTick);
        running = true;
        if (listener == null) return;
        listener.onTick(getElapsedTime());
    }

    public void pause() {
        // This is the time since the last tick, not the pause length. resume waits only the rest
        // of that interval.
        timeSinceLastTick = currentTime() - (startTime + runningTime);
        handler.removeCallbacks(tickRunnable);
        running = false;
    }

    // region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the read order in Stopwatch(Parcel).
        parcel.writeLong(interval);
        parcel.writeLong(runningTime);
        parcel.writeLong(startTime);
        parcel.writeLong(timeSinceLastTick);
        parcel.writeLong(tickCount);
        parcel.writeByte((byte) (running ? 1 : 0));
        parcel.writeLong(accumulatedTime);
    }

    public long getElapsedTime() {
        // Advances only on ticks, so it lags real time by up to one interval. It includes time
        // from addTime.
        return runningTime + accumulatedTime;
    }

    public void addTime(long milliseconds) {
        // Negative values subtract time. start resets this to zero.
        accumulatedTime += milliseconds;
    }

    /**
     * Restores fields only. No tick is scheduled, even when running was written as true.
     */
    protected Stopwatch(Parcel in) {
        interval = in.readLong();
        runningTime = in.readLong();
        startTime = in.readLong();
        timeSinceLastTick = in.readLong();
        tickCount = in.readLong();
        running = in.readByte() != 0;
        accumulatedTime = in.readLong();
    }

    public static final Creator<Stopwatch> CREATOR = new Creator<Stopwatch>() {
        @Override
        public Stopwatch createFromParcel(Parcel in) {
            return new Stopwatch(in);
        }

        @Override
        public Stopwatch[] newArray(int size) {
            return new Stopwatch[size];
        }
    };

    // endregion
}
