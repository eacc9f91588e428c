/*
 * Reads a whole profile file through the ContentResolver into memory, decodes it as UTF-8 and
 * hands the text to DpsdcImporterV1. Read failures are rethrown unchecked.
 */
package com.zenveno.dictation.sharing.dpsdc;

import android.content.ContentResolver;
import android.net.Uri;

import com.zenveno.dictation.core.exception.DictamusHandleException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a sharing profile file (JSON, UTF-8) and returns the importer for it. Profile files have
 * one format, read by DpsdcImporterV1.
 */
public class DpsdcImportFactory {

    /**
     * A file that cannot be read gives a DictamusHandleException; text that is no JSON object
     * gives the IllegalArgumentException of the importer.
     */
    public static DpsdcImporter createDpsdcImporter(ContentResolver contentResolver, Uri uri) {
        try {
            InputStream in = contentResolver.openInputStream(uri);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads in 4 KB chunks until read returns -1. All bytes are collected before
                // decoding, so a multibyte UTF-8 character split across two chunks still decodes
                // correctly.
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return new DpsdcImporterV1(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                // Closed in finally, so the stream is released after success and after a read
                // error alike.
                in.close();
            }
        } catch (IOException e) {
            // Wrapped in the app's unchecked DictamusHandleException, so callers need no
            // IOException handling.
            throw new DictamusHandleException(e.getMessage(), e, false);
        }
    }
}
