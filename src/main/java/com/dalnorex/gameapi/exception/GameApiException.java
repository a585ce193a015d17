/*
 * Checked exception carrying a message, either given directly or taken from a wrapped exception's
 * message.
 */
package com.dalnorex.gameapi.exception;

public class GameApiException extends Exception {

    private String msg;

    public GameApiException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public GameApiException(Exception e) {
        super(e);
        this.msg = e.getMessage();
    }
}
