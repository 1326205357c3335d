/*
 * Shows an ad page full-screen in a WebView, with close, previous and next image buttons drawn
 * over it, and takes all of its settings from the starting Intent's extras. When the "type" extra
 * is 0 it is a single view: touching the page opens the click target and lifting the finger
 * finishes the activity. Any other type makes it one page of a sequence: it slides in and out
 * using animation resource IDs passed in the Intent, and it reports button presses and horizontal
 * swipes by broadcasting "com.dorretec.android.action.FLICKER" with an "opr_type" code. In
 * sequence mode it also listens for "com.dorretec.android.action.FINISH" so another component can
 * close it. Ad clicks are reported to the server on a background thread before the target opens.
 */
package com.dorretec.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorretec.android.network.NetWork;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnTouchListener so that raw touches on the WebView drive click and swipe handling in
 * onTouch.
 */
public class InterstitialView extends Activity 
								implements View.OnTouchListener  {
	
	/**
	 * Animation resource IDs are read from the Intent only in sequence mode; in single mode they
	 * stay 0 and are never used.
	 */
	private int resID_slide_in_right;
	private int resID_slide_out_right;
	private int resID_slide_in_left;
	private int resID_slide_out_left;
	
	/**
	 * Base click-report endpoint; SendClickInfoToServer appends a path and a query string to it.
	 */
	private final String URL_CLICK = ShareUtil.Domain + "/sdkclk.mezzo";
	
	private WebView myWebView = null;
	
	private ImageView btn_close = null;
	private ImageView btn_prev = null;
	private ImageView btn_next = null;
	
	private int m_type = 0;    // 0 : single view, otherwise flicking views
	/**
	 * X coordinate saved on ACTION_DOWN in sequence mode, compared on ACTION_UP to tell a swipe
	 * from a tap.
	 */
	private float m_fFirstX = 0;
	/**
	 * Device model, release and OS name are joined into the User-Agent header of click reports.
	 */
	private String mdeviceVersion = "";
	private String mdeviceModel = "";
	private String mdeviceOS = "Android OS";
	
	/**
	 * Click-report timeouts in milliseconds: 4 s to connect, 3 s to read.
	 */
	private int mConnectTimeOut = 4000;
	private int mReadTimeOut = 3000;
	
	/**
	 * From the "bnext" extra; true plays the in_right/out_right pair on entry, false plays the
	 * in_left/out_left pair.
	 */
	private boolean bNext = true;
	/**
	 * Set by the last navigation: true after next, close or a leftward swipe, false after prev or
	 * a rightward swipe; finish() reads it to pick the exit animation.
	 */
	private boolean bTNext = true;
	/**
	 * Set only by a back press in sequence mode; when true, finish() always uses the right-side
	 * pair.
	 */
	private boolean bExist = false;
	
	private NetWork network = null;
	/**
	 * The default is replaced in onCreate by the "win_id" extra, which is null if that extra is
	 * absent.
	 */
	private String m_windowID = "interstitial";
	/**
	 * Ad identifiers copied from the Intent in onCreate and used in the click-report query and the
	 * random click URL; m_caType selects the click action in onTouch.
	 */
	private String m_appID = "";
	private String m_cmpNo = "";
	private String m_adsNo = "";
	private String m_imgNo = "";
	private String m_caType = "";
	private String m_clickURL = "";
	private String m_house = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // set view
        Intent view_intent = getIntent();
        
        // A missing "type" extra means 0, the single-view mode.
        m_type = view_intent.getIntExtra("type", 0);
        bNext = view_intent.getBooleanExtra("bnext", true);
        m_windowID = view_intent.getStringExtra("win_id");
        
        if(m_type != 0) {
		    // add receiver - activity finish
		    IntentFilter filter = new IntentFilter("com.dorretec.android.action.FINISH");
		    // Registered before the layout is built, so a FINISH broadcast can close this page
		    // from then on.
		    registerReceiver(FinishReceiver, filter); 
		    
		    resID_slide_in_right = view_intent.getIntExtra("in_right", 0);
		    resID_slide_out_right = view_intent.getIntExtra("out_right", 0);
		    resID_slide_in_left = view_intent.getIntExtra("in_left", 0);
		    resID_slide_out_left = view_intent.getIntExtra("out_left", 0);
		    
		    // Called right after start, so the transition applies to this activity's entrance.
		    if(bNext)
		    	overridePendingTransition(resID_slide_in_right, resID_slide_out_right);
		    else
		    	overridePendingTransition(resID_slide_in_left, resID_slide_out_left);
        }
        else {
        	// Nulling the unregistered receiver makes finish() and onDestroy() skip unregistering
        	// it.
        	FinishReceiver = null;
        }
        
        // Layout is built in code: the WebView fills the parent and the three buttons are added
        // after it, so they draw on top.
        RelativeLayout rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        		 RelativeLayout.LayoutParams.MATCH_PARENT, 
        		 RelativeLayout.LayoutParams.MATCH_PARENT
        		);
        rl.setLayoutParams(lp);	       

        myWebView = new WebView(this);
        myWebView.setLayoutParams(lp);
        rl.addView(myWebView);
        
        btn_close = new ImageView(this);
        RelativeLayout.LayoutParams lp_close = new RelativeLayout.LayoutParams(
        		 RelativeLayout.LayoutParams.WRAP_CONTENT, 
        		 RelativeLayout.LayoutParams.WRAP_CONTENT
        		);
        lp_close.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp_close.addRule(RelativeLayout.ALIGN_PARENT_TOP);        
        // Margins are raw pixels, not dp.
        lp_close.setMargins(0, 10, 10, 0);
        btn_close.setImageDrawable(getCloseImage());
        btn_close.setLayoutParams(lp_close);
        rl.addView(btn_close);
        
        btn_prev = new ImageView(this);
        RelativeLayout.LayoutParams lp_prev = new RelativeLayout.LayoutParams(
       		 RelativeLayout.LayoutParams.WRAP_CONTENT, 
       		 RelativeLayout.LayoutParams.WRAP_CONTENT
       		);
        lp_prev.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp_prev.addRule(RelativeLayout.CENTER_VERTICAL);        
        lp_prev.setMargins(10, 0, 0, 10);
        // false selects the "prev" asset.
        btn_prev.setImageDrawable(getNextImage(false));
        btn_prev.setLayoutParams(lp_prev);
        rl.addView(btn_prev);
        
        btn_next = new ImageView(this);
        RelativeLayout.LayoutParams lp_next = new RelativeLayout.LayoutParams(
       		 RelativeLayout.LayoutParams.WRAP_CONTENT, 
       		 RelativeLayout.LayoutParams.WRAP_CONTENT
       		);
        lp_next.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp_next.addRule(RelativeLayout.CENTER_VERTICAL);        
        lp_next.setMargins(0, 0, 10, 10);
        btn_next.setImageDrawable(getNextImage(true));
        btn_next.setLayoutParams(lp_next);
        rl.addView(btn_next);
        
        setContentView(rl);	
        
        // Touches land on the WebView itself, so onTouch sees every gesture on the ad page.
        myWebView.setOnTouchListener(this);
        
        String url = view_intent.getStringExtra("weburl");   
        
		// A missing or blank URL leaves the WebView empty and unconfigured.
		if(url != null) 
			url = url.trim();
	
		if ((url != null) && (url.length() > 0)){	
	
			myWebView.clearView();
				
			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.setVerticalScrollbarOverlay(true);
			myWebView.getSettings().setGeolocationEnabled(true);
			myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			myWebView.getSettings().setLoadsImagesAutomatically(true);
			
			myWebView.setWebViewClient(new WebViewClient() {
				// Returning true stops navigation inside the page, so onTouch is the only route to
				// the ad target.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return true;
				}
			});
			
			// JavaScript alert and confirm calls are shown as native dialogs.
			myWebView.setWebChromeClient(new MyWebChromeClient());
				
			myWebView.loadUrl(url);			
		}
		
		// Prev and next only make sense in a sequence, so single mode hides them.
		if(m_type == 0) {
			btn_prev.setVisibility(View.GONE);
			btn_next.setVisibility(View.GONE);	
		}
        
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Single mode closes directly; in sequence mode close only broadcasts opr_type 3
				// and sets bTNext so a later finish() uses the left-side pair.
				if(m_type == 0) {
					finish();
				}
				else {
				    Intent finishIntent = new Intent("com.dorretec.android.action.FLICKER");
				    finishIntent.putExtra("opr_type", 3);
				   	sendBroadcast(finishIntent);
				   	bTNext = true;
				}
			}			
		});
		
		btn_prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prev broadcasts opr_type 2 and marks the direction as backward.
				Intent finishIntent = new Intent("com.dorretec.android.action.FLICKER");
				finishIntent.putExtra("opr_type", 2);
			   	sendBroadcast(finishIntent);
			   	bTNext = false;
			}			
		});
		
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next broadcasts opr_type 1 and marks the direction as forward.
				Intent finishIntent = new Intent("com.dorretec.android.action.FLICKER");
				finishIntent.putExtra("opr_type", 1);
			   	sendBroadcast(finishIntent);
			   	bTNext = true;
			}			
		});
		
		mdeviceVersion = Build.VERSION.RELEASE;
		mdeviceModel = Build.MODEL;
		
		m_appID = view_intent.getStringExtra("appid");
		m_cmpNo = view_intent.getStringExtra("cmp_no");
		m_adsNo = view_intent.getStringExtra("ads_no");
		m_imgNo = view_intent.getStringExtra("img_no");
		m_caType = view_intent.getStringExtra("ca_type");
		m_clickURL = view_intent.getStringExtra("click_url");
		m_house = view_intent.getStringExtra("house");
		
		// NetWork is used here only to check connectivity before sending click reports.
		network = new NetWork(this);
    }
    
    @Override
    public void finish() {
    	// The exit transition is set after super.finish(). Forward exits (bTNext true, not from
    	// back) use the left-side pair; for example, after a prev press bTNext is false, so the
    	// right-side pair plays.
    	super.finish();
    	
        if(m_type != 0) {
        	if(!bExist && bTNext)
        		overridePendingTransition(resID_slide_in_left, resID_slide_out_left);
        	else
        		overridePendingTransition(resID_slide_in_right, resID_slide_out_right);
        }        
    
        // Unregisters here and nulls the field, so the same check in onDestroy skips it.
        if (FinishReceiver != null)
        	unregisterFinishReceiver();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (FinishReceiver != null)
        	unregisterFinishReceiver();
        
        // In single mode every destruction path broadcasts opr_type 3, whatever caused the close.
        if(m_type == 0) {
		    Intent finishIntent = new Intent("com.dorretec.android.action.FLICKER");
		    finishIntent.putExtra("opr_type", 3);
		   	sendBroadcast(finishIntent);
        }
        
		// release bitmap of image
        if(btn_close != null) {
        	// Recycles each button's bitmap; after this the ImageViews must not be drawn again.
        	recycleBitmap(btn_close);
        	btn_close.setBackgroundDrawable(null);
        }
        if(btn_prev != null) {
        	recycleBitmap(btn_prev);
        	btn_prev.setBackgroundDrawable(null);
        }
        if(btn_next != null) {
        	recycleBitmap(btn_next);
        	btn_next.setBackgroundDrawable(null);
        }
        
        // release web view cache
        if(myWebView != null) {
        	// The true argument also clears the WebView's disk cache.
        	myWebView.clearCache(true);
        }
		
        // release gc
        System.gc();
    }
    
    @Override
    public void onBackPressed() {
    	// In single mode, back first walks the WebView history; only with no history left does it
    	// broadcast opr_type 3 and close.
    	if(m_type == 0) {
    		if(myWebView == null || !myWebView.canGoBack()) {
    		    Intent finishIntent = new Intent("com.dorretec.android.action.FLICKER");
    		    finishIntent.putExtra("opr_type", 3);
    		   	sendBroadcast(finishIntent);
    		    super.onBackPressed();
    		} else {
    			myWebView.goBack();
    		}
    	} else {
    		// In sequence mode, back sets bExist so finish() uses the right-side pair, then
    		// broadcasts opr_type 5.
    		bExist = true;
    		Intent finishIntent = new Intent("com.dorretec.android.action.FLICKER");
    		finishIntent.putExtra("opr_type", 5);
    	   	sendBroadcast(finishIntent);
    		super.onBackPressed();
    	}
    }
    
	/**
	 * Recycles the bitmap only when the drawable is a BitmapDrawable, then clears the drawable's
	 * callback to detach it from the view.
	 */
	private static void recycleBitmap(ImageView iv) {
        Drawable d = iv.getDrawable();
        if (d instanceof BitmapDrawable && d != null) {
            Bitmap b = ((BitmapDrawable)d).getBitmap();
            if (b != null)  b.recycle();
        }
        if(d != null) d.setCallback(null);
    }
    
    /**
     * Picks the close asset by screen density: low, medium and high share "close_high.png", xhigh
     * uses "close_exhigh.png", and 480 or any other density uses "close_exxhigh.png". Any failure
     * returns null, which leaves the button without an image.
     */
    private Drawable getCloseImage() {
    	AssetManager asset = this.getAssets();
    	InputStream is;
    	Drawable d = null;
    	
    	try {    		
    		switch(getResources().getDisplayMetrics().densityDpi) {
    		case DisplayMetrics.DENSITY_LOW:
    			is = asset.open("close_high.png");
    			break;
    		case DisplayMetrics.DENSITY_MEDIUM:
    			is = asset.open("close_high.png");
    			break;
    		case DisplayMetrics.DENSITY_HIGH:
    			is = asset.open("close_high.png");
    			break;
    		case DisplayMetrics.DENSITY_XHIGH:
    			is = asset.open("close_exhigh.png");
    			break;
    		case 480:		// DisplayMetrics.DENSITY_XXHIGH
    			is = asset.open("close_exxhigh.png");
    			break;
    		default:
    			is = asset.open("close_exxhigh.png");
    		}
    		
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		// Decoding from 160 dpi to the device dpi scales the bitmap; on a 320 dpi screen it
    		// comes out at twice the file's pixel size.
    		options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
    		options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
    		options.inScaled = true;

    		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
    		d = new BitmapDrawable(bitmap);
    		is.close();
    	} catch(Exception e) { 
    		
    	}
		return d;
    }
    
	/**
	 * Same density choice and scaled decode as getCloseImage; bnext picks the "next_*" asset over
	 * the "prev_*" one. Returns null on failure.
	 */
	private Drawable getNextImage(boolean bnext) {
    	AssetManager asset = this.getAssets();
    	InputStream is;
    	Drawable d = null;    	
    	
		try {
    		switch(getResources().getDisplayMetrics().densityDpi) {
    		case DisplayMetrics.DENSITY_LOW:
    			if(bnext) 
    				is = asset.open("next_high.png");
    			else
        			is = asset.open("prev_high.png");    				
    			break;
    		case DisplayMetrics.DENSITY_MEDIUM:
    			if(bnext)
    				is = asset.open("next_high.png");
    			else
        			is = asset.open("prev_high.png");    				
    			break;
    		case DisplayMetrics.DENSITY_HIGH:
    			if(bnext)
    				is = asset.open("next_high.png");
    			else
    				is = asset.open("prev_high.png");    				
    			break;
    		case DisplayMetrics.DENSITY_XHIGH:
    			if(bnext)
    				is = asset.open("next_exhigh.png");
    			else
    				is = asset.open("prev_exhigh.png");    				
    			break;
    		case 480:		// DisplayMetrics.DENSITY_XXHIGH
    			if(bnext)
    				is = asset.open("next_exxhigh.png");
    			else
    				is = asset.open("prev_exxhigh.png");    				    			
    			break;
    		default:
    			if(bnext)
    				is = asset.open("next_exxhigh.png");
    			else
    				is = asset.open("prev_exxhigh.png");    				    			
    		}
    		
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
    		options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
    		options.inScaled = true;

    		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
    		d = new BitmapDrawable(bitmap);
    		is.close();
    	} catch(Exception e) { 

    	}
    	
		return d;
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Single mode checks both switches for every event: ACTION_DOWN opens the click target,
		// and the matching ACTION_UP finishes the activity.
		if(m_type == 0) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_UP: {
					finish();
					break;
				}
			}
			
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// caType "1" opens MultimediaView with the click URL, "3" views the URL in a
					// new task, and "5" opens the dialer; these three report the click first.
					if(m_caType.equalsIgnoreCase("1")) {
						SendClickInfoToServer();
						Intent intent = new Intent(this, MultimediaView.class);
						intent.putExtra("mediaURL", m_clickURL);
						startActivity(intent);
					}
					else if(m_caType.equalsIgnoreCase("3")) {
						SendClickInfoToServer();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_clickURL));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								  Intent.FLAG_ACTIVITY_CLEAR_TOP |
		    	        	      Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
					else if(m_caType.equalsIgnoreCase("5")) {
						SendClickInfoToServer();
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(m_clickURL));
						startActivity(intent);
					}
					else {
						// Any other caType builds a URL through ShareUtil and sends no click
						// report here; an empty result opens nothing.
						String crurl = ShareUtil.getClickRandURL2(this, m_appID, m_windowID, m_adsNo, m_imgNo, m_house, "2");
						if ((crurl != null) && (crurl.length() > 0)){	
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(crurl));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
									  Intent.FLAG_ACTIVITY_CLEAR_TOP |
			    	        	      Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
						}
					}
					break;
				}
			}
		}
		else {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
			        // Sequence mode keeps only the down X, so a gesture is judged solely by
			        // horizontal travel between down and up.
			        m_fFirstX = event.getX();
			        event.getY();
					break;
				}
				case MotionEvent.ACTION_UP : {
					// Needs more than 50 px of travel to count as a swipe. For example, down at
					// x=300 and up at x=200 is a 100 px leftward swipe and sends opr_type 1; up at
					// x=330 is 30 px, which counts as a tap.
					if(Math.abs(m_fFirstX - event.getX()) > 50) {
						if(m_fFirstX > event.getX()) {
						    Intent finishIntent = new Intent("com.dorretec.android.action.FLICKER");
						    finishIntent.putExtra("opr_type", 1);
						   	sendBroadcast(finishIntent);
						   	bTNext = true;
							return true;
						}
						else if(m_fFirstX < event.getX()) {
						    Intent finishIntent = new Intent("com.dorretec.android.action.FLICKER");
						    finishIntent.putExtra("opr_type", 2);
						   	sendBroadcast(finishIntent);
						   	bTNext = false;
							return true;
						}
					}
					else {
					    // A tap first broadcasts opr_type 0. After opening the target it
					    // broadcasts opr_type 3 and finishes.
					    Intent flickerIntent = new Intent("com.dorretec.android.action.FLICKER");
					    flickerIntent.putExtra("opr_type", 0);
					   	sendBroadcast(flickerIntent);
					   	
						if(m_caType.equalsIgnoreCase("1")) {
							SendClickInfoToServer();
							Intent intent = new Intent(this, MultimediaView.class);
							intent.putExtra("mediaURL", m_clickURL);
							startActivity(intent);
						    Intent finishIntent = new Intent("com.dorretec.android.action.FLICKER");
						    finishIntent.putExtra("opr_type", 3);
						   	sendBroadcast(finishIntent);
							finish();
							return true;
						}
						else if(m_caType.equalsIgnoreCase("3")) {
							SendClickInfoToServer();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_clickURL));
							startActivity(intent);
						    Intent finishIntent = new Intent("com.dorretec.android.action.FLICKER");
						    finishIntent.putExtra("opr_type", 3);
						   	sendBroadcast(finishIntent);
							finish();
							return true;
						}
						else if(m_caType.equalsIgnoreCase("5")) {
							SendClickInfoToServer();
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(m_clickURL));
							startActivity(intent);
						    Intent finishIntent = new Intent("com.dorretec.android.action.FLICKER");
						    finishIntent.putExtra("opr_type", 3);
						   	sendBroadcast(finishIntent);
							finish();
							return true;
						}
						else {
							// The default tap opens the URL through StartBrowserAdvertise. If the
							// URL is empty, nothing closes and control falls through to return
							// false.
							String crurl = ShareUtil.getClickRandURL2(this, m_appID, m_windowID, m_adsNo, m_imgNo, m_house, "2");
							if ((crurl != null) && (crurl.length() > 0)){	
								StartBrowserAdvertise(crurl);
							    Intent finishIntent = new Intent("com.dorretec.android.action.FLICKER");
							    finishIntent.putExtra("opr_type", 3);
							   	sendBroadcast(finishIntent);
								finish();
								return true;
							}
						}
					}
					break;
				}
			}
		}
		
		// Returning false lets the WebView also handle the event; branches that acted return true
		// to consume it.
		return false;
	}
	
	/**
	 * Nulls the field after unregistering, so every later null check skips a second unregister.
	 */
	private void unregisterFinishReceiver() {
        unregisterReceiver(FinishReceiver);
        FinishReceiver = null;
    }
	
	/**
	 * Unregisters itself before calling finish(), so finish() sees null and does not unregister
	 * again.
	 */
	private BroadcastReceiver FinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			unregisterFinishReceiver();
			finish();
		}
	};
	
	/**
	 * Returning true from each handler tells the WebView that the dialog owns the JsResult, which
	 * must be confirmed or cancelled before the page script continues.
	 */
	public final class MyWebChromeClient extends WebChromeClient
	{
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(view.getContext())
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setCancelable(true)
					.create()
					.show();
			return true;
		}
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// OK confirms and Cancel cancels, so the page's confirm() returns true or false to
			// match.
			new AlertDialog.Builder(view.getContext())
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.cancel();
								}
							})
							.create()
							.show();
			return true;
		}
		}
	
	// Reports the click to the server on a background thread
	private void SendClickInfoToServer()
	 {
	 	// The query string is built on the calling thread; only the network request runs in the
	 	// background.
	 	String adWndID = this.m_windowID;
	 	String appid = this.m_appID;	 
	 	// The path joins the app ID and the window ID with no separator between them, followed by
	 	// the ad numbers and the device parameters from ShareUtil.
	 	String strParam = "/"+		 		
				 		 appid + 	 
				 		 adWndID +
				 		 "?cmp_no=" + this.m_cmpNo + 
				 		 "&ads_no=" + this.m_adsNo + 
				 		 "&img_no=" + this.m_imgNo +
				 		 "&house=" + this.m_house + 
				 		 ShareUtil.getGoogleAdvertiseIDParameter(this) +
				 		 ShareUtil.getDeviceInfo(this, "2"); 		
   
		// When there is no network the click is not reported and no retry is made.
		if (network.IsNetWorkConnected()) {    			
			Thread b = new Thread(new Runnable() {				
				@Override
				public void run() {
					try {
					      URL url = new URL(URL_CLICK + strParam);

					      // Get connection       
					      URLConnection conn = url.openConnection();
					      // The header combines model, release and OS name with a fixed SDK
					      // version tag.
					      String headerField = mdeviceModel + " " + mdeviceVersion + " " + mdeviceOS + " " + "MezzoSDKVer=" + "1.0";
					      conn.setRequestProperty("User-Agent", headerField);
					      conn.setConnectTimeout(mConnectTimeOut);
					      conn.setReadTimeout(mReadTimeOut);
					      // Opening the input stream sends the request; the body is never read,
					      // and any error is silently dropped.
					      InputStream isText = conn.getInputStream();      
					   
			              isText.close();
						
					}					
					catch(Exception e){						
					}
				}
				
				
			}); 
			b.start();				
		}		
		
	}
	
	/**
	 * Opens the URL through a browser's launch intent. It tries two fixed browser packages first,
	 * then any app that can view the URL.
	 */
	private void StartBrowserAdvertise(String url) {
		// A null or empty URL does nothing.
		if ((url == null) || (url.length() <= 0)) return;		
		Intent bintent;	
		bintent = this.getPackageManager().getLaunchIntentForPackage("com.android.browser");		
		if (bintent != null) { 
			bintent.setAction("android.intent.action.VIEW");
			bintent.addCategory("android.intent.category.BROWSABLE");
			Uri uri = Uri.parse(url);
			bintent.setData(uri);
			startActivity(bintent);
		}  else {
			bintent = this.getPackageManager().getLaunchIntentForPackage("com.android.chrome");		
			if (bintent != null) {
				bintent.setAction("android.intent.action.VIEW");
				bintent.addCategory("android.intent.category.BROWSABLE");
				Uri uri = Uri.parse(url);
				bintent.setData(uri);
				startActivity(bintent);
			}
			else {								
	    	    final Map<String, Long> modifyTimeMap = new HashMap<String, Long>();
	    	    PackageManager pm = this.getPackageManager();
	    	    Intent browsableIntent = new Intent();
	    	    browsableIntent.setAction(Intent.ACTION_VIEW);
	    	    browsableIntent.addCategory(Intent.CATEGORY_BROWSABLE);
	    	    browsableIntent.setData(Uri.parse(url));            
	    	    // Lists every activity that can view the URL as browsable and records each owning
	    	    // package's APK modification time.
	    	    List<ResolveInfo> resInfos = pm.queryIntentActivities(browsableIntent, 0);
	    	    if (resInfos.size() > 0) {
	    	    	for (ResolveInfo info : resInfos){
	    	            String pkgName = info.activityInfo.applicationInfo.packageName;
	    	            try {
	    	                final String sourceDir = pm.getApplicationInfo(pkgName, 0).sourceDir;
	    	                modifyTimeMap.put(pkgName, new File(sourceDir).lastModified());
	    	            } catch (PackageManager.NameNotFoundException e){
	    	                // A package whose info can't be read gets Long.MAX_VALUE, which sorts
	    	                // it last.
	    	                modifyTimeMap.put(pkgName, Long.MAX_VALUE);
	    	            }
	    	        }	    	    	
	    	    }
	    	    if (modifyTimeMap.size() > 0) {
	    	    	List<String> pkgNames = new ArrayList<String>();
	    	    	pkgNames.addAll(modifyTimeMap.keySet());
	    	    	// Sorts package names by ascending modification time, so the app with the
	    	    	// oldest APK file is tried first; a null left-hand value sorts after a
	    	    	// non-null one.
	    	    	Collections.sort(pkgNames, new Comparator<String>() {
	    	    		@Override
	    	    		public int compare(String lhs, String rhs) {
	    	    			Object lv = modifyTimeMap.get(lhs);
	    	    			Object rv = modifyTimeMap.get(rhs);
	    	    			int result = 0;
	    	    			if (lv == null) {		    	    				
	    	    				result = rv == null ? 0 : 1;
	    	    				return result ;
	    	    			}				    	    			
	    	    			if (lv instanceof Comparable)
	    	    				result = ((Comparable)lv).compareTo(rv);
	    	    			return result;
	    	    		}
	    	    	});
	    	    	// The first package that has a launch intent receives the URL, and the break
	    	    	// ensures only one app is started; packages without one are skipped.
	    	    	for (String pkgName : pkgNames) {
	    	    		if ((pkgName != null) && (pkgName.length() > 0)) {
	    	    			bintent = this.getPackageManager().getLaunchIntentForPackage(pkgName);		
	    	    			if (bintent != null) {
	    	    				bintent.setAction("android.intent.action.VIEW");
	    	    				bintent.addCategory("android.intent.category.BROWSABLE");
	    	    				Uri uri = Uri.parse(url);
	    	    				bintent.setData(uri);
	    	    				startActivity(bintent);
	    	    				break;
	    	    			}
	    	    		}
	    	    	}
	    	    }
			}
		}
	}
    
}
