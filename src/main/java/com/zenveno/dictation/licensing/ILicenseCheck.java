/*
 * Common contract for the interchangeable checks, each of which reports one LicenseResult.
 */
package com.zenveno.dictation.licensing;

public interface ILicenseCheck 
{
	LicenseResult checkLicense();

}
