/*
 * Enum of named custom uploaders; it declares exactly one constant.
 */
package com.zenveno.dictation.sharing.dpsdc.model;

public enum DpsdcCustomUploaders {
    advoware
    ;
}
