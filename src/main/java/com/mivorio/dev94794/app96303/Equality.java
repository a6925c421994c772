/*
 * Null-safe equality: two nulls are equal, otherwise left.equals(right) decides; the long overload
 * compares values.
 */
package com.mivorio.dev94794.app96303;

public final class Equality {
    public static boolean areEqual(Object left, Object right) {
        return left == null ? right == null : left.equals(right); }

    public static boolean areEqual(long left, long right) {
        return left == right; }
}
