/*
 * Hands the exported dictations to another app as a single ACTION_SEND_MULTIPLE of audio/wav
 * content URIs. When the profile holds a package and activity and that package is installed, the
 * intent targets that component. Otherwise a system chooser is shown. Each file is first moved
 * into the profile's wave directory under the profile's file name, and the returned map lets
 * SharingWorker.start scan those paths. Test, cancel and finish do nothing here.
 */
package com.zenveno.dictation.sharing.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.zenveno.dictation.Constants;
import com.zenveno.dictation.model.Dictation;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.SharingWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppWorker extends SharingWorker {

	public AppWorker(Profile profile, List<Dictation> dictations) {
		super(profile, dictations);
	}

	@Override
	public Map<Dictation, File> startWorker() {
		Map<Dictation, File> fileMap=new HashMap<Dictation, File>();
		String packagename=PreferenceManager.getDefaultSharedPreferences(context)
								.getString("com.zenveno.dictation.plugin_"+AppPreferences.INTENT+this.profile.getUuid(), null);
		String intentclassname=PreferenceManager.getDefaultSharedPreferences(context)
				.getString("com.zenveno.dictation.plugin_"+AppPreferences.INTENTNAME+this.profile.getUuid(), null);
		Intent shareWith=null;
		// Both keys are needed; clearing the app in settings removes only the package, which sends
		// this share to the chooser.
		if(packagename!=null && intentclassname!=null) {
			try {
				// verifies that the selected app is still installed
				context.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_META_DATA);
				shareWith = new Intent(Intent.ACTION_SEND_MULTIPLE);
				shareWith.setComponent(new ComponentName(packagename, intentclassname));
				shareWith.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shareWith.setType("audio/wav");
		
				ArrayList<Uri> uriList=new ArrayList<Uri>();
				for(Dictation dictation:this.dictations) {
					File targetfile = new File(profile.getWaveDir(), profile.getWaveFileName(dictation));
					// Moves the exported file to the name the profile gives it, and the map
					// records that target path.
					dictation.getDictationFile(profile).renameTo(targetfile);
					fileMap.put(dictation, targetfile);
					// The authority must match a FileProvider declared by the app, or
					// getUriForFile throws.
					uriList.add(FileProvider.getUriForFile(context, "com.zenveno.dictation.sharing.fileprovider", targetfile));
				}
				shareWith.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
			} catch (PackageManager.NameNotFoundException e) {
				// falls back to the chooser below
			}
		}
		if(shareWith==null) {
			shareWith = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			shareWith.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shareWith.setType("audio/wav");
			ArrayList<Uri> uriList=new ArrayList<Uri>();
			for(Dictation dictation:this.dictations) {
				File targetfile = new File(profile.getWaveDir(), profile.getWaveFileName(dictation));
				dictation.getDictationFile(profile).renameTo(targetfile);
				fileMap.put(dictation, targetfile);
				uriList.add(FileProvider.getUriForFile(context, "com.zenveno.dictation.sharing.fileprovider", targetfile));
			}
			shareWith.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
			// createChooser returns a new Intent, so the NEW_TASK flag has to be added to it
			// again.
			shareWith = Intent.createChooser(shareWith, "Share dictation via");
			shareWith.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		// startActivity returns without waiting for the other app, so start() then marks the
		// dictations shared whatever the user does next.
		profile.getContext().startActivity(shareWith);
		return fileMap;
	}

	@Override
	public void finish() {
	}

	@Override
	public void testConfiguration(Profile testprofile) {
	}

	@Override
	public void cancelTest() {
	}

	@Override
	public Integer getPriority() {
		// Shares that need the user sort by this priority.
		return Constants.USER_INTERACTION_PRIORITY;
	}

	@Override
	public boolean needsNetwork() {
		// Handing files to a local app needs no network.
		return false;
	}


}
