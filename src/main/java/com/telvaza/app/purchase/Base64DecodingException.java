package com.telvaza.app.purchase;

/**
 * Thrown by Base64.decode when its input is not valid Base64.
 */
public class Base64DecodingException extends Exception {
    public Base64DecodingException(String message) {
        super(message);
    }
}
