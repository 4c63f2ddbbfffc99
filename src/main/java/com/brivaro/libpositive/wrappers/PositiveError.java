/*
 * Result codes that PositiveTransResult carries in its error field.
 */
package com.brivaro.libpositive.wrappers;

public enum PositiveError {
    NO_ERROR,
    INVALID_ARG,
    TRANSACTION_NOT_FOUND
}
