package net.zennedor.app.scarlettmusician;

import android.os.AsyncTask;

/**
 * A class to help build and run asynchronous tasks.
 */
public class AsyncTaskBuilder {

    /**
     * An interface representing a simple task which returns a value
     */
    public interface Task {
        /**
         * Runs on the AsyncTask worker thread. The result may be null.
         */
        Object run();
    }

    /**
     * An interface which defines a callback to be executed after the task completes.
     */
    public interface TaskCallback {
        /**
         * Called on the main thread. It is skipped if the task was cancelled or no callback is
         * set.
         */
        void onTaskComplete(Object result);
    }

    /**
     * An implementation of AsyncTask to run the tasks.
     */
    private static class TaskRunner extends AsyncTask<Void, Void, Object> {

        private AsyncTaskBuilder.Task task;
        private AsyncTaskBuilder.TaskCallback callback;
        private String threadName;

        TaskRunner(AsyncTaskBuilder.Task task, AsyncTaskBuilder.TaskCallback callback, String threadName) {
            this.task = task;
            this.callback = callback;
            this.threadName = threadName;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            // A null task yields a null result, and the callback still runs.
            if (task == null) {
                return null;
            }

            // The name is not restored afterwards, so the pooled thread keeps it for later work.
            if (threadName != null) {
                Thread.currentThread().setName(threadName);
            }

            return task.run();
        }

        @Override
        protected void onPostExecute(Object result) {
            if (isCancelled()) {
                return;
            }

            if (callback == null) {
                return;
            }

            callback.onTaskComplete(result);
        }
    }

    private Task task;
    private TaskCallback callback;
    private String threadName;

    /**
     * Executes the task with the current fields.
     */
    public void execute() {
        // Fields are read now, so the builder can be changed and executed again. A new runner is
        // needed each time because an AsyncTask instance can execute only once.
        TaskRunner runner = new TaskRunner(task, callback, threadName);
        runner.execute();
    }

    /**
     * Sets the task
     *
     * @param task task
     * @return this
     */
    public AsyncTaskBuilder setTask(Task task) {
        this.task = task;
        return this;
    }

    /**
     * Sets the callback for after the task completes
     *
     * @param callback callback
     * @return this
     */
    public AsyncTaskBuilder setCallback(TaskCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Sets the thread name
     *
     * @param threadName thread name
     * @return this
     */
    public AsyncTaskBuilder setThreadName(String threadName) {
        this.threadName = threadName;
        return this;
    }
}
