/*
 * Signals a form with missing input, reported under ResultCode.INCOMPLETE_FORM with the given
 * message.
 */
package app.exception;

import pulsar.codes.ResultCode;

public class IncompleteFormException  extends CodedException {

	public IncompleteFormException(String message) {
	  super(message);
	}	 

    @Override
    public ResultCode getExceptionCodeKey() {
        return ResultCode.INCOMPLETE_FORM;
    }
}
