package com.zenveno.dictation.sharing.dropboxv2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds one Dropbox client shared by the whole process, for the token it was last given.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;
    private static String sAccessToken;

    public static void init(String accessToken) {
        // The first call builds the client; later calls keep it while the token stays the same.
        if (sDbxClient == null || !accessToken.equals(sAccessToken)) {
            sAccessToken = accessToken;
            // Create Dropbox client
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            sDbxClient = new DbxClientV2(config, accessToken);
        }
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }

}
