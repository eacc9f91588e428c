/*
 * Four transfer kinds that DpsdcProviderFactory switches on to pick a provider.
 */
package com.zenveno.dictation.sharing.dpsdc.model;

public enum DpsdcWorkersEnum {
    FTP, SFTP, WEBDAV, CUSTOM
}
