/*
 * Wraps a Google Analytics tracker and its analytics object as one process-wide instance, which
 * getInstance returns from TrackerHolder. start binds to the application context and creates the
 * tracker. On the first call that leaves a tracker set, start also installs the opt-out listener,
 * a dispatch interval and a default uncaught-exception handler that wraps the previous one. The
 * other methods forward views, events, opt-out changes and dispatch to the library, but only once
 * these fields are set.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;

/**
 * Every method does nothing until start has run with a non-null context, because tracker and
 * analytics stay null until then.
 */
public final class AnalyticsTracker {

    private static boolean enabled = true;

    private com.google.analytics.tracking.android.bn tracker;
    private com.google.analytics.tracking.android.ap analytics;
    Context appContext;

    private AnalyticsTracker() {
    }

    /**
     * Package-private so TrackerHolder can build the single instance while the no-argument
     * constructor stays private; the byte is ignored.
     */
    AnalyticsTracker(byte unused) {
        this();
    }

    public static AnalyticsTracker getInstance() {
        return TrackerHolder.INSTANCE;
    }

    public void start(Context context) {
        // Records whether an earlier call already set appContext. Later calls still rebuild the
        // tracker but skip the one-time setup below, which would otherwise wrap the exception
        // handler again each time.
        boolean started = appContext != null;
        if (context != null && enabled) {
            // Keeps the application context rather than the caller's, so the tracker holds no
            // reference to an activity.
            appContext = context.getApplicationContext();
            analytics = com.google.analytics.tracking.android.ap.a(context);
            tracker = analytics.a("UA-XXXXXXXX-X");
            tracker.a(true);
            tracker.b("3.2.7");
        }
        if (!started && tracker != null) {
            setOptOutListener(new OptOutToggleListener(this));
            com.google.analytics.tracking.android.v.a().a(300);
            // Chains to the current default handler, so crashes still reach it after the tracker
            // has seen them.
            Thread.setDefaultUncaughtExceptionHandler(new com.google.analytics.tracking.android.s(tracker,
                    com.google.analytics.tracking.android.v.a(), Thread.getDefaultUncaughtExceptionHandler(),
                    appContext));
        }
    }

    public void setOptOutListener(com.google.analytics.tracking.android.as listener) {
        if (analytics != null) {
            analytics.a(listener);
        }
    }

    public void trackView(String name) {
        if (tracker != null && enabled) {
            tracker.c(name);
        }
    }

    public void sendEvent(String category, String action, String label, Long value) {
        if (tracker != null && enabled) {
            // trackEvent in AnalyticsHelper always passes a null label, so those events go out
            // with the package name as their label.
            if (label == null) {
                label = "com.mivorio.dev94794.app96303";
            }
            tracker.a(category, action, label, value);
        }
    }

    public void setAppOptOut(boolean optOut) {
        if (analytics != null) {
            analytics.b(optOut);
        }
    }

    /** Dispatches what the tracker holds when an activity stops. */
    public void stop() {
        // The check is on tracker, but the dispatch goes through the library's shared object.
        if (tracker != null) {
            com.google.analytics.tracking.android.v.a().c();
        }
    }
}
