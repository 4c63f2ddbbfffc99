/*
 * Enumerates result codes: OK plus ten failure kinds, such as a missing record, a lost connection
 * or a failed login.
 */
package pulsar.codes;

@SuppressWarnings("serial")
public enum ResultCode {
	
	OK,
	FATAL_ERROR,
	RECORD_NOT_FOUND,
	NO_AVAILABLE_ICR_CODE,
	BARCODE_CANT_GENERATED,
	NO_WIRELESS_CONNECTION,
	NETWORK_EXCEPTION, 
	USER_LOGIN_FAILED, 
	INCOMPLETE_FORM, 
	USER_UNAUTHORISED, 
	NO_BLUETOOTH_CONNECTION

}
