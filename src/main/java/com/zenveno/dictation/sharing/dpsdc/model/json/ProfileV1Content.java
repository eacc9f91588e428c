/*
 * Holds a parsed V1 profile: its name and icon, audio format, encryption, upload transport with
 * host, port, path and transfer flags, sidecar choice, settings sections, metadata items, labels,
 * an xml flag and a json string. Every field is final. Each is set once by the package-private
 * constructor that ProfileV1ContentBuilder calls and read back by a plain getter with no
 * conversion. Reference fields, including the boxed Integer and Boolean ones, hold null whenever
 * the builder was not given a value.
 */
package com.zenveno.dictation.sharing.dpsdc.model.json;

import java.util.List;
import java.util.Map;

/***
 * Der gesamte Inhalt eines Profils.
 */
public class ProfileV1Content {
    /***
     * Name des Profils.
     */
    private final String name;

    /***
     * Icon URL.
     */
    private final String iconUrl;

    /***
     * Icon als Base64.
     */
    private final String iconBase64;

    /***
     * Gibt das Format des Profils an.
     */
    private final ProfileV1Format format;

    /***
     * Gibt die Verschlüsselung des Profils an.
     */
    private final ProfileV1Encryption encryption;

    /**
     * Upload transport, one of the ProfileV1UploadType constants, or null when the builder never
     * set it.
     */
    private final ProfileV1UploadType uploader;

    /***
     * Custom Uploader
     */
    private final String customUploader;

    /***
     * Name of the uploaded file.
     */
    private final String filename;

    /***
     * Host
     */
    private final SafeHostName host;
    /***
     * Port
     */
    private final Integer port;
    /***
     * Path
     */
    private final String path;

    /***
     * Whether the File size should be checked after Upload.
     */
    private final Boolean postUploadSizeCheck;
    /***
     * FTP: Specifies if implicit TLS should be active.
     */
    private final Boolean ftpImplicitTLS;
    /***
     * WebDAV: Whether the upload is done in single request mode.
     */
    private final Boolean webDAVSingleRequestMode;

    /**
     * Sidecar choice; customSidecar and encryptSidecar beside it are separate fields that the
     * constructor stores without relating them to this value.
     */
    private final ProfileV1Sidecar sidecar;
    private final String customSidecar;
    /**
     * Boxed, like the other Boolean fields here, so it may be null, and unboxing it in a condition
     * then throws NullPointerException.
     */
    private final Boolean encryptSidecar;

    /**
     * The maps and lists from here on are the same objects the builder received, not copies, so
     * the getters hand out modifiable shared instances.
     */
    private final Map<String, String> hidden;
    private final List<ProfileV1Section> settings;
    private final List<ProfileV1Item> metadata;
    /**
     * Two-level string map; the inner maps are shared by reference as well.
     */
    private final Map<String, Map<String, String>> labels;

    /**
     * Primitive, so it always holds true or false and is never absent like the Boolean fields.
     */
    private final boolean xml;

    private final String json;

    /**
     * Package-private, so code in other packages must build instances through
     * ProfileV1ContentBuilder; adjacent parameters of one type, such as filename and path or the
     * three Booleans, would swap silently if a caller reordered its arguments.
     */
    ProfileV1Content(
            final String name,
            final String iconUrl,
            final String iconBase64,
            final ProfileV1Format format,
            final ProfileV1Encryption encryption,
            final ProfileV1UploadType uploader,
            final String customUploader,
            final String filename,
            final SafeHostName host,
            final Integer port,
            final String path,
            final Boolean postUploadSizeCheck,
            final Boolean ftpImplicitTLS,
            final Boolean webDAVSingleRequestMode,
            final ProfileV1Sidecar sidecar,
            final String customSidecar,
            final Boolean encryptSidecar,
            final Map<String, String> hidden,
            final List<ProfileV1Section> settings,
            final List<ProfileV1Item> metadata,
            final Map<String, Map<String, String>> labels,
            final boolean xml,
            final String json) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.iconBase64 = iconBase64;
        this.format = format;
        this.encryption = encryption;
        this.uploader = uploader;
        this.customUploader = customUploader;
        this.filename = filename;
        this.host = host;
        this.port = port;
        this.path = path;
        this.postUploadSizeCheck = postUploadSizeCheck;
        this.ftpImplicitTLS = ftpImplicitTLS;
        this.webDAVSingleRequestMode = webDAVSingleRequestMode;
        this.sidecar = sidecar;
        this.customSidecar = customSidecar;
        this.encryptSidecar = encryptSidecar;
        this.hidden = hidden;
        this.settings = settings;
        this.metadata = metadata;
        this.labels = labels;
        this.xml = xml;
        this.json = json;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public ProfileV1Format getFormat() {
        return format;
    }

    public ProfileV1Encryption getEncryption() {
        return encryption;
    }

    public ProfileV1UploadType getUploader() {
        return uploader;
    }

    public String getCustomUploader() {
        return customUploader;
    }

    public String getFilename() {
        return filename;
    }

    public SafeHostName getHost() {
        return host;
    }

    /**
     * Returns null when no port was set; assigning the result to an int then throws
     * NullPointerException.
     */
    public Integer getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public Boolean getPostUploadSizeCheck() {
        return postUploadSizeCheck;
    }

    public Boolean getFtpImplicitTLS() {
        return ftpImplicitTLS;
    }

    public Boolean getWebDAVSingleRequestMode() {
        return webDAVSingleRequestMode;
    }

    public ProfileV1Sidecar getSidecar() {
        return sidecar;
    }

    public String getCustomSidecar() {
        return customSidecar;
    }

    public Boolean getEncryptSidecar() {
        return encryptSidecar;
    }

    public Map<String, String> getHidden() {
        return hidden;
    }

    public List<ProfileV1Section> getSettings() {
        return settings;
    }

    public List<ProfileV1Item> getMetadata() {
        return metadata;
    }

    public Map<String, Map<String, String>> getLabels() {
        return labels;
    }

    public boolean isXml() {
        return xml;
    }

    public String getJson() {
        return json;
    }
}
