package com.dorrevik.error;

/**
 * An error of the page shown in a dialog: its description, code and the URL that failed.
 */
public class DialogError extends Error {

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
    }
}
