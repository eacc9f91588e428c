/*
 * Holds a host name string exactly as given; the constructor checks nothing.
 */
package com.zenveno.dictation.sharing.dpsdc.model.json;

public class SafeHostName {
    private final String hostname;

    public SafeHostName(final String hostname) {
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }
}
