/*
 * Runs the license check for a given activity, chosen by package name. For the full package it
 * checks at once and exits the process on any result but OK if READ_PHONE_STATE is granted;
 * otherwise it requests that permission, together with WRITE_EXTERNAL_STORAGE when missing. For
 * the indicda package it only stores the IndicdaCheck result. Results go to the static
 * LicenseCheckResultHolder, and the permission callback must be handled by the activity.
 */
package com.zenveno.dictation;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.zenveno.dictation.licensing.ILicenseCheck;
import com.zenveno.dictation.licensing.IndicdaCheck;
import com.zenveno.dictation.licensing.LicenseCheck;
import com.zenveno.dictation.licensing.LicenseCheckResultHolder;
import com.zenveno.dictation.licensing.LicenseResult;

import java.util.ArrayList;
import java.util.List;

public class PaidLicenseHandler implements ILicenseHandler {
    /**
     * Same value DictationsActivity uses for its own permission request.
     */
    private static final int REQUEST_CODE = 2069;
    private final Activity activity;
    /**
     * The constructor's value is replaced in handleLicense for both known packages and kept only
     * for other packages.
     */
    private ILicenseCheck licenseCheck;

    public PaidLicenseHandler(final Activity activity, final ILicenseCheck licenseCheck) {
        this.activity = activity;
        this.licenseCheck = licenseCheck;
    }

    @Override
    public void handleLicense() {
        String name = activity.getApplication().getApplicationInfo().packageName;
        if (name.equalsIgnoreCase("com.zenveno.dictation.full")) {
            licenseCheck = LicenseCheck.getInstance(activity);

            final List<String> permissionsRequired = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionsRequired.add(Manifest.permission.READ_PHONE_STATE);
            } else {
                LicenseCheckResultHolder.licenseResult = licenseCheck.checkLicense();
                if (LicenseCheckResultHolder.licenseResult != LicenseResult.OK) {
                    System.exit(0);
                }
            }

            final int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                permissionsRequired.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissionsRequired.isEmpty()) {
                ActivityCompat.requestPermissions(activity, permissionsRequired.toArray(new String[]{}), REQUEST_CODE);
            }
        } else if (name.equalsIgnoreCase("com.zenveno.dictation.indicda")) {
            licenseCheck = new IndicdaCheck();
            LicenseCheckResultHolder.licenseResult = licenseCheck.checkLicense();
        }
    }
}
