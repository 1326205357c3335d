/*
 * Sends one GET request to the view's URL_RETURN with requestParam appended directly, so the
 * parameter must supply its own leading separator. It uses the view's device fields as User-Agent
 * and the view's connect and read timeouts. Any failure is logged only when the view's mDebug flag
 * is set.
 */
package com.dorretec.android.view;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

final class AdReportRunnable implements Runnable
{
    private FloatingADView   view;
    private final String       requestParam;

    AdReportRunnable(FloatingADView adview, String paramURIPath)
    {
        view = adview;
        requestParam = paramURIPath;
        
    }

    @Override
    public final void run() 
    {
        try 
        {
            final URL url = new URL(view.URL_RETURN+requestParam);
            URLConnection uc = url.openConnection();
            
            String userAgentField = view.mdeviceModel + " " + view.mdeviceVersion + " " + view.mdeviceOS + " MezzoSDKVer=1.0";
            uc.setRequestProperty("User-Agent", userAgentField);
            uc.setConnectTimeout(view.mConnectTimeOut);
            uc.setReadTimeout(view.mReadTimeOut);
            
            // Nothing is read from the stream; getInputStream is what actually sends the request,
            // and the body is then discarded.
            final InputStream is = uc.getInputStream();
            
            is.close();
        } 
        catch (Exception e) 
        {
            if(view.mDebug)
                Log.e("ADSDK", "Failed to AppDestroyReportToServer : "+e.toString());
        }
    }
}
