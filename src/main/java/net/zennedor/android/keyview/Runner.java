/*
 * Runs a task on an AsyncTask background thread and passes its return value to a listener on the
 * main thread. Chained setters configure the task, listener and thread name before run. Each run
 * builds a fresh TaskRunner from the current settings, so one Runner can run repeatedly.
 */
package net.zennedor.android.keyview;

import android.os.AsyncTask;

public class Runner {
    private OnTaskCompleteListener mListener;
    private RunnerTask mTask;
    private String mName;

    public void run() {
        new TaskRunner(mTask, mListener, mName).execute();
    }

    public Runner setOnTaskCompleteListener(OnTaskCompleteListener listener) {
        mListener = listener;
        return this;
    }

    public Runner setRunnerTask(RunnerTask task) {
        mTask = task;
        return this;
    }

    public Runner setThreadName(String name) {
        mName = name;
        return this;
    }

    private static class TaskRunner extends AsyncTask<Void, Void, Object> {
        private RunnerTask mTask;
        private OnTaskCompleteListener mDelegate;
        private String mName;

        TaskRunner(RunnerTask task, OnTaskCompleteListener delegate, String name) {
            mTask = task;
            mDelegate = delegate;
            mName = name;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (isCancelled()) return;
            // With no listener, the result is discarded.
            if (mDelegate == null) return;
            mDelegate.onTaskComplete(result);
        }

        @Override
        protected Object doInBackground(Void... voids) {
            // A missing task still completes and delivers null to the listener.
            if (mTask == null) return null;
            // The pooled AsyncTask thread keeps this name after the task, so later tasks on that
            // thread keep it.
            if (mName != null)
                Thread.currentThread().setName(mName);
            return mTask.run();
        }
    }

    public interface RunnerTask {
        Object run();
    }

    public interface OnTaskCompleteListener {
        void onTaskComplete(Object returnValue);
    }
}
