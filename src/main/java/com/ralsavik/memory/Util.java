package com.ralsavik.memory;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Helpers for Table: the Unsafe instance and page sizing.
 */
@SuppressWarnings("restriction")
class Util {

    /**
     * @return The JDK's Unsafe instance, read from its private static field theUnsafe
     */
    static Unsafe getUnsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch(ReflectiveOperationException e) {
            throw new IllegalStateException("sun.misc.Unsafe is not available", e);
        }
    }

    /**
     * @param value - A positive size
     * @return The smallest power of two not below value: 28672 gives 32768, 32768 stays 32768
     */
    static int ceilingNextPowerOfTwo(int value) {
        return value <= 1 ? 1 : Integer.highestOneBit(value - 1) << 1;
    }
}
