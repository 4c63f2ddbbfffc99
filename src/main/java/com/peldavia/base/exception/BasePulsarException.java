/*
 * Abstract CodedException base for this package's exceptions; its constructors pass straight
 * through, and subclasses such as RecordNotFoundException override getExceptionCodeKey to give
 * each error its ResultCode.
 */
package com.peldavia.base.exception;

import app.exception.CodedException;

/**
 * Base Exception Class
 */
public abstract class BasePulsarException extends CodedException {
	public BasePulsarException() {
		super();
	}

	public BasePulsarException(String exceptionMessage) {
		super(exceptionMessage);
	}
	
	public BasePulsarException(Exception exception) {
		super(exception);
	}

	/**
	 * serialVersionUID
	 */
	public static final long serialVersionUID = 1421476974942232650L;
}
