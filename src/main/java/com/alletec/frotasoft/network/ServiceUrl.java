/*
 * Rewrites the scheme, host and port of a service URL from a system property that is read on each
 * call.
 */
package com.alletec.frotasoft.network;

import java.net.URI;

/**
 * Points the coded service URLs at another server. When the system property fleet.server is set
 * (say https://127.0.0.1:8443), a URL keeps its path and query and takes that scheme, host and
 * port; unset, the coded URL stays as it is.
 */
public class ServiceUrl {

    public static String apply(String codedUrl) {
        String server = System.getProperty("fleet.server");
        if (server == null || server.isEmpty()) {
            return codedUrl;
        }
        URI uri = URI.create(codedUrl);
        String query = uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "";
        // Trailing slashes of the server are dropped: a server ending in :8443/ and a path /a/b
        // with query id=7 give :8443/a/b?id=7.
        return server.replaceAll("/+$", "") + uri.getRawPath() + query;
    }
}
