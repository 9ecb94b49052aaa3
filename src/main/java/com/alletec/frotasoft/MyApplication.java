package com.alletec.frotasoft;

import android.app.Application;
import android.content.Context;

/*
 * GLOBAL ANALYTICS TRACKER CLASS TO INITIALIZE GLOBAL TRACKER XML FILE
 */

public class MyApplication extends Application {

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

    private com.google.android.gms.analytics.k tracker;
    public synchronized com.google.android.gms.analytics.k getTracker() {
        if (tracker == null) {
            com.google.android.gms.analytics.d analytics = com.google.android.gms.analytics.d.a((Context) this);
            tracker = analytics.a(R.xml.global_tracker);
        }
        return tracker;
    }


}
