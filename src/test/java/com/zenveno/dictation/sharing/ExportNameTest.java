/*
 * Shares the same two dictations through the "Default-Export" profile once for each export-name
 * format and checks the name each exported file is given. The exported files go to the media
 * store, which the registered MediaStoreProvider records in order, so its entries come in pairs:
 * two per format, in table order. The recording time is fixed through preferences so the date part
 * of each name is predictable, and the initials and the application-wide format are also set
 * before any share.
 */
package com.zenveno.dictation.sharing;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenveno.dictation.TestSupport;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file-name formats of the profiles' "export name" setting, as the shared files are named. */
@RunWith(RobolectricTestRunner.class)
public class ExportNameTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void eachExportNameFormatNamesTheSharedFile() throws Exception {
        // Registered before the first share so every exported file is recorded among its entries.
        MediaStoreProvider media = MediaStoreProvider.register();
        // The application-wide format is "3", which is also what the profile's "0" row expects in
        // the table below.
        preferences.edit().putString("com.zenveno.dictation.application_" + PreferenceKeys.INITIALS, "JD")
                .putString("com.zenveno.dictation.application_" + PreferenceKeys.EXPORTFILENAME, "3").commit();
        Dictation withBarcode = recordedAt("Ward round");
        withBarcode.setBarcode("A12");
        Dictation without = recordedAt("Clinic letter");
        // Names built from the uuid swap each '-' for '_', so the expected names do the same.
        String b = withBarcode.getUuid().replace('-', '_');
        String n = without.getUuid().replace('-', '_');
        // How the fixed recording time from recordedAt appears in a name: the formatted date with
        // each run of separators turned into one '_'.
        String date = "Mar_5_2024_2_07_09_PM";
        // Each row holds the profile's format value, then the expected names for the dictation
        // with a barcode and for the one without. Row "8" keeps the literal text "null" where no
        // barcode is set, and row "7" gives both files the same name.
        String[][] formats = {
                {"1", date + "_A12_Ward_round.wav", date + "_Clinic_letter.wav"},
                {"2", "JD_A12_Ward_round.wav", "JD_Clinic_letter.wav"},
                {"3", "JD_" + date + "_A12_Ward_round.wav", "JD_" + date + "_Clinic_letter.wav"},
                {"4", "JD_Dictation_" + b + ".wav", "JD_Dictation_" + n + ".wav"},
                {"5", "A12_Ward_round.wav", "Clinic_letter.wav"},
                {"6", b + ".wav", n + ".wav"},
                {"7", "JD_" + date + ".wav", "JD_" + date + ".wav"},
                {"8", "JD_A12_Ward_round.wav", "JD_null_Clinic_letter.wav"},
                {"0", "JD_" + date + "_A12_Ward_round.wav", "JD_" + date + "_Clinic_letter.wav"}};

        List<String> expected = new ArrayList<>();
        for (String[] format : formats) {
            String uuid = export().getUuid();
            // Stores this round's format under the profile uuid before the share. Waiting for each
            // share to finish keeps the rounds from overlapping, so the media entries stay in
            // table order.
            preferences.edit().putString("com.zenveno.dictation.plugin_" + PreferenceKeys.EXPORTFILENAME + uuid, format[0]).commit();
            new SharingManager(app).shareDictsThroughProfile(Arrays.asList(withBarcode, without), export());
            TestSupport.awaitSharing(app, 20);
            expected.add(format[0] + ": " + format[1]);
            expected.add(format[0] + ": " + format[2]);
        }

        List<String> names = new ArrayList<>();
        for (int i = 0; i < media.entries.size(); i++) {
            // Entry i belongs to row i / 2; for example, entries 4 and 5 belong to row 2, format
            // "3". Putting the format in front of both lists makes a mismatch show which format
            // failed.
            names.add(formats[i / 2][0] + ": " + media.entries.get(i).name());
        }
        assertEquals(expected, names);
    }

    /** A dictation recorded on 5 March 2024 at 14:07:09, with this description. */
    private Dictation recordedAt(String description) throws Exception {
        Dictation dictation = TestSupport.recordedDictation(app, 1);
        // Converts the local wall-clock time with the system zone, so formatting it back in that
        // zone gives 2:07:09 PM as in the expected names.
        long recorded = LocalDateTime.of(2024, 3, 5, 14, 7, 9).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Overwrites the stored recording timestamp, under the record prefix, the key and the
        // dictation uuid.
        preferences.edit().putLong("com.zenveno.dictation.record_" + Dictation.DictationKeys.TIMESTAMP + dictation.getUuid(), recorded).commit();
        dictation.setDescription(description);
        return dictation;
    }

    private Profile export() {
        // Looks the profile up by name; if none matches, the AssertionError below fails the test.
        for (Profile profile : new SharingManager(app).getConfiguredProfiles()) {
            if (profile.getName().equals("Default-Export")) {
                return profile;
            }
        }
        throw new AssertionError("no Default-Export profile");
    }
}
