/*
 * Folds an object into a running hash using multiplier 37. Null adds 0, and arrays, primitive or
 * nested, are folded element by element.
 */
package com.mivorio.dev94794.app96303;

import java.lang.reflect.Array;

public final class HashCodeUtils {
    public static int combineHash(int hashCode, Object object) {
        int combinedHash;
        if (object == null) { combinedHash = hashCode * 37 + 0; }
        else {
            // Example: combineHash(17, "a") is 17*37 + 97 = 726; an empty array returns hashCode
            // unchanged.
            if (!object.getClass().isArray()) { combinedHash = hashCode * 37 + object.hashCode(); }
            else {
                int arrayHash = hashCode;
                int length = Array.getLength(object);
                int i = 0;
                while (i < length) {
                    arrayHash = combineHash(arrayHash, Array.get(object, i));
                    i++; }
                combinedHash = arrayHash; } }
        return combinedHash; }
}
