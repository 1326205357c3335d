package com.dorretec.android.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class AlertNotiView extends Activity {

	private WebView myWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout LL = new LinearLayout(this);
		LinearLayout.LayoutParams layout_param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT, 
				0);

		LL.setGravity(Gravity.CENTER);
		LL.setLayoutParams(layout_param);
		LL.setOrientation(LinearLayout.VERTICAL);
		
		myWebView = new WebView(this);
		myWebView.setLayoutParams(layout_param);

		LL.addView(myWebView);
		setContentView(LL);
		
		//내가 만든 WebViewClient를 WebView에 set해준다.
		String strurl = getIntent().getStringExtra("weburl");        
        
        if(strurl != null) {
            if(strurl.length() > 0) {
                myWebView.clearView();
                
                myWebView.setBackgroundColor(0x00000000);
                myWebView.setVerticalScrollBarEnabled(false);
                myWebView.setHorizontalScrollBarEnabled(false);
                
                myWebView.getSettings().setJavaScriptEnabled(true);
                myWebView.setVerticalScrollbarOverlay(true);
                myWebView.getSettings().setGeolocationEnabled(true);
                myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                myWebView.getSettings().setLoadsImagesAutomatically(true);
                
                myWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {             
                        if(url != null) {
                            if(url.length() > 0) {
                                if(url.equalsIgnoreCase("closeWeb:")) {                         
                                    AlertNotiView.this.finish();
                                    return false;
                                }
                            }                   
                        }
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });
                
                myWebView.setWebChromeClient(new MyWebChromeClient());
                myWebView.loadUrl(strurl);
            }
        }		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (myWebView != null) {
			myWebView.clearCache(true);
			myWebView.destroy();
		}
	}	
	
	public final class MyWebChromeClient extends WebChromeClient {
	}
}
