/*
 * Checks three plain-JVM helpers, each called once per assertion with no shared state: UrlBuilder
 * query building, the MD5 hex digest from StringEncryptUtils and MathExtend's half-up rounding of
 * decimal strings.
 */
package com.ss.union.gamecommon;

import static org.junit.Assert.assertEquals;

import com.ss.union.gamecommon.util.MathExtend;
import com.ss.union.gamecommon.util.StringEncryptUtils;
import com.ss.union.gamecommon.util.UrlBuilder;

import org.junit.Test;

/** Issue 3, plain JVM: query encoding, the MD5 sign digest and price rounding. */
public class UtilRulesTest {

    @Test
    public void urlBuilderEncodesParamsAndJoinsAnExistingQuery() {
        // The existing "a=1" is kept and new pairs follow with "&"; the value is percent-encoded
        // as UTF-8, with the space as "+" and the "&" and "=" escaped, so it cannot split the
        // query.
        assertEquals("https://h/p?a=1&name=%E5%BC%A0+%E4%B8%89%26x%3D1&n=5",
                new UrlBuilder("https://h/p?a=1").addParam("name", "张 三&x=1").addParam("n", 5).build());
        assertEquals("https://h/p?a=b&t=12", new UrlBuilder("https://h/p").addParam("a", "b").addParam("t", 12L).toString());
        // A URL already ending in "?" gets no second separator, and a null value is written as an
        // empty value after "=".
        assertEquals("https://h/p?a=", new UrlBuilder("https://h/p?").addParam("a", (String) null).build());
    }

    @Test
    public void md5IsLowercaseHexOfTheUtf8Bytes() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringEncryptUtils.encrypt("abc", "MD5"));
        assertEquals("fc4ab874868e63eac7a3da36eae525de", StringEncryptUtils.encrypt("中文 & x", "MD5"));
        // leading zero nibble kept
        assertEquals("02e74f10e0327ad868d138f2b4fdd6f0", StringEncryptUtils.encrypt("27", "MD5"));
    }

    @Test
    public void mathExtendRoundsHalfUpToTheScale() {
        assertEquals("6.01", MathExtend.round("6.005", 2));
        // String.valueOf(1.005) gives the text "1.005", so the decimal rounding sees an exact
        // trailing 5 and goes up to 1.01.
        assertEquals("1.01", MathExtend.round(String.valueOf(1.005), 2));
        // Scale 2 pads a whole number to two places.
        assertEquals("6.00", MathExtend.round("6", 2));
        assertEquals("0.12", MathExtend.round("0.1249", 2));
        assertEquals("3", MathExtend.round("2.5", 0));
        // Half-up rounds away from zero, so -2.5 at scale 0 gives -3, not -2.
        assertEquals("-3", MathExtend.round("-2.5", 0));
    }
}
