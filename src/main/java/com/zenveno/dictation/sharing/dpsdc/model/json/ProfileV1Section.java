/*
 * Named group of profile items: a section key plus the item list, kept by reference as given;
 * ProfileV1Content settings are lists of these.
 */
package com.zenveno.dictation.sharing.dpsdc.model.json;

import java.util.List;

public class ProfileV1Section {
    private final String sectionKey;
    private final List<ProfileV1Item> items;

    public ProfileV1Section(final String sectionKey, final List<ProfileV1Item> items) {
        this.sectionKey = sectionKey;
        this.items = items;
    }

    public String getSectionKey() {
        return sectionKey;
    }

    public List<ProfileV1Item> getItems() {
        return items;
    }
}
