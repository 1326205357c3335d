/*
 * A FrameLayout that adopts a ListView or GridView child and overlays it with a right-aligned
 * thumb: an expand/collapse button plus an ad image, moved vertically as the list scrolls. The
 * attribute constructor reads application meta-data and the appID attribute, then builds
 * mRunnable, which mHandler reposts on a delay to start an AdRequestThread. ImageFileSave prunes
 * expired cached images, downloads the requested file if it is not already cached, and posts
 * updateResults through EndOperator. updateResults shows the image with ShowADFloatingView and
 * reports the impression on a background AdReportRunnable. Both the failure path and the display
 * path end in SetRotateTimer. Taps on the thumb either toggle collapse with a sliding animation or
 * open the ad target chosen by ad_type and clicktype.
 */
package com.dorretec.android.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorretec.android.bean.AdverTiseInfoBean;
import com.dorretec.android.helper.ParcelHelper;
import com.dorretec.android.network.NetWork;
import com.dorretec.android.network.traceGPS;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FloatingADView extends FrameLayout implements ViewGroup.OnHierarchyChangeListener, AbsListView.OnScrollListener
{
	
	/**
	 * Set, together with network and the ad configuration, only by the attribute constructor; the
	 * single-argument constructor leaves these null and the other fields at their defaults.
	 */
	Context mContext;
	/**
	 * Current top margin of the thumb, kept zero or negative by setThumbPosition; mpZorder holds
	 * the value at the last startThumbAnimation, so the next animation starts from there.
	 */
	private int mZorder; // Zorderance
    private int mpZorder; // previous Zorderance
    /**
     * mThumbW and mThumbH are the measured thumb size used by the touch hit tests; mThumbY is the
     * last offset computed in onScroll and is also the fixed Y of the expand animation.
     */
    private int mThumbW, mThumbH, mThumbY;
    private int mVisibleItem;

    private ListView mList;
    private GridView mGrid;
    private ImageView imgExpand, imgAD;
    private RelativeLayout mThumbLayout;

    //layout template
    private LinearLayout m_baseLayout;
    
    /**
     * True while the ad image is shown beside the button; touch handling and both animations
     * branch on it to choose the horizontal position 0 or mADW.
     */
    private boolean bExpand = true;
    /**
     * Set by onSizeChanged and cleared by onScroll after it has triggered one extra thumb
     * animation.
     */
    private boolean bSizeChange = false;
    
    String mUserAge = "";
    String mUserGender = "";
    
    /**
     * Milliseconds, shared by the impression report, the click report and the image download.
     */
    int mConnectTimeOut = 4000;
    int mReadTimeOut = 3000;
    
    /**
     * Both handlers are created with no looper argument, so they bind to the looper of the thread
     * that constructs the view. mHandler carries the delayed rotation and SendMsghandler carries
     * display results back from worker threads.
     */
    private Runnable mRunnable = null;
    private Handler mHandler = new Handler();
    private Handler SendMsghandler = new Handler();
    private NetWork network = null;

    
    /**
     * Canonical app files directory; the per-appID image cache lives below it, and it stays empty
     * if canonicalizing throws.
     */
    private String CANONICAL_PATH = "";
    
    //ceti configuration
    String strAppID = "";
    String strCetiID = "";
    private ParcelHelper parcel = null;
    
    /**
     * Gate that mRunnable checks before starting a request thread; within this class only the
     * constructor assigns it.
     */
    private boolean mfinNetWork = true;
    /**
     * True only after an ad image has been put on screen; onInterceptTouchEvent steals taps from
     * the list only while it holds.
     */
    private boolean mbActivate = false;
    
    private boolean mIsGPSUse = false;
    
    boolean mDebug = false;
    
    /**
     * True after the latest download failed; it blocks ad-image taps and stops ImageFileSave's
     * finally block from calling EndOperator.
     */
    private boolean isErrorState = false;
    
    //device info
    String mdeviceVersion = "";
    String mdeviceModel = "";
    String mdeviceOS = "Android OS";
    
    /**
     * Width in pixels of the default display at construction, used only to choose the size suffix.
     */
    private int m_displayWith = 0;
    
    private String m_strDeviceID = null;
    
    ManAdListener mManListener = null;
    
    /**
     * Fields of the current ad, read by the download, the display, the rotation timer, the click
     * handling and both server reports.
     */
    AdverTiseInfoBean adverInfoBean = new AdverTiseInfoBean();
        
    /**
     * Divisor that maps the first visible list item to a thumb offset in onScroll; it must not be
     * zero.
     */
    private int  m_rSize = 80;
    
    /**
     * Delay in milliseconds before mRunnable runs again, derived from rotatetime in
     * SetRotateTimer.
     */
    private int mRotationTime = 10000;
        
    /**
     * Measured sizes of the ad image and the expand button; mADW is also how far the thumb slides
     * right when collapsed.
     */
    private int mADH, mADW, mExpandW, mExpandH;
    /**
     * A null argument is ignored, so any previously set listener is kept.
     */
    public void setManAdListner(ManAdListener mal)
    {
        if (mal != null)
        {
            mManListener = mal;
        }
    }
    
    public FloatingADView(Context context)
    {
        super(context);
    }
    
    public FloatingADView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
                
        mdensity = context.getResources().getDisplayMetrics().densityDpi;
        
        System.currentTimeMillis();
        
        mContext = context;
        setWillNotDraw(false);
        setOnHierarchyChangeListener(this);
        
        network = new NetWork(context);
    
        // All setup below sits in one try whose catch is empty, so an exception at any step leaves
        // the remaining configuration at its field defaults.
        File CacheID   = mContext.getFilesDir();
        try {
            CANONICAL_PATH = CacheID.getCanonicalPath();
            
            PackageManager manager = mContext.getPackageManager();
            ApplicationInfo ai = manager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
    
            if(ai == null)
                return;
            
            //MEZZO AD ID
            ai.metaData.get("MEZZO_WINDOW_ID");
            // Fixed value; requests combine it directly after strAppID in their paths.
            strCetiID = "floating";
            //GPS USE
            if(ai.metaData.get("GPS_USE").toString().equalsIgnoreCase("1"))
                mIsGPSUse = true;
            
            //Debug mode
            if(ai.metaData.get("DEBUG_MODE") != null && ai.metaData.get("DEBUG_MODE").toString().toString().equals("1"))
                mDebug = true;
        
            // Without braces only the location call depends on mIsGPSUse; the block that follows
            // runs whether or not GPS is used.
            if(mIsGPSUse)
                traceGPS.GetDeviceLocation(mContext, mDebug);
                if(strCetiID.length() > 0)
                {
                    // The attribute array and the appID index both come from parcel, looked up by
                    // the string name, and the TypedArray is recycled immediately after reading
                    // that one value.
                    parcel = new ParcelHelper("", mContext);
                    if(attrs != null)
                    {
                        final int[] com_cstore_android_view_FloatingADView = parcel.getStyleableArray("com_dorretec_android_view_FloatingADView");
                        final TypedArray a = getContext().obtainStyledAttributes(attrs, com_cstore_android_view_FloatingADView, 0, 0);
                        strAppID = a.getString(parcel.getStyleableId("com_dorretec_android_view_FloatingADView", "appID"));
                        a.recycle();
                    
                        WindowManager windowManager = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE));
                        Display display = windowManager.getDefaultDisplay();
                        m_displayWith = display.getWidth();
                        display.getHeight();
                        
                        mdeviceVersion = Build.VERSION.RELEASE;
                        mdeviceModel = Build.MODEL;
                        // The OS release is cut to three characters and a width suffix is added:
                        // release "4.4.2" on a 480-pixel-wide display gives "A4.4_2"; any width
                        // other than 240, 320 or 480 keeps "_1".
                        String OSTypeInfo = mdeviceVersion;
                        if(OSTypeInfo.length() > 3)
                            OSTypeInfo = OSTypeInfo.substring(0, 3);
                        
                        String strSize = "_1";
                        if(m_displayWith == 240)
                            strSize = "_0";
                        else if(m_displayWith == 320)
                            strSize = "_1";
                        else if(m_displayWith == 480)
                            strSize = "_2";
                        String uri = "A" + OSTypeInfo + strSize;
                                            
                        
                        mfinNetWork = true;
                        
                        // Runs on mHandler's thread and starts a fresh AdRequestThread on each
                        // rotation; it stays null when no attribute set was passed.
                        mRunnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(mfinNetWork)
                                {
                                    AdRequestThread t = new AdRequestThread(FloatingADView.this);
                                    t.start();
                                }
                            }                                               
                        };
                        
                    }
                }
                
        } catch (Exception e) {}
    }  
        
    /**
     * Forces the next scroll callback to run one thumb animation.
     */
    public void setSizeChange(boolean bChange)
    {
        bSizeChange = bChange;
    }
    
    /**
     * New divisor for onScroll; zero would make that division throw.
     */
    public void set_rSize(int nrSize)
    {
        m_rSize = nrSize;
    }
    
    /**
     * Dereferences the thumb, button and image views, so it must run after makeThumbLayout; it is
     * rerun after a new ad image is set because the image changes imgAD's size.
     */
    private void setThumbSize() 
    {
        measureView(mThumbLayout);
        mThumbW = mThumbLayout.getMeasuredWidth();
        mThumbH = mThumbLayout.getMeasuredHeight();
        
        measureView(imgExpand);
        mExpandH = imgExpand.getMeasuredHeight();
        mExpandW = imgExpand.getMeasuredWidth();
        
        measureView(imgAD);
        mADH = imgAD.getMeasuredHeight();
        mADW = imgAD.getMeasuredWidth();
        
    }

    /**
     * Measures a view without a real parent. The parent width spec of 0 is UNSPECIFIED with size
     * 0, so a fixed width is measured exactly and wrap or match widths at their natural size; the
     * height follows the same rule explicitly below.
     */
    private static void measureView(View v) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        if (p == null) 
        {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        
        int lpWidth = p.width;
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lpWidth);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) 
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else 
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        v.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * A positive offset is negated before use: 350 becomes a top margin of -350. The value is also
     * stored in mZorder for startThumbAnimation. Nothing happens before makeThumbLayout has run.
     */
    public void setThumbPosition(int nZorder)
    {
        if (mThumbLayout != null) 
        {
            if(nZorder > 0)
                nZorder *= -1;
            mZorder = nZorder;
            FrameLayout.LayoutParams plControl = (FrameLayout.LayoutParams)mThumbLayout.getLayoutParams();
            plControl.topMargin = nZorder;
            mThumbLayout.setLayoutParams(plControl);
        }
    }
    

    /**
     * Reports a click on the current ad to the server in the background.
     */  
    private void SendClickInfoToServer()
    {
        
        // The path is "/" followed directly by strAppID and strCetiID, then ads_no, img_no and
        // house, then the query fragments returned by ShareUtil.
        final String strParam = "/" + this.strAppID + 
                                this.strCetiID + "?ads_no="+adverInfoBean.adsno+"&img_no="+adverInfoBean.imgno+"&house="+
                                adverInfoBean.house + ShareUtil.getGoogleAdvertiseIDParameter(mContext) + ShareUtil.getDeviceInfo(mContext, "5");
        
        // Without connectivity the click is dropped and no thread is started.
        if (!network.IsNetWorkConnected()) 
        {
            return;
        }
        // The request runs on a new thread so the touch handler that calls this returns at once;
        // failures are only logged in debug mode.
        new Thread(new Runnable() 
        {
            public void run() 
            {
                try 
                {
                    final URL url = new URL(URL_CLICK+strParam);
                    URLConnection uc = url.openConnection();
                    
                    String userAgentField = mdeviceModel + " " + mdeviceVersion + " " + mdeviceOS + " MezzoSDKVer=1.0";
                    uc.setRequestProperty("User-Agent", userAgentField);
                    uc.setConnectTimeout(mConnectTimeOut);
                    uc.setReadTimeout(mReadTimeOut);
                    
                    final InputStream is = uc.getInputStream();
                    is.close();
                } 
                catch (Exception e) 
                {
                    if(mDebug)
                        Log.e("ADSDK", "Failed to SendClickInfoToServer : "+e.toString());
                }
            }
        }).start();
    }
    
    
    
    /**
     * URL_RETURN is package-visible because AdReportRunnable reads it through its view reference.
     */
    final String URL_TAG = ShareUtil.Domain + "/float.mezzo";
    final String URL_RETURN = ShareUtil.Domain + "/sdkreturn.mezzo";
    private final String URL_CLICK = ShareUtil.Domain + "/sdkclk.mezzo";
    
    final String URL_APP_START = ShareUtil.Domain + "/appanal.mezzo";
    final String URL_APP_EXCEP = ShareUtil.Domain + "/excep.mezzo";
    
    /**
     * Captured in the constructor; the bitmap decoders below read the current density again
     * instead.
     */
    int mdensity = 0;
    /**
     * Performs blocking network and file I/O, so it belongs on a worker thread; the display work
     * is handed back through EndOperator, or, on failure, a 10-second retry is scheduled.
     */
    protected final void ImageFileSave(final String strADFilePath, String strADFileName)
    {
        // Cleared first so a failure from an earlier cycle neither blocks clicks nor suppresses
        // this cycle's display.
        isErrorState = false;
        String strFileName = strADFileName.trim();
        
        String NewADPath = CANONICAL_PATH + "/mezzo/" + strAppID + "float" + "/image";
        File cacheDir = new File(NewADPath);
        File[] childrenDir = cacheDir.listFiles();
        
        if(childrenDir != null)
        {
            int nLength = childrenDir.length;
            // For each cached file the expiry key is its name with dots replaced by underscores
            // ("ad.png" becomes "ad_png"). The stored end time is in seconds, so 100 is compared
            // as 100000 ms; a missing key reads as 0 and never expires.
            for(int i = 0; i < nLength; i++)
            {
                String strChildPath = childrenDir[i].getName();
                
                String strEndExpireTime = strChildPath.replace(".", "_");
                SharedPreferences pref = mContext.getSharedPreferences("Search_of_endtime_float2", mContext.MODE_PRIVATE);
                Long nDeleteTime = pref.getLong(strEndExpireTime, 0);
                
                boolean bExpire = false;

                // stored end time is in seconds
                if(nDeleteTime != 0)
                {
                    long nCurrentTime = System.currentTimeMillis();    
                    if((nDeleteTime*1000L) < nCurrentTime)                    
                        bExpire = true;
                }
                
                // An expired file is deleted before the name check, so an expired copy of the
                // requested image is downloaded again.
                if(bExpire)
                {
                    (new File(NewADPath, childrenDir[i].getName())).delete();
                    continue;
                }

                // The name match ignores case. A cached hit is displayed at once and the download
                // is skipped; files later in the listing are not checked for expiry on that pass.
                if(childrenDir[i] != null && childrenDir[i].getName().equalsIgnoreCase(strFileName))
                {
                    EndOperator();
                    return;
                }
            }
        }
        
        InputStream stream = null;
        FileOutputStream fos = null;
        try
        {
            final URL url = new URL(strADFilePath);
            URLConnection uc = url.openConnection();
            
            String userAgentField = mdeviceModel + " " + mdeviceVersion + " " + mdeviceOS + " MezzoSDKVer=1.0";
            uc.setRequestProperty("User-Agent", userAgentField);
            uc.setConnectTimeout(mConnectTimeOut);
            uc.setReadTimeout(mReadTimeOut);
            
            final InputStream is = uc.getInputStream();
            
            // The whole body is buffered in memory before any file is created, so a download that
            // fails partway leaves nothing on disk.
            BufferedInputStream in = new BufferedInputStream(is, 1024 * 4);
            stream = in;
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(dataStream, 1024 * 4);

            copy(in, out);

            out.flush();
            
            final byte[] data = dataStream.toByteArray();             
                                
            File dir = new File(NewADPath);
            dir.mkdirs();
            // Rejects a file name that would resolve outside the cache directory; the resulting
            // IOException takes the failure path.
            File file = resolveInside(dir, strFileName);
            // An existing file is neither overwritten nor given a new expiry entry.
            if(!file.isFile())
            {
                
                file.createNewFile();
                fos = new FileOutputStream(file.getAbsolutePath());
                fos.write(data);
                fos.close();
                
                // The end time is stored under the same underscored key the pruning loop reads; a
                // non-numeric value throws into the failure path.
                String strEndExpireTime = adverInfoBean.enddatetime;
                String strChildPath = strFileName;
                String strEndExpireTimeRenew = strChildPath.replace(".", "_");
                Long nDeletetime = Long.parseLong(strEndExpireTime);
                
                SharedPreferences pref = mContext.getSharedPreferences("Search_of_endtime_float2", mContext.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putLong(strEndExpireTimeRenew, nDeletetime);
                edit.commit();
             }
            in.close();
            out.close();
        }
        catch(Exception e)
        {
            if(mDebug)
                Log.e("ADSDK", "Failed to grab image : "+e.toString());
            // A failure forces a 10-second retry; that timer comes from here, since the display
            // path is skipped.
            isErrorState = true;
            adverInfoBean.rotatetime = "10";
            SetRotateTimer();
        }finally{
            closeQuietly(stream);
            closeQuietly(fos);
            if(!isErrorState)
            {
                EndOperator();
            }
        }
    }

    /**
     * Resolves both paths canonically and requires the target to start with the base plus a
     * separator. "../x" resolves outside and is rejected; a sibling such as "imageX" fails the
     * separator check; an empty name resolves to the directory itself and is rejected as well.
     */
    private static File resolveInside(File dir, String name) throws IOException
    {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        if (!target.startsWith(base + File.separator))
            throw new IOException("Invalid file name: " + name);
        return file;
    }

    //Copy 
    private static void closeQuietly(Closeable c)
    {
        if (c == null)
            return;
        try { c.close(); } catch (IOException e) {}
    }

    /**
     * Copies in 4 KB chunks until read returns -1; neither stream is flushed or closed here.
     */
    private static void copy( InputStream is, OutputStream os ) throws IOException
    {
        byte[] b = new byte[1024*4];
        int read;
        while (( read = is.read(b)) != -1 ) os.write( b, 0, read );
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Makes the next scroll re-animate the thumb so it follows the new height.
        bSizeChange = true;        
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) 
    {
        // The thumb animates only once scrolling comes to rest, from its last animated offset to
        // the current one.
        switch (scrollState) 
        {
        case SCROLL_STATE_IDLE:
            startThumbAnimation();
            break;
        case SCROLL_STATE_TOUCH_SCROLL:
            break;
        case SCROLL_STATE_FLING:
            break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
    {
        // Runs only when the content is longer than the visible part. The offset uses integer math
        // with the multiplication first: height 800, thumb 100, first item 40, m_rSize 80 gives
        // 700*40/80 = 350, which setThumbPosition turns into a margin of -350.
        if ((totalItemCount - visibleItemCount) > 0) 
        {
            mThumbY = (getHeight() - mThumbH) * firstVisibleItem / m_rSize; 
            
            setThumbPosition(mThumbY);
            if (bSizeChange) 
            {
                
                startThumbAnimation();
                bSizeChange = false;
            }
        }

        if (firstVisibleItem != mVisibleItem) 
        {
            mVisibleItem = firstVisibleItem;
        }

    }
    
    /**
     * Each call builds a new thumb: a RelativeLayout holding a horizontal row of the button and
     * the ad image. It stays GONE until ShowADFloatingView has an image to show.
     */
    private void makeThumbLayout() 
    {
        mThumbLayout = new RelativeLayout(mContext);
        m_baseLayout = new LinearLayout(mContext);
        
        RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        m_baseLayout.setLayoutParams(layout_params);

        imgExpand = new ImageView(mContext);        
        imgExpand.setBackgroundDrawable(getDefaultImage(0));
        imgExpand.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        imgAD = new ImageView(mContext);
        imgAD.setBackgroundDrawable(getDefaultImage(2));
        // Default 
        imgAD.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        m_baseLayout.addView(imgExpand);
        m_baseLayout.addView(imgAD);
        
        mThumbLayout.addView(m_baseLayout);
        
        // Fills this view with right gravity, so the row sits at the right edge; the touch hit
        // tests measure from getWidth() minus the thumb width for that reason.
        FrameLayout.LayoutParams plControl = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        mThumbLayout.setLayoutParams(plControl);
        mThumbLayout.setGravity(Gravity.RIGHT);
        addView(mThumbLayout);        
        mThumbLayout.setVisibility(View.GONE);
    }

    /**
     * This view also becomes the hierarchy listener of the adopted list, so that list's own
     * children arrive here too; they, like the thumb layout added by makeThumbLayout, fail both
     * instanceof checks and are ignored.
     */
    public void onChildViewAdded(View parent, View child) 
    {
        if (child instanceof ListView) 
        {
            mList = (ListView) child;
            mList.setOnScrollListener(this);
            mList.setOnHierarchyChangeListener(this);
            
            makeThumbLayout();
            setThumbSize();

        }
        else if (child instanceof GridView)
        {
            mGrid = (GridView) child;
            mGrid.setOnScrollListener(this);
            mGrid.setOnHierarchyChangeListener(this);
            
            makeThumbLayout();
            setThumbSize();
        }
    }

    /**
     * Removing the thumb drops the image references but keeps mThumbLayout itself.
     */
    public void onChildViewRemoved(View parent, View child) 
    {
        if (child == mList) 
            mList = null;
        else if (child == mThumbLayout) 
        {
            imgExpand = null;
            imgAD = null;
        }
        else if (child == mGrid)
            mGrid = null;
    }
    
    /**
     * While an ad is active, a press inside the top-right rectangle of thumb width by thumb height
     * is taken from the list so this view's onTouchEvent receives the tap.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) 
    {        
        if(mbActivate)
        {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) 
                if (ev.getX() > (getWidth() - mThumbW) && ev.getY() >= 0 && ev.getY() <= mThumbH)
                    return true;
        }
        return false;
    }
    
    public boolean onTouchEvent(MotionEvent me) 
    {
        
        // Consuming the press is what makes the matching release arrive here.
        if (me.getAction() == MotionEvent.ACTION_DOWN) 
        {
            return true;
        } 
        else if (me.getAction() == MotionEvent.ACTION_UP) 
        {
            // The button's hit box gets 10 extra pixels. With width 480, thumb 200 and button 40,
            // the button spans x 280 to 330 and the ad image 320 to 480; the button is tested
            // first, so the overlap goes to it.
            int nExpandW = mExpandW+10;
            int nExpandH = mExpandH+10; 

            if (bExpand)
            {
                if (me.getX() > (getWidth() - mThumbW) && me.getX() < ((getWidth() - mThumbW) + nExpandW) && me.getY() >= 0 && me.getY() <= nExpandH)
                {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    if (imgExpand != null)
                        imgExpand.setBackgroundDrawable(getDefaultImage(1));
                    startExpandAnimation(false);
                    bExpand = false;
                    
                } 
                else if (me.getX() > (getWidth() - mThumbW + mExpandW) && me.getX() < getWidth() && me.getY() >= 0 && me.getY() <= mADH)
        		{
        			// Taps on the image do nothing after a failed download.
        			if(isErrorState)
        				return true;
        			
                    playSoundEffect(SoundEffectConstants.CLICK);
                    

                    if (network.IsNetWorkConnected()) 
                    {
                        String strURL = adverInfoBean.randingurl;
                        String strADType = adverInfoBean.ad_type;
                        
                        // An empty landing URL does nothing. ad_type 5 opens AlertNotiView.
                        // Otherwise clicktype 1 opens MultimediaView, 3 a view intent, 5 the
                        // dialer, and any other value uses the URL built by
                        // ShareUtil.getClickRandURL. The click is reported directly only for
                        // clicktypes 1, 3 and 5, before the activity starts.
                        if (strURL.length() > 0) 
                        {  
                            playSoundEffect(SoundEffectConstants.CLICK);
                            if (strADType != null && strADType.length() > 0) 
                            {
                                if (Integer.parseInt(strADType) == 5)
                                {
                                    Intent i = null;  

                                    if(strURL != null && strURL.length() > 0)
                                    {
                                        i = new Intent(mContext, AlertNotiView.class);
                                        i.putExtra("weburl", strURL);
                                        mContext.startActivity(i);
                                    }
                                }
                                else
                                {
                                    if(adverInfoBean.clicktype.equalsIgnoreCase("1"))
                                    {
                                        SendClickInfoToServer();
                                        Intent i = new Intent(mContext, MultimediaView.class);
                                        i.putExtra("mediaURL", strURL);
                                        mContext.startActivity(i);
                                    }
                                    else if(adverInfoBean.clicktype.equalsIgnoreCase("3"))
                                    {
                                        SendClickInfoToServer();
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
                                        mContext.startActivity(i);
                                        
                                    }
                                    else if(adverInfoBean.clicktype.equalsIgnoreCase("5"))
                                    {
                                        SendClickInfoToServer();
                                        
                                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(strURL));
                                        mContext.startActivity(intent);
                                        
                                    }
                                    else
                                    {
                                                                                
                                        final String strParam = strCetiID;
                                        final String strAppID = this.strAppID;
                                        final String click_action_url = ShareUtil.getClickRandURL(mContext, strAppID, strParam, adverInfoBean, "5");
                                        if(click_action_url != null && click_action_url.length() > 0)
                                        {
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(click_action_url));
                                            mContext.startActivity(i);
                                            
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (me.getX() > (getWidth() - nExpandW) && me.getY() >= 0 && me.getY() <= nExpandH) 
            {
                playSoundEffect(SoundEffectConstants.CLICK);
                if (imgExpand != null)
                    imgExpand.setBackgroundDrawable(getDefaultImage(0));
                startExpandAnimation(true);
                bExpand = true;                
            }
            // Lists are redrawn after any release, whether or not it hit the thumb.
            if (mList != null)
                mList.invalidate();

            if(mGrid != null)
                mGrid.invalidate();

            return true;
        }
        return super.onTouchEvent(me);
    }
    
    /**
     * Collapse slides X from 0 to mADW and expand slides it back, with Y held at mThumbY over 600
     * ms. Fill-after keeps the end position drawn, but view animation does not move the layout,
     * which is why the hit tests use fixed coordinates.
     */
    private void startExpandAnimation(boolean bexpand)
    {
        AnimationSet animationSet = new AnimationSet(true);
        
        TranslateAnimation translateAnimation;
        if(!bexpand)
            translateAnimation = new TranslateAnimation(0, mADW, mThumbY, mThumbY);
        else
            translateAnimation = new TranslateAnimation(mADW, 0, mThumbY, mThumbY);
        
        translateAnimation.setDuration(600);

        
        
        animationSet.setFillAfter(true);

        animationSet.addAnimation(translateAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() 
        {
            public void onAnimationEnd(Animation animation) 
            {

            }

            public void onAnimationStart(Animation animation) 
            {

            }

            public void onAnimationRepeat(Animation animation) 
            {

            }
        });

        
        mThumbLayout.clearAnimation();
        mThumbLayout.startAnimation(animationSet);
        
        
    }
    
    /**
     * Both branches animate Y from -mpZorder to -mZorder. Moving from -350 to -200 gives xOffset
     * 150, so 350 to 200; moving from -200 to -400 gives nstart 400 - 200 = 200, so 200 to 400. X
     * stays at 0 or mADW to keep the collapse state, and mpZorder then records the new offset.
     */
    private void startThumbAnimation() 
    {
        AnimationSet animationSet = new AnimationSet(true);
        
        int xOffset = mZorder - mpZorder;
        TranslateAnimation translateAnimation;
        // Scroll position 
        
        if(xOffset > 0)
        {
            
            int nEndPoint = 0;
            
            //translate up
            if(bExpand)
                nEndPoint = 0;
            else
                nEndPoint = mADW;
            
            translateAnimation = new TranslateAnimation(nEndPoint, nEndPoint, -mpZorder, -mZorder);
            
        }
        else
        {            
            
            int nEndPoint = 0;
            
            //translate down
            if(bExpand)
                nEndPoint = 0;
            else
                nEndPoint = mADW;
            
            int nstart = -mZorder + xOffset;
            translateAnimation = new TranslateAnimation(nEndPoint, nEndPoint, nstart, -mZorder);
        }
        
        translateAnimation.setDuration(600);
        animationSet.setFillAfter(true);

        animationSet.addAnimation(translateAnimation);
        mThumbLayout.clearAnimation();
        mThumbLayout.startAnimation(animationSet);

        mpZorder = mZorder;
    }
        
    // -----------------------------------------------------------
    private Drawable getDefaultImage(int nType)
    {
        Drawable d = null;
        InputStream is = null;
        try
        {   
            AssetManager assetManager = mContext.getAssets();
            int density = mContext.getResources().getDisplayMetrics().densityDpi;
            
            if(nType == 0)
            {
                
                    switch(density)
                    {
                    
                        case 120: // Low LDPI
                            is = assetManager.open("float_cllapse_high.png");
                            break;
                        case 160: // Medium  MDPI
                            is = assetManager.open("float_cllapse_high.png");
                            break;
                        case 240: // High  HDPI
                            is = assetManager.open("float_cllapse_high.png");
                            break;
                        
                        case 320: // X-high  XHDPI
                        case 480: // X-High XXHDPI
                            is = assetManager.open("float_cllapse_exhigh.png");
                            break;
                        default:
                            is = assetManager.open("float_cllapse_exhigh.png");
                            break;
                    }               
            
            }
            else if(nType == 1)
            {

                switch(density)
                {
                
                    case 120: // Low LDPI
                        is = assetManager.open("float_expand_high.png");
                        break;
                    case 160: // Medium  MDPI
                        is = assetManager.open("float_expand_high.png");
                        break;
                    case 240: // High  HDPI
                        is = assetManager.open("float_expand_high.png");
                        break;
                    
                    case 320: // X-high  XHDPI
                    case 480: // X-High XXHDPI
                        is = assetManager.open("float_expand_exhigh.png");
                        break;
                    default:
                        is = assetManager.open("float_expand_exhigh.png");
                        break;
                }   
                
            }
            else if(nType == 2)
            {    
                is = assetManager.open("float_default.png");
            }
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = 160;
            options.inTargetDensity = mContext.getResources().getDisplayMetrics().densityDpi;
            options.inScaled = true;
        
            Bitmap bmOriginalImage = BitmapFactory.decodeStream(is, null, options);
            
            d = new BitmapDrawable(bmOriginalImage);    
            is.close();
            
        }catch(Exception e)
        {
            
        }
        return d;
    }
    
    /**
     * Rotatetime is in seconds: "15" becomes 15000 ms, null or empty gives 10000, and "0" cancels
     * the pending rotation without scheduling another. Callbacks are removed before posting, so at
     * most one rotation is pending.
     */
    private void SetRotateTimer()
    {
        String strRTime = adverInfoBean.rotatetime;
        
        if(strRTime != null && !strRTime.equals(""))
        {
            if(strRTime.equalsIgnoreCase("0"))
            {
                mHandler.removeCallbacks(mRunnable);
                return;
            }
            
            int nTime = Integer.parseInt(strRTime);
            mRotationTime = nTime * 1000;
        }
        else
            mRotationTime = 10000;
        
        mHandler.removeCallbacks(mRunnable);        
        mHandler.postDelayed(mRunnable, mRotationTime);
    }
    /**
     * Shows the downloaded ad on the UI thread.
     **/
    private void EndOperator()
    {
        SendMsghandler.post(updateResults);
    }
    
    /**
     * The impression is reported only after a successful display and only when online. It carries
     * age, gender, the coordinates held by traceGPS and the ShareUtil parameters.
     */
    private Runnable updateResults = new Runnable()
    {
        public void run()
        {
            
            if(ShowADFloatingView())
            {
                // report the displayed ad to the server
                final String strID =  "/" + strAppID + strCetiID + "?ads_no="+adverInfoBean.adsno+"&img_no="+adverInfoBean.imgno+ShareUtil.getGoogleAdvertiseIDParameter(mContext)+"&os=3&age="+mUserAge+"&gender="+
                                    mUserGender+"&house="+adverInfoBean.house+"&ratitude="+traceGPS.m_strlatitude+
                                    "&longitude="+traceGPS.m_strlongitude +ShareUtil.getDeviceInfo(mContext,"5");
                                    
                if (!network.IsNetWorkConnected()) 
                {
                    return;
                }
                new Thread(new AdReportRunnable(FloatingADView.this, strID)).start();
            }
        }
    };
    
    
    /**
     * Returns false when opening or reading the cached file throws. The image is shown, the thumb
     * re-measured and made visible, and mbActivate set only when a bitmap decodes and imgAD still
     * exists.
     */
    private boolean ShowADFloatingView()
    {
        String stradfile = adverInfoBean.filename.trim();
        String NewADPath = CANONICAL_PATH + "/mezzo/" + strAppID + "float" + "/image";
        String FileName = NewADPath + "/" + stradfile;
        boolean bsuccess = true;
        try
        {
            FileInputStream fileinputStream = new FileInputStream(resolveInside(new File(NewADPath), stradfile));
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = 160;
            options.inTargetDensity = mContext.getResources().getDisplayMetrics().densityDpi;
            options.inScaled = true;
            
            Bitmap bmOriginalImage = BitmapFactory.decodeStream(fileinputStream, null, options);
            fileinputStream.close();
            
            if(bmOriginalImage != null && imgAD != null)
            {
                
                imgAD.setBackgroundDrawable(new BitmapDrawable(bmOriginalImage));
                setThumbSize();
                mThumbLayout.setVisibility(View.VISIBLE);    
                mbActivate = true;
            }
        }catch(Exception e)
        {
            bsuccess = false;
            mbActivate = false;
        }finally{

            // The next rotation is scheduled whether or not the display worked.
            SetRotateTimer();
        }
        
        return bsuccess;
    }
    
}
