/*
 * Stand-in for androidx.work.WorkManager (Jetpack WorkManager), which is not served to this build. This is a replacement written from the project's calls, not the library.
 *
 * What it does: enqueue records a OneTimeWorkRequest as ENQUEUED and queues it on one background
 * thread, which runs the queued work one at a time in the order given. There the worker is
 * created through its (Context, WorkerParameters) constructor with the application context, the
 * work turns RUNNING, and doWork's Result makes it SUCCEEDED or FAILED (an exception from the
 * constructor or from doWork makes it FAILED). cancelWorkById turns ENQUEUED or RUNNING work
 * CANCELLED: queued work then never starts, and a running worker is told to stop (isStopped
 * turns true and its onStopped is called); its doWork is not interrupted, and the work stays
 * CANCELLED whatever it returns. getWorkInfos answers at once from memory with an already
 * completed future, so get() on the main thread needs no looper.
 *
 * What it does not do: constraints (the network type) are recorded with the request and not
 * enforced, since the network is outside the process; nothing is persisted, so work does not
 * outlive the process. There is one instance per application context: a new application (as
 * under a test runner, one per test) gets a new instance, and the previous instance's thread is
 * shut down (interrupted).
 */
package androidx.work;

import android.content.Context;
import android.util.Log;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkManager {

    private static final String TAG = "WorkManager";

    private static WorkManager instance;

    /** One enqueued request and what has become of it; guarded by the works map. */
    private static final class Work {
        final OneTimeWorkRequest request;
        WorkInfo.State state = WorkInfo.State.ENQUEUED;
        Worker worker;

        Work(OneTimeWorkRequest request) {
            this.request = request;
        }
    }

    private final Context context;
    private final ExecutorService executor;
    private final Map<UUID, Work> works = new LinkedHashMap<>();

    private WorkManager(Context context) {
        this.context = context;
        // A single thread runs the work strictly in turn, while AndroidX's default executor runs
        // several workers at once.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "WorkManager-background");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // AndroidX keeps one instance per process; here a different application context replaces
        // it.
        if (instance == null || instance.context != appContext) {
            if (instance != null) {
                instance.executor.shutdownNow();
            }
            instance = new WorkManager(appContext);
        }
        return instance;
    }

    /**
     * Returns nothing, while AndroidX returns an Operation that tracks the enqueue.
     */
    public void enqueue(OneTimeWorkRequest request) {
        Work work = new Work(request);
        synchronized (works) {
            works.put(request.getId(), work);
        }
        executor.execute(() -> run(work));
    }

    /** The work in one of the query's states, in the order it was enqueued. */
    public ListenableFuture<List<WorkInfo>> getWorkInfos(WorkQuery query) {
        List<WorkInfo> infos = new ArrayList<>();
        synchronized (works) {
            for (Work work : works.values()) {
                if (query.getStates().contains(work.state)) {
                    infos.add(new WorkInfo(work.request.getId()));
                }
            }
        }
        return Futures.immediateFuture(infos);
    }

    /** Finished or unknown work is left as it is. */
    public void cancelWorkById(UUID id) {
        Worker running = null;
        synchronized (works) {
            Work work = works.get(id);
            if (work == null || (work.state != WorkInfo.State.ENQUEUED && work.state != WorkInfo.State.RUNNING)) {
                return;
            }
            if (work.state == WorkInfo.State.RUNNING) {
                running = work.worker;
            }
            work.state = WorkInfo.State.CANCELLED;
        }
        if (running != null) {
            running.stop();
        }
    }

    /** Runs on the background thread. */
    private void run(Work work) {
        synchronized (works) {
            if (work.state != WorkInfo.State.ENQUEUED) {
                return;
            }
        }
        Worker worker;
        try {
            worker = work.request.getWorkerClass()
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(work.request.getInputData()));
        } catch (Throwable t) {
            Log.e(TAG, "Could not create worker " + work.request.getWorkerClass().getName(),
                    t instanceof InvocationTargetException ? t.getCause() : t);
            finish(work, false);
            return;
        }
        synchronized (works) {
            // Cancelled while the worker was being created.
            if (work.state != WorkInfo.State.ENQUEUED) {
                return;
            }
            work.state = WorkInfo.State.RUNNING;
            work.worker = worker;
        }
        boolean success;
        try {
            success = worker.doWork().isSuccess();
        } catch (Throwable t) {
            Log.e(TAG, "Worker " + work.request.getWorkerClass().getName() + " failed", t);
            success = false;
        }
        finish(work, success);
    }

    private void finish(Work work, boolean success) {
        synchronized (works) {
            work.worker = null;
            if (work.state == WorkInfo.State.ENQUEUED || work.state == WorkInfo.State.RUNNING) {
                work.state = success ? WorkInfo.State.SUCCEEDED : WorkInfo.State.FAILED;
            }
        }
    }
}
