/*
 * A dialog-based preference with no behaviour of its own beyond passing context and XML attributes
 * to DialogPreference.
 */
package com.zenveno.dictation.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class DeleteProfilePreference extends DialogPreference {
    public DeleteProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
