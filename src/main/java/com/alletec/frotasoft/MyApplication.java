/*
 * Application class that keeps a static application context and lazily creates the single
 * analytics tracker the activities read.
 */
package com.alletec.frotasoft;

import com.alletec.frotasoft.app.FleetApp;
import android.content.Context;

/*
 * GLOBAL ANALYTICS TRACKER CLASS TO INITIALIZE GLOBAL TRACKER XML FILE
 */

public class MyApplication extends FleetApp {

    /**
     * Null until onCreate has run.
     */
    private static Context appContext;
    public static Context getAppContext() {
        return MyApplication.appContext;
    }
    public void setAppContext(Context mAppContext) {
        this.appContext = mAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setAppContext(getApplicationContext());
    }

    private com.google.android.gms.analytics.Tracker tracker;
    /**
     * synchronized, so concurrent first calls build only one tracker from the global_tracker
     * configuration.
     */
    public synchronized com.google.android.gms.analytics.Tracker getTracker() {
        if (tracker == null) {
            com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }


}
