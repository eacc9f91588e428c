/*
 * Stand-in for androidx.work.WorkInfo (Jetpack WorkManager), which is not served to this build. This is a replacement written from the project's calls, not the library.
 * A snapshot of one work request as WorkManager.getWorkInfos reports it.
 */
package androidx.work;

import java.util.UUID;

public final class WorkInfo {

    public enum State {
        ENQUEUED,
        RUNNING,
        SUCCEEDED,
        FAILED,
        BLOCKED,
        CANCELLED
    }

    /**
     * Holds only the id; AndroidX's also carries the state.
     */
    private final UUID id;

    WorkInfo(UUID id) {
        this.id = id;
    }

    /** The id of the OneTimeWorkRequest this describes. */
    public UUID getId() {
        return id;
    }
}
