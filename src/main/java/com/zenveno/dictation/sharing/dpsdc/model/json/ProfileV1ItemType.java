/*
 * Six profile item kinds, as listed in ProfileV1Item's constructor docs.
 */
package com.zenveno.dictation.sharing.dpsdc.model.json;

public enum ProfileV1ItemType {
    username, password, text, longtext, number, bool
}
