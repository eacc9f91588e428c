/*
 * Holds a profile document as a JSONObject and reads its top-level "uuid". Subclasses turn it into
 * ProfileV1Content. The string constructor rethrows JSON parse errors as IllegalArgumentException,
 * and a missing uuid becomes DictamusHandleException.
 */
package com.zenveno.dictation.sharing.dpsdc;

import com.zenveno.dictation.core.exception.DictamusHandleException;
import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1Content;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DpsdcImporter {

    private final JSONObject jsonObject;

    public DpsdcImporter(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public DpsdcImporter(String jsonString) {
        try {
            this.jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getProfileUuid() {
        try {
            return this.jsonObject.getString("uuid");
        } catch (JSONException e) {
            throw new DictamusHandleException(e.getMessage(), e, false);
        }
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public abstract ProfileV1Content getProfileV1Content() throws JSONException;
}
