package com.dorretec.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWork {
    private Context mContext = null;
    
    public NetWork(Context con) {
        mContext = con;
    }

    /**
     * @brief 네트워크 연결 상태를 체크함
     * @return boolean 
     */
    public final boolean IsNetWorkConnected() {
        final ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final NetworkInfo mobileNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean ret = true;

        if (mobileNetwork == null) { // Tablet
            ret = wifiNetwork != null && wifiNetwork.isConnected() ? true : false;
        } else {
            ret = mobileNetwork.isConnected() || (wifiNetwork != null && wifiNetwork.isConnected()) ? true : false;
        }

        return ret;
    }    
}
