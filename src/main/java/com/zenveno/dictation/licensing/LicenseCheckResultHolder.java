/*
 * Global mutable slot for a license result, which starts as UNCHECKED.
 */
package com.zenveno.dictation.licensing;

public class LicenseCheckResultHolder {

    public static LicenseResult licenseResult = LicenseResult.UNCHECKED;

}
