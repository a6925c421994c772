/*
 * Cubic ease-out from 0 at time 0 to amplitude at duration; halfway gives 0.875 × amplitude.
 */
package com.mivorio.dev94794.app96303;

public final class CubicEaseOut {
    public static float easeOutCubic(float time, float amplitude, float duration) {
        float t = time / duration - 1;
        return amplitude * (t * t * t + 1) + 0.0f;
    }
}
