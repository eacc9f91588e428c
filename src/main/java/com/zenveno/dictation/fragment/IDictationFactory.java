/*
 * Creates Dictation instances from a context.
 */
package com.zenveno.dictation.fragment;

import android.content.Context;

import com.zenveno.dictation.model.Dictation;

public interface IDictationFactory {
	
	public Dictation create(Context context);
	
	
}
