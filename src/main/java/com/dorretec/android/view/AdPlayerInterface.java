package com.dorretec.android.view;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import bolts.Continuation;

import com.dorretec.android.network.NetWork;

public class AdPlayerInterface extends View {    
    private final   String mWebViewUrl = ShareUtil.Domain+"/movie.mezzo";
    private NetWork mNetwork = null;
    
    public AdPlayerInterface(final Context context) {
        super(context);        
        mNetwork = new NetWork(context);
    }
    
    public void setAdPlayListener(Continuation listner) {
        
    }
    
    private Handler handler = new Handler();
}
