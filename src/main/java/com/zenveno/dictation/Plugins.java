/*
 * Lists the sharing targets, each with a display name returned by toString, a Nation (null for
 * INDICDA) and an order number. Order values are distinct within each nation but repeat across
 * nations, e.g. EXPORT (GENERIC) and KMS (UK) both use 3.
 */
package com.zenveno.dictation;

public enum Plugins {

    EMAIL("Email",Nation.GENERIC,1),

    EMAILDIRECT("Email SMTP", Nation.GENERIC,2),
    EXPORT("File Export",Nation.GENERIC,3),
    FTP("FTP",Nation.GENERIC,4),
    DROPBOX("Dropbox", Nation.GENERIC, 6),
    SFTP("SFTP",Nation.GENERIC,5),
    WEBDAV("WebDAV", Nation.GENERIC, 7),
    APP("Share via App",Nation.GENERIC, 8),
    KMS("KMS",Nation.UK,3),
    OUTSEC("OutSec",Nation.UK,4),
    _123DICTATE("123Dictate",Nation.USA, 4),
    ITRANSCRIPTION("iTranscription",Nation.USA, 6),
    LEGALTYPIST("LegalTypist",Nation.USA, 8),
    OTS("Online Transcription",Nation.AUSTRALIA, 2),
    PHF("PHF",Nation.UK, 5),
    PRESCRIBE("PreScribe",Nation.AUSTRALIA, 3),
    SPEAKWRITE("SpeakWrite",Nation.USA,3),
    SYNAPSE("Synapse Medical Services",Nation.AUSTRALIA,1),
    VIVATRANSCRIPTION("Viva Transcription",Nation.USA,9),
    WARWICKSHIREOC("Warwickshire OC",Nation.UK,10),
    MYDOCSONLINE("My Docs Online",Nation.USA,7),
    TRANSCRIBEUK("Transcribe UK",Nation.UK, 8),
    TPRO("T-Pro", Nation.IRELAND,1),

    MXSECURE("MxSecure",Nation.USA,5),
    ADVOWARE("Advoware",Nation.DEUTSCHLAND,1),
    IVano("IVano", Nation.UK, 19),
    GRUNDIG("Grundig DigtaSoft",Nation.DEUTSCHLAND,2),
    WETYPE("WeType",Nation.UK,20),
    VOICEPATH("Voicepath", Nation.UK, 21),
    /**
     * The only entry with a null nation, so getNation() callers have to handle null.
     */
    INDICDA("Indicda", null, 22),
    DICTATEME("Dictate Me", Nation.NEWZEALAND, 1);

    private final Nation nation;
    private final String name;
    private final int order;

    Plugins(final String name, final Nation nation, final int order){
        this.name = name;
        this.nation = nation;
        this.order = order;
    }

    @Override
    public String toString() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public Nation getNation() {
        return nation;
    }
}
