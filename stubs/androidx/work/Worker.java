/*
 * Stand-in for androidx.work.Worker (Jetpack WorkManager), which is not served to this build. This is a replacement written from the project's calls, not the library.
 * WorkManager creates a subclass through its (Context, WorkerParameters) constructor and calls
 * doWork on its background thread. When the work is cancelled while it runs, isStopped turns
 * true and onStopped is called; doWork is not interrupted and is expected to look at isStopped
 * or to react in onStopped.
 */
package androidx.work;

import android.content.Context;

public abstract class Worker {

    private final Context appContext;
    private volatile boolean stopped;

    public Worker(Context context, WorkerParameters workerParams) {
        // The workerParams argument is dropped, so the worker cannot reach its input data, unlike
        // AndroidX's getInputData.
        this.appContext = context;
    }

    /** Runs on WorkManager's background thread; its Result decides SUCCEEDED or FAILED. */
    public abstract Result doWork();

    /** The application context WorkManager passed to the constructor. */
    public final Context getApplicationContext() {
        return appContext;
    }

    /** True once the running work has been cancelled. */
    public final boolean isStopped() {
        return stopped;
    }

    /**
     * Called once, on the thread that cancels the work, when it is cancelled while it runs.
     * Does nothing here.
     */
    public void onStopped() {
    }

    final void stop() {
        stopped = true;
        onStopped();
    }

    /** The outcome doWork returns. */
    public static final class Result {

        private final boolean success;

        private Result(boolean success) {
            this.success = success;
        }

        public static Result success() {
            return new Result(true);
        }

        public static Result failure() {
            return new Result(false);
        }

        boolean isSuccess() {
            return success;
        }
    }
}
