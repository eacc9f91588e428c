/*
 * Exercises the free SettingsActivity the way a user would: tests open nested preference screens
 * by tapping rows by their titles, pick items from list dialogs and press dialog buttons. They
 * then check the values written to the default shared preferences, the summaries shown, and the
 * activities or downloads started. The activity field set by start() is shared state. list()
 * compares against it to tell the root screen, shown in the activity's own ListView, from
 * sub-screens, shown in dialogs, so a sub-screen must be tapped open before its rows can be
 * tapped. Every click helper idles the main looper afterwards, so posted listener work has run
 * before the assertions.
 */
package com.zenveno.dictation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.model.DictationManager;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.ProviderMap;
import com.zenveno.dictation.sharing.SharingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Application settings are stored under this prefix plus a PreferenceKeys name.
     */
    private static final String APP = "com.zenveno.dictation.application_";
    /**
     * Sharing profile keys are this prefix, then a PreferenceKeys name, then the profile's uuid;
     * for example, PLUGIN + TYPE + uuid holds the provider type.
     */
    private static final String PLUGIN = "com.zenveno.dictation.plugin_";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by start() or directly; list() needs it to recognise the root screen, so it must be set
     * before any tap.
     */
    private SettingsActivity activity;

    @Test
    public void recordingSettingsStoreVoiceActivationRateAndGain() {
        // 48000 is among the scanned rates, yet the dialog below offers only 16000 and 44100, so
        // fewer rates are offered than were scanned.
        preferences.edit().putString(APP + PreferenceKeys.SCANNEDSAMPLERATES, "16000,44100,48000").commit();
        PreferenceScreen recording = (PreferenceScreen) tap(start(), R.string.recordingPreferences);

        tap(recording, R.string.voiceactivation);
        // A default of true makes a missing key fail as well: the tap must have switched voice
        // activation off and written false.
        assertFalse(preferences.getBoolean(APP + PreferenceKeys.VOICE_ACTIVATION, true));

        Preference rate = tap(recording, R.string.samplerate);
        assertArrayEquals(new CharSequence[] {"16000 Hz", "44100 Hz"}, shadowOf(latestAlertDialog()).getItems());
        // Item 1 is 44100; the stored value is the bare number, while the summary adds the Hz
        // unit.
        choose(1);
        assertEquals("44100", preferences.getString(APP + PreferenceKeys.SAMPLERATE, ""));
        assertEquals("44100 Hz", rate.getSummary().toString());

        Preference gain = find(recording, R.string.gain);
        // Before any choice, the gain summary shows 100%.
        assertEquals("100%", gain.getSummary().toString());
        tap(recording, R.string.gain);
        // Item 4 stores the value 2, and the summary then starts with 1000, so the stored value is
        // not the percentage itself.
        choose(4);
        assertEquals("2", preferences.getString(APP + PreferenceKeys.GAIN_LEVEL, ""));
        assertTrue(gain.getSummary().toString().startsWith("1000"));
    }

    @Test
    public void rescanStartsTheScannerAndOverrideOffersEveryRateAfterItsAlert() {
        // A single scanned rate lets the override below show whether the list gets replaced.
        preferences.edit().putString(APP + PreferenceKeys.SCANNEDSAMPLERATES, "16000").commit();
        PreferenceScreen recording = (PreferenceScreen) tap(start(), R.string.recordingPreferences);

        tap(recording, R.string.rescansamplerates);
        // Rescan only starts the scanner; the scan itself is covered by SamplerateScannerTest.
        assertEquals(SamplerateScannerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        tap(recording, R.string.overridesamplerates);
        AlertDialog alert = latestAlertDialog();
        assertEquals(app.getString(R.string.overridealert), shadowOf(alert).getMessage().toString());
        // Cancelling the alert leaves the scanned list as it was.
        press(alert, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("16000", preferences.getString(APP + PreferenceKeys.SCANNEDSAMPLERATES, ""));

        tap(recording, R.string.overridesamplerates);
        press(latestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming replaces the list with all five rates in ascending numeric order, and the
        // rate preference picks them up without the screen being reopened.
        assertEquals("8000,11025,16000,22050,44100", preferences.getString(APP + PreferenceKeys.SCANNEDSAMPLERATES, ""));
        ListPreference rate = (ListPreference) find(recording, R.string.samplerate);
        assertArrayEquals(new CharSequence[] {"8000", "11025", "16000", "22050", "44100"}, rate.getEntryValues());
    }

    @Test
    public void addListsProvidersByNationAndStoresTheNamedProfile() {
        PreferenceScreen sharing = (PreferenceScreen) tap(start(), R.string.sharingsettings);
        PreferenceScreen add = (PreferenceScreen) tap(sharing, R.string.sharingdestination);

        // The whole list is compared, so wrong order, a missing nation header, or an extra or
        // missing provider all fail.
        List<String> expected = new ArrayList<>();
        addNation(expected, Nation.GENERIC, Plugins.EMAIL, Plugins.EMAILDIRECT, Plugins.EXPORT, Plugins.FTP,
                Plugins.SFTP, Plugins.DROPBOX, Plugins.WEBDAV, Plugins.APP);
        addNation(expected, Nation.UK, Plugins.KMS, Plugins.OUTSEC, Plugins.PHF, Plugins.TRANSCRIBEUK,
                Plugins.WARWICKSHIREOC, Plugins.IVano, Plugins.WETYPE, Plugins.VOICEPATH);
        addNation(expected, Nation.USA, Plugins.SPEAKWRITE, Plugins._123DICTATE, Plugins.MXSECURE,
                Plugins.ITRANSCRIPTION, Plugins.MYDOCSONLINE, Plugins.LEGALTYPIST, Plugins.VIVATRANSCRIPTION);
        addNation(expected, Nation.AUSTRALIA, Plugins.SYNAPSE, Plugins.OTS, Plugins.PRESCRIBE);
        addNation(expected, Nation.IRELAND, Plugins.TPRO);
        addNation(expected, Nation.DEUTSCHLAND, Plugins.ADVOWARE, Plugins.GRUNDIG);
        addNation(expected, Nation.NEWZEALAND, Plugins.DICTATEME);
        assertEquals(expected, titles(add));

        String ftpTitle = ProviderMap.getProvider(Plugins.FTP).getTitle();
        // Tapping a provider opens a name dialog titled like the provider and prefilled with a
        // default name.
        tap(add, ftpTitle);
        AlertDialog nameDialog = latestAlertDialog();
        assertEquals(ftpTitle, shadowOf(nameDialog).getTitle().toString());
        EditText name = nameDialog.findViewById(R.id.profileNameText);
        assertEquals("FTP", name.getText().toString());
        name.setText("Office FTP");
        // Confirming stores the profile under a new uuid, which profileNamed finds again by name.
        press(nameDialog, DialogInterface.BUTTON_POSITIVE);

        Profile stored = profileNamed("Office FTP");
        assertEquals("FTP", preferences.getString(PLUGIN + PreferenceKeys.TYPE + stored.getUuid(), ""));
        // A profile stores its own uuid under the uuid-suffixed key, so key suffix and value
        // agree.
        assertEquals(stored.getUuid(), preferences.getString(PLUGIN + PreferenceKeys.UUID + stored.getUuid(), ""));
        // Once the profile is saved, the add screen's dialog is gone and the user is back on the
        // sharing screen.
        assertNull(add.getDialog());
        // The new profile is offered for quick sharing at once.
        assertTrue(Arrays.asList(((ListPreference) find(sharing, R.string.quicksharingprofile)).getEntries()).contains("Office FTP"));

        // The saved profile gets its own row on the sharing screen, opening a screen whose name
        // row shows the chosen name.
        PreferenceScreen profileScreen = (PreferenceScreen) tap(sharing, "Office FTP");
        assertTrue(profileScreen.getDialog().isShowing());
        assertEquals("Office FTP", find(profileScreen, R.string.name).getSummary().toString());
    }

    @Test
    public void addWithAnEmptyNameUsesTheDefaultNameAndCancelStoresNothing() {
        PreferenceScreen sharing = (PreferenceScreen) tap(start(), R.string.sharingsettings);
        String sftpTitle = ProviderMap.getProvider(Plugins.SFTP).getTitle();

        PreferenceScreen add = (PreferenceScreen) tap(sharing, R.string.sharingdestination);
        tap(add, sftpTitle);
        // Cancelling the name dialog closes the add screen too.
        press(latestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(add.getDialog());
        // Only the two profiles present from the start remain, Default-Email and Default-Export.
        assertEquals(2, new SharingManager(app).getConfiguredProfiles().size());

        // add still refers to the screen reopened here; tapping through it works only because the
        // new dialog belongs to that same object.
        tap(sharing, R.string.sharingdestination);
        tap(add, sftpTitle);
        ((EditText) latestAlertDialog().findViewById(R.id.profileNameText)).setText("");
        press(latestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("SFTP", preferences.getString(PLUGIN + PreferenceKeys.TYPE + profileNamed("New SFTP Profile").getUuid(), ""));
    }

    @Test
    public void deleteRemovesTheProfileOnlyAfterYes() {
        PreferenceScreen sharing = (PreferenceScreen) tap(start(), R.string.sharingsettings);
        String uuid = profileNamed("Default-Export").getUuid();
        // Default-Export is one of the profiles present from the start.
        PreferenceScreen profileScreen = (PreferenceScreen) tap(sharing, "Default-Export");

        tap(profileScreen, R.string.deleteprofile);
        assertEquals(app.getString(R.string.deleteProfileQuestion), shadowOf(latestAlertDialog()).getMessage().toString());
        // Answering no keeps every key of the profile.
        press(latestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(preferences.contains(PLUGIN + PreferenceKeys.UUID + uuid));

        tap(profileScreen, R.string.deleteprofile);
        press(latestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Answering yes removes the profile's keys, closes its screen and drops its row from the
        // sharing screen.
        assertFalse(preferences.contains(PLUGIN + PreferenceKeys.UUID + uuid));
        assertFalse(preferences.contains(PLUGIN + PreferenceKeys.NAME + uuid));
        assertNull(profileScreen.getDialog());
        assertFalse(titles(sharing).contains("Default-Export"));
        assertEquals(List.of("Default-Email"), names(new SharingManager(app).getConfiguredProfiles()));
    }

    @Test
    public void deletingTheQuickSharingProfileClearsTheChoice() {
        PreferenceScreen sharing = (PreferenceScreen) tap(start(), R.string.sharingsettings);
        ListPreference quick = (ListPreference) find(sharing, R.string.quicksharingprofile);
        // Default-Email starts out as the quick sharing profile.
        assertEquals("Default-Email", quick.getSummary().toString());

        PreferenceScreen profileScreen = (PreferenceScreen) tap(sharing, "Default-Email");
        tap(profileScreen, R.string.deleteprofile);
        press(latestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        // Deleting that profile removes the stored quick choice rather than pointing it at another
        // profile, and the list preference's summary and entries follow at once.
        assertFalse(preferences.contains(APP + PreferenceKeys.QUICKSHARINGUUID));
        assertEquals("", quick.getSummary().toString());
        assertArrayEquals(new CharSequence[] {"Default-Export"}, quick.getEntries());
    }

    @Test
    public void sharingSettingsStoreWifiInitialsFileNameFormatAndQuickProfile() {
        PreferenceScreen sharing = (PreferenceScreen) tap(start(), R.string.sharingsettings);

        // Tapping a check box flips it; a default of false means only a stored true passes.
        tap(sharing, R.string.sharingwlanonly);
        assertTrue(preferences.getBoolean(APP + PreferenceKeys.SHARINGWLANONLY, false));

        EditTextPreference initials = (EditTextPreference) tap(sharing, R.string.initials);
        initials.getEditText().setText("JD");
        // The edit text's dialog is an AlertDialog, so its OK button is pressed like any other
        // button.
        press((AlertDialog) initials.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("JD", preferences.getString(APP + PreferenceKeys.INITIALS, ""));
        assertEquals("JD", initials.getSummary().toString());

        Preference fileName = tap(sharing, R.string.standardexportFilename);
        CharSequence[] formats = app.getResources().getTextArray(R.array.exportFilename);
        // The dialog lists every format but the first, so item i is format i + 1.
        assertEquals(formats.length - 1, shadowOf(latestAlertDialog()).getItems().length);
        assertEquals(formats[1], shadowOf(latestAlertDialog()).getItems()[0]);
        // Item 2 is therefore format 3, stored as the string 3 and shown as that format's text in
        // the summary.
        choose(2);
        assertEquals("3", preferences.getString(APP + PreferenceKeys.EXPORTFILENAME, ""));
        assertEquals(formats[3], fileName.getSummary().toString());

        Preference format = tap(sharing, app.getString(R.string.standardaudioformat));
        // The audio formats are offered in this fixed order, and the summary shows the stored
        // name.
        assertArrayEquals(new CharSequence[] {"WAV", "IMA4", "MP4"}, shadowOf(latestAlertDialog()).getItems());
        choose(2);
        assertEquals("MP4", preferences.getString(APP + PreferenceKeys.AUDIOEXPORTER, ""));
        assertEquals("MP4", format.getSummary().toString());

        Preference quick = tap(sharing, R.string.quicksharingprofile);
        assertArrayEquals(new CharSequence[] {"Default-Email", "Default-Export"}, shadowOf(latestAlertDialog()).getItems());
        choose(1);
        // The quick choice is stored as the profile's uuid, while the summary shows its name.
        assertEquals(profileNamed("Default-Export").getUuid(), preferences.getString(APP + PreferenceKeys.QUICKSHARINGUUID, ""));
        assertEquals("Default-Export", quick.getSummary().toString());
    }

    @Test
    public void securitySettingsStoreSecureConnectionsAndDeleteAfterSharing() {
        PreferenceScreen security = (PreferenceScreen) tap(start(), R.string.securitytitle);
        // Both check boxes start off, and each tap turns one on.
        tap(security, R.string.enforcesecureconnections);
        tap(security, R.string.deleteaftersharing);
        assertTrue(preferences.getBoolean(APP + PreferenceKeys.ENFORESECURECONNECTIONS, false));
        assertTrue(preferences.getBoolean(APP + PreferenceKeys.DELETEAFTERSHARING, false));
    }

    @Test
    public void orderNewFirstDecidesTheListOrder() {
        // Dictation records are stored under this prefix with a uuid key and a TIMESTAMP key each,
        // so two records can be written directly without recording anything.
        String record = "com.zenveno.dictation.record_";
        preferences.edit()
                .putString(record + PreferenceKeys.UUID + "older", "older").putLong(record + "TIMESTAMP" + "older", 1_000_000L)
                .putString(record + PreferenceKeys.UUID + "newer", "newer").putLong(record + "TIMESTAMP" + "newer", 2_000_000L)
                .commit();
        // With the setting at its default, the record with the larger timestamp is listed first.
        assertEquals(List.of("newer", "older"), listedUuids());

        PreferenceScreen general = (PreferenceScreen) tap(start(), R.string.generalsettings);
        // One tap turns newest-first off, and the same stored records are then listed oldest
        // first.
        tap(general, R.string.ordernewfirst);

        assertFalse(preferences.getBoolean(APP + PreferenceKeys.ORDERNEWFIRST, true));
        assertEquals(List.of("older", "newer"), listedUuids());
    }

    @Test
    public void aboutOpensInfoWithNameAndVersion() {
        tap(start(), R.string.about);

        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        // The started intent is passed to InfoActivity to check what that screen shows.
        Activity screen = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        assertEquals(app.getString(R.string.app_name), ((TextView) screen.findViewById(R.id.infoAppName)).getText().toString());
        assertEquals("Version 1.13.0", ((TextView) screen.findViewById(R.id.infoVersion)).getText().toString());
    }

    @Test
    public void userGuideIsDownloadedAndOpenedWhenTheDownloadSucceeds() throws Exception {
        File manual = new File(app.getExternalFilesDir(null), "DictamusManual.pdf");
        // A file already sits at the manual's path so the test can see it deleted before the new
        // download.
        assertTrue(manual.createNewFile());

        tap(start(), R.string.userguide);

        assertFalse(manual.exists());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id;
        try (Cursor all = downloads.query(new DownloadManager.Query())) {
            // Exactly one download was enqueued.
            assertEquals(1, all.getCount());
            all.moveToFirst();
            id = all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(Uri.parse("http://manual.example.com/dictation/1_13_0.pdf"), shadowOf(request).getUri());
        // The download is written to the path of the file that was just deleted.
        assertEquals(Uri.fromFile(manual), shadowOf(request).getDestination());

        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        // A failed download opens nothing.
        complete(id);
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A successful download starts a chooser with the new-task flag, wrapping a view of the
        // file as a PDF.
        complete(id);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(manual), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void aSecondTapOnTheUserGuideOpensOneChooserAndLeavingReleasesTheReceiver() {
        // The free variant is used as in start(), but through a controller so the activity can
        // later be destroyed.
        ActivityController<com.zenveno.dictation.free.SettingsActivity> controller =
                Robolectric.buildActivity(com.zenveno.dictation.free.SettingsActivity.class).setup();
        activity = controller.get();
        // The loop below keeps the id of the last row the query returns.
        tap(activity, R.string.userguide);
        tap(activity, R.string.userguide);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = 0;
        try (Cursor all = downloads.query(new DownloadManager.Query())) {
            while (all.moveToNext()) {
                id = all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID));
            }
        }

        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(id);
        // Only one chooser is started for the completed download, even after two taps.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());

        // After destroy, no registered receiver listens for completed downloads any more.
        controller.pause().stop().destroy();
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(registered.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    private SettingsActivity start() {
        // The activity is also kept in the field that list() relies on.
        activity = Robolectric.buildActivity(com.zenveno.dictation.free.SettingsActivity.class).setup().get();
        return activity;
    }

    private void complete(long id) {
        // DownloadManager reports completion with this broadcast carrying the id; idling lets the
        // receiver run.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
    }

    private Preference tap(SettingsActivity settings, int title) {
        // Rows are matched by their visible title, resolved from the string resource.
        return tap(settings.getPreferenceScreen(), app.getString(title));
    }

    private Preference tap(PreferenceScreen screen, int title) {
        return tap(screen, app.getString(title));
    }

    /** Taps the entry with this title in the list the screen shows, as a user does. */
    private Preference tap(PreferenceScreen screen, String title) {
        return TestSupport.tap(list(screen), title);
    }

    private Preference find(PreferenceScreen screen, int title) {
        // Unlike tap, this reads the screen's root adapter, so it works without opening the screen
        // or clicking anything.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object item = screen.getRootAdapter().getItem(i);
            if (item instanceof Preference && app.getString(title).equals(String.valueOf(((Preference) item).getTitle()))) {
                return (Preference) item;
            }
        }
        // A missing row fails with both the title searched for and the screen it was searched on.
        throw new AssertionError(app.getString(title) + " is not on " + screen.getTitle());
    }

    private ListView list(PreferenceScreen screen) {
        // The root screen is shown in the activity's own list; a sub-screen's rows are in its
        // dialog's list, and that dialog exists only while the screen is open.
        return screen == activity.getPreferenceScreen() ? activity.getListView()
                : (ListView) screen.getDialog().findViewById(android.R.id.list);
    }

    private List<String> titles(PreferenceScreen screen) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list(screen).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every row, nation headers included, is taken to be a Preference, and its title is
            // kept as shown.
            titles.add(String.valueOf(((Preference) adapter.getItem(i)).getTitle()));
        }
        return titles;
    }

    private static void addNation(List<String> titles, Nation nation, Plugins... plugins) {
        // A nation's name comes first as its header row, then each provider's title in the order
        // passed.
        titles.add(nation.getName());
        for (Plugins plugin : plugins) {
            titles.add(ProviderMap.getProvider(plugin).getTitle());
        }
    }

    private static void press(AlertDialog dialog, int button) {
        // Clicks the real button so the dialog's own listener runs, then idles for anything it
        // posted.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of the list dialog shown last. */
    private static void choose(int index) {
        // index counts from 0 over the items as the dialog shows them.
        shadowOf(latestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latestAlertDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Profile profileNamed(String name) {
        // A fresh SharingManager is built each time, so the check sees what is stored now.
        for (Profile profile : new SharingManager(app).getConfiguredProfiles()) {
            if (profile.getName().equals(name)) {
                return profile;
            }
        }
        // The failure lists the stored names, showing what was saved instead.
        throw new AssertionError(name + " not stored, only " + names(new SharingManager(app).getConfiguredProfiles()));
    }

    private static List<String> names(List<Profile> profiles) {
        List<String> names = new ArrayList<>();
        for (Profile profile : profiles) {
            names.add(profile.getName());
        }
        return names;
    }

    private List<String> listedUuids() {
        List<String> uuids = new ArrayList<>();
        // The manager returns dictations in its list order, which is what
        // orderNewFirstDecidesTheListOrder compares.
        for (Dictation dictation : new DictationManager(app).getDictations()) {
            uuids.add(dictation.getUuid());
        }
        return uuids;
    }
}
