package com.dorretec.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import bolts.Continuation;

public class AdInterstitialView extends View {
    private FlickerTypeListener mFlickerTypeListner = null;
 
    private Context mContext    =   null;
    private final   String mWebViewUrl = ShareUtil.Domain+"/sdkinter.mezzo";
    
    public AdInterstitialView(final Context context) {
        super(context);        
        mContext = context;
    }

    public void setUserAge(String age) {        
    }
    
    public void setUserGender(String gender) {        
    }
    
    public void setManAdListner(ManAdListener listner) {
    }

    public void setInterstitalListener(Continuation listner) {
        
    }
    
    public void setOnFlickerTypeListner(FlickerTypeListener listner) {
        if (listner != null) {
            mFlickerTypeListner = listner;
        }
    }
    
    public void setInterstitalFinish() {
        Intent intent = new Intent("com.dorretec.android.action.FINISH");
        mContext.sendBroadcast(intent);
    }
    
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int msgNo = msg.what;
            
            switch (msgNo) {
                case 0: {
                    
                }
            }           
        }
    };   
}
