/*
 * Parses text to BigDecimal and divides BigDecimals, returning a caller-supplied default instead
 * of throwing.
 */
package app.printer2;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class DecimalUtils {

    public static BigDecimal parseOrDefault(String raw, BigDecimal defaultValue) {
        if (raw == null) return defaultValue;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return defaultValue;
        // commas are treated as thousands separators and dropped
        String normalised = trimmed.replace(",", "");
        try {
            return new BigDecimal(normalised);
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    public static BigDecimal divideOrDefault(BigDecimal numerator, BigDecimal denominator, int scale, RoundingMode roundingMode, BigDecimal defaultValue) {
        // compareTo ignores scale, so a zero such as 0.00 also returns the default.
        if (numerator == null || denominator == null || denominator.compareTo(BigDecimal.ZERO) == 0) {
            return defaultValue;
        }
        return numerator.divide(denominator, scale, roundingMode);
    }
}
