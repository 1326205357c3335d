// Stand-in for the missing internals of the copied AppsFlyer SDK (com.appsflyer): a tracking request kept in the
// request cache until it can be sent; cacheKey is the name of its cache file.
package com.appsflyer.cache;

public class RequestCacheData {
    public String requestURL;
    public String postData;
    public String version;
    public String cacheKey;

    public RequestCacheData(String requestURL, String postData, String version) {
        this.requestURL = requestURL;
        this.postData = postData;
        this.version = version;
    }
}
