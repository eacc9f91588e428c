/*
 * Free-edition settings screen that adds nothing to the SettingsActivity it extends.
 */
package com.zenveno.dictation.free;

public class SettingsActivity extends com.zenveno.dictation.SettingsActivity {

}
