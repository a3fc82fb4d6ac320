package com.ralsavik.util;

/**
 * A date unpacked from an int of the form yyyymmdd.
 */
public final class YMD {

    public final int y;
    public final int m;
    public final int d;

    private YMD(int y, int m, int d) {
        this.y = y;
        this.m = m;
        this.d = d;
    }

    /**
     * @param date - yyyymmdd, e.g. 20240131
     */
    public static YMD valueOf(int date) {
        return new YMD(date / 10000, date / 100 % 100, date % 100);
    }

    /**
     * @return ISO text, e.g. "2024-01-31"
     */
    @Override
    public String toString() {
        return String.format("%04d-%02d-%02d", y, m, d);
    }
}
