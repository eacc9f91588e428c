/*
 * Stand-in for androidx.work.NetworkType (Jetpack WorkManager), which is not served to this build. This is a replacement written from the project's calls, not the library.
 * See WorkManager.java: the network a request asks for is recorded, not enforced.
 */
package androidx.work;

/**
 * Lacks AndroidX's NOT_REQUIRED, METERED and NOT_ROAMING.
 */
public enum NetworkType {
    /** Any working network. */
    CONNECTED,
    /** An unmetered network. */
    UNMETERED
}
