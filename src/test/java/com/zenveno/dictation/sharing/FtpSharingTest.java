/*
 * Runs an Apache FtpServer inside the test JVM, shares recorded dictations to it through stored
 * FTP profiles and the transcription-service plugins, then checks the files on disk and the
 * commands the server logged. The first setUp starts the server and it runs for the whole class,
 * with four localhost listeners on system-chosen ports (plain, explicit TLS, implicit TLS and one
 * whose certificate the JVM does not trust) plus one listener per service host that resolves. A
 * recording ftplet adds every command to the shared received list, tagged with the listener's
 * address, and then passes it to a per-test hook that can refuse or stall commands. Each test
 * clears that list and gets a fresh home folder for the "dictator" user.
 */
package com.zenveno.dictation.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceManager;

import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.TestSupport;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.ftp.FTPWorker;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.ClientAuth;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * FTP and FTPS sharing and the FTP transcription services, against an FTP server on loopback that
 * listens on each service's fixed host name (mapped by the test hosts file) and port.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpSharingTest {

    private static final String PASSWORD = "secret";
    /**
     * Regex for the date, hours and minutes in time-stamped names, for example 2024_03_05T14_07;
     * each service's pattern adds the seconds and the 'Z'.
     */
    private static final String STAMP = "\\d{4}_\\d{2}_\\d{2}T\\d{2}_\\d{2}";

    /**
     * NONE is plain FTP, EXPLICIT switches to TLS after AUTH TLS, and IMPLICIT is TLS from the
     * first byte.
     */
    private enum Tls { NONE, EXPLICIT, IMPLICIT }

    /** A transcription service: its stored settings, its server and where its upload lands. */
    private static final class Service {
        final Plugins plugin;
        final String host;
        final int port;
        final Tls tls;
        /**
         * The server user; a '/' in it becomes '_' in its home folder name.
         */
        final String login;
        final String password;
        /**
         * Settings stored for the service's profile, as key/value pairs for
         * TestSupport.storeProfile.
         */
        final Map<String, Object> settings;
        /**
         * Upload folder relative to the user's home; empty means the home itself.
         */
        final String dir;
        /**
         * Builds, from the dictation, the regex the uploaded file's name must match.
         */
        final Function<Dictation, String> name;

        Service(Plugins plugin, String host, int port, Tls tls, String login, String password,
                Map<String, Object> settings, String dir, Function<Dictation, String> name) {
            this.plugin = plugin;
            this.host = host;
            this.port = port;
            this.tls = tls;
            this.login = login;
            this.password = password;
            this.settings = settings;
            this.dir = dir;
            this.name = name;
        }
    }

    /**
     * One entry per service plugin. Entries without EXPORTFILENAME expect the plugin's own naming;
     * for example, the pattern built with clean expects initials "AB" from setUp, the formatted
     * recording date and the description. The folder in each entry is where the test looks for the
     * upload under that user's home, for example "Client Base/Team" for the entry whose PATH is
     * "Team".
     */
    private static final List<Service> SERVICES = Arrays.asList(
            new Service(Plugins.OTS, "ftp.transcription-a.example", 21, Tls.EXPLICIT, "ots", PASSWORD,
                    settings("USERNAME", "ots", "PASSWORD", PASSWORD, "EXPORTFILENAME", "5"), "",
                    d -> "Ward_round\\.wav"),
            new Service(Plugins.OUTSEC, "ftp.transcription-b.example", 21, Tls.EXPLICIT, "outsec", PASSWORD,
                    settings("USERNAME", "outsec", "PASSWORD", PASSWORD), "",
                    d -> "AB_" + Pattern.quote(clean(DateFormat.getDateTimeInstance().format(d.getDate()))) + "_Ward_round\\.wav"),
            new Service(Plugins.PHF, "ftp.transcription-c.example", 990, Tls.IMPLICIT, "upload.user", "FTP_PASSWORD_PLACEHOLDER",
                    settings("PHFID", "PHF42"), "Dictations",
                    d -> "PHF42_Ward_round\\.m4a"),
            new Service(Plugins.PRESCRIBE, "ftp-uk.invent-asia.com", 21, Tls.NONE, "prescribe", PASSWORD,
                    settings("USERNAME", "prescribe", "PASSWORD", PASSWORD, "EXPORTFILENAME", "5"), "",
                    d -> "Ward_round\\.wav"),
            new Service(Plugins.SPEAKWRITE, "ftp.speakwrite.com", 21, Tls.NONE, "speakwrite", PASSWORD,
                    settings("USERNAME", "speakwrite", "PASSWORD", PASSWORD, "EXPORTFILENAME", "5"), "",
                    d -> "Ward_round\\.wav"),
            new Service(Plugins.SYNAPSE, "ftp.synapsemedical.com.au", 990, Tls.IMPLICIT, "synapse", PASSWORD,
                    settings("USERNAME", "synapse", "PASSWORD", PASSWORD), "",
                    d -> "synapse_" + STAMP + "_\\d{2}Z_Ward_round\\.wav"),
            new Service(Plugins.VIVATRANSCRIPTION, "app.partner-one.example", 21, Tls.EXPLICIT, "viva", PASSWORD,
                    settings("USERNAME", "viva", "PASSWORD", PASSWORD, "PATH", "incoming", "EXPORTFILENAME", "5"), "incoming",
                    d -> "Ward_round\\.wav"),
            new Service(Plugins.WARWICKSHIREOC, "ftp.partner-two.example", 21, Tls.NONE, "partnertwo/woc", PASSWORD,
                    settings("USERNAME", "woc", "PASSWORD", PASSWORD, "WOCID", "W7", "PATH", "Team"), "Client Base/Team",
                    d -> "W7_Ward_round_" + STAMP + "_\\d{2}Z\\.wav"),
            new Service(Plugins.WETYPE, "dm.wetype.uk", 21, Tls.EXPLICIT, "wetype", PASSWORD,
                    settings("USERNAME", "wetype", "PASSWORD", PASSWORD, "EXPORTFILENAME", "5"), "",
                    d -> "Ward_round\\.m4a"),
            new Service(Plugins._123DICTATE, "secure.123dictate.com", 21, Tls.EXPLICIT, "123dictate", PASSWORD,
                    settings("USERNAME", "123dictate", "PASSWORD", PASSWORD, "EXPORTFILENAME", "5"), "",
                    d -> "Ward_round\\.wav"),
            new Service(Plugins.ITRANSCRIPTION, "ftp.itranscription.com", 221, Tls.EXPLICIT, "itranscription", PASSWORD,
                    settings("USERNAME", "itranscription", "PASSWORD", PASSWORD, "INITIALS", "xy"), "",
                    d -> "MOBI-XY-\\d{4}-" + d.getUuid().replace("-", "") + "\\.WAV"));

    /**
     * Temporary folder holding every FTP user's home; stopServer deletes it with everything in it.
     */
    private static File root;
    /**
     * Null until the first setUp starts the server and again after stopServer; setUp checks it.
     */
    private static FtpServer server;
    /**
     * Kept so setUp can add the per-test user while the server is running.
     */
    private static UserManager users;
    /** What the server received: "address:port command", with " TLS" when it came over TLS. */
    private static final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Port each localhost listener got; they bind to port 0, so the real port is read after start.
     */
    private static final Map<String, Integer> ports = new HashMap<>();
    /** What the server does on a command before it answers it, when a test sets it. */
    private static volatile DefaultFtplet hook;
    /**
     * This test's home for "dictator", a new temporary folder each time, so files from earlier
     * tests never count.
     */
    private File home;

    @Rule
    public final ErrorCollector collector = new ErrorCollector();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Started by the first test rather than before the class, so that its TLS comes from the
     * security providers the tests run with (Conscrypt first, as on a phone).
     */
    private static void startServer() throws Exception {
        // All homes live under root, so the walk in stopServer removes them all.
        root = Files.createTempDirectory("ftp").toFile();
        // Key store used by every listener whose certificate is expected to pass verification,
        // unlike the one generated below.
        SslConfiguration trusted = tls(new File("target/test-tls.p12"));
        SslConfiguration untrusted = tls(throwawayKeyStore());
        FtpServerFactory factory = new FtpServerFactory();
        users = new PropertiesUserManagerFactory().createUserManager();
        factory.setUserManager(users);
        Map<String, Ftplet> ftplets = new HashMap<>();
        // The command is recorded before the hook runs, so a command the hook refuses or stalls
        // still appears in received.
        ftplets.put("record", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                // The local address and port of the listener the command arrived on, which is how
                // the command lists are told apart.
                InetSocketAddress server = session.getServerAddress();
                received.add(server.getAddress().getHostAddress() + ":" + server.getPort() + " "
                        + request.getRequestLine() + (session.isSecure() ? " TLS" : ""));
                // The hook is read on every command and is volatile, because tests replace it
                // while server threads are running.
                return hook != null ? hook.beforeCommand(session, request) : super.beforeCommand(session, request);
            }
        });
        factory.setFtplets(ftplets);
        // Replaces the factory's listener map with an empty one, so only the listeners added below
        // exist.
        factory.setListeners(new HashMap<>());
        // Port 0 lets the system choose a free port; the real ports are read after start.
        listen(factory, "plain", "localhost", 0, null, false);
        listen(factory, "explicit", "localhost", 0, trusted, false);
        listen(factory, "implicit", "localhost", 0, trusted, true);
        listen(factory, "untrusted", "localhost", 0, untrusted, false);
        // Services share the trusted key: implicit services get TLS from the first byte, explicit
        // ones after AUTH TLS, and NONE ones no TLS.
        for (Service service : SERVICES) {
            // A host that does not resolve gets no listener, but its user and folder are still
            // created below.
            if (resolves(service.host)) {
                listen(factory, service.host, service.host, service.port, service.tls == Tls.NONE ? null : trusted,
                        service.tls == Tls.IMPLICIT);
            }
            // Same folder naming the tests use to find uploads: a '/' in a login becomes '_'.
            File home = new File(root, service.login.replace('/', '_'));
            // Creates the upload folder in advance, since the server refuses an upload into a
            // missing folder, as the 551 case shows.
            new File(home, service.dir).mkdirs();
            addUser(service.login, service.password, home);
        }
        server = factory.createServer();
        server.start();
        // Ports are read only after start, because the listeners bind then.
        for (String listener : Arrays.asList("plain", "explicit", "implicit", "untrusted")) {
            ports.put(listener, factory.getListener(listener).getPort());
        }
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.stop();
        // Set back to null so that a later class run in the same JVM starts a new server from
        // setUp.
        server = null;
        try (Stream<Path> files = Files.walk(root.toPath())) {
            // Deepest paths come first, so each folder is already empty when it is deleted.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Only the first test starts the server; later tests reuse it.
        if (server == null) {
            startServer();
        }
        // Drops commands from earlier tests so the assertions see only this test's.
        received.clear();
        // Removes any hook an earlier test left behind.
        hook = null;
        home = Files.createTempDirectory(root.toPath(), "dictator").toFile();
        // Saving "dictator" again points that user at this test's home.
        addUser("dictator", PASSWORD, home);
        // Initials "AB" appear in the XML companion and in names built from initials.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.zenveno.dictation.application_" + PreferenceKeys.INITIALS, "AB").commit();
        // Needed for services whose uploads are .m4a files.
        TestSupport.addAacEncoder();
    }

    @Test
    public void uploadsUnderATemporaryNameAndRenamesItToTheExportName() throws Exception {
        // The profile's PATH is "in/box", so the upload commands carry that relative path.
        File dir = new File(home, "in/box");
        dir.mkdirs();
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        String profile = ftp("plain", "PATH", "in/box");

        TestSupport.share(app, profile, dictation);

        // Format "6" names the file from the uuid with '_' for '-'; the temporary name keeps the
        // raw uuid and ends in "wav-incomplete.tmp".
        String name = dictation.getUuid().replace('-', '_') + ".wav";
        String temp = "in/box/" + dictation.getUuid() + "wav-incomplete.tmp";
        // Stored under the temporary name, then renamed, so only the final name is left in the
        // folder.
        assertEquals(Arrays.asList("STOR " + temp, "RNFR " + temp, "RNTO in/box/" + name), transfers("plain"));
        assertEquals(Collections.singletonList(name), Arrays.asList(dir.list()));
        assertArrayEquals(exported(dictation, profile), Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void resumesAPartialUploadFromWhereItStopped() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        String temp = dictation.getUuid() + "wav-incomplete.tmp";
        byte[] part = new byte[1000];
        Arrays.fill(part, (byte) 0x55);
        // Pre-creates 1000 bytes of 0x55 under the temporary name, as an earlier interrupted
        // upload would leave them.
        Files.write(new File(home, temp).toPath(), part);
        String profile = ftp("plain");

        TestSupport.share(app, profile, dictation);

        byte[] whole = exported(dictation, profile);
        byte[] arrived = Files.readAllBytes(new File(home, dictation.getUuid().replace('-', '_') + ".wav").toPath());
        // APPE shows the client appended to the partial file instead of starting again.
        assertTrue(transfers("plain").contains("APPE " + temp));
        assertEquals(whole.length, arrived.length);
        // The first 1000 bytes are still the ones written above, and only bytes 1000 onward come
        // from the export, so the total length equals the export's.
        assertArrayEquals(part, Arrays.copyOf(arrived, part.length));
        assertArrayEquals(Arrays.copyOfRange(whole, part.length, whole.length), Arrays.copyOfRange(arrived, part.length, arrived.length));
    }

    @Test
    public void replacesAFileOfTheSameName() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        String name = dictation.getUuid().replace('-', '_') + ".wav";
        // A file already holding the export name must be deleted before the rename can put the new
        // upload there.
        Files.write(new File(home, name).toPath(), "an older upload".getBytes());
        String profile = ftp("plain");

        TestSupport.share(app, profile, dictation);

        assertTrue(transfers("plain").contains("DELE " + name));
        assertArrayEquals(exported(dictation, profile), Files.readAllBytes(new File(home, name).toPath()));
    }

    @Test
    public void sendsTheXmlCompanionWhenItIsSet() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        // With COMPANION true, an XML file named after the export name plus ".xml" is uploaded as
        // well.
        String profile = ftp("plain", "COMPANION", true);

        TestSupport.share(app, profile, dictation);

        String name = dictation.getUuid().replace('-', '_');
        String xml = new String(Files.readAllBytes(new File(home, name + ".xml").toPath()));
        assertTrue(xml, xml.contains("<DictationFileName>" + name + ".wav</DictationFileName>"));
        // FileSize must equal the byte count of the audio exported for this profile.
        assertTrue(xml, xml.contains("<FileSize>" + exported(dictation, profile).length + "</FileSize>"));
        assertTrue(xml, xml.contains("<UserInitials>AB</UserInitials>"));
        assertTrue(xml, xml.contains("<UUID>" + dictation.getUuid() + "</UUID>"));
    }

    @Test
    public void explicitAndImplicitFtpsUploadOverTls() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        String name = dictation.getUuid().replace('-', '_') + ".wav";

        // Explicit TLS upgrades a plain connection with AUTH TLS; implicit TLS also needs
        // IMPLICITSSL.
        String explicit = ftp("explicit", "SSL", true);
        TestSupport.share(app, explicit, dictation);
        assertArrayEquals(exported(dictation, explicit), Files.readAllBytes(new File(home, name).toPath()));
        // The second share uses the same name, so it replaces the first upload in the home folder.
        String implicit = ftp("implicit", "SSL", true, "IMPLICITSSL", true);
        TestSupport.share(app, implicit, dictation);
        assertArrayEquals(exported(dictation, implicit), Files.readAllBytes(new File(home, name).toPath()));

        List<String> overExplicit = commands(address("localhost", ports.get("explicit")));
        // AUTH TLS is the first command and arrives before encryption, so it has no " TLS" mark;
        // later commands such as PROT P and RNTO have one.
        assertEquals("AUTH TLS", overExplicit.get(0));
        assertTrue(overExplicit.toString(), overExplicit.contains("PROT P TLS"));
        assertTrue(overExplicit.toString(), overExplicit.contains("RNTO " + name + " TLS"));
        List<String> overImplicit = commands(address("localhost", ports.get("implicit")));
        // On the implicit listener even the first command is already encrypted.
        assertTrue(overImplicit.toString(), overImplicit.get(0).endsWith(" TLS"));
        assertTrue(overImplicit.toString(), overImplicit.contains("RNTO " + name + " TLS"));
    }

    @Test
    public void anUntrustedCertificateIsAcceptedOnlyWithVerificationOffAndNotEnforced() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        String name = dictation.getUuid().replace('-', '_') + ".wav";
        // Both profiles use the listener with the generated certificate; only the second one turns
        // SSLVERIFY off.
        String verified = ftp("untrusted", "SSL", true);
        String unverified = ftp("untrusted", "SSL", true, "SSLVERIFY", false);

        // With verification on, the connection fails and the generic connect message is shown.
        AlertDialog failed = TestSupport.failedDialog(app, verified, dictation);
        assertEquals("Unable to connect. Please check your configuration", shadowOf(failed).getMessage().toString());
        // With secure connections enforced, even SSLVERIFY off is refused with the same message,
        // and nothing is uploaded.
        enforceSecureConnections(true);
        failed = TestSupport.failedDialog(app, unverified, dictation);
        assertEquals("Unable to connect. Please check your configuration", shadowOf(failed).getMessage().toString());
        assertFalse(new File(home, name).exists());

        // The upload goes through only when verification is off and enforcement is off too.
        enforceSecureConnections(false);
        TestSupport.share(app, unverified, dictation);
        assertArrayEquals(exported(dictation, unverified), Files.readAllBytes(new File(home, name).toPath()));
    }

    @Test
    public void aRefusedLoginAnUnknownHostOrARefusedUploadEndsInTheFailedDialog() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 2);

        AlertDialog refused = TestSupport.failedDialog(app, ftp("plain", "PASSWORD", "wrong"), dictation);
        // A wrong password gives the login message followed by the server's 530 reply.
        assertTrue(shadowOf(refused).getMessage().toString(), shadowOf(refused).getMessage().toString().startsWith("Unable to login. 530"));

        AlertDialog unknown = TestSupport.failedDialog(app, ftp("plain", "HOST", "no-such-host.example"), dictation);
        // An unknown host gives the same message as the TLS failures above.
        assertEquals("Unable to connect. Please check your configuration", shadowOf(unknown).getMessage().toString());

        String noFolder = ftp("plain", "PATH", "no/such/folder");
        AlertDialog refusedUpload = TestSupport.failedDialog(app, noFolder, dictation);
        String reply = shadowOf(refusedUpload).getMessage().toString();
        // The server refuses the upload into a missing folder with 551, which the message shows.
        // No last-shared date is stored, and the home stays empty, so not even a temporary file is
        // left.
        assertTrue(reply, reply.startsWith("Sharing failed 551: 551 /no/such/folder/"));
        assertNull(new DictationManager(app).getDictation(dictation.getUuid()).getLastSharedDate(new SharingManager(app).getProfile(noFolder)));
        assertEquals(Collections.emptyList(), Arrays.asList(home.list()));
    }

    @Test
    public void aRefusedOrCancelledUploadIsNotRenamedAndEndsTheShare() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        String name = dictation.getUuid().replace('-', '_') + ".wav";
        String temp = dictation.getUuid() + "wav-incomplete.tmp";
        // The partial temporary file makes the client resume with APPE, which the hook then
        // refuses.
        Files.write(new File(home, temp).toPath(), new byte[1000]);
        String profile = ftp("plain");
        hook = new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                if (!request.getCommand().equals("APPE")) {
                    return FtpletResult.DEFAULT;
                }
                // The hook writes the 451 reply itself and returns SKIP, so the server never runs
                // APPE.
                session.write(new DefaultFtpReply(451, "Requested action aborted: local error in processing."));
                return FtpletResult.SKIP;
            }
        };

        TestSupport.failedDialog(app, profile, dictation);
        // Only the partial file is left, because a failed transfer is never renamed.
        assertEquals(Collections.singletonList(temp), Arrays.asList(home.list()));
        assertFalse(transfers("plain").contains("RNFR " + temp));

        // Cancelled while it logs in: the share ends, as cancelled, without the rename.
        FTPWorker worker = new FTPWorker(new SharingManager(app).getProfile(profile), Collections.singletonList(dictation));
        hook = new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
                if (!request.getCommand().equals("PASS")) {
                    return FtpletResult.DEFAULT;
                }
                // Cancels from the server thread while PASS is pending, then waits 200 ms before
                // the login goes on, so the cancel arrives during the login.
                worker.cancel();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of dropping it.
                    Thread.currentThread().interrupt();
                }
                return FtpletResult.DEFAULT;
            }
        };
        // The worker runs on its own thread; the 20-second join limit turns a hang into a failed
        // isAlive check.
        Thread share = new Thread(worker::start);
        share.start();
        share.join(20000);
        assertFalse(share.isAlive());
        assertTrue(worker.isCancelled());
        assertFalse(new File(home, name).exists());
    }

    @Test
    public void eachTranscriptionServiceUploadsToItsOwnServerUnderItsOwnName() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        dictation.setDescription("Ward round");
        for (Service service : SERVICES) {
            // checkSucceeds records a failure and carries on with the next service.
            collector.checkSucceeds(() -> {
                String address = address(service.host, service.port);
                String profile = TestSupport.storeProfile(app, service.plugin, service.plugin.toString(), service.settings);

                TestSupport.share(app, profile, dictation);

                // The service user's upload folder, named the same way startServer created it.
                File dir = new File(root, service.login.replace('/', '_') + "/" + service.dir);
                // Counts only files, so subfolders in the upload folder are ignored.
                String[] arrived = dir.list((parent, file) -> new File(parent, file).isFile());
                assertEquals(service.plugin + " " + Arrays.toString(arrived), 1, arrived.length);
                // The name is matched as a regex built from the dictation; for the entry with
                // PHFID "PHF42" the only match is "PHF42_Ward_round.m4a".
                assertTrue(service.plugin + " " + arrived[0], arrived[0].matches(service.name.apply(dictation)));
                assertArrayEquals(service.plugin.toString(), exported(dictation, profile),
                        Files.readAllBytes(new File(dir, arrived[0]).toPath()));
                List<String> commands = commands(address);
                // PROT P arrives over TLS with both kinds of TLS, while AUTH TLS is sent only with
                // explicit TLS.
                assertEquals(service.plugin + " " + commands, service.tls != Tls.NONE, commands.contains("PROT P TLS"));
                assertEquals(service.plugin + " " + commands, service.tls == Tls.EXPLICIT, commands.contains("AUTH TLS"));
                return null;
            });
        }
    }

    @Test
    public void dictationsSharedTogetherKeepTheirOwnNamesAtWarwickshireAndSynapse() throws Exception {
        Dictation first = TestSupport.recordedDictation(app, 2);
        // Waits more than a second between recordings so the two dictations have different
        // timestamps. Both have the same description, so only the time part of the name tells the
        // two uploads apart.
        Thread.sleep(1100);
        Dictation second = TestSupport.recordedDictation(app, 2);
        first.setDescription("Ward round");
        second.setDescription("Ward round");
        for (Service service : SERVICES) {
            if (service.plugin == Plugins.WARWICKSHIREOC || service.plugin == Plugins.SYNAPSE) {
                File dir = new File(root, service.login.replace('/', '_') + "/" + service.dir);
                // Files already in the folder are left out of the count, since the folder keeps
                // uploads from earlier tests.
                List<String> before = Arrays.asList(dir.list());
                SharingManager manager = new SharingManager(app);
                manager.shareDictsThroughProfile(Arrays.asList(first, second), manager.getProfile(
                        TestSupport.storeProfile(app, service.plugin, service.plugin.toString(), service.settings)));
                TestSupport.awaitSharing(app, 30);

                List<String> arrived = new ArrayList<>(Arrays.asList(dir.list()));
                arrived.removeAll(before);
                // Two new files means neither upload overwrote the other.
                assertEquals(service.plugin + " " + arrived, 2, arrived.size());
            }
        }
    }

    /** As the security settings' "enforce secure connections" stores it. */
    private void enforceSecureConnections(boolean enforce) {
        // commit() writes synchronously, so the next share reads the new setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.zenveno.dictation.application_" + PreferenceKeys.ENFORESECURECONNECTIONS, enforce).commit();
    }

    /** An FTP profile for the generic user on one of the localhost listeners, with uuid export names. */
    private String ftp(String listener, Object... more) {
        // Defaults for a plain profile on the chosen localhost port; format "6" names files from
        // the uuid.
        Map<String, Object> settings = settings("HOST", "localhost", "PORT", ports.get(listener),
                "USERNAME", "dictator", "PASSWORD", PASSWORD, "EXPORTFILENAME", "6");
        // Pairs passed in by the test override the defaults, for example PASSWORD "wrong" or a
        // different PATH.
        settings.putAll(settings(more));
        return TestSupport.storeProfile(app, Plugins.FTP, listener, settings);
    }

    private byte[] exported(Dictation dictation, String profile) throws IOException {
        // The local export for this profile, which each upload is compared with byte for byte.
        return Files.readAllBytes(dictation.getDictationFile(new SharingManager(app).getProfile(profile)).toPath());
    }

    /** The file commands the listener received, without the TLS marks. */
    private static List<String> transfers(String listener) throws IOException {
        List<String> transfers = new ArrayList<>();
        for (String command : commands(address("localhost", ports.get(listener)))) {
            // Keeps only commands that store, append, delete or rename, and strips the " TLS" mark
            // so plain and TLS listeners compare alike.
            if (command.matches("(STOR|APPE|DELE|RNFR|RNTO) .*")) {
                transfers.add(command.replaceAll(" TLS$", ""));
            }
        }
        return transfers;
    }

    private static List<String> commands(String address) {
        List<String> commands = new ArrayList<>();
        // A synchronized list must be locked while it is iterated, because server threads may
        // still be adding to it.
        synchronized (received) {
            for (String command : received) {
                if (command.startsWith(address + " ")) {
                    // Drops the "address:port " prefix, leaving for example "STOR name" or "PROT P
                    // TLS".
                    commands.add(command.substring(address.length() + 1));
                }
            }
        }
        return commands;
    }

    private static String address(String host, int port) throws IOException {
        // Resolves the host the same way listen did when it bound, so the prefix matches the
        // recorded server address.
        return InetAddress.getByName(host).getHostAddress() + ":" + port;
    }

    private static boolean resolves(String host) {
        try {
            // Any IOException, including an unknown host, counts as not resolving.
            InetAddress.getByName(host);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** As the profile's file names clean text: each run of other characters becomes one '_'. */
    private static String clean(String text) {
        // For example, "Mar 5, 2024, 2:07:09 PM" becomes "Mar_5_2024_2_07_09_PM"; dots are kept.
        return text.replaceAll("[^A-Za-z0-9.]+", "_");
    }

    private static Map<String, Object> settings(Object... keysAndValues) {
        Map<String, Object> settings = new HashMap<>();
        // Pairs each key with the value after it; a later duplicate key wins, and an odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            settings.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return settings;
    }

    private static void listen(FtpServerFactory factory, String name, String host, int port, SslConfiguration tls,
            boolean implicit) throws IOException {
        ListenerFactory listener = new ListenerFactory();
        // Binds only to the host's resolved address, so listeners sharing a port can coexist when
        // their hosts resolve to different addresses.
        listener.setServerAddress(InetAddress.getByName(host).getHostAddress());
        listener.setPort(port);
        // A null configuration leaves the listener plain; implicit true makes it TLS from the
        // first byte.
        listener.setSslConfiguration(tls);
        listener.setImplicitSsl(implicit);
        factory.addListener(name, listener.createListener());
    }

    /** TLS for a listener, serving the key in the key store. */
    private static SslConfiguration tls(File keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            // The same password unlocks both the store and its key below.
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Supplies key managers only; null trust managers and a null random source leave those to
        // the defaults.
        context.init(keyManagers.getKeyManagers(), null, null);
        return new SslConfiguration() {
            @Override
            public SSLContext getSSLContext() {
                return context;
            }

            @Override
            public SSLContext getSSLContext(String protocol) {
                return context;
            }

            @Override
            public SSLSocketFactory getSocketFactory() {
                return context.getSocketFactory();
            }

            @Override
            public String[] getEnabledCipherSuites() {
                return null;
            }

            @Override
            public String getEnabledProtocol() {
                // Every listener speaks only TLSv1.2.
                return "TLSv1.2";
            }

            @Override
            public ClientAuth getClientAuth() {
                return ClientAuth.NONE;
            }
        };
    }

    /** A self-signed key the test JVM does not trust. */
    private static File throwawayKeyStore() throws Exception {
        // Written under root so that stopServer deletes it.
        File keyStore = new File(root, "untrusted.p12");
        // Runs the JDK's keytool to make a new 2048-bit RSA key, self-signed for CN=localhost and
        // valid for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "untrusted", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit", "-keystore", keyStore.getPath())
                .redirectErrorStream(true).start();
        // The output is read before waitFor, because the message argument is evaluated first, so a
        // full pipe cannot block keytool. A non-zero exit fails with that output as the message.
        assertEquals(new String(keytool.getInputStream().readAllBytes()), 0, keytool.waitFor());
        return keyStore;
    }

    private static void addUser(String login, String password, File home) throws FtpException {
        BaseUser user = new BaseUser();
        user.setName(login);
        user.setPassword(password);
        user.setHomeDirectory(home.getAbsolutePath());
        // Without WritePermission the server would refuse the uploads, deletions and renames.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        // Saving a login that already exists replaces that user.
        users.save(user);
    }
}
