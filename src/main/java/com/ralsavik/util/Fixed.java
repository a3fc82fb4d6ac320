package com.ralsavik.util;

import java.math.BigDecimal;

/**
 * Fixed-point number: an unscaled long value times 10^-scale, so valueOf(12345, 2) is 123.45.
 */
public final class Fixed {

    public static final Fixed ZERO = new Fixed(0, 0);

    private final long value;
    private final int scale;

    private Fixed(long value, int scale) {
        this.value = value;
        this.scale = scale;
    }

    public static Fixed valueOf(long value, int scale) {
        return new Fixed(value, scale);
    }

    /**
     * Parses decimal text such as "-0.05" or "1.0E10" (unscaled 10, scale -9). Throws
     * NumberFormatException for text that is not a number and ArithmeticException for one whose
     * unscaled value does not fit in a long.
     */
    public static Fixed parse(String text) {
        BigDecimal decimal = new BigDecimal(text);
        return new Fixed(decimal.unscaledValue().longValueExact(), decimal.scale());
    }

    /**
     * Orders by numeric value whatever the scales, so 1.5 and 1.50 are equal.
     */
    public static int compare(Fixed a, Fixed b) {
        return a.toBigDecimal().compareTo(b.toBigDecimal());
    }

    public long value() {
        return value;
    }

    public int scale() {
        return scale;
    }

    public double doubleValue() {
        return toBigDecimal().doubleValue();
    }

    private BigDecimal toBigDecimal() {
        return BigDecimal.valueOf(value, scale);
    }

    /**
     * @return Plain decimal text with scale digits after the point, e.g. "-0.05"
     */
    @Override
    public String toString() {
        return toBigDecimal().toPlainString();
    }
}
