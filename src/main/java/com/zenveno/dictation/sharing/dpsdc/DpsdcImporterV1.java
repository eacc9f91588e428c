/*
 * Reads the "content" object of a version-1 profile document into a ProfileV1Content through
 * ProfileV1ContentBuilder. Keys read with get* are required and throw JSONException when missing.
 * Keys read with opt* fall back to defaults. Enum fields go through valueOf, which throws
 * IllegalArgumentException instead of JSONException for unknown names.
 */
package com.zenveno.dictation.sharing.dpsdc;

import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1Content;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1ContentBuilder;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1Encryption;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1Format;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1Item;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1ItemType;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1Section;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1Sidecar;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1UploadType;
import com.zenveno.dictation.sharing.dpsdc.model.json.SafeHostName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DpsdcImporterV1 extends DpsdcImporter {


    public DpsdcImporterV1(JSONObject jsonObject) {
        super(jsonObject);
    }

    public DpsdcImporterV1(String jsonString) {
        super(jsonString);
    }

    @Override
    public ProfileV1Content getProfileV1Content() throws JSONException {
        JSONObject content = getJsonObject().getJSONObject("content");
        String name = content.getString("name");
        // A missing "format" gives ProfileV1Format.wav_lpcm, and a missing "encryption" gives
        // none. A present but unknown value still throws.
        ProfileV1Format format = ProfileV1Format.valueOf(content.optString("format", "wav_lpcm"));
        ProfileV1Encryption encryption = ProfileV1Encryption.valueOf(content.optString("encryption", "none"));
        ProfileV1UploadType uploader = ProfileV1UploadType.valueOf(content.getString("uploader"));
        // Without an explicit default, optString returns an empty string when the key is missing,
        // so customUploader and filename are never null here.
        String customUploader = content.optString("customUploader");
        String filename = content.optString("filename");
        SafeHostName host = new SafeHostName(content.getString("host"));
        int port = content.getInt("port");
        String path = content.optString("path", "");
        boolean postUploadSizeCheck = content.getBoolean("postUploadSizeCheck");
        ProfileV1Sidecar sidecar = ProfileV1Sidecar.valueOf(content.optString("sidecar", "none"));
        String customSidecar = content.optString("customSidecar", "");
        // Implicit TLS is read only from the nested "fixed" object's "implicit" flag. It is false
        // when either is absent.
        JSONObject fixed = content.optJSONObject("fixed");
        Boolean ftpImplicitTls = false;
        if (fixed != null) {
            ftpImplicitTls = fixed.optBoolean("implicit", false);
        }

        // Each section needs "titleKey" and an "items" array. Each item needs "itemKey", "type"
        // and "required", and the remaining four item fields are always null.
        JSONArray settingsArray = content.getJSONArray("settings");
        List<ProfileV1Section> profileSections = new ArrayList<>();
        for (int layoutSection = 0; layoutSection < settingsArray.length(); layoutSection++) {
            JSONObject settings = settingsArray.getJSONObject(layoutSection);
            String titleKey = settings.getString("titleKey");
            List<ProfileV1Item> itemList = new ArrayList<>();
            JSONArray items = settings.getJSONArray("items");
            for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                JSONObject item = items.getJSONObject(itemIndex);
                String itemKey = item.getString("itemKey");
                ProfileV1ItemType type = ProfileV1ItemType.valueOf(item.getString("type"));
                boolean required = item.getBoolean("required");
                itemList.add(new ProfileV1Item(itemKey, type, required, null, null, null, null));
            }
            profileSections.add(new ProfileV1Section(titleKey, itemList));
        }
        // Metadata is required and uses the same item shape as settings, but it is a flat list
        // with no sections.
        JSONArray metadata = content.getJSONArray("metadata");
        ArrayList<ProfileV1Item> metadataItems = new ArrayList<>();
        for (int itemIndex = 0; itemIndex < metadata.length(); itemIndex++) {
            JSONObject item = metadata.getJSONObject(itemIndex);
            metadataItems.add(new ProfileV1Item(item.getString("itemKey"), ProfileV1ItemType.valueOf(item.getString("type")), item.getBoolean("required"), null, null, null, null));
        }
        Map<String, Map<String, String>> translations = new HashMap<>();
        // Builds a map from each language key to that language's label key and text pairs. Both
        // levels are required to be JSON objects, so a non-object language entry throws.
        JSONObject labels = content.getJSONObject("labels");
        Iterator<String> langKeys = labels.keys();
        while (langKeys.hasNext()) {
            String lang = langKeys.next();
            JSONObject languageLabels = labels.getJSONObject(lang);
            Iterator<String> keys = languageLabels.keys();
            Map<String, String> languageStrings = new HashMap<>();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = languageLabels.getString(key);
                languageStrings.put(key,value);
            }
            translations.put(lang,languageStrings);
        }
        String iconBase64 = content.optString("iconBase64", "");
        String iconUrl = content.optString("iconUrl", "");
        boolean xml = content.optBoolean("xml", false);

        ProfileV1ContentBuilder builder = new ProfileV1ContentBuilder()
                .setHost(host)
                .setPort(port)
                .setName(name)
                .setIconUrl(iconUrl)
                .setIconBase64(iconBase64)
                .setFormat(format)
                .setEncryption(encryption)
                .setFtpImplicitTLS(ftpImplicitTls)
                .setUploader(uploader)
                .setCustomUploader(customUploader)
                .setFilename(filename)
                .setPath(path)
                .setPostUploadSizeCheck(postUploadSizeCheck)
                .setSidecar(sidecar)
                .setCustomSidecar(customSidecar)
                .setSettings(profileSections)
                .setMetadata(metadataItems)
                .setLabels(translations)
                .setJson(getJsonObject().toString())
                .setXml(xml);
        return builder.createProfileV1Content();
    }
}
