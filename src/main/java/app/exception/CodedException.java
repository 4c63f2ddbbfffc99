/*
 * Base class for exceptions that carry a ResultCode from getExceptionCodeKey and a display message
 * from getExceptionMessage. That message is the trimmed exceptionMessage field when it is
 * non-blank, otherwise the trimmed Throwable message, or an empty string.
 */
package app.exception;

import pulsar.codes.ResultCode;

public abstract class CodedException extends Exception  {

	public static final long serialVersionUID = 5145476435390735700L;

	public String exceptionMessage = "";
 
	public CodedException() {
		super();
	}
	public CodedException(String message) {
		super(message);
	}

	public CodedException(Exception e) {
		super(e);
	}

	public String getExceptionMessage() {
		if (exceptionMessage != null && !exceptionMessage.trim().isEmpty()) {
			return exceptionMessage.trim();
		} else {
			String msg = super.getMessage();
			return msg != null ? msg.trim() : "";
		}
	}

	public abstract ResultCode getExceptionCodeKey();
		 
}
