/*
 * Stand-in for the Fast Android Networking library: a failed request. The error code is the HTTP
 * status, or 0 when no usable response came.
 */
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;

    public ANError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
