/*
 * Names four encryption kinds: NONE, GPG, DCGPG and ZIP.
 */
package com.zenveno.dictation.sharing.encryption;

public enum EncryptionType {
    NONE,GPG,DCGPG,ZIP
}
