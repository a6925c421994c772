package com.mivorio.dev94794.app96303;

/** Holder class for the singleton instance. */
final class TrackerHolder {
    /**
     * Created when this holder class is first used, which the JVM does once and thread-safely.
     */
    public static final AnalyticsTracker INSTANCE = new AnalyticsTracker((byte) 0);
}
