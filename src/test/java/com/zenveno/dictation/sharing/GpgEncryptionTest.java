/*
 * Checks that sharing through the Default-Export profile with GPG encryption writes a .gpg file
 * into the media store, and that the external gpg tool decrypts it with the stored passphrase.
 * setUp registers the test media store and stores the profile's settings under keys made of the
 * plugin prefix, the preference key and the profile's uuid. Each test records dictations, shares
 * them through SharingManager and waits for sharing to end before it reads the provider's entries.
 * decrypt runs gpg in a throwaway home directory and fails the test unless gpg exits with status
 * 0.
 */
package com.zenveno.dictation.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.zenveno.dictation.TestSupport;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.encryption.EncryptionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** GPG encryption of shared files: a passphrase turns the shared file into a .gpg that gpg opens. */
@RunWith(RobolectricTestRunner.class)
public class GpgEncryptionTest {

    /**
     * Stored as the profile's passphrase and also given to gpg, so the two must stay the same
     * value.
     */
    private static final String PASSPHRASE = "correct horse";

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStoreProvider media;

    @Before
    public void setUp() {
        // Registered before any share, so the export's inserts reach this provider instance, whose
        // entries the tests read.
        media = MediaStoreProvider.register();
        String uuid = export().getUuid();
        // Uses commit rather than apply, so the settings are written before a test starts sharing.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.AUDIOEXPORTER + uuid, "WAV")
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.EXPORTFILENAME + uuid, "5")
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.ENCRYPTIONTYPE + uuid, EncryptionType.GPG.name())
                .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.ENCRYPTIONPASSPHRASE + uuid, PASSPHRASE)
                .commit();
    }

    @Test
    public void sharedFileIsAGpgFileThatGpgDecryptsWithThePassphrase() throws Exception {
        Dictation dictation = shareEncrypted("Ward round");

        // The expected name is the description with its space turned into an underscore, followed
        // by .wav and then .gpg.
        assertEquals("Ward_round.wav.gpg", media.entries.get(0).name());
        AudioFiles.Wave wave = AudioFiles.read(decrypt(media.entries.get(0)));
        // One sample per unit of dictation length, and the decoded tone must match exactly, so
        // encryption changed no audio byte.
        assertEquals(dictation.getCurrentLength(), wave.samples.length);
        assertEquals(0.0, AudioFiles.toneError(wave.samples, wave.samples.length, wave.rate), 0.0);
    }

    @Test
    public void longFileNamesStillGiveADecryptableFile() throws Exception {
        // 13 repeats give 143 letters; the 30 repeats below give 330, which is beyond 255.
        Dictation named = shareEncrypted("Ward round ".repeat(13));
        Dictation overlong = shareEncrypted("Ward round ".repeat(30));
        // Umlauts take two bytes each, so this name of fewer than 250 letters has over 255 bytes.
        Dictation umlauts = shareEncrypted("Überweisung für Müller ".repeat(10));

        // Entries follow the order of the shares, so each index below belongs to one dictation.
        assertEquals(3, media.entries.size());
        // Two bytes per sample plus a 44-byte header: for example, a length of 8000 would give
        // 16044 bytes.
        assertEquals(2 * named.getCurrentLength() + 44, decrypt(media.entries.get(0)).length);
        assertEquals(2 * overlong.getCurrentLength() + 44, decrypt(media.entries.get(1)).length);
        assertEquals(2 * umlauts.getCurrentLength() + 44, decrypt(media.entries.get(2)).length);
    }

    @Test
    public void aWaveFileThatCannotBeReadFailsTheShare() throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 1);
        // A folder in the wave file's place: the export leaves it, and encryption cannot read it.
        assertTrue(dictation.getDictationFile(export(), false).mkdirs());
        new SharingManager(app).shareDictsThroughProfile(List.of(dictation), export());
        TestSupport.awaitSharing(app, 20);

        // A failed share leaves no entry in the media store and does not mark the dictation
        // shared.
        assertEquals(0, media.entries.size());
        assertFalse(dictation.isShared());
    }

    /**
     * The description set here is what the shared file's name is built from.
     */
    private Dictation shareEncrypted(String description) throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 1);
        dictation.setDescription(description);
        new SharingManager(app).shareDictsThroughProfile(List.of(dictation), export());
        // Blocks until the share has finished, so the entry exists once this method returns.
        TestSupport.awaitSharing(app, 20);
        return dictation;
    }

    /** What `gpg --batch --passphrase ... --decrypt` makes of the shared file (it must succeed). */
    private byte[] decrypt(MediaStoreProvider.Entry entry) throws Exception {
        // The same cache file is overwritten on each call.
        File encrypted = new File(app.getCacheDir(), "shared.gpg");
        Files.write(encrypted.toPath(), entry.bytes());
        // A new home directory keeps gpg away from any keyring or settings on the machine, and
        // --batch stops it prompting.
        Path home = Files.createTempDirectory("gnupg");
        try {
            Process gpg = new ProcessBuilder("gpg", "--homedir", home.toString(), "--batch", "--passphrase", PASSPHRASE,
                    "--decrypt", encrypted.getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Stdout is read to its end before waitFor, so a full pipe cannot stall gpg, and
            // stderr is discarded for the same reason.
            byte[] decrypted = gpg.getInputStream().readAllBytes();
            assertEquals("gpg exit status", 0, gpg.waitFor());
            return decrypted;
        } finally {
            try (Stream<Path> files = Files.walk(home)) {
                // Reverse order puts children before their folders, so each folder is already
                // empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /**
     * Looks the profile up by name on each call and throws AssertionError when no such profile is
     * configured.
     */
    private Profile export() {
        for (Profile profile : new SharingManager(app).getConfiguredProfiles()) {
            if (profile.getName().equals("Default-Export")) {
                return profile;
            }
        }
        throw new AssertionError("no Default-Export profile");
    }
}
