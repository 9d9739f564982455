/*
 * Carries a numeric error code alongside the usual message, so callers can branch on getErrorCode.
 * The constants are SDK codes from 1990 to 1999, below the cloud's range. An optional description
 * is appended to toString in parentheses.
 */
package com.bradalin.service;

/**
 * An error of the SDK or of the cloud. The cloud's own codes lie from 3000 to 10000 (3515: the
 * access token has expired); the SDK's codes lie below.
 */
public class ACException extends Exception {
    public static final int INTERNAL_ERROR = 1999;
    public static final int INVALID_PARAMETERS = 1998;
    public static final int ENTRY_EMPTY = 1997;
    public static final int NO_LOGIN = 1993;
    public static final int NO_NETWORK_AVAILABLE = 1992;
    public static final int NO_WIFI_CONNECTED = 1991;
    public static final int CONNECTED_FIRST = 1990;

    private final int errorCode;
    private final String description;

    public ACException(int errorCode) {
        // Uses "internal error" as the message whatever code is given.
        this(errorCode, "internal error");
    }

    public ACException(int errorCode, String message) {
        this(errorCode, message, null);
    }

    public ACException(int errorCode, String message, String description) {
        super(message);
        this.errorCode = errorCode;
        this.description = description;
    }

    public ACException(int errorCode, Throwable cause) {
        // The message is the cause's string form; String.valueOf turns a null cause into "null"
        // instead of failing.
        super(String.valueOf(cause), cause);
        this.errorCode = errorCode;
        this.description = null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // Code 1998, message "bad id" and no description give "ACException[1998]: bad id".
        return "ACException[" + errorCode + "]: " + getMessage() + (description == null ? "" : " (" + description + ")");
    }
}
