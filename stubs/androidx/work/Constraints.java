/*
 * Stand-in for androidx.work.Constraints (Jetpack WorkManager), which is not served to this build. This is a replacement written from the project's calls, not the library.
 * The constraints are recorded with the request and not enforced: see WorkManager.java.
 */
package androidx.work;

public final class Constraints {

    private final NetworkType requiredNetworkType;

    private Constraints(NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    public static final class Builder {

        /**
         * Starts null here, where AndroidX defaults to NetworkType.NOT_REQUIRED.
         */
        private NetworkType requiredNetworkType;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.requiredNetworkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(requiredNetworkType);
        }
    }
}
