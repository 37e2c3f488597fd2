// Stand-in for Supersonic's error: a message, handed to the listeners' failure callbacks.
package com.supersonic.mediationsdk.logger;

public class SupersonicError {

    private final String errorMessage;

    public SupersonicError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
