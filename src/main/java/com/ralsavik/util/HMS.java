package com.ralsavik.util;

/**
 * A time of day unpacked from an int of the form hhmmss.
 */
public final class HMS {

    private final int h;
    private final int m;
    private final int s;

    private HMS(int h, int m, int s) {
        this.h = h;
        this.m = m;
        this.s = s;
    }

    /**
     * @param time - hhmmss, e.g. 143005
     */
    public static HMS valueOf(int time) {
        return new HMS(time / 10000, time / 100 % 100, time % 100);
    }

    /**
     * @return Text such as "14:30:05"
     */
    @Override
    public String toString() {
        return String.format("%02d:%02d:%02d", h, m, s);
    }
}
