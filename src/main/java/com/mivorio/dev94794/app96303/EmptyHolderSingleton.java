package com.mivorio.dev94794.app96303;

/** Holder class for the singleton instance. */
final class EmptyHolderSingleton {
    /**
     * Built when this holder class is first used, once and thread-safely.
     */
    public static final EmptyHolder INSTANCE = new EmptyHolder((byte) 0);
}
