// Stand-in for the Jiver chat SDK (com.dortarel.jia): the channel a connection is joined to.
package com.dortarel.jia.model;

public class Channel {
    private final String url;

    public Channel(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
