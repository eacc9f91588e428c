/*
 * Runs the app's SFTP sharing against Apache SSHD servers started in-process on loopback, then
 * checks the files that arrived and a log of the rename and remove requests the servers received.
 * The first setUp of the class starts a localhost server on a port the OS picks. Every setUp gives
 * the generic user a fresh empty home. When a service needs a fixed host and port, addUser starts
 * another server there, or reuses one already bound to that resolved address and port. All servers
 * root their virtual file systems under one temporary directory, which stopServers deletes after
 * the class. Tests share a recorded dictation through a profile and compare the arrived bytes with
 * that profile's exported file.
 */
package com.zenveno.dictation.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.R;
import com.zenveno.dictation.SettingsActivity;
import com.zenveno.dictation.TestSupport;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.sftp.SFTPWorker;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * SFTP sharing and the SFTP transcription services, against SFTP servers on loopback: one for the
 * profiles that take their host from the settings (on localhost), and one on each service's
 * fixed host name (mapped by the test hosts file) and port.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpSharingTest {

    /**
     * Password shared by the generic user and the user of the fixed-host service that receives m4a
     * files.
     */
    private static final String PASSWORD = "secret";

    /**
     * Parent of every user home and of the host key file; created before the first server starts
     * and deleted, with everything under it, after the class.
     */
    private static File root;
    /**
     * Servers are kept across tests so each host and port is bound only once; setUp takes an empty
     * list to mean that nothing has started yet.
     */
    private static final List<SshServer> servers = new ArrayList<>();
    /** The logins of each server: user to password. */
    private static final Map<SshServer, Map<String, String>> passwords = new HashMap<>();
    /** What the servers were asked to rename and remove, as "rename FROM TO" and "remove PATH". */
    private static final List<String> changes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Port the OS chose for the localhost server, since serve is asked for port 0; every localhost
     * profile reads it from here.
     */
    private static int localPort;

    /**
     * Lets the per-service loops record each service's failure and go on to the next service,
     * instead of stopping at the first.
     */
    @Rule
    public final ErrorCollector collector = new ErrorCollector();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Home directory of the generic user for the current test only; setUp replaces it with a new
     * empty directory each time.
     */
    private File home;

    @Before
    public void setUp() throws Exception {
        // root must exist before serve runs, because serve keeps its host key under root and roots
        // the file system there.
        if (servers.isEmpty()) {
            root = Files.createTempDirectory("sftp").toFile();
            localPort = serve("localhost", 0).getPort();
        }
        // The event log is static and shared by all servers, so it is emptied here; a test's
        // assertions then see only its own share's renames and removes.
        changes.clear();
        // Registering the user again maps it to a new, empty temporary directory, so files from an
        // earlier test stay out of sight.
        home = addUser("localhost", localPort, "dictator", PASSWORD);
        // The XML companion takes the user initials from this preference; the companion test
        // expects them to be AB.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.zenveno.dictation.application_" + PreferenceKeys.INITIALS, "AB").commit();
    }

    @AfterClass
    public static void stopServers() throws IOException {
        for (SshServer server : servers) {
            server.stop();
        }
        servers.clear();
        passwords.clear();
        // Sorting in reverse order puts children before their parents: File.delete fails on a
        // directory that is not empty, so the deepest paths must go first.
        try (Stream<Path> files = Files.walk(root.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void uploadsUnderATemporaryNameAndRenamesItToTheExportName() throws Exception {
        // The profile's path "in/box" is relative to the home, which the virtual file system shows
        // as "/". The directory is created beforehand, so the only change the test sees is the
        // upload itself.
        File dir = new File(home, "in/box");
        dir.mkdirs();
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        String profile = sftp("PATH", "in/box");

        TestSupport.share(app, profile, dictation);

        // The expected export name is the UUID with its hyphens turned into underscores, plus
        // ".wav"; for example "1a2b-3c" becomes "1a2b_3c.wav".
        String name = dictation.getUuid().replace('-', '_') + ".wav";
        // Exactly one server-side change is expected: the temporary name, which is the UUID
        // followed directly by "wav-incomplete.tmp", moved to the export name. Both paths are
        // shown rooted at the home.
        assertEquals(Collections.singletonList("rename /in/box/" + dictation.getUuid() + "wav-incomplete.tmp /in/box/" + name), changes);
        assertEquals(Collections.singletonList(name), Arrays.asList(dir.list()));
        assertArrayEquals(exported(dictation, profile), Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void resumesAPartialUploadFromWhereItStopped() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        // 1000 bytes of 0x55 stand in for an interrupted earlier upload left under the temporary
        // name; the worker must keep them and send only the rest.
        byte[] part = new byte[1000];
        Arrays.fill(part, (byte) 0x55);
        Files.write(new File(home, dictation.getUuid() + "wav-incomplete.tmp").toPath(), part);
        String profile = sftp();

        TestSupport.share(app, profile, dictation);

        byte[] whole = exported(dictation, profile);
        byte[] arrived = Files.readAllBytes(new File(home, dictation.getUuid().replace('-', '_') + ".wav").toPath());
        // The lengths match, the first 1000 bytes are still the filler, and the tail equals the
        // export from offset 1000 on. This only holds if the transfer continued from the size
        // already on the server.
        assertEquals(whole.length, arrived.length);
        assertArrayEquals(part, Arrays.copyOf(arrived, part.length));
        assertArrayEquals(Arrays.copyOfRange(whole, part.length, whole.length), Arrays.copyOfRange(arrived, part.length, arrived.length));
    }

    @Test
    public void replacesAFileOfTheSameName() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        String name = dictation.getUuid().replace('-', '_') + ".wav";
        // The final name already holds different content, so the first recorded change must be its
        // removal, ahead of the rename that puts the new upload in place.
        Files.write(new File(home, name).toPath(), "an older upload".getBytes());
        String profile = sftp();

        TestSupport.share(app, profile, dictation);

        assertEquals("remove /" + name, changes.get(0));
        assertArrayEquals(exported(dictation, profile), Files.readAllBytes(new File(home, name).toPath()));
    }

    @Test
    public void sendsTheXmlCompanionOnlyWhenItIsSet() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        String name = dictation.getUuid().replace('-', '_');

        // The first share runs without the companion setting, so no XML may arrive. The second
        // share sets COMPANION to true, and the XML is read after it.
        TestSupport.share(app, sftp(), dictation);
        assertFalse(new File(home, name + ".xml").exists());
        String profile = sftp("COMPANION", true);
        TestSupport.share(app, profile, dictation);

        String xml = new String(Files.readAllBytes(new File(home, name + ".xml").toPath()));
        assertTrue(xml, xml.contains("<DictationFileName>" + name + ".wav</DictationFileName>"));
        // FileSize must equal the byte count of the wav that this profile exports.
        assertTrue(xml, xml.contains("<FileSize>" + exported(dictation, profile).length + "</FileSize>"));
        assertTrue(xml, xml.contains("<UserInitials>AB</UserInitials>"));
        assertTrue(xml, xml.contains("<UUID>" + dictation.getUuid() + "</UUID>"));
    }

    @Test
    public void aShareCancelledDuringTheUploadKeepsTheTemporaryName() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        // The subclass cancels on the first progress report above zero, so the cancel lands
        // mid-transfer; the isCancelled check keeps later reports from cancelling again.
        SFTPWorker worker = new SFTPWorker(new SharingManager(app).getProfile(sftp()), Collections.singletonList(dictation)) {
            @Override
            protected void sendSharingProgress(int progress) {
                super.sendSharingProgress(progress);
                if (progress > 0 && !isCancelled()) {
                    cancel();
                }
            }
        };

        // The assertions that follow straight after rely on start returning only once the worker
        // has stopped.
        worker.start();

        assertTrue(worker.isCancelled());
        // Only the temporary file remains in the home, and the server received no rename or
        // remove.
        assertEquals(Collections.singletonList(dictation.getUuid() + "wav-incomplete.tmp"), Arrays.asList(home.list()));
        assertTrue(changes.isEmpty());
    }

    @Test
    public void aWrongPasswordEndsInTheFailedDialog() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 2);

        // With the wrong password the server's authenticator refuses the login; failedDialog
        // returns the dialog that the failed share leaves.
        AlertDialog failed = TestSupport.failedDialog(app, sftp("PASSWORD", "wrong"), dictation);

        assertEquals("Unable to connect to sftp server. Please check your configuration", shadowOf(failed).getMessage().toString());
        // A refused login writes nothing to the home, not even the temporary file.
        assertEquals(Collections.emptyList(), Arrays.asList(home.list()));
    }

    @Test
    public void iVanoAndTranscribeUkSendUuidNamesWithTheClientReference() throws Exception {
        // Each service maps to the directory where its files must arrive: for the first service, a
        // subdirectory named after the user inside its home; for the second, the home itself. The
        // insertion order fixes the order in which failures are reported.
        Map<Plugins, File> services = new LinkedHashMap<>();
        services.put(Plugins.IVano, new File(addUser("upload-service-b.example", 2020, "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER"),
                "USERNAME_PLACEHOLDER"));
        services.put(Plugins.TRANSCRIBEUK, addUser("ftp.transcribe-uk.com", 22, "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER"));
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        for (Map.Entry<Plugins, File> service : services.entrySet()) {
            // checkSucceeds records a failure for this service and moves on; it takes a Callable,
            // which is why the lambda ends by returning null.
            collector.checkSucceeds(() -> {
                File dir = service.getValue();
                dir.mkdirs();
                String profile = TestSupport.storeProfile(app, service.getKey(), service.getKey().toString(),
                        Collections.singletonMap("CLIENTREF", "C-1234"));

                TestSupport.share(app, profile, dictation);

                // These services name their files by the raw UUID, hyphens kept, unlike the SFTP
                // profile. The listing is sorted because File.list gives no order.
                assertEquals(service.getKey().toString(), Arrays.asList(dictation.getUuid() + ".wav", dictation.getUuid() + ".xml"),
                        sorted(dir.list()));
                assertArrayEquals(service.getKey().toString(), exported(dictation, profile),
                        Files.readAllBytes(new File(dir, dictation.getUuid() + ".wav").toPath()));
                String xml = new String(Files.readAllBytes(new File(dir, dictation.getUuid() + ".xml").toPath()));
                assertTrue(xml, xml.contains("<ClientRef>C-1234</ClientRef>"));
                assertTrue(xml, xml.contains("<DictationFileName>" + dictation.getUuid() + ".wav</DictationFileName>"));
                return null;
            });
        }
    }

    @Test
    public void dictateMeSendsTheDictationAsM4aUnderItsUuid() throws Exception {
        // Registers an AAC encoder with Robolectric's codec shadow so that the m4a export can be
        // produced.
        TestSupport.addAacEncoder();
        File dir = addUser("upload-service-a.example", 22, "dm-user", PASSWORD);
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        Map<String, Object> settings = new HashMap<>();
        settings.put("USERNAME", "dm-user");
        settings.put("PASSWORD", PASSWORD);
        String profile = TestSupport.storeProfile(app, Plugins.DICTATEME, "Dictate Me", settings);

        TestSupport.share(app, profile, dictation);

        assertEquals(Collections.singletonList(dictation.getUuid() + ".m4a"), Arrays.asList(dir.list()));
        byte[] arrived = Files.readAllBytes(new File(dir, dictation.getUuid() + ".m4a").toPath());
        assertArrayEquals(exported(dictation, profile), arrived);
        // In an MP4-family file, bytes 4 to 7 are the "ftyp" box type, following the 4-byte box
        // size.
        assertEquals("ftyp", new String(arrived, 4, 4));
    }

    @Test
    public void kmsLegalTypistAndTProAreAddedInSettingsAndShareToTheServerSetThere() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 2);
        dictation.setDescription("Ward round");
        // Expected name for the two services that do not send an XML: the date and time formatted,
        // every run of characters other than letters and digits collapsed to one underscore, then
        // "_Ward_round.wav". For example, "12:03:00 PM" becomes "12_03_00_PM".
        String exportName = DateFormat.getDateTimeInstance().format(dictation.getDate()).replaceAll("[^A-Za-z0-9]+", "_")
                + "_Ward_round.wav";
        Map<Plugins, List<String>> arrivals = new LinkedHashMap<>();
        // The first service expects a wav and an xml named by UUID; the other two expect only the
        // date-based wav.
        arrivals.put(Plugins.KMS, Arrays.asList(dictation.getUuid() + ".wav", dictation.getUuid() + ".xml"));
        arrivals.put(Plugins.LEGALTYPIST, Collections.singletonList(exportName));
        arrivals.put(Plugins.TPRO, Collections.singletonList(exportName));
        for (Map.Entry<Plugins, List<String>> service : arrivals.entrySet()) {
            collector.checkSucceeds(() -> {
                // Each service gets its own login on the shared localhost server: the enum
                // constant's name in lower case, with "pw-" plus that name as the password.
                String login = service.getKey().name().toLowerCase();
                // The profile's path "drop" is relative to the home, so the files must land in
                // home/drop.
                File dir = new File(addUser("localhost", localPort, login, "pw-" + login), "drop");
                dir.mkdirs();
                // Keys are the string resources of the preference titles; addInSettings taps the
                // entry whose title matches that text and types the value into it.
                Map<Integer, String> fields = new LinkedHashMap<>();
                fields.put(R.string.host, "localhost");
                fields.put(R.string.port, String.valueOf(localPort));
                fields.put(R.string.path, "drop");
                fields.put(R.string.username, login);
                fields.put(R.string.password, "pw-" + login);
                // Only the first service gets an email field, and its XML must carry that address.
                if (service.getKey() == Plugins.KMS) {
                    fields.put(R.string.email, "typing@kms.example");
                }
                String profile = addInSettings(service.getKey(), fields).getUuid();

                TestSupport.share(app, profile, dictation);

                assertEquals(service.getKey().toString(), service.getValue(), sorted(dir.list()));
                // Index 0 is the wav in every case: the expected lists are in sorted order, and
                // ".wav" sorts before ".xml".
                assertArrayEquals(service.getKey().toString(), exported(dictation, profile),
                        Files.readAllBytes(new File(dir, service.getValue().get(0)).toPath()));
                if (service.getKey() == Plugins.KMS) {
                    String xml = new String(Files.readAllBytes(new File(dir, dictation.getUuid() + ".xml").toPath()));
                    assertTrue(xml, xml.contains("<Email>typing@kms.example</Email>"));
                }
                return null;
            });
        }
    }

    /**
     * Adds a profile of this service as a user does: Sharing, Add sharing destination, the
     * service's entry, OK on the name, then each field of the new profile's screen typed in.
     */
    private Profile addInSettings(Plugins service, Map<Integer, String> fields) {
        // setup runs create, start and resume, so the settings list is shown and can be tapped.
        SettingsActivity settings = Robolectric.buildActivity(com.zenveno.dictation.free.SettingsActivity.class).setup().get();
        PreferenceScreen sharing = (PreferenceScreen) TestSupport.tap(settings.getListView(), app.getString(R.string.sharingsettings));
        PreferenceScreen add = (PreferenceScreen) TestSupport.tap(list(sharing), app.getString(R.string.sharingdestination));
        // Tapping the service's entry opens a name dialog, and its positive button accepts the
        // name. The next step then expects the new profile under service.toString().
        TestSupport.tap(list(add), ProviderMap.getProvider(service).getTitle());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        PreferenceScreen screen = (PreferenceScreen) TestSupport.tap(list(sharing), service.toString());
        for (Map.Entry<Integer, String> field : fields.entrySet()) {
            EditTextPreference preference = (EditTextPreference) TestSupport.tap(list(screen), app.getString(field.getKey()));
            // Typing into the EditText and pressing OK is what stores the value, just as a user
            // would.
            preference.getEditText().setText(field.getValue());
            press((AlertDialog) preference.getDialog(), DialogInterface.BUTTON_POSITIVE);
        }
        // Returns the first configured profile of the service's type.
        for (Profile profile : new SharingManager(app).getConfiguredProfiles()) {
            if (profile.getType() == service) {
                return profile;
            }
        }
        throw new AssertionError(service + " was not stored");
    }

    private static ListView list(PreferenceScreen screen) {
        // A nested PreferenceScreen shows its children in a dialog, so its list view is found
        // inside that dialog.
        return screen.getDialog().findViewById(android.R.id.list);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work posted to the main thread, such as the dialog's dismissal and the
        // preference change, before the next step.
        ShadowLooper.idleMainLooper();
    }

    /** An SFTP profile for the generic user on the localhost server, with uuid export names. */
    private String sftp(Object... more) {
        // The defaults go in first; the key/value pairs in more follow and override them. An odd
        // number of arguments throws ArrayIndexOutOfBoundsException at more[i + 1].
        Map<String, Object> settings = new HashMap<>();
        settings.put("HOST", "localhost");
        settings.put("PORT", localPort);
        settings.put("USERNAME", "dictator");
        settings.put("PASSWORD", PASSWORD);
        settings.put("EXPORTFILENAME", "6");
        for (int i = 0; i < more.length; i += 2) {
            settings.put((String) more[i], more[i + 1]);
        }
        return TestSupport.storeProfile(app, Plugins.SFTP, "Office", settings);
    }

    private byte[] exported(Dictation dictation, String profile) throws IOException {
        // The file the dictation exports for this profile; its format and name depend on the
        // profile, and tests compare the arrived bytes with it.
        return Files.readAllBytes(dictation.getDictationFile(new SharingManager(app).getProfile(profile)).toPath());
    }

    private static List<String> sorted(String[] names) {
        // File.list gives no order, so tests compare a sorted copy.
        List<String> sorted = new ArrayList<>(Arrays.asList(names));
        Collections.sort(sorted);
        return sorted;
    }

    /** Gives the user a fresh home on the server at this host and port, started when first asked for. */
    private static File addUser(String host, int port, String user, String password) throws IOException {
        SshServer server = null;
        // serve stores the resolved address, not the name, so servers are matched by address and
        // port; two names that map to the same address share one server.
        String address = InetAddress.getByName(host).getHostAddress();
        for (SshServer running : servers) {
            if (running.getHost().equals(address) && running.getPort() == port) {
                server = running;
            }
        }
        if (server == null) {
            server = serve(host, port);
        }
        // createTempDirectory appends a random suffix to the user-name prefix, so every call gives
        // a new empty home, even for the same user.
        File home = Files.createTempDirectory(root.toPath(), user).toFile();
        ((VirtualFileSystemFactory) server.getFileSystemFactory()).setUserHomeDir(user, home.toPath());
        // This writes into the same map the server's authenticator reads, so the login works at
        // once; a later call for the same user replaces its password.
        passwords.get(server).put(user, password);
        return home;
    }

    private static SshServer serve(String host, int port) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(InetAddress.getByName(host).getHostAddress());
        server.setPort(port);
        // All servers share one host key file under root, generated on first use and reused
        // afterwards.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.toPath().resolve("hostkey")));
        Map<String, String> logins = new HashMap<>();
        // The authenticator reads logins, the same map stored in passwords for this server. An
        // unknown user gives null, and password.equals(null) is false, so the login is refused.
        server.setPasswordAuthenticator((user, password, session) -> password.equals(logins.get(user)));
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        // Logs rename and remove requests as the file system is about to carry them out, in the
        // formats the class comment gives.
        sftp.addSftpEventListener(new SftpEventListener() {
            @Override
            public void moving(ServerSession session, Path from, Path to, Collection<CopyOption> options) {
                changes.add("rename " + from + " " + to);
            }

            @Override
            public void removing(ServerSession session, Path path, boolean isDirectory) {
                changes.add("remove " + path);
            }
        });
        server.setSubsystemFactories(Collections.singletonList(sftp));
        // Sets root as the base directory; addUser then maps each user to its own home beneath it.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        // Once started, a server asked for port 0 reports its real port through getPort, which
        // setUp stores.
        server.start();
        servers.add(server);
        passwords.put(server, logins);
        return server;
    }
}
