/*
 * Default factory that builds a Dictation from the given context.
 */
package com.zenveno.dictation.fragment;

import android.content.Context;

import com.zenveno.dictation.model.Dictation;

public class DictationFactory implements IDictationFactory {
	
	public Dictation create(Context context) {
		
		return new Dictation(context);
	}
	
}
