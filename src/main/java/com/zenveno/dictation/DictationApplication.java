/*
 * Sets up app-wide state at process start: it registers the sharing providers, seeds default
 * preferences on first launch, runs version-based migrations in update(), keeps the application
 * context in a static field, and cancels WorkManager jobs that are still enqueued or running. The
 * first-start block depends on ProviderMap already being filled, because it creates default email
 * and export profiles from it. On a fresh install it also stores a default for each PreferenceKeys
 * entry that has one. update() compares the stored "VERSION" int with the package versionCode and
 * then writes the current code back.
 */
package com.zenveno.dictation;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.google.common.util.concurrent.ListenableFuture;
import com.zenveno.dictation.fragment.DictationListFragment;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.ProviderFactory;
import com.zenveno.dictation.sharing.ProviderMap;
import com.zenveno.dictation.sharing.email.EmailProfile;
import com.zenveno.dictation.sharing.export.ExportPreferences;
import com.zenveno.dictation.sharing.export.ExportProfile;
import com.zenveno.dictation.utils.Logger;
import com.zenveno.dictation.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class DictationApplication extends Application {

    /**
     * Static so getContext() can reach it without an instance; it is null until onCreate assigns
     * it.
     */
    private static Context context;
    public void onCreate() {
        super.onCreate();

        Logger.loggingEnabled=true;

        // Must run before the first-start block, which looks up the EMAIL and EXPORT providers
        // through ProviderMap.
        ProviderMap.addProviders(ProviderFactory.getProviderMap(getApplicationContext()));
        DictationListFragment.newDictationClass=DictationActivity.class;


        //check for first start and do some initialization:
        SharedPreferences preferences =PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to true when absent, so only a launch with no stored flag enters here;
        // it is set to false at once.
        if (preferences.getBoolean("com.zenveno.dictation.FIRSTSTART",true)) {
            SharedPreferences.Editor editor=preferences.edit();
            editor.putBoolean("com.zenveno.dictation.FIRSTSTART", false).apply();
            // The indicda package gets only a fixed quick-sharing id and no email or export
            // profiles.
            if (this.getApplicationInfo().packageName.equalsIgnoreCase("com.zenveno.dictation.indicda")) {
                //generate pseudo Profile for indicda build
                String uuid = "OUTSEC-UUID";
                preferences.edit()
                        .putString("com.zenveno.dictation.application_" +PreferenceKeys.QUICKSHARINGUUID, uuid)
                        .commit();
            } else {
                //set some initial preferences:
                //add default export and email targets:
                EmailProfile emailTarget=(EmailProfile)ProviderMap.getProvider(Plugins.EMAIL).getNewProfile();
                ExportProfile exportTarget=(ExportProfile)ProviderMap.getProvider(Plugins.EXPORT).getNewProfile();
                String uuidEmail=emailTarget.getUuid();
                String uuidExport=exportTarget.getUuid();

                editor=preferences.edit();
                // Each profile is stored as "plugin_" + field + uuid keys; the quick-sharing id
                // points at the new email profile, and the export path starts as "Music".
                editor.putString("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID + uuidEmail, uuidEmail)
                        .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.TYPE + uuidEmail,
                                ProviderMap.getProvider(Plugins.EMAIL).getProviderKey())
                        .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME + uuidEmail, "Default-Email")
                        .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.UUID + uuidExport, uuidExport)
                        .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.TYPE + uuidExport,
                                ProviderMap.getProvider(Plugins.EXPORT).getProviderKey())
                        .putString("com.zenveno.dictation.plugin_" + PreferenceKeys.NAME + uuidExport, "Default-Export")
                        .putString("com.zenveno.dictation.plugin_" + ExportPreferences.PATH.toString() + uuidExport, "Music")
                        .putString("com.zenveno.dictation.application_" +PreferenceKeys.QUICKSHARINGUUID, uuidEmail)
                        .commit();
            }
            // For each key with a non-null default and no stored value, "true"/"false" (any case)
            // is stored as a boolean and anything else as a string, e.g. "TRUE" gives true and
            // "10" gives the string "10". These writes go to whichever editor the branch above
            // left in place.
            for (PreferenceKeys key: PreferenceKeys.values()) {
                if (key.getDefaultValue()!=null &&!preferences.contains("com.zenveno.dictation.application_" + key)) {
                    String value=key.getDefaultValue();
                    if (value.equalsIgnoreCase("true")||value.equalsIgnoreCase("false")) {
                        editor.putBoolean("com.zenveno.dictation.application_" + key, Boolean.parseBoolean(value));
                    } else {
                        editor.putString("com.zenveno.dictation.application_" + key, value);
                    }
                }
            }
            // Commits the defaults queued by the loop above in a single write.
            editor.commit();

        }
        // Runs on every start, after first-start seeding, so a fresh install also passes through
        // the migrations.
        update();


        context=getApplicationContext();

        WorkManager workManager = WorkManager.getInstance(this);

        // Get Running and Queued workers
        WorkQuery query = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING);

        // Cancel all of them
        ListenableFuture<List<WorkInfo>> workInfos = workManager.getWorkInfos(query);
        try {
            // get() blocks onCreate until WorkManager answers; any failure is rethrown unchecked
            // and aborts startup.
            List<WorkInfo> infos=workInfos.get();
            for(WorkInfo info:infos) {
                workManager.cancelWorkById(info.getId());
            }
        } catch (ExecutionException e)  {
            throw new RuntimeException(e);
        } catch (InterruptedException e)  {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts Bluetooth SCO audio using the static context, so it depends on onCreate having set
     * it.
     */
    private void initBluetoothConnection() {
        AudioManager audioManager=(AudioManager)getContext().getSystemService(AUDIO_SERVICE);
        audioManager.startBluetoothSco();

    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    private void update() {

        SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);


        try {
            int versionCode=getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
            // With no stored VERSION, getInt yields 0, so every migration below runs, e.g. on a
            // fresh install both the <9 and <12 steps execute.
            if (!preferences.contains("VERSION")||preferences.getInt("VERSION",0) < versionCode) {
                //execute update tasks
                if (preferences.getInt("VERSION",0)<9) {
                    //update export path
                    //find correct export id:
                    String uuid="";
                    // Finds the profile named "Default-Export" (any case) and takes its uuid by
                    // removing the name-key prefix; if none matches, uuid stays empty.
                    for (Map.Entry<String,?> entry:preferences.getAll().entrySet()) {
                        if (entry.getKey().startsWith("com.zenveno.dictation.plugin_"+ PreferenceKeys.NAME) && preferences.getString(entry.getKey(),"").equalsIgnoreCase("Default-Export")) {
                            uuid=entry.getKey().replaceAll("com.zenveno.dictation.plugin_"+ PreferenceKeys.NAME,"");
                            break;
                        }

                    }
                    String oldPath=preferences.getString("com.zenveno.dictation.plugin_" + ExportPreferences.PATH.toString() + uuid,"");
                    File dir= Utils.getExternalFilesDir(this,null);
                    // Makes the stored export path relative by removing the external files dir,
                    // e.g. dir "/x/files" and old "/x/files/Music" give "/Music".
                    String newPath=oldPath.replaceAll(dir.getAbsolutePath(),"");
                    preferences.edit().putString("com.zenveno.dictation.plugin_" + ExportPreferences.PATH.toString() + uuid, newPath).commit();



                }
                // Removing the scanned rates leaves them empty, which makes
                // DictationsActivity.checkSampleRatesScanned launch the scanner again.
                if (preferences.getInt("VERSION",0)<12) {
                    //force a new sample rate scan
                    preferences.edit().remove("com.zenveno.dictation.application_" + PreferenceKeys.SCANNEDSAMPLERATES).commit();

                }
            }
            // Recording the current code keeps these migrations from repeating; if the package
            // lookup throws, nothing is recorded and they run again on the next start.
            preferences.edit().putInt("VERSION",versionCode).commit();
        } catch (PackageManager.NameNotFoundException e) {

        }

    }

}
