/*
 * Wraps an unexpected failure, for example a failed department save in DepartmentActivity, and
 * always reports ResultCode.FATAL_ERROR; it can only be built from a message or a cause.
 */
package com.peldavia.base.exception;

import pulsar.codes.ResultCode;

public class UnexpectedServerException extends BasePulsarException {

	/**
	 * serialVersionUID
	 */
	public static final long serialVersionUID = 1490875922417588095L;

	public UnexpectedServerException(String exceptionMessage) {
		super(exceptionMessage);
	}

	@Override
	public ResultCode getExceptionCodeKey() {
		return ResultCode.FATAL_ERROR;
	}

	public UnexpectedServerException(Exception exception) {
		super(exception);
	}
}
