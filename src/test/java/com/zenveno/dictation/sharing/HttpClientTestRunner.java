/*
 * Runs each test in a Robolectric sandbox whose class loader leaves all of org.apache.http to the
 * test JVM. JUnit calls createClassLoaderConfig for each test method, and the runner adds its
 * exclusions to the configuration Robolectric would otherwise use.
 */
package com.zenveno.dictation.sharing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with Apache HttpClient 4.5 taken from its own jars. android-all holds a few
 * classes of Android's old org.apache.http (among them conn.ssl.SSLSocketFactory, which is no
 * SchemeSocketFactory) and the sandbox prefers them, so an https request through
 * DefaultHttpClient fails with IncompatibleClassChangeError. Left to the test JVM's class
 * loader, the whole package comes from httpclient/httpcore.
 */
public class HttpClientTestRunner extends RobolectricTestRunner {

    /**
     * JUnit builds runners through this one-argument constructor.
     */
    public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The builder starts from the default configuration, so every other Robolectric setting
        // stays as it is.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // Sandboxes are shared by equal configurations, and equality ignores the packages
                // above; a class set apart keeps this runner from reusing a plain sandbox.
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }
}
