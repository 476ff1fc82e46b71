package com.dorrevik.error;

/**
 * An error that the Dorrevik service answered; its message is the one shown to the player.
 */
public class DorrevikError extends Throwable {

    public DorrevikError(String message) {
        super(message);
    }

    public DorrevikError(String errorType, int errorCode, String message) {
        super(message);
    }
}
