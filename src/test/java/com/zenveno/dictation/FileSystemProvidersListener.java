/*
 * A JUnit run listener with a single action: when the run starts, before any test runs, it calls
 * FileSystemProvider.installedProviders() and discards what it returns.
 */
package com.zenveno.dictation;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.nio.file.spi.FileSystemProvider;

/**
 * Loads the JVM's installed file-system providers once, on the JVM's own class loader, before the
 * first test. On a machine that never ran the suite, Robolectric's native runtime first copies its
 * fonts through a jar file system from inside a sandbox; the providers would then be loaded there,
 * and sshd-sftp's provider fails on the sandbox's copies of its classes, for the whole JVM. Loaded
 * here first, the JVM keeps this list and hands it out from then on.
 */
public class FileSystemProvidersListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        // The result is not kept; all that matters is that the call loads the providers.
        FileSystemProvider.installedProviders();
    }
}
