/*
 * Signals a missing record; the constructors pass through to BasePulsarException, and
 * getExceptionCodeKey always returns ResultCode.RECORD_NOT_FOUND, whatever the message or cause.
 */
package com.peldavia.base.exception;

import pulsar.codes.ResultCode;

public class RecordNotFoundException extends BasePulsarException {
	public RecordNotFoundException() {
		super();
	}

	/**
	 * serialVersionUID
	 */
	public static final long serialVersionUID = 1421476974942232650L;

	public RecordNotFoundException(String exceptionMessage) {
		super(exceptionMessage);
	}

	public RecordNotFoundException(Exception exception) {
		super(exception);
	}

	@Override
	public ResultCode getExceptionCodeKey() {
		return ResultCode.RECORD_NOT_FOUND;
	}
}
