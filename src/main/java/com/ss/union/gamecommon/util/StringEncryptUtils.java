package com.ss.union.gamecommon.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Message digests of strings.
 */
public class StringEncryptUtils {

    /** The digest ({@code algorithm}, e.g. "MD5") of the UTF-8 bytes of {@code s} as lowercase hex; null if the algorithm is unknown. */
    public static String encrypt(String s, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] digest = md.digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
