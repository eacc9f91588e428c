/*
 * Runs an embedded Tomcat whose root context maps every path to a writable WebdavServlet over a
 * directory under the given base, behind basic authentication for role dav. A request passes a
 * gate valve, then the authenticator, then a fault filter that can cut the tail off PUT bodies
 * before the servlet stores them. The constructor already starts Tomcat, so users and connectors
 * are added afterwards through user() and listen(). hold(), release() and loseLastBytes() switch
 * faults on for later requests, and close() opens the gate before stopping.
 */
package com.zenveno.dictation.sharing;

import jakarta.servlet.Filter;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A WebDAV server on loopback for the tests: Tomcat's WebdavServlet, writable, behind basic
 * authentication, serving a directory. It listens on the addresses and ports asked for, in
 * plain http or TLS. For the error paths it can hold requests (before authentication) until
 * released and can lose the last bytes of each upload.
 */
final class WebdavServer implements AutoCloseable {

    /** The key store the test JVM trusts (see the surefire argLine). */
    static final File TRUSTED = new File("target/test-tls.p12");

    private final Tomcat tomcat = new Tomcat();
    /**
     * Directory behind the context, so file("a/b.wav") is where a PUT to /a/b.wav is stored.
     */
    private final File root;
    /**
     * Count zero lets await return at once; hold() swaps in a fresh latch, and volatile lets
     * request threads see the swap.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Bytes cut from each PUT body; zero turns the fault off. Volatile because request threads
     * read it.
     */
    private volatile int lostBytes;

    WebdavServer(File base) throws LifecycleException {
        root = new File(base, "dav");
        root.mkdirs();
        tomcat.setBaseDir(new File(base, "tomcat").getPath());
        Context context = tomcat.addContext("", root.getPath());
        // With readonly false the servlet accepts writes such as PUT; otherwise it refuses them.
        Tomcat.addServlet(context, "webdav", new WebdavServlet()).addInitParameter("readonly", "false");
        context.addServletMappingDecoded("/*", "webdav");

        // Every path needs role dav through basic authentication, which user() grants alongside
        // the password.
        LoginConfig login = new LoginConfig();
        login.setAuthMethod("BASIC");
        login.setRealmName("dav");
        context.setLoginConfig(login);
        SecurityCollection everything = new SecurityCollection();
        everything.addPattern("/*");
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole("dav");
        constraint.addCollection(everything);
        context.addConstraint(constraint);
        context.addSecurityRole("dav");
        // Added before the authenticator, so a held request waits before its credentials are
        // checked. After 20 seconds the await gives up and the request goes on as if released; an
        // interrupt also lets it through, with the flag set again.
        context.getPipeline().addValve(new ValveBase() {
            @Override
            public void invoke(Request request, Response response) throws IOException, ServletException {
                try {
                    gate.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                getNext().invoke(request, response);
            }
        });
        context.getPipeline().addValve(new BasicAuthenticator());

        FilterDef faults = new FilterDef();
        faults.setFilterName("faults");
        // Runs after authentication, so only accepted PUTs are cut. A 1000-byte upload with
        // lostBytes 10 keeps 990 bytes.
        faults.setFilter((Filter) (request, response, chain) -> {
            HttpServletRequest http = (HttpServletRequest) request;
            if (lostBytes > 0 && "PUT".equals(http.getMethod())) {
                request = new Truncated(http, http.getContentLengthLong() - lostBytes);
            }
            chain.doFilter(request, response);
        });
        context.addFilterDef(faults);
        FilterMap map = new FilterMap();
        map.setFilterName("faults");
        map.addURLPattern("/*");
        context.addFilterMap(map);

        tomcat.start();
    }

    /** A user the server accepts. */
    WebdavServer user(String name, String password) {
        // Tomcat's in-memory realm; must run before this user's requests arrive.
        tomcat.addUser(name, password);
        tomcat.addRole(name, "dav");
        return this;
    }

    /**
     * Listens on address:port (0 for any free port), in TLS with the key store's key when one is
     * given; returns the port.
     */
    int listen(String address, int port, File keyStore) {
        // Port 0 lets the operating system choose a free port.
        Connector connector = new Connector();
        connector.setPort(port);
        connector.setProperty("address", address);
        if (keyStore != null) {
            connector.setSecure(true);
            connector.setScheme("https");
            connector.setProperty("SSLEnabled", "true");
            SSLHostConfig tls = new SSLHostConfig();
            SSLHostConfigCertificate certificate =
                    new SSLHostConfigCertificate(tls, SSLHostConfigCertificate.Type.UNDEFINED);
            certificate.setCertificateKeystoreFile(keyStore.getAbsolutePath());
            certificate.setCertificateKeystorePassword("changeit");
            certificate.setCertificateKeystoreType("PKCS12");
            tls.addCertificate(certificate);
            // Tomcat also loads the JVM's trust store (our key store, which holds no trusted
            // certificate entry); PKIX refuses such a store, SunX509 takes it.
            tls.setTruststoreAlgorithm("SunX509");
            connector.addSslHostConfig(tls);
        }
        // The service is already started, so adding the connector starts it and getLocalPort
        // reports the bound port rather than 0.
        tomcat.getService().addConnector(connector);
        return connector.getLocalPort();
    }

    /** The file stored under this server path ("a/b.wav"), present or not. */
    File file(String path) {
        // No existence check, so tests can assert absence as well as content.
        return new File(root, path);
    }

    /** A collection (directory) the server holds, as its admin would create it. */
    void folder(String path) {
        new File(root, path).mkdirs();
    }

    /** Requests wait from now on until release(). */
    void hold() {
        // Only requests that reach the gate valve after this call wait; one already past it goes
        // on.
        gate = new CountDownLatch(1);
    }

    void release() {
        // Opens the current latch; later requests also pass until hold() is called again.
        gate.countDown();
    }

    /** From now on every upload is stored without its last n bytes. */
    void loseLastBytes(int n) {
        lostBytes = n;
    }

    /**
     * A self-signed key and certificate for localhost that the test JVM does not trust, made
     * once with the JDK's keytool.
     */
    static File untrustedKeyStore() throws IOException, InterruptedException {
        // Kept in target across runs; keytool only runs when the file is missing.
        File store = new File("target/untrusted-tls.p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "untrusted", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit",
                    "-keystore", store.getPath()).inheritIO().start();
            // A non-zero exit means the store could not be made.
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        return store;
    }

    @Override
    public void close() throws LifecycleException {
        // Released first so held threads do not sit out their 20-second wait while Tomcat stops.
        release();
        tomcat.stop();
        tomcat.destroy();
    }

    /** The request body without its tail, as a broken upload would leave it. */
    private static final class Truncated extends HttpServletRequestWrapper {
        /**
         * Bytes the servlet may read; zero or less makes the body read as empty.
         */
        private final long keep;

        Truncated(HttpServletRequest request, long keep) {
            super(request);
            this.keep = keep;
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            final InputStream in = super.getInputStream();
            return new ServletInputStream() {
                long read;

                @Override
                public int read() throws IOException {
                    // Once keep bytes have been handed out, the rest of the real body is drained
                    // and end of stream reported. With keep 990 of 1000, the 991st call drains 10
                    // bytes and returns -1.
                    if (read >= keep) {
                        while (in.read() != -1) {
                            // the rest of the body is read and dropped
                        }
                        return -1;
                    }
                    read++;
                    return in.read();
                }

                @Override
                public boolean isFinished() {
                    // Finished once the kept bytes are consumed, even if the real body still has
                    // bytes.
                    return read >= keep;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener listener) {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }
}
