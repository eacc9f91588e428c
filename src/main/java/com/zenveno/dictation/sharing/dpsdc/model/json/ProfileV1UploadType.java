/*
 * Four upload transports a V1 profile can name: ftp, sftp, webdav, custom.
 */
package com.zenveno.dictation.sharing.dpsdc.model.json;

public enum ProfileV1UploadType {
    ftp, sftp, webdav, custom
}
