/*
 * Mutable, fluent builder for ProfileV1Content. Each setter stores one value and returns this so
 * calls chain, and createProfileV1Content passes all 23 current values to the content constructor.
 * Nothing is validated, and unset fields reach the content with Java defaults. The builder keeps
 * its state after creating, so a second create call yields another new content object with the
 * same values that shares the same list and map references.
 */
package com.zenveno.dictation.sharing.dpsdc.model.json;

import java.util.List;
import java.util.Map;

public class ProfileV1ContentBuilder {
    private String name;
    private String iconUrl;
    private String iconBase64;
    private ProfileV1Format format;
    private ProfileV1Encryption encryption;
    private ProfileV1UploadType uploader;
    private String customUploader;
    private String filename;
    private SafeHostName host;
    /**
     * Boxed, so a port that is never set stays null rather than 0 in the built content.
     */
    private Integer port;
    private String path;
    private Boolean postUploadSizeCheck;
    private Boolean ftpImplicitTLS;
    private Boolean webDAVSingleRequestMode;
    private ProfileV1Sidecar sidecar;
    private String customSidecar;
    private Boolean encryptSidecar;
    /**
     * Held by reference; changes the caller later makes to this map show up in every content built
     * from this builder.
     */
    private Map<String, String> hidden;
    private List<ProfileV1Section> settings;
    private List<ProfileV1Item> metadata;
    private Map<String, Map<String, String>> labels;
    /**
     * The only primitive field, so it starts as false; all the others start as null.
     */
    private boolean xml;
    private String json;

    /**
     * Setters overwrite the previous value, so the last call wins: setName("a").setName("b")
     * builds content named b.
     */
    public ProfileV1ContentBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ProfileV1ContentBuilder setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public ProfileV1ContentBuilder setIconBase64(String iconBase64) {
        this.iconBase64 = iconBase64;
        return this;
    }

    public ProfileV1ContentBuilder setFormat(ProfileV1Format format) {
        this.format = format;
        return this;
    }

    public ProfileV1ContentBuilder setEncryption(ProfileV1Encryption encryption) {
        this.encryption = encryption;
        return this;
    }

    public ProfileV1ContentBuilder setUploader(ProfileV1UploadType uploader) {
        this.uploader = uploader;
        return this;
    }

    public ProfileV1ContentBuilder setCustomUploader(String customUploader) {
        this.customUploader = customUploader;
        return this;
    }

    public ProfileV1ContentBuilder setFilename(String filename) {
        this.filename = filename;
        return this;
    }

    /**
     * Takes a SafeHostName wrapper rather than a bare string; a null argument is accepted and
     * kept.
     */
    public ProfileV1ContentBuilder setHost(SafeHostName host) {
        this.host = host;
        return this;
    }

    public ProfileV1ContentBuilder setPort(Integer port) {
        this.port = port;
        return this;
    }

    public ProfileV1ContentBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public ProfileV1ContentBuilder setPostUploadSizeCheck(Boolean postUploadSizeCheck) {
        this.postUploadSizeCheck = postUploadSizeCheck;
        return this;
    }

    public ProfileV1ContentBuilder setFtpImplicitTLS(Boolean ftpImplicitTLS) {
        this.ftpImplicitTLS = ftpImplicitTLS;
        return this;
    }

    public ProfileV1ContentBuilder setWebDAVSingleRequestMode(Boolean webDAVSingleRequestMode) {
        this.webDAVSingleRequestMode = webDAVSingleRequestMode;
        return this;
    }

    public ProfileV1ContentBuilder setSidecar(ProfileV1Sidecar sidecar) {
        this.sidecar = sidecar;
        return this;
    }

    public ProfileV1ContentBuilder setCustomSidecar(String customSidecar) {
        this.customSidecar = customSidecar;
        return this;
    }

    public ProfileV1ContentBuilder setEncryptSidecar(Boolean encryptSidecar) {
        this.encryptSidecar = encryptSidecar;
        return this;
    }

    public ProfileV1ContentBuilder setHidden(Map<String, String> hidden) {
        this.hidden = hidden;
        return this;
    }

    public ProfileV1ContentBuilder setSettings(List<ProfileV1Section> settings) {
        this.settings = settings;
        return this;
    }

    public ProfileV1ContentBuilder setMetadata(List<ProfileV1Item> metadata) {
        this.metadata = metadata;
        return this;
    }

    public ProfileV1ContentBuilder setLabels(Map<String, Map<String, String>> labels) {
        this.labels = labels;
        return this;
    }

    /**
     * setJson comes before setXml here while the constructor takes xml before json; the order of
     * setter calls never matters, since create reads the fields.
     */
    public ProfileV1ContentBuilder setJson(String json) {
        this.json = json;
        return this;
    }

    public ProfileV1ContentBuilder setXml(boolean xml) {
        this.xml = xml;
        return this;
    }

    /**
     * Arguments are passed by position in the constructor's order, so adding or moving a field
     * means changing the builder field, its setter and this call together.
     */
    public ProfileV1Content createProfileV1Content() {
        return new ProfileV1Content(name,
                iconUrl,
                iconBase64,
                format,
                encryption,
                uploader,
                customUploader,
                filename,
                host,
                port,
                path,
                postUploadSizeCheck,
                ftpImplicitTLS,
                webDAVSingleRequestMode,
                sidecar,
                customSidecar,
                encryptSidecar,
                hidden,
                settings,
                metadata,
                labels,
                xml,
                json);
    }
}
