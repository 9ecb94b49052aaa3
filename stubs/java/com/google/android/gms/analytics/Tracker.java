// Stand-in for a Google Analytics tracker: accepts screen names and hits, sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;

    Tracker() {
    }

    /**
     * Stored only: unlike the library, later hits never carry it.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Accepts a hit built by HitBuilders and drops it. */
    public void send(Map<String, String> params) {
    }
}
