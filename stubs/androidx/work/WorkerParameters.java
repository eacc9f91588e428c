/*
 * Stand-in for androidx.work.WorkerParameters (Jetpack WorkManager), which is not served to this build. This is a replacement written from the project's calls, not the library.
 * WorkManager hands one to the constructor of each Worker it creates.
 */
package androidx.work;

public final class WorkerParameters {

    /**
     * Only input data; AndroidX's also carries id and tags.
     */
    private final Data inputData;

    WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }

    /** The Data set on the request with OneTimeWorkRequest.Builder.setInputData. */
    public Data getInputData() {
        return inputData;
    }
}
