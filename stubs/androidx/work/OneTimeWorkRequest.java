/*
 * Stand-in for androidx.work.OneTimeWorkRequest (Jetpack WorkManager), which is not served to this build. This is a replacement written from the project's calls, not the library.
 * One run of a Worker class with its input data; the constraints are recorded, not enforced
 * (see WorkManager.java).
 */
package androidx.work;

import java.util.UUID;

public final class OneTimeWorkRequest {

    private final UUID id;
    private final Class<? extends Worker> workerClass;
    private final Data inputData;
    private final Constraints constraints;

    private OneTimeWorkRequest(Builder builder) {
        this.id = UUID.randomUUID();
        this.workerClass = builder.workerClass;
        this.inputData = builder.inputData;
        this.constraints = builder.constraints;
    }

    /** The id WorkInfo.getId reports and WorkManager.cancelWorkById takes. */
    public UUID getId() {
        return id;
    }

    Class<? extends Worker> getWorkerClass() {
        return workerClass;
    }

    Data getInputData() {
        return inputData;
    }

    public static final class Builder {

        private final Class<? extends Worker> workerClass;
        private Data inputData = new Data.Builder().build();
        private Constraints constraints = new Constraints.Builder().build();

        /** The class needs a public constructor (Context, WorkerParameters). */
        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(this);
        }
    }
}
