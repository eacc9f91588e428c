/*
 * Outcomes a check can report; UNCHECKED also marks that no check has run yet.
 */
package com.zenveno.dictation.licensing;

public enum LicenseResult {
    OK,
    READONLY,
    FAILED,
    UNCHECKED
}
