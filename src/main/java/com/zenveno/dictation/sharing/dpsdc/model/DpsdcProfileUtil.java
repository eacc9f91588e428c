/*
 * Reads a profile's stored JSON from the default shared preferences, parses it with
 * DpsdcImporterV1 and returns the resulting ProfileV1Content, rereading and reparsing on each
 * call. A JSONException is rethrown as DictamusHandleException with the original as cause; the
 * method declares no throws clause, so that exception is unchecked.
 */
package com.zenveno.dictation.sharing.dpsdc.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.preferences.PreferenceKeys;
import com.zenveno.dictation.sharing.Profile;
import com.zenveno.dictation.sharing.dpsdc.DpsdcImporter;
import com.zenveno.dictation.sharing.dpsdc.DpsdcImporterV1;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1Content;

import org.json.JSONException;

public class DpsdcProfileUtil {

    private DpsdcProfileUtil() {
        //util
    }

    public static ProfileV1Content getDpsdcContent(Profile profile) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(profile.getContext());

        // The key joins the prefix, the JSON key name and the UUID with no separator; without an
        // entry the empty string goes to the importer as is.
        String json = sharedPreferences.getString("com.zenveno.dictation.plugin_" + PreferenceKeys.JSON.toString() + profile.getUuid(), "");

        DpsdcImporter dpsdcImporter = new DpsdcImporterV1(json);

        try {
            return dpsdcImporter.getProfileV1Content();
        } catch (JSONException e) {
            throw new DictamusHandleException("Error parsing dpsdc file.", e, false);
        }
    }
}
