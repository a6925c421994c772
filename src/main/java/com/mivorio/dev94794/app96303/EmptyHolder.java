package com.mivorio.dev94794.app96303;

/**
 * Placeholder singleton with no behaviour.
 */
public final class EmptyHolder {
    private EmptyHolder() {
    }

    /**
     * The byte parameter only marks this package-level entry point; the no-argument constructor
     * stays private.
     */
    EmptyHolder(byte unused) {
        this();
    }
}
