// Stand-in for the billing helper's Base64 utility: real Base64, handed to java.util.Base64.
package com.google.iap;

public class Base64 {

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
