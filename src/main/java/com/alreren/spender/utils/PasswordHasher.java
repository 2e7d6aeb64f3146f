/*
 * Turns a passcode into a fixed 64-character hex string, so equal passcodes give equal strings to
 * compare.
 */
package com.alreren.spender.utils;

import java.security.MessageDigest;

/**
 * One-way hash of the passcode: SHA-256 of its UTF-8 bytes as lowercase hex, or null when it fails.
 */
public class PasswordHasher {

    public static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits and treats a negative byte as unsigned, so -1
                // becomes "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // A null passcode throws inside the try block, so it also yields null.
            return null;
        }
    }
}
