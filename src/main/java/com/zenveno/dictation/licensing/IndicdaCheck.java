/*
 * License check that reports OK every time, so its callers never see READONLY, FAILED or
 * UNCHECKED.
 */
package com.zenveno.dictation.licensing;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class IndicdaCheck implements ILicenseCheck {

	private static final Date expiryDate = new GregorianCalendar(2019, Calendar.DECEMBER, 31, 23, 59).getTime();
	
	@Override
	public LicenseResult checkLicense() { 
		LicenseResult licenseResult = LicenseResult.OK;
	    
		return licenseResult;
	}
}
