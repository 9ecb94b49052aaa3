/*
 * Installs a default CookieManager only when none is set, so later HttpURLConnection requests
 * share its cookies and new instances keep the same store.
 */
package com.alletec.frotasoft.network;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * Keeps the HTTP session: constructing it makes sure the process has a cookie store, so the
 * service connections share one session. It holds nothing itself.
 */
public class SessionHelper {

    public SessionHelper() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }
}
