/*
 * Drives one profile of the app-sharing plugin through two shares, with settings in between. The
 * first share, with no app chosen, must start a chooser around an ACTION_SEND_MULTIPLE of the
 * exported WAV. The test then opens the settings screens as a user would, picks the only listed
 * app, and checks the two stored keys and the summary. It then shares again to see the intent go
 * straight to that app's activity carrying the file URI and a read grant.
 */
package com.zenveno.dictation.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenveno.dictation.Plugins;
import com.zenveno.dictation.R;
import com.zenveno.dictation.TestSupport;
import com.zenveno.dictation.free.SettingsActivity;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.app.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

/** The "Share via App" target: a chooser of audio apps, or straight to the app the profile chose. */
@RunWith(RobolectricTestRunner.class)
public class AppShareTest {

    /**
     * The prefix storeProfile puts before every profile key.
     */
    private static final String PLUGIN = "com.zenveno.dictation.plugin_";
    private static final ComponentName PLAYER = new ComponentName("com.example.player", "com.example.player.ImportActivity");
    /**
     * The content URI the export is expected under: the description with its space turned into an
     * underscore, plus .wav.
     */
    private static final Uri ATTACHMENT = Uri.parse("content://com.zenveno.dictation.sharing.fileprovider/Ward_round.wav");

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void sharesThroughAChooserUntilTheProfileChoosesAnAppThenStraightToIt() throws Exception {
        // Installed first so the app-selection dialog has exactly one app to list.
        installPlayer();
        String uuid = TestSupport.storeProfile(app, Plugins.APP, "Player", Map.of(PreferenceKeys.EXPORTFILENAME.toString(), "5"));
        Dictation dictation = TestSupport.recordedDictation(app, 1);
        dictation.setDescription("Ward round");

        // No app is stored in the profile yet, so the share offers a chooser.
        Intent chooser = share(uuid, dictation);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("audio/wav", send.getType());
        assertEquals(List.of(ATTACHMENT), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // The exported file lies under export/ in the app's external files directory.
        assertTrue(new File(app.getExternalFilesDir(null), "export/Ward_round.wav").exists());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each tap opens the next nested screen: sharing settings, then the profile by its name,
        // then the app selector, which shows a dialog.
        PreferenceScreen sharing = (PreferenceScreen) tap(settings, settings.getPreferenceScreen(), app.getString(R.string.sharingsettings));
        PreferenceScreen player = (PreferenceScreen) tap(settings, sharing, "Player");
        Preference select = tap(settings, player, app.getString(R.string.selectapp));
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        Adapter listed = shadowOf(apps).getAdapter();
        assertEquals(1, listed.getCount());
        // Each row shows the app's label in providerRowTitle.
        TextView label = listed.getView(0, null, null).findViewById(R.id.providerRowTitle);
        assertEquals("Player", label.getText().toString());
        // Choosing the row stores the package under INTENT and the activity class under
        // INTENTNAME, and the selector's summary becomes the label.
        shadowOf(apps).clickOnItem(0);
        assertEquals(PLAYER.getPackageName(), preferences.getString(PLUGIN + AppPreferences.INTENT + uuid, null));
        assertEquals(PLAYER.getClassName(), preferences.getString(PLUGIN + AppPreferences.INTENTNAME + uuid, null));
        assertEquals("Player", select.getSummary().toString());

        // Same profile and dictation, now with a stored app, so the intent names the component and
        // no chooser is started.
        Intent direct = share(uuid, dictation);
        assertEquals(PLAYER, direct.getComponent());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, direct.getAction());
        assertEquals("audio/wav", direct.getType());
        // The send form takes the read grant for its files along.
        assertEquals(ATTACHMENT, direct.getClipData().getItemAt(0).getUri());
        assertTrue((direct.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(List.of(ATTACHMENT), direct.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    /** An installed app that takes audio/wav files sent to it. */
    private void installPlayer() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PLAYER.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PLAYER.getPackageName();
        // The label the selection dialog and the summary show.
        info.applicationInfo.nonLocalizedLabel = "Player";
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(PLAYER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit intents resolve only to activities that declare CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The type the WAV export is shared with.
        filter.addDataType("audio/wav");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(PLAYER, filter);
    }

    /** Shares the dictation through the profile and returns the intent the share started last. */
    private Intent share(String uuid, Dictation dictation) throws Exception {
        // Each share goes through a fresh SharingManager and the profile read back by uuid.
        new SharingManager(app).shareDictsThroughProfile(List.of(dictation), new SharingManager(app).getProfile(uuid));
        TestSupport.awaitSharing(app, 20);
        // getNextStartedActivity removes what it returns, so the second share is read from its own
        // intent.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Taps the entry with this title in the list the screen shows, as a user does. */
    private static Preference tap(SettingsActivity settings, PreferenceScreen screen, String title) {
        // The top screen lists its entries in the activity's own ListView; a nested
        // PreferenceScreen shows its entries in the list of the dialog the previous tap opened.
        return TestSupport.tap(screen == settings.getPreferenceScreen() ? settings.getListView()
                : (ListView) screen.getDialog().findViewById(android.R.id.list), title);
    }
}
