/*
 * Enum of three item editing modes: readonly, readwrite and required.
 */
package com.zenveno.dictation.sharing.dpsdc.model.json;

public enum ProfileV1ItemEditingMode {
    readonly, readwrite, required
}
