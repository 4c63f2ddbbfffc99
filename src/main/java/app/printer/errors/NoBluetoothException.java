/*
 * Coded printer connection failure with a fixed user-facing message and the
 * NO_BLUETOOTH_CONNECTION result code.
 */
package app.printer.errors;

import pulsar.codes.ResultCode;
import app.exception.CodedException;

public class NoBluetoothException extends CodedException {

  public NoBluetoothException() {
    exceptionMessage = "Can't connect to printer. Please check printer settings!";
  }
  @Override
  public ResultCode getExceptionCodeKey() {
    return ResultCode.NO_BLUETOOTH_CONNECTION;
  }
}
