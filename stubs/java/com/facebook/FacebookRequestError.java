// Stand-in for the Facebook SDK: a Graph request's error, from the response's JSON "error"
// object ("code", "message") or from the failure itself (code -1).
package com.facebook;

public class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: code: " + errorCode + ", message: " + errorMessage + "}";
    }
}
