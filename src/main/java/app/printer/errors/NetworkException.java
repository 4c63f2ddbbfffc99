/*
 * Wraps any exception as a coded network error, copying its message and reporting the
 * NETWORK_EXCEPTION result code.
 */
package app.printer.errors;

import pulsar.codes.ResultCode;
import app.exception.CodedException;

/**
 * Network exception coded
 *
 */
public class NetworkException extends CodedException {
  public NetworkException(Exception e) {
    super(e);
    // The copied message may be null.
    exceptionMessage = e.getMessage();
  }

  @Override
  public ResultCode getExceptionCodeKey() {
    return ResultCode.NETWORK_EXCEPTION;
  }
}
