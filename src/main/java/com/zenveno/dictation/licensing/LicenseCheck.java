/*
 * Process-wide singleton that starts an asynchronous check through the licensing library on its
 * first checkLicense call and reports OK, then reports FAILED on every later call. The result is
 * static, and the activity from the first getInstance call is kept for all later uses. The real
 * allow or deny verdict goes to DictationLicenseCheckerCallback, not to the returned value.
 */
package com.zenveno.dictation.licensing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.zenveno.dictation.Constants;

public class LicenseCheck implements ILicenseCheck {
	
	private static LicenseCheck instance = null;
	
    private static LicenseResult result = LicenseResult.UNCHECKED;
    private final Activity activity;

    private LicenseCheck(Activity activity) {
		this.activity = activity;
	}
	
    
    
	/**
	 * Later calls ignore their argument and return the instance bound to the first activity.
	 */
	public static synchronized LicenseCheck getInstance(Activity activity) {
	  if (instance == null)
	      instance = new LicenseCheck(activity);
	    return instance; 
	}
	
	@Override
	public LicenseResult checkLicense() 
	{
		if (result == LicenseResult.UNCHECKED)
		{
		    // Try to use more data here. ANDROID_ID is a single point of attack.
		    DictationLicenseCheckerCallback licenseCheckerCallback = new DictationLicenseCheckerCallback(activity.isFinishing(), activity);
		    String deviceId2 = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		    
		    WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		    WifiInfo info = manager.getConnectionInfo();
		    String macAddress = info.getMacAddress();
	
		    TelephonyManager tManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		    
		    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
		    	// Returns without touching result, so it stays UNCHECKED and the next call tries
		    	// again.
		    	return LicenseResult.FAILED;
		    }
		    
		    String deviceId;
		     if (macAddress != null)
		    	deviceId = deviceId2 + macAddress;
		     else
		    	deviceId = deviceId2;
		    	
		    // Construct the LicenseChecker with a Policy.

		    LicenseChecker licenseChecker = new LicenseChecker(activity, new ServerManagedPolicy(activity.getBaseContext(), 
		    		new AESObfuscator(Constants.salt, activity.getPackageName(), deviceId)), "YOUR_BASE64_PUBLIC_KEY");
		    
		    licenseChecker.checkAccess(licenseCheckerCallback);
		    
		    result = LicenseResult.OK;
		}
		else { //already run once
			// Every call after the first started check gives FAILED, and no new check is made.
			result = LicenseResult.FAILED;
		}
		
		return result;
	}

}
