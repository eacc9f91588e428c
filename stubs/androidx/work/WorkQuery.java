/*
 * Stand-in for androidx.work.WorkQuery (Jetpack WorkManager), which is not served to this build. This is a replacement written from the project's calls, not the library.
 * Selects work by state for WorkManager.getWorkInfos.
 */
package androidx.work;

import java.util.Arrays;
import java.util.List;

public final class WorkQuery {

    private final List<WorkInfo.State> states;

    private WorkQuery(List<WorkInfo.State> states) {
        this.states = states;
    }

    public static WorkQuery fromStates(WorkInfo.State... states) {
        // Empty states match nothing here; AndroidX throws IllegalArgumentException.
        return new WorkQuery(Arrays.asList(states.clone()));
    }

    List<WorkInfo.State> getStates() {
        return states;
    }
}
