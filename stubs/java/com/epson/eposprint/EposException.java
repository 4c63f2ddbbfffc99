// Stand-in for the Epson ePOS-Print SDK's EposException (the SDK is not served by a registry).
package com.epson.eposprint;

public class EposException extends Exception {
    public EposException(String message) {
        super(message);
    }
}
