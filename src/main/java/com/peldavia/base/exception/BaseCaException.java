/*
 * Abstract CodedException subtype whose three constructors only pass no arguments, a message or a
 * cause through to CodedException; concrete subclasses supply the rest.
 */
package com.peldavia.base.exception;

import app.exception.CodedException;

/**
 * Base Exception Class
 */
public abstract class BaseCaException extends CodedException {
	public BaseCaException() {
		super();
	}

	public BaseCaException(String exceptionMessage) {
		super(exceptionMessage);
	}
	
	public BaseCaException(Exception exception) {
		super(exception);
	}

	/**
	 * serialVersionUID
	 */
	public static final long serialVersionUID = 1421476974942232650L;
}
