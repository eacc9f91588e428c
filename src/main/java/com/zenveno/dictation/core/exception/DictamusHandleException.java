/*
 * Runtime exception that carries a user-facing error message, optional details, an optional cause
 * and a flag for offering support email. Constructors set different subsets of these fields, and
 * the getters return them.
 */
package com.zenveno.dictation.core.exception;

public class DictamusHandleException extends RuntimeException {
	
	private static final long serialVersionUID = -4193785215573707397L;
	String details = "";
	String errorMessage;
	Exception exception;
	/**
	 * Defaults to true; only the constructors with a boolean argument can clear it.
	 */
	boolean offerSupportEmail = true;
	
	public DictamusHandleException(String m) {
		super(m);
		
		errorMessage = m;
	}
	
	public DictamusHandleException(String m, boolean supportEmail) {
		super(m);
		
		offerSupportEmail = supportEmail;
		errorMessage = m;
	}
	
	/**
	 * No super call here, so getMessage() returns null; read the text through getErrorMessage()
	 * instead.
	 */
	public DictamusHandleException(String errorMessage, String details) {
		this.errorMessage = errorMessage;
		this.details = details;
	}
	
	public DictamusHandleException(String errorMessage, String details, boolean offerSupportEmail) {
		this.offerSupportEmail = offerSupportEmail;
		this.errorMessage = errorMessage;
		this.details = details;
	}
	
	/**
	 * super(e) makes the cause's toString() the exception message, while m is kept only in
	 * errorMessage.
	 */
	public DictamusHandleException(String m, Exception e) {
		super(e);
		exception = e;
		errorMessage = m;
	}
	
	public DictamusHandleException(String m, Exception e, boolean supportEmail) {
		super(e);
		exception = e;
		offerSupportEmail = supportEmail;
		errorMessage = m;
	}
	
	public String getDetails() {
		return details;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public boolean getOfferSupportEmail() {
		return offerSupportEmail;
	}
	
	public Exception getException() {
		return exception;
	}
	
	
}
