/*
 * Static factory that takes a DpsdcWorkersEnum uploader type, a context and parsed profile
 * content, and switches over the four worker types to reach a DpsdcProvider result.
 */
package com.zenveno.dictation.sharing.dpsdc.model;

import android.content.Context;

import com.zenveno.dictation.sharing.dpsdc.model.json.ProfileV1Content;

public class DpsdcProviderFactory {

    public static DpsdcProvider getProvider(DpsdcWorkersEnum uploaderType, Context context, ProfileV1Content profileV1Content) {
        // A null uploaderType makes this enum switch throw NullPointerException before any case is
        // reached.
        switch (uploaderType) {
            case FTP:

                break;
            case SFTP:

                break;
            case WEBDAV:

                break;
            case CUSTOM:

                break;
        }

        return null;
    }
}
