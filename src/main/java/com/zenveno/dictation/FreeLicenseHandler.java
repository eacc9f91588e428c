package com.zenveno.dictation;

/**
 * handleLicense does nothing and never exits.
 */
public class FreeLicenseHandler implements ILicenseHandler {
    @Override
    public void handleLicense() {
        //empty as free version needs no license

    }
}
