package com.zenveno.dictation.sharing.dpsdc.model.json;

/**
 * The constructor documentation says only one of valueString, valueInt and valueBool applies per
 * type. The constructor does not enforce this, and all three may be null.
 */
public class ProfileV1Item {
    private final String itemKey;
    private final ProfileV1ItemType type;
    private final boolean required;
    private final String valueString;
    /**
     * Boxed, so this is null when the item carries no integer; unboxing it then throws.
     */
    private final Integer valueInt;
    private final Boolean valueBool;
    private final ProfileV1ItemBoolResults boolStrings;

    /***
     * Item.
     *
     * @param itemKey Key for label.
     * @param type One of "username", "password", "text", "longtext", "number", "bool".
     * @param required Whether the profile property is required (to be filled by the user).
     * @param valueString The string content, if no boolean or integer value.
     * @param valueInt The integer content, if no boolean or string value.
     * @param valueBool The boolean content, if no integer or string value.
     * @param boolStrings For boolean items: string descriptions for true/false.
     */
    public ProfileV1Item(String itemKey, final ProfileV1ItemType type, final boolean required, final String valueString, final Integer valueInt, final Boolean valueBool, final ProfileV1ItemBoolResults boolStrings) {
        // All values are stored as given, with no checks or copies.
        this.itemKey = itemKey;
        this.type = type;
        this.required = required;
        this.valueString = valueString;
        this.valueInt = valueInt;
        this.valueBool = valueBool;
        this.boolStrings = boolStrings;
    }

    public String getItemKey() {
        return itemKey;
    }

    public ProfileV1ItemType getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    public String getValueString() {
        return valueString;
    }

    public Integer getValueInt() {
        return valueInt;
    }

    public Boolean getValueBool() {
        return valueBool;
    }

    public ProfileV1ItemBoolResults getBoolStrings() {
        return boolStrings;
    }
}
