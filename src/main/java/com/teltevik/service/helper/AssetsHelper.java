/*
 * Checks a file against an expected MD5 checksum. It streams the file in 8 KB blocks through a
 * MessageDigest, turns the 16-byte digest into lowercase hex, and compares that hex with the
 * expected value, ignoring case and surrounding whitespace.
 */
package com.teltevik.service.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AssetsHelper {

    /**
     * True only when the file exists and its MD5 (hex, any case) equals expectedMd5.
     */
    public static boolean checkMD5(String expectedMd5, File file) throws IOException {
        // A null argument, a missing path or a directory gives false instead of an exception.
        if (expectedMd5 == null || file == null || !file.isFile()) {
            return false;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Wrapping the exception lets callers handle a single IOException type.
            throw new IOException("MD5 is not available", e);
        }
        InputStream is = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            is.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // The mask turns the signed byte into 0..255, so -1 becomes 255 and prints as "ff".
            // The %02x format pads small values, so 5 prints as "05".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString().equalsIgnoreCase(expectedMd5.trim());
    }
}
