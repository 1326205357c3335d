/*
 * Sends one tracking ping off the main thread: execute it with the URL first and the event name
 * second, and it issues a GET to that URL and ignores the response body.
 */
package tv.pandora.prismadp_lib.data;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("unused")
public final class SendTracking extends AsyncTask<String, String, Void> {

	public SendTrackingListener mListener;

    @Override
    protected Void doInBackground(String... params) {
        // params[1] is read only when a listener is set, so without a listener a single URL
        // argument is enough.
        if(mListener!=null){
            mListener.onLog("SendTracking>> Event : "+params[1]);
            mListener.onLog("SendTracking>> URL : "+params[0]);
        }
		HttpURLConnection conn = null;
		try {
		    URL sendURL = new URL(params[0]);
		    conn = (HttpURLConnection) sendURL.openConnection();
		    conn.setRequestMethod("GET");
		    conn.connect();

		    if (conn.getResponseCode() == 200) {
		        InputStream is = conn.getInputStream();

		        InputStreamReader isr = new InputStreamReader(is);
		        BufferedReader br = new BufferedReader(isr);

		        is.close();
		        br.close();
		    }

		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    if (conn != null)
		        conn.disconnect();
		}
        return null;
    }

    public interface SendTrackingListener{
        void onLog(String log);
    }
}
