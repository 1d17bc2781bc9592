/*
 * Computes a file's MD5 digest by streaming it through MessageDigest in 8 KiB chunks and writing
 * the 16 result bytes as hex; compare then matches two such strings whatever their case, and a
 * null on either side never matches.
 */
package it.valsavik.ambrogiocore.library.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * Returns the digest of the file as 32 lower-case hex digits.
     */
    public static String getMD5(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        // b & 0xff turns the signed byte into 0..255 and %02x pads to two digits, so byte -1
        // prints as "ff" and byte 10 as "0a".
        for (byte b : digest.digest()) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * Hex digests compare ignoring case; a null never matches.
     */
    public static boolean compare(String md5, String other) {
        return md5 != null && other != null && md5.equalsIgnoreCase(other);
    }
}
