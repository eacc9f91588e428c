/*
 * Fills the About screen from the package manager, so the name and version shown always match the
 * installed package.
 */
package com.zenveno.dictation;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

/**
 * The About screen of the settings: the app's name and version, both read from the package
 * manager.
 */
public class InfoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		PackageManager pm = getPackageManager();
		((TextView) findViewById(R.id.infoAppName)).setText(pm.getApplicationLabel(getApplicationInfo()));

		// Starts empty, so a missing package entry shows the version line without a number instead
		// of failing.
		String version = "";
		try {
			version = pm.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("InfoActivity", "Version not found");
		}
		((TextView) findViewById(R.id.infoVersion)).setText(getString(R.string.info_version, version));
	}
}
