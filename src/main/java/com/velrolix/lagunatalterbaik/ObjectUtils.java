package com.velrolix.lagunatalterbaik;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Equals that takes nulls: two nulls are equal. */
    public static boolean equals(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
