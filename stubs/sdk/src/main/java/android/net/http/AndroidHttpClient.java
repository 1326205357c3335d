// Stand-in for android.net.http.AndroidHttpClient, which android-all 15 no longer holds: an Apache
// HttpClient that can be closed.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;

public final class AndroidHttpClient extends DefaultHttpClient {
    public void close() {
        getConnectionManager().shutdown();
    }
}
