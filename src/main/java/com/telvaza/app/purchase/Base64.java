package com.telvaza.app.purchase;

/**
 * Standard Base64 (RFC 4648, with padding) for the purchase keys and signatures.
 */
public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String s) throws Base64DecodingException {
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new Base64DecodingException(e.getMessage());
        }
    }
}
