/*
 * Setting names for an email profile; each becomes part of a preference key.
 */
package com.zenveno.dictation.sharing.email;

public enum EmailPreferences
{
    SUBJECT, RECIPIENT, ATTACHMENTPATH, TEXT;
}
