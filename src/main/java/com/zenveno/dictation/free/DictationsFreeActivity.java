/*
 * Free-edition entry activity that inherits all behaviour from DictationsActivity.
 */
package com.zenveno.dictation.free;

import com.zenveno.dictation.DictationsActivity;

public class DictationsFreeActivity extends DictationsActivity {

}
