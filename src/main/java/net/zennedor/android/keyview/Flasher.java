/*
 * Runs one shared daemon timer that flips a flag every 500 ms and passes the new value to each
 * registered listener on the timer thread, holding a lock so adding or removing listeners waits
 * for a running pass to finish.
 */
package net.zennedor.android.keyview;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class Flasher extends TimerTask{

    public interface OnFlashListener {
        void onFlash(boolean flashOn);
    }
    private ReentrantLock mLock;
    private boolean mFlashStage = false;
    private ArrayList<OnFlashListener> mListeners;
    private static Flasher INSTANCE;

    private Flasher(long interval) {
        Timer timer = new Timer(true);
        // Scheduling starts in the constructor, so the first toggle comes one interval after
        // getInstance first creates the instance.
        timer.scheduleAtFixedRate(this, interval, interval);
        mListeners = new ArrayList<>();
        mLock = new ReentrantLock();
    }

    public static Flasher getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new Flasher(500);
        }
        return INSTANCE;
    }

    public void addOnFlashListener(OnFlashListener listener) {
        mLock.lock();
        mListeners.add(listener);
        mLock.unlock();
    }

    public void removeOnFlashListener (OnFlashListener listener) {
        mLock.lock();
        mListeners.remove(listener);
        mLock.unlock();
    }

    boolean isFlashOn() {
        // Read without taking the lock.
        return mFlashStage;
    }

    @Override
    public void run() {
        mLock.lock();
        mFlashStage = !mFlashStage;
        for (OnFlashListener o: mListeners) {
            o.onFlash(mFlashStage);
        }
        mLock.unlock();
    }
}
