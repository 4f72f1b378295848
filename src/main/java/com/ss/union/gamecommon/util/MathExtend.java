package com.ss.union.gamecommon.util;

import java.math.BigDecimal;

/**
 * Decimal arithmetic on strings.
 */
public class MathExtend {

    /** {@code value} rounded half-up to {@code scale} decimals, e.g. round("6.005", 2) = "6.01". */
    public static String round(String value, int scale) {
        return new BigDecimal(value).setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
