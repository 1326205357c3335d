package com.dorretec.android.network;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class traceGPS {
    static boolean mDebug = false;
    private static LocationManager mLocationManager = null;
    static Context mContext = null;
    public static String m_strlatitude = ""; // 위도
    public static String m_strlongitude = ""; // 경도
    public static String mUzipcode = ""; // 우편번호
    
    private static LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {

            if (location != null) {
                m_strlatitude = String.format("%f", location.getLatitude()); // 위도
                m_strlongitude = String.format("%f", location.getLongitude()); // 경도
                    if(mDebug)
                        Log.i("ADSDK", "get onLocationChanged() m_strlatitude : " + m_strlatitude
                            + ", m_strlongitude : " + m_strlongitude);
            } else {
                m_strlatitude = "";
                m_strlongitude = "";
            }
            
           final double latitude = location.getLatitude();
           final double longitude = location.getLongitude();
            
           // 우편번호는 별도 쓰레드에서 역지오코딩으로 조회
           new Thread(new Runnable() {
               @Override            
               public void run() {
                   Geocoder gc = new Geocoder(mContext, Locale.getDefault());
                    
                   try {
                       List<Address> lstAddr = gc.getFromLocation(latitude, longitude, 1);                
                       if (lstAddr != null && lstAddr.size() > 0) {
                           Address addr = lstAddr.get(0);
                                            
                           if(addr.getPostalCode() != null) {
                               mUzipcode = addr.getPostalCode();
                               mUzipcode = mUzipcode.replace("-", "");
                           }
                       }
                   } catch (IOException e) {
                       if(mDebug)
                           Log.e("ADSDK", "get postnumber fail : " + e.toString());
                   }
               }
           }).start();
           
           if(mDebug)
               Log.i("ADSDK", "post number : " + mUzipcode); 
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    public static void GpsTraceStop() {
        if (mLocationManager != null)
            mLocationManager.removeUpdates(mListener);
    }
    
    public static void GetDeviceLocation(Context context, boolean bDebug) {
        mDebug = bDebug;
        if(mDebug)
            Log.i("ADSDK", " in GetDeviceLocation : mLocationManager - " + mLocationManager); 
        
        mContext = context;
        
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        
        // getting GPS status
        mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      
        try {
                final Criteria criteria = new Criteria();
                final String provider = mLocationManager.getBestProvider(criteria, true);

                //절대시간 1초, 1미터 거리 바뀔때만
                mLocationManager.requestLocationUpdates(provider, (long) 1000.0, (float) 1.0, mListener);
        } catch(Exception ex) {
        }
    }
}
