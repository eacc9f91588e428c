/*
 * Name parts joined with the plugin prefix and profile uuid into preference keys.
 */
package com.zenveno.dictation.sharing.dropboxv2;

public enum DropboxPreferencesV2 {
    TOKENKEY, TOKENSECRET, PATH, AUTHORIZEKEY, OAUTH2TOKEN
}
