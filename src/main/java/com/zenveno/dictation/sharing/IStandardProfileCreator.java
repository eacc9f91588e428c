/*
 * Contract for creating the default set of sharing profiles.
 */
package com.zenveno.dictation.sharing;

public interface IStandardProfileCreator {
    public void createStandardProfiles();
}
