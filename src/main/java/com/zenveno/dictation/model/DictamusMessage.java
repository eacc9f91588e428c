/*
 * Carries a type string, message text and an optional throwable, all exposed through getters. The
 * two-argument constructor leaves the throwable null, so callers of getThrowable must allow for
 * null.
 */
package com.zenveno.dictation.model;

public class DictamusMessage {
	
	String type;
	String message;
	Throwable throwable;
	
	public DictamusMessage(String type, String message) {
		super();
		this.type = type;
		this.message = message;
		this.throwable = null;
	}

	public DictamusMessage(String type, String message, Throwable throwable) {
		super();
		this.type = type;
		this.message = message;
		this.throwable = throwable;
	}

	public String getMessage() {
		return message;
	}

	public String getType() {
		return type;
	}

	public Throwable getThrowable() {
		return throwable;
	}

}
