/*
 * Maps each encryption name a V1 profile can carry to the app's EncryptionType; the name dgpg maps
 * to EncryptionType.DCGPG, so constant names and target names differ.
 */
package com.zenveno.dictation.sharing.dpsdc.model.json;

import com.zenveno.dictation.sharing.encryption.EncryptionType;

public enum ProfileV1Encryption {
    none(EncryptionType.NONE),
    zip(EncryptionType.ZIP),
    gpg(EncryptionType.GPG),
    dgpg(EncryptionType.DCGPG);

    private final EncryptionType encryptionType;

    ProfileV1Encryption(final EncryptionType encryptionType) {
        this.encryptionType = encryptionType;
    }

    public EncryptionType getEncryptionType() {
        return encryptionType;
    }
}
