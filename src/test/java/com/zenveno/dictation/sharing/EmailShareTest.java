/*
 * Shares two dictations through the configured "Default-Email" profile and checks the mail intent
 * the app starts and the files behind it. The profile's recipient, subject and export-name setting
 * are written into default shared preferences under keys made of the plugin prefix, the setting
 * key and the profile uuid, so they must be committed before the share starts. Sharing runs in the
 * background, so each test waits on TestSupport.awaitSharing before reading the next started
 * activity from the Robolectric shadow. The attachments are then read back through the content
 * resolver and compared with the exported files on disk.
 */
package com.zenveno.dictation.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;

import com.zenveno.dictation.TestSupport;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.email.EmailPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The "Email" target: the exported files handed to a mail app. */
@RunWith(RobolectricTestRunner.class)
public class EmailShareTest {

    /**
     * Prefix of every per-profile setting key; the full key is this prefix, then the setting key,
     * then the profile uuid, joined with no separator.
     */
    private static final String PLUGIN = "com.zenveno.dictation.plugin_";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void emailHandsTheExportedFilesToAMailAppWithTheProfilesRecipientAndSubject() throws Exception {
        String uuid = defaultEmail().getUuid();
        // commit() writes synchronously, so the settings exist before SharingManager reads them.
        // With format "5" each file is named from its description alone, as the expected
        // Ward_round.wav and Clinic_letter.wav show.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PLUGIN + EmailPreferences.RECIPIENT + uuid, "typist@example.com")
                .putString(PLUGIN + EmailPreferences.SUBJECT + uuid, "Dictations to type")
                .putString(PLUGIN + PreferenceKeys.EXPORTFILENAME + uuid, "5")
                .commit();
        Dictation first = recorded("Ward round");
        Dictation second = recorded("Clinic letter");

        // Both dictations go into one share, so one send intent carries both attachments, in the
        // order of this list.
        new SharingManager(app).shareDictsThroughProfile(Arrays.asList(first, second), defaultEmail());
        // Waits, with a limit of 20, for the background share to finish; reading the started
        // activity before that could find nothing.
        TestSupport.awaitSharing(app, 20);

        // The send intent is wrapped in a chooser, so the test unwraps it from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[] {"typist@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Dictations to type", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Attachments are content URIs from the app's file provider rather than file paths; each
        // space in a description has become an underscore.
        assertEquals(Arrays.asList(
                Uri.parse("content://com.zenveno.dictation.sharing.fileprovider/Ward_round.wav"),
                Uri.parse("content://com.zenveno.dictation.sharing.fileprovider/Clinic_letter.wav")), attachments);

        // The provider serves files from the "export" folder of the app's external files
        // directory, and each URI's last segment is the file name there.
        File exportDir = new File(app.getExternalFilesDir(null), "export");
        for (Uri attachment : attachments) {
            byte[] served;
            try (InputStream in = app.getContentResolver().openInputStream(attachment)) {
                // Reading through the resolver exercises the provider itself; the bytes it serves
                // must equal the file on disk.
                served = in.readAllBytes();
            }
            File file = new File(exportDir, attachment.getLastPathSegment());
            assertArrayEquals(Files.readAllBytes(file.toPath()), served);
            // Both dictations come from recordedDictation(app, 1), so first's length is the
            // expected sample count for either served WAV.
            assertEquals(first.getCurrentLength(), AudioFiles.read(served).factSamples);
            // A null projection asks for every column the provider offers; the display name and
            // size are what a mail app reads to label the attachment.
            try (Cursor cursor = app.getContentResolver().query(attachment, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals(file.getName(), cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
                assertEquals(served.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
            }
        }
        for (Dictation dictation : List.of(first, second)) {
            // A fresh DictationManager reads each dictation from storage again, so this checks
            // that the share stored a last-shared date for this profile.
            assertNotNull(new DictationManager(app).getDictation(dictation.getUuid()).getLastSharedDate(defaultEmail()));
        }
    }

    @Test
    public void withoutARecipientTheMailAppAsksForOne() throws Exception {
        Dictation dictation = recorded("Ward round");

        // No recipient is stored for this profile here, so the intent must carry no EXTRA_EMAIL at
        // all.
        new SharingManager(app).shareDictsThroughProfile(List.of(dictation), defaultEmail());
        TestSupport.awaitSharing(app, 20);

        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(mail.hasExtra(Intent.EXTRA_EMAIL));
        assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    private Dictation recorded(String description) throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 1);
        dictation.setDescription(description);
        return dictation;
    }

    private Profile defaultEmail() {
        // Looks the profile up by name among the configured ones; if none matches, the
        // AssertionError below fails the test.
        for (Profile profile : new SharingManager(app).getConfiguredProfiles()) {
            if (profile.getName().equals("Default-Email")) {
                return profile;
            }
        }
        throw new AssertionError("no Default-Email profile");
    }
}
