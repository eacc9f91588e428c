/*
 * Immutable pair of display strings for a boolean profile item, one shown for the true value and
 * one for the false value, as held in ProfileV1Item's boolStrings.
 */
package com.zenveno.dictation.sharing.dpsdc.model.json;

public class ProfileV1ItemBoolResults {
    private final String trueString;
    private final String falseString;

    public ProfileV1ItemBoolResults(final String trueString, final String falseString) {
        this.trueString = trueString;
        this.falseString = falseString;
    }

    public String getTrueString() {
        return trueString;
    }

    public String getFalseString() {
        return falseString;
    }
}
