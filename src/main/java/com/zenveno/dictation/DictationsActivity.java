/*
 * Drives the main dictation list screen. onCreate applies the theme, records the version name and
 * ANDROID_ID in ApplicationInfoHolder, and runs the license check chosen by package name, which
 * can exit the process. It then checks external storage, creates the export folder, deletes stale
 * export files, and may launch the sample-rate scanner before showing DictationListFragment. If
 * the license check needs READ_PHONE_STATE, it asks for it and finishes the check in
 * onRequestPermissionsResult. The static multiSelect flag is set through setMultiSelect and
 * cleared when back is pressed in that mode.
 */
package com.zenveno.dictation;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zenveno.dictation.core.AudioEngine;
import com.zenveno.dictation.core.AudioEngineListener;
import com.zenveno.dictation.fragment.DictationListFragment;
import com.zenveno.dictation.licensing.ILicenseCheck;
import com.zenveno.dictation.licensing.IndicdaCheck;
import com.zenveno.dictation.licensing.LicenseCheck;
import com.zenveno.dictation.licensing.LicenseCheckResultHolder;
import com.zenveno.dictation.licensing.LicenseResult;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class DictationsActivity extends Activity implements AudioEngineListener {
    /**
     * Static, so it is shared by all instances; setMultiSelect sets it and onBackPressed clears
     * it.
     */
    static boolean multiSelect=false;
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not compare it.
     */
    private static int REQUEST_CODE=2069;
    /**
     * THEME and samplerateScannerActivityClass are public statics read in onCreate and
     * checkSampleRatesScanned, so assigning them beforehand changes the theme or scanner activity
     * used.
     */
    public static int THEME=android.R.style.Theme_Holo_Light;
    public static Class samplerateScannerActivityClass=SamplerateScannerActivity.class;

    /**
     * Assigned only for the full and indicda packages and stays null otherwise; the permission
     * callback uses it, and that callback follows a request made only on the full path.
     */
    private ILicenseCheck licenseCheck;
    public void setMultiSelect(boolean multiSelect) {
        DictationsActivity.multiSelect=multiSelect;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout is inflated with this theme.
        setTheme(THEME);
            //fetch version:
        try {
            ApplicationInfoHolder.version=getPackageManager().getPackageInfo(getPackageName(),0).versionName;
        } catch (Exception e) {
            // A failed lookup is only logged and leaves ApplicationInfoHolder.version unchanged.
            Log.w("Application","Version not found");
        }
        ApplicationInfoHolder.android_id= Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
        // Runs first so a failed license check can exit before any storage work or UI setup.
        checkLicense();

        checkPrerequisites();
        purgeFiles();
        // The sample-rate scan is skipped on emulators.
        if (!Utils.isEmulator()) {
            checkSampleRatesScanned();
        }
        Constants.CONTEXT=this;
        setContentView(R.layout.activity_dictations);
        DictationListFragment fragment=new DictationListFragment();
        this.getFragmentManager().beginTransaction().replace(android.R.id.content,fragment).commit();



    }

    /**
     * For the full package, having READ_PHONE_STATE means the license is checked now and a result
     * other than OK ends the process; without it, the check waits for the permission callback.
     */
    private void checkLicense() {
        String name=getApplication().getApplicationInfo().packageName;
        if (name.equalsIgnoreCase("com.zenveno.dictation.full")) {
            licenseCheck = LicenseCheck.getInstance(this);

            List<String> permissionsRequired = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionsRequired.add(Manifest.permission.READ_PHONE_STATE);
            } else {
                LicenseCheckResultHolder.licenseResult = licenseCheck.checkLicense();
                if (LicenseCheckResultHolder.licenseResult != LicenseResult.OK) {
                    System.exit(0);
                }
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsRequired.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // Asks for all missing permissions in one request.
            if (!permissionsRequired.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissionsRequired.toArray(new String[]{}), REQUEST_CODE);
            }
        } else if (name.equalsIgnoreCase("com.zenveno.dictation.indicda")) {
            // For indicda the result is only stored, and a failure does not exit here.
            licenseCheck=new IndicdaCheck();
            LicenseCheckResultHolder.licenseResult = licenseCheck.checkLicense();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the READ_PHONE_STATE entry is acted on: if granted, the license is checked again;
        // if denied, a toast is shown and the process exits.
        for (int i=0;i<permissions.length;i++) {
            if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // The request has been granted! Try again.
                    LicenseCheckResultHolder.licenseResult = licenseCheck.checkLicense();
                    if (LicenseCheckResultHolder.licenseResult != LicenseResult.OK) {
                        System.exit(0);
                    }



                } else {
                    // The request has been denied
                    Toast.makeText(getApplicationContext(), "Reading phone state is required for license checks", Toast.LENGTH_LONG).show();
                    System.exit(0);
                }
            }
        }
    }


    /**
     * Returning true makes the inflated menu show.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.dictationsmenu, menu);
        return true;

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.settingsmenu) {

            Intent intent = new Intent();
            // The settings activity is addressed by name from the package, e.g.
            // "com.zenveno.dictation.full" gives "com.zenveno.dictation.full.SettingsActivity".
            intent.setComponent(new ComponentName(this.getPackageName(), this.getPackageName() + ".SettingsActivity"));
            this.startActivity(intent);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent (this,DictationsActivity.class);
            this.startActivity(intent);
            return true;
        } else {
            return super.onMenuItemSelected(featureId, item);
        }
    }

    private void checkSampleRatesScanned() {
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this);
        String scanned= preferences.getString("com.zenveno.dictation.application_" + PreferenceKeys.SCANNEDSAMPLERATES,"");
        String lastVersion=preferences.getString("com.zenveno.dictation.application_"+ PreferenceKeys.ANDROID_VERSION,"");
        // An empty stored version counts as the current release, so on first run only the missing
        // scan triggers the scanner; a stored "12" on release "13" triggers a rescan.
        lastVersion=lastVersion.length()==0?Build.VERSION.RELEASE:lastVersion;
        if (scanned.length()==0||!lastVersion.equalsIgnoreCase(Build.VERSION.RELEASE)) {
            //not scanned or outdated, so lets do this
            preferences.edit().putString("com.zenveno.dictation.application_"+ PreferenceKeys.ANDROID_VERSION,Build.VERSION.RELEASE).commit();
            Intent scannerIntent=new Intent(this,samplerateScannerActivityClass);
            startActivity(scannerIntent);
        }
    }
    private void checkPrerequisites() {
        String state= Environment.getExternalStorageState();
        // An unmounted state only shows an error dialog, and startup continues.
        if (!state.equals(Environment.MEDIA_MOUNTED) ) {
            Utils.showErrorDialog(getString(R.string.sdcarderrortitle),getString(R.string.sdcarderrortext),this);
        }
        File exportDir=new File(Utils.getExternalFilesDir(this,null), "export");
        if (!exportDir.exists()) {
            new File(Utils.getExternalFilesDir(this,null),"export").mkdir();
        }
    }
    private void purgeFiles() {
        try {
            File dir=new File(Utils.getExternalFilesDir(this,null),"export");
            File[] files=dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Selects files older than three days (259,200,000 ms) unless their name
                    // starts with "AudioData.std.", which are kept however old.
                    if ((System.currentTimeMillis()-file.lastModified() >3*24*60*60*1000L) &&!file.getName().startsWith("AudioData.std.")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // If listing fails, listFiles returns null, and the resulting NullPointerException is
            // caught below and printed.
            for (File f:files) {
                f.delete();
            }
        } catch (RuntimeException e) {
            System.out.println(e.toString());
        }
    }

    @Override
    public void stateChangedTo(AudioEngine.AudioEngineState state, AudioEngine.WindingState windingState) {

    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onBackPressed() {
        // In multi-select mode, back replaces the list with a fresh fragment and clears the flag
        // instead of leaving the activity.
        if (DictationsActivity.multiSelect) {
            DictationListFragment fragment=new DictationListFragment();
            DictationsActivity.multiSelect=false;
            this.getFragmentManager().beginTransaction().replace(android.R.id.content,fragment).commit();
        } else {
            super.onBackPressed();
        }

    }
}
