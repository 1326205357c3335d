/*
 * Fetches a VAST-style ad XML over HTTP, parses it into an AdInfo, and plays the first media file
 * of the first creative in a video view. A skip button, an optional click button and a poster with
 * a play button are laid over the video. AdRequestTask runs the request and parseXml on a worker
 * thread and stores the result in mAdInfo. Its onPostExecute then sends impressions, applies the
 * ad parameters, sizes the overlay, and either starts playback or shows the poster. Once the video
 * is prepared, a one-second timer drives chkTimeLoop, which updates the skip countdown, detects
 * stalls and sends progress tracking; completion, skip and errors end in endingAD or
 * onForceStopHandler. Every outward event goes as a string through onPrismADPLayoutListener to the
 * PrismADPLayoutListener set by the host.
 */
package tv.pandora.prismadp_lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.pandora.prismadp_lib.data.AdInfo;
import tv.pandora.prismadp_lib.data.AdparametersInfo;
import tv.pandora.prismadp_lib.data.CreativeInfo;
import tv.pandora.prismadp_lib.data.MediaFileInfo;
import tv.pandora.prismadp_lib.data.SendTracking;
import tv.pandora.prismadp_lib.data.TrackingEventInfo;
import tv.pandora.prismadp_lib.data.VideoClicksInfo;

public class PrismADPLayout extends FrameLayout {
    /**
     * Written on the AdRequestTask worker thread and read on the UI thread; it stays null until a
     * response parses. requestTrackEvent reads creatives.get(0) from it without a null check, so
     * it must hold at least one creative before any tracking call.
     */
    private AdInfo mAdInfo;
    Context mContext;
    /**
     * Created in init and added first at full size, so the poster and overlay layers are drawn
     * above it.
     */
    public PrismADPVideoView videoview;

    /**
     * mTimer and mTask form the one-second progress loop; they are created in onPrepared and
     * cancelled by onDestroyTimer.
     */
    public Timer mTimer;
    public TimerTask mTask;
    /**
     * vdTimer and vdTask run a single check, vdDelayTime ms after start() is called, that playback
     * has really begun.
     */
    public Timer vdTimer;
    public TimerTask vdTask;

    /**
     * Added last in init, so it sits on top; it holds the skip view and the click button, and its
     * height is set to the video height so bottom-aligned buttons line up with the video's lower
     * edge.
     */
    private FrameLayout mOverlayLayout;
    /**
     * Holds the poster image and its play button; it is shown when autoplay is off, or after the
     * end when mPlayFinishShowPoster is set.
     */
    private FrameLayout mPosterLayout;
    private ImageView mPosterImageView;
    private ImageView mPosterPlayImageView;
    private View layout_skip;
    /**
     * The text view inside the skip layout: it shows the countdown while disabled, then the skip
     * label once it becomes clickable.
     */
    private TextView tv_duration;
    /**
     * Format string for the countdown; its first placeholder receives the remaining seconds as an
     * Integer.
     */
    private String mDurationText;
    private String mSkipText;
    /**
     * Set only when the ad parameters contain a clickBTN entry; otherwise it stays null and every
     * visibility change on it is skipped.
     */
    private View layout_click;

    /**
     * -1 means the host set no value, and onPostExecute then takes the creative's skipoffset, or 5
     * when the creative has none; a value set before the load overrides the XML.
     */
    public int mSkipoffset = -1;
    /**
     * Takes the ClickThrough text of the first creative in onPostExecute.
     */
    String adClickURL = "";
    /**
     * The value "native" suppresses the viewed15 tracking, both at 15 seconds and on completion.
     */
    public String adType = "preroll";

    /**
     * Becomes true once the skip button is enabled, so the click listener is attached only once
     * per playback; onPrepared clears it.
     */
    private Boolean skipTimeFlag = false;
    /**
     * The quartile and 15-second flags are cleared only in init, so each of these events fires at
     * most once per layout instance, even when the poster replays the ad.
     */
    private boolean firstQ = false;
    private boolean midQ = false;
    private boolean thirdQ = false;
    private boolean sec15Q = false;
    public boolean adClicked = false;
    /**
     * Set by requestTrackEvent whenever a viewed15 list exists and never cleared, so viewed15 is
     * not sent again on completion after it went out at 15 seconds.
     */
    private boolean sendTrack_viewed15 = false;

    /**
     * Whole seconds of the playback position, refreshed each tick; used for the skip countdown,
     * the close tracking time, and the skip and click reports.
     */
    int current_sec;
    /**
     * Last positive position in ms; onPrepared resets it to -1 so the first tick cannot count as a
     * stall.
     */
    public int prevTime = -1;
    /**
     * Number of consecutive ticks on which the position did not move.
     */
    public int delayTime = 0;
    /**
     * Used both as the first delay and as the period of vdTimer, but chkDelayVOD cancels the timer
     * on its first run, so the check happens once.
     */
    public int vdDelayTime = 7000; // 7 sec default
    /**
     * Number of consecutive unchanged one-second readings that ends the ad; with 5, a position
     * frozen for five ticks stops it with VIDEO_ERROR.
     */
    public int bufferingCount = 5;
    /**
     * When false, onPostExecute shows the poster and playback waits for a click on the poster play
     * button.
     */
    public boolean mAutoPlay = true;
    /**
     * When true, endingAD shows the poster instead of reporting VIDEO_COMPLETE.
     */
    public boolean mPlayFinishShowPoster = false;
    /**
     * Set by endingAD and onForceStopHandler and cleared in onPrepared; while it is true,
     * chkTimeLoop sends no progress tracking.
     */
    private boolean mAdPlayFinish;
    /**
     * Guards START_AD and the start tracking; onPrepared clears it, so a replay from the poster
     * sends them again.
     */
    private boolean sendedStart = false;

    /**
     * When true, onPrepared leaves the timers and flags as they are; both play paths clear it
     * before calling start().
     */
    public boolean pauseFlag = false;
    public int pauseTime = -1;

    /**
     * Media width divided by height, set in onPostExecute; setVideoViewSize divides by it, so call
     * that only after a load has set it.
     */
    private float mVideoRatio;

    /**
     * Every constructor stores the context and runs init, which builds the child views; mContext
     * must be an Activity because the timer callbacks cast it to post to the UI thread.
     */
    public PrismADPLayout(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public PrismADPLayout(Context context, AttributeSet ats, int defStyle) {
        super(context, ats, defStyle);
        mContext = context;
        init();
    }

    public PrismADPLayout(Context context, AttributeSet ats) {
        super(context, ats);
        mContext = context;
        init();
    }

    /**
     * Resource 를 기반으로 Skip layout 설정
     *
     * @param skipLayout     skip layout
     * @param skipTextViewId skip TextView id
     * @param durationText   duration text message 예) 이 %1$s초 후 광고로 넘어가실 수 있습니다
     * @param skipText       skip text message 예) 광고 넘어가기
     * @param visible        "on" 이면 skip layout 사용
     */

    public void setSkipView(int skipLayout, int skipTextViewId, String durationText, String skipText, String visible) {

        // Compared with "on" exactly, so any other value leaves layout_skip null and chkTimeLoop
        // skips the whole countdown; a null value throws.
        if (!visible.equals("on")) {
            layout_skip = null;
        } else {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the layout params built below decide its size and
            // position.
            layout_skip = inflater.inflate(skipLayout, null, true);
            // Kept hidden until chkTimeLoop sees a positive playback position.
            layout_skip.setVisibility(View.INVISIBLE);
            tv_duration = (TextView) layout_skip.findViewById(skipTextViewId);
            mDurationText = durationText;
            mSkipText = skipText;

            // 40 dp high and as wide as its content, pinned to the bottom-right corner of the
            // overlay.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDpToPixel(40));
            params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            // mOverlayLayout is created by init in every constructor, so this can be called at any
            // time after construction.
            mOverlayLayout.addView(layout_skip, params);
        }
    }

    /**
     * Skip layout의 마진값 설정
     *
     * @param marginLeft   left
     * @param marginRight  right
     * @param marginTop    top
     * @param marginBottom bottom
     */
    public void setSkipViewMargin(int marginLeft, int marginRight, int marginTop, int marginBottom) {
        // Does nothing when no skip view exists; the margins are given in dp, and the cast holds
        // because setSkipView added the view with FrameLayout.LayoutParams.
        if (layout_skip != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout_skip.getLayoutParams();
            params.leftMargin = getDpToPixel(marginLeft);
            params.rightMargin = getDpToPixel(marginRight);
            params.topMargin = getDpToPixel(marginTop);
            params.bottomMargin = getDpToPixel(marginBottom);
            layout_skip.setLayoutParams(params);
        }
    }

    /**
     * Children are added as video, poster, then overlay, and this order sets their drawing order
     * from bottom to top.
     */
    private void init() {
        videoview = new PrismADPVideoView(mContext);

        LayoutParams vparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        vparams.gravity = Gravity.CENTER;
        addView(videoview, vparams);

        // The only place where the quartile and 15-second flags are reset.
        firstQ = false;
        midQ = false;
        thirdQ = false;
        sec15Q = false;
        adClicked = false;
        current_sec = 0;
        pauseFlag = false;
        pauseTime = -1;

        // Returning true marks the error as handled, so MediaPlayer does not go on to the
        // completion listener and no complete tracking is sent for a failed video.
        videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPrismADPLayoutListener("VIDEO_ERROR", "");
                return true;
            }
        });
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onPrismADPLayoutListener("LOG", "[ PRISM ] setOnPreparedListener =========================");
                // A prepare that follows a pause returns early, so the running timer and progress
                // flags are kept.
                if (!pauseFlag) {
                    if (layout_skip != null) {
                        layout_skip.setVisibility(View.INVISIBLE);
                    }
                    mAdPlayFinish = false;
                    sendedStart = false;
                    skipTimeFlag = false;
                    // Cancels any earlier loop so only one one-second timer runs per playback.
                    if (mTimer != null) {
                        mTimer.cancel();
                    }

                    // Starting prevTime at -1 means the first reading never equals it and is not
                    // counted as a stall.
                    prevTime = -1;
                    delayTime = 0;
                    mTask = new TimerTask() {
                        @Override
                        public void run() {
                            chkTimeLoop();
                        }
                    };
                    mTimer = new Timer();
                    // Runs at once and then every 1000 ms on the Timer's own thread; chkTimeLoop
                    // moves the work to the UI thread.
                    mTimer.schedule(mTask, 0, 1000);
                    onPrismADPLayoutListener("VIDEO_PREPARED", "");
                    onPrismADPLayoutListener("LOG", "[ PRISM ] " + "VIDEO_PREPARED");
                } else {
                    onPrismADPLayoutListener("LOG", "[ PRISM ] return after pause state ");
                }
            }
        });
        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Sends viewed15 here for non-native ads that ended before the 15-second tick sent
                // it, then complete, then the common ending.
                if (!adType.equals("native")) {
                    if (!sendTrack_viewed15) {
                        requestTrackEvent("viewed15");
                    }
                }
                requestTrackEvent("complete");
                endingAD();
            }
        });
        mPosterLayout = new FrameLayout(mContext);
        // Copies the MATCH_PARENT width and height of the video's params so the poster covers the
        // whole layout.
        LayoutParams params = new LayoutParams(vparams.width, vparams.height);
        params.gravity = Gravity.CENTER;
        mPosterLayout.setLayoutParams(params);

        mPosterImageView = new ImageView(mContext);
        mPosterImageView.setLayoutParams(params);
        mPosterLayout.addView(mPosterImageView);

        mPosterPlayImageView = new ImageView(mContext);
        mPosterPlayImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The play button is a 50 dp square centred on the poster; playBTN in the ad parameters
        // supplies its image.
        LayoutParams params1 = new LayoutParams(getDpToPixel(50), getDpToPixel(50));
        params1.gravity = Gravity.CENTER;
        mPosterPlayImageView.setLayoutParams(params1);

        mPosterPlayImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeats the autoplay sequence from onPostExecute; if no ad has loaded yet, the
                // click only clears the two flags.
                pauseFlag = false;
                adClicked = false;
                if (mAdInfo != null) {
                    mPosterLayout.setVisibility(View.GONE);
                    // Always plays the first media file of the first creative.
                    String url = mAdInfo.creatives.get(0).mediaFiles.get(0).url;
                    // Removes any background so the video surface is not covered.
                    videoview.setBackgroundResource(0);
                    videoview.setVideoURI(Uri.parse(url));
                    videoview.requestFocus();
                    videoview.start();

                    // 일정 시간 후 재생 시작 여부 확인
                    vdTask = new TimerTask() {
                        @Override
                        public void run() {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                public void run() {
                                    chkDelayVOD();
                                }
                            });
                        }
                    };
                    vdTimer = new Timer();
                    onPrismADPLayoutListener("LOG", "[ PRISM ] vdDelayTime = " + vdDelayTime);
                    // The first check comes vdDelayTime ms after start(), 7000 by default, and
                    // chkDelayVOD then cancels the timer, so the check runs once.
                    vdTimer.schedule(vdTask, vdDelayTime, vdDelayTime);
                    onPrismADPLayoutListener("LOG", "[ PRISM ] mediaURL = " + url);
                }
            }
        });

        mPosterLayout.addView(mPosterPlayImageView);
        // Added after the video and left hidden until it is needed.
        addView(mPosterLayout);
        mPosterLayout.setVisibility(View.GONE);

        // Spans the full width; its height is replaced by the video height in onPostExecute or
        // setVideoViewSize.
        mOverlayLayout = new FrameLayout(mContext);
        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER;
        mOverlayLayout.setLayoutParams(params2);
        addView(mOverlayLayout);
    }

    public void setVideoViewSize(int width) {
        // Height follows the media aspect ratio; for example, width 1080 with a 640x360 media file
        // gives 1080 / 1.7777778, truncated to 607.
        int height = (int) (width / mVideoRatio);

        videoview.setDimensions(width, height);
        // Fixes the surface buffer to the same size so the video is not scaled to a different
        // buffer.
        videoview.getHolder().setFixedSize(width, height);

        FrameLayout.LayoutParams params = (LayoutParams) mOverlayLayout.getLayoutParams();
        // Keeps the overlay as tall as the video so the bottom-aligned skip and click buttons stay
        // on the picture.
        params.height = height;
        mOverlayLayout.setLayoutParams(params);
    }

    /**
     * A pull-parser state machine: a start tag creates the matching object, the next TEXT event
     * fills xmlText, and the end tag stores that text and attaches the object to its parent.
     * Callbacks from here run on the AdRequestTask worker thread.
     */
    private AdInfo parseXml(String xml) {
        AdInfo adinfo = null;
        PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] Loaded VAST XML Data");
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            // next() reports CDATA sections as TEXT, so a URL wrapped in CDATA reaches xmlText
            // like plain text.
            int eventType = xpp.getEventType();
            CreativeInfo creativeinfo = null;
            TrackingEventInfo trackingeventinfo = null;
            VideoClicksInfo videoclicksinfo = null;
            MediaFileInfo mediafileinfo = null;
            AdparametersInfo adparametersinfo = null;
            // sTag is the name of the latest start tag, which decides the object that a new
            // element creates.
            String sTag = "";
            String tagName = null;
            String xmlText = null;
            // Indent for PRINT_XML output; a text run made only of space characters sets its
            // width, and other text is logged at that indent.
            String logSpace = "";
            int spaceCount = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName returns null for TEXT and document events, so tagName is only used in
                // the tag cases.
                tagName = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (xmlText != "") {
                            logSpace = "";
                            for (int i = 0; i < spaceCount; i++) {
                                logSpace = logSpace + " ";
                            }
                            PrismADPLayout.this.onPrismADPLayoutListener("PRINT_XML", "XML: " + logSpace + "<" + tagName + ">");
                        }
                        sTag = tagName;
                        // Each Ad start tag builds a fresh AdInfo, so when a response holds
                        // several Ad elements only the last one is returned.
                        if (sTag.equals("Ad")) {
                            adinfo = new AdInfo();
                            for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                String attributeName = xpp.getAttributeName(i);
                                if (attributeName.equals("id")) {
                                    adinfo.adId = xpp.getAttributeValue(i);
                                }
                            }
                        } else if (sTag.equals("Creative")) {
                            creativeinfo = new CreativeInfo();
                            for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                String attributeName = xpp.getAttributeName(i);
                                if (attributeName.equals("sequence")) {
                                    creativeinfo.sequence = xpp.getAttributeValue(i);
                                } else if (attributeName.equals("id")) {
                                    creativeinfo.id = xpp.getAttributeValue(i);
                                }
                            }
                        } else if (sTag.equals("Linear")) {
                            for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                String attributeName = xpp.getAttributeName(i);
                                if (attributeName.equals(("skipoffset"))) {
                                    // The value is read as hours, minutes and seconds, so
                                    // "00:00:05.000" gives 5. Fractions of a second are dropped,
                                    // and a percentage is ignored. A value with fewer than two
                                    // colons, or a non-numeric field, throws and ends up in the
                                    // catch at the bottom of the method.
                                    String[] offsetParts = xpp.getAttributeValue(i).trim().split(":");
                                    // The value is split before this check but only indexed when
                                    // it is not a percentage, so a value such as "10%" leaves the
                                    // creative's skipoffset as it was.
                                    if (!xpp.getAttributeValue(i).trim().endsWith("%")) {
                                        creativeinfo.skipoffset = Integer.parseInt(offsetParts[0].trim()) * 3600
                                                + Integer.parseInt(offsetParts[1].trim()) * 60
                                                + (int) Double.parseDouble(offsetParts[2].trim());
                                    }
                                }
                            }
                        } else if (sTag.equals("Tracking")) {
                            // Only the event name is read here; the tracking URL is the element
                            // text, stored at the end tag.
                            trackingeventinfo = new TrackingEventInfo();
                            for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                String attributeName = xpp.getAttributeName(i);
                                if (attributeName.equals("event")) {
                                    trackingeventinfo.event = xpp.getAttributeValue(i);
                                }
                            }
                        } else if (sTag.equals("VideoClicks")) {
                            videoclicksinfo = new VideoClicksInfo();
                        } else if (sTag.equals("ClickTracking")) {
                            for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                String attributeName = xpp.getAttributeName(i);
                                if (attributeName.equals("id")) {
                                    videoclicksinfo.clickTrackingId = xpp.getAttributeValue(i);
                                }
                            }
                        } else if (sTag.equals("MediaFile")) {
                            // All attributes are kept as strings; onPostExecute parses width and
                            // height later to get the aspect ratio.
                            mediafileinfo = new MediaFileInfo();
                            for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                String attributeName = xpp.getAttributeName(i);
                                if (attributeName.equals("id")) {
                                    mediafileinfo.id = xpp.getAttributeValue(i);
                                } else if (attributeName.equals("delivery")) {
                                    mediafileinfo.delivery = xpp.getAttributeValue(i);
                                } else if (attributeName.equals("type")) {
                                    mediafileinfo.type = xpp.getAttributeValue(i);
                                } else if (attributeName.equals("bitrate")) {
                                    mediafileinfo.bitrate = xpp.getAttributeValue(i);
                                } else if (attributeName.equals("width")) {
                                    mediafileinfo.width = xpp.getAttributeValue(i);
                                } else if (attributeName.equals("height")) {
                                    mediafileinfo.height = xpp.getAttributeValue(i);
                                }
                            }
                        } else if (sTag.equals("AdParameters")) {
                            // The id attribute becomes the key that onPostExecute matches against
                            // clickBTN, VID, FREQ, playBTN and NATIVE.
                            adparametersinfo = new AdparametersInfo();
                            for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                String attributeName = xpp.getAttributeName(i);
                                if (attributeName.equals("id")) {
                                    adparametersinfo.key = xpp.getAttributeValue(i);
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (mPrismADPLayoutListener != null) {
                            if (xmlText != "") {
                                logSpace = "";
                                for (int i = 0; i < spaceCount; i++) {
                                    logSpace = logSpace + " ";
                                }
                                PrismADPLayout.this.onPrismADPLayoutListener("PRINT_XML", "XML: " + logSpace + "</" + tagName + ">");
                            }
                        }
                        // End tags match their names ignoring case, and each stores the most
                        // recent text, as in <AdTitle>x</AdTitle>, which sets adTitle to "x".
                        if (tagName.equalsIgnoreCase("AdSystem")) {
                            adinfo.adSystem = xmlText;
                        } else if (tagName.equalsIgnoreCase("AdTitle")) {
                            adinfo.adTitle = xmlText;
                        } else if (tagName.equalsIgnoreCase("Impression")) {
                            adinfo.impression.add(xmlText);
                        } else if (tagName.equalsIgnoreCase("Creative")) {
                            // A Creative is appended at its end tag, after its duration, tracking,
                            // clicks, media and parameters have been filled.
                            adinfo.creatives.add(creativeinfo);
                        } else if (tagName.equalsIgnoreCase("Duration")) {
                            creativeinfo.duration = xmlText;
                        } else if (tagName.equalsIgnoreCase("Tracking")) {
                            trackingeventinfo.url = xmlText;
                            // Tracking entries are kept in document order, and sendTrackEvent
                            // fires every entry whose event name matches.
                            creativeinfo.trackingEvents.add(trackingeventinfo);
                        } else if (tagName.equalsIgnoreCase("ClickThrough")) {
                            videoclicksinfo.clickThrough = xmlText;
                        } else if (tagName.equalsIgnoreCase("ClickTracking")) {
                            videoclicksinfo.trackingURL.add(xmlText);
                        } else if (tagName.equalsIgnoreCase("CustomClick")) {
                            videoclicksinfo.customClickURL.add(xmlText);
                        } else if (tagName.equalsIgnoreCase("VideoClicks")) {
                            // Attached only at the closing VideoClicks tag; without that element,
                            // onPostExecute and requestTrackEvent find videoClicksInfo unset.
                            creativeinfo.videoClicksInfo = videoclicksinfo;
                        } else if (tagName.equalsIgnoreCase("MediaFile")) {
                            mediafileinfo.url = xmlText;
                            creativeinfo.mediaFiles.add(mediafileinfo);
                        } else if (tagName.equalsIgnoreCase("MediaPoster")) {
                            creativeinfo.mediaPosterUrl = xmlText;
                        } else if (tagName.equalsIgnoreCase("AdParameters")) {
                            adparametersinfo.data = xmlText;
                            creativeinfo.adParam.add(adparametersinfo);
                        }
                        break;
                    // The text is kept in xmlText for the next end tag; a run of only spaces is
                    // treated as indentation and is not logged.
                    case XmlPullParser.TEXT:
                        xmlText = xpp.getText();
                        if (xmlText != "") {
                            String tmpWhiteSpace = xmlText.replace(" ", "");
                            if (tmpWhiteSpace.length() == 0) {
                                spaceCount = xmlText.length();
                                break;
                            } else {
                                logSpace = "";
                                for (int i = 0; i < spaceCount; i++) {
                                    logSpace = logSpace + " ";
                                }
                                PrismADPLayout.this.onPrismADPLayoutListener("PRINT_XML", "XML: " + logSpace + "  " + xmlText);
                            }
                        }
                        break;
                }
                // Each pass of the loop handles one event; the loop ends at END_DOCUMENT.
                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            adinfo = null;
            PrismADPLayout.this.onPrismADPLayoutListener("REQ_ERROR", "XML Parsing error");
        }
        return adinfo;
    }

    public final void onDestroyTimer() {
        // Cancels and clears both timers and both tasks; a second call finds them null and does
        // nothing.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        if (vdTimer != null) {
            vdTimer.cancel();
            vdTimer.purge();
            vdTimer = null;
        }
        if (vdTask != null) {
            vdTask.cancel();
            vdTask = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    // 1초마다 Task
    public final void chkTimeLoop() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                // Before the player knows the duration, getDuration is not positive and the tick
                // does nothing.
                int total = videoview.getDuration();
                if (total > 0) {
                    int now = videoview.getCurrentPosition();
                    // Thresholds in ms; a 30000 ms ad gives 7500, 15000 and 22500.
                    int midPoint = (int) (total * 0.5);
                    int firstQuartile = (int) (total * 0.25);
                    int thirdQuartile = (int) (total * 0.75);
                    // Whole seconds by integer division, so 12999 ms gives 12.
                    current_sec = (now == 0 ? 0 : now / 1000);
                    // prevTime is only updated from positive positions, so a position stuck at 0
                    // never matches here; a position frozen at, say, 4200 ms adds one per tick.
                    if (prevTime == now) { // 광고 재생 멈춤
                        onPrismADPLayoutListener("LOG", "[ PRISM ] 광고 재생 지연(버퍼링) 체크 ");
                        delayTime++;
                        onPrismADPLayoutListener("LOG", "[ PRISM ] prevTime = " + prevTime + " ::: now = " + now + " /// delayTime = " + delayTime);
                        // Fires exactly when the count reaches bufferingCount; onForceStopHandler
                        // cancels the timer, so no further ticks follow, and with a count of 0 or
                        // less this path never triggers.
                        if (delayTime == bufferingCount) {
                            onPrismADPLayoutListener("LOG", "[ PRISM ] 광고 재생 지연(버퍼링)으로 인한 광고점프");
                            onForceStopHandler("VIDEO_ERROR");
                            return;
                        }
                    } else {
                        delayTime = 0;
                    }
                    // The buttons appear only once the position is positive, that is, once frames
                    // are really playing.
                    if (now > 0) {
                        prevTime = now;
                        if (layout_skip != null) {
                            layout_skip.setVisibility(View.VISIBLE);
                        }
                        if (layout_click != null) {
                            layout_click.setVisibility(View.VISIBLE);
                        }
                        if (skipTimeFlag.equals(false) && layout_skip != null) {
                            // With mSkipoffset 5, the text shows 2 remaining at second 3, and at
                            // second 5 the button becomes clickable; an offset of 0 enables it on
                            // the first positive tick.
                            if (mSkipoffset - current_sec <= 0) {
                                onPrismADPLayoutListener("LOG", "[ PRISM ] SKIP 버튼 활성화");
                                skipTimeFlag = true;
                                String s = "SKIP";
                                // An empty or null skip label falls back to "SKIP".
                                if (!TextUtils.isEmpty(mSkipText)) {
                                    s = mSkipText;
                                }

                                tv_duration.setText(s);
                                tv_duration.setEnabled(true);
                                tv_duration.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        forceStop();
                                    }
                                });

                            } else {
                                tv_duration.setEnabled(false);
                                // A built-in message is used when no durationText was given;
                                // otherwise the remaining seconds fill the host's format string.
                                String s = (mSkipoffset - current_sec) + "초 후에 광고를 건너뛸 수 있습니다";
                                if (!TextUtils.isEmpty(mDurationText)) {
                                    s = String.format(mDurationText, mSkipoffset - current_sec);
                                }
                                tv_duration.setText(s);
                            }
                        }
                    } else {
                        // At position 0 the skip view is hidden again.
                        if (layout_skip != null) {
                            layout_skip.setVisibility(View.INVISIBLE);
                        }
                    }
                    // The else-if chain sends at most one quartile per tick, so a jump from 0 to
                    // 16000 ms of a 30000 ms ad sends firstQuartile on one tick and midpoint on
                    // the next.
                    if (!mAdPlayFinish) {
                        if (now >= firstQuartile && firstQ == false) {
                            firstQ = true;
                            requestTrackEvent("firstQuartile");
                        } else if (now >= midPoint && midQ == false) {
                            midQ = true;
                            requestTrackEvent("midpoint");
                        } else if (now >= thirdQuartile && thirdQ == false) {
                            thirdQ = true;
                            requestTrackEvent("thirdQuartile");
                        }
                        // Position is in ms, so start is sent on the first tick with more than 1
                        // ms played.
                        if (now > 1 && sendedStart == false) {
                            sendedStart = true;
                            PrismADPLayout.this.onPrismADPLayoutListener("START_AD", "");
                            requestTrackEvent("start");
                        }
                        // sec15Q and sendTrack_viewed15 together keep viewed15 to a single send at
                        // 15000 ms or later.
                        if (now >= 15000 && sec15Q == false) {
                            sec15Q = true;
                            if (!adType.equals("native")) {
                                if (!sendTrack_viewed15) {
                                    requestTrackEvent("viewed15");
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    // 재생 요청 후 일정 시간이 지나도 재생되지 않으면 광고 종료
    void chkDelayVOD() {
        // The timer is cancelled first so this check runs once, whatever its period.
        vdTimer.cancel();
        vdTimer.purge();
        // Any state other than playing at that moment, including paused, counts as a failed start
        // and ends the ad with VIDEO_ERROR.
        if (!videoview.isPlaying()) {
            onPrismADPLayoutListener("LOG", ">[ PRISM ] chkDelayVOD() : 광고재생이 지연되어 광고점프");
            onForceStopHandler("VIDEO_ERROR");
        }
    }

    public final void forceStop() {
        try {
            // close is sent before endingAD so the time parameter still holds the second of the
            // skip; any exception, for example with no ad loaded, is swallowed and nothing is
            // reported.
            requestTrackEvent("close");
            String skipTime = String.valueOf(current_sec);

            // The second travels as a string and onPrismADPLayoutListener parses it back for
            // onAdSkipped.
            onPrismADPLayoutListener("VIDEO_SKIP", skipTime);
            endingAD();
        } catch (Exception e) {
        }
    }

    public final void endingAD() {
        // Shared end path for completion and skip: it stops the timers, marks the ad finished and
        // stops the player only if it is still playing.
        onDestroyTimer();
        mAdPlayFinish = true;
        if (videoview != null) {
            if (videoview.isPlaying()) {
                videoview.stopPlayback();
            }
        }
        if (layout_skip != null) {
            layout_skip.setVisibility(View.GONE);
        }
        if (layout_click != null) {
            layout_click.setVisibility(View.GONE);
        }

        // With mPlayFinishShowPoster set, the host gets no VIDEO_COMPLETE, and a poster click
        // replays the ad with start tracking again but no quartiles.
        if (!mPlayFinishShowPoster) {
            PrismADPLayout.this.onPrismADPLayoutListener("VIDEO_COMPLETE", "");
        } else {
            mPosterLayout.setVisibility(View.VISIBLE);
        }
    }

    // 플레이어 에러 발생 시 강제 종료처리
    public final void onForceStopHandler(String _msg) {
        // Unlike endingAD, it stops playback without checking isPlaying, never shows the poster
        // and reports the given event, such as VIDEO_ERROR, instead of VIDEO_COMPLETE.
        onDestroyTimer();
        mAdPlayFinish = true;
        if (videoview != null) {
            videoview.stopPlayback();
        }
        if (layout_skip != null) {
            layout_skip.setVisibility(View.GONE);
        }
        if (layout_click != null) {
            layout_click.setVisibility(View.GONE);
        }
        onPrismADPLayoutListener(_msg, "");
    }

    // start, firstQuartile, midpoint, thirdQuartile, complete 트래킹 호출
    private void sendTrackEvent(ArrayList<TrackingEventInfo> item, String _eType) {
        // Matches event names exactly and sends every matching entry, so two start entries produce
        // two requests.
        for (TrackingEventInfo info : item) {
            if (info.event.equals(_eType)) {
                SendTracking st = new SendTracking();
                st.mListener = new SendTracking.SendTrackingListener() {

                    @Override
                    public void onLog(String logMsg) {
                        PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] " + logMsg);
                    }
                };
                String userId = getKey("VID");
                // The stored VID is appended with "&", which assumes the URL already has a query;
                // a URL ending in "?e=1" becomes "?e=1&vid=" followed by the value, or ending in
                // "vid=" when none is stored.
                String url = info.url + "&vid=" + userId;
                if (info.event.equals("close")) {
                    // For close, the skip second goes before vid, so a skip at second 7 adds
                    // "&time=7&vid=".
                    url = info.url + "&time=" + current_sec + "&vid=" + userId;
                }
                // Each request gets its own SendTracking, whose log messages come back as LOG
                // events.
                st.execute(url, "trackingEvent: " + info.event);

            }
        }
    }

    // ClickTracking, Custom 트래킹 호출
    private void sendClickTracking(ArrayList<String> item, String _eType) {
        // Sends every URL in the list after trimming; _eType only labels the log line.
        for (String info : item) {
            SendTracking st = new SendTracking();
            st.mListener = new SendTracking.SendTrackingListener() {

                @Override
                public void onLog(String logMsg) {
                    PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] " + logMsg);
                }
            };
            String userId = getKey("VID");
            String url = info.trim() + "&vid=" + userId;
            st.execute(url, "trackingEvent: " + _eType + " //  url = " + info.trim());
        }
    }

    final class DownloadImageTask extends AsyncTask<String, Object, Bitmap> {
        private ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            InputStream in = null;
            try {
                in = new java.net.URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread; a null result clears the image in the target view.
            bmImage.setImageBitmap(result);
        }
    }

    public final class AdRequestTask extends AsyncTask<String, Object, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // params[0] is the ad tag URL; the stored VID and freq values are appended when
            // present, so a tag ending in "?a=1" becomes "?a=1&vid=V&freq=3".
            String temp, response = "";
            String userId = getKey("VID");

            String freq = getKey("freq");
            onPrismADPLayoutListener("LOG", "[ PRISM ] getKey(VID) :" + userId);
            onPrismADPLayoutListener("LOG", "[ PRISM ] getKey(freq) :" + freq);
            String adTag = params[0];

            if (userId != null && userId != "") {
                adTag += "&vid=" + userId;
            }
            if (freq != null && freq != "") {
                adTag += "&freq=" + freq;
            }

            HttpURLConnection con = null;
            try {
                URL url = new URL(adTag);
                onPrismADPLayoutListener("LOG", "[ PRISM ] adTag :" + url);
                con = (HttpURLConnection) url.openConnection();
                // Three-second connect and read limits; a timeout lands in the catch and leaves
                // the response empty.
                con.setConnectTimeout(3000);
                con.setReadTimeout(3000);
                con.setRequestMethod("GET");
                con.connect();
                // Any status other than 200 leaves the response empty, so nothing is parsed and
                // mAdInfo keeps its previous value.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {//連線結果 : 成功
                    Map<String, List<String>> map = con.getHeaderFields();
                    for (String key : map.keySet()) {
                        List<String> list = map.get(key);
                        StringBuffer logString = new StringBuffer();
                        for (int i = 0; i < list.size(); i++) {
                            logString.append(";" + list.get(i));
                        }
                        // Each header's values are joined with ";" and the leading one removed;
                        // the status line appears under a null key.
                        PrismADPLayout.this.onPrismADPLayoutListener("PRINT_XML", "## HTTP Header ## " + key + "=" + logString.toString().substring(1));
                    }
                    InputStream stream = con.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    while ((temp = reader.readLine()) != null) // 읽을 수 있을 때 까지 반복
                    {
                        // Lines are joined without separators, which leaves the XML parseable
                        // because line breaks between tags are only whitespace.
                        response += temp;
                    }
                    reader.close();
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            if (!TextUtils.isEmpty(response)) {
                // Parsing happens here on the worker thread, so mAdInfo is ready before
                // onPostExecute runs.
                mAdInfo = parseXml(response);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread; creativeView and the impressions go out before any media
            // check, so they are sent even when playback later fails.
            super.onPostExecute(result);
            PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] XML 로드완료 후 데이터 참조 및 광고 실행 :  mAdInfo= " + mAdInfo);
            if (mAdInfo != null) {
                requestTrackEvent("creativeView");
                try {
                    // Impression Log
                    ArrayList<String> imp = mAdInfo.impression;
                    for (String url : imp) {
                        SendTracking st = new SendTracking();
                        st.mListener = new SendTracking.SendTrackingListener() {

                            @Override
                            public void onLog(String logMsg) {
                                PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] " + logMsg);
                            }
                        };
                        String userId = getKey("VID");
                        // Every Impression URL is trimmed and gets the stored VID appended.
                        st.execute(url.trim() + "&vid=" + userId, "impression");
                    }
                    PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] init mSkipoffset= " + mSkipoffset);
                    // The host's value wins; without one, the first creative's offset is used, or
                    // 5 seconds when the XML gave none.
                    if (mSkipoffset == -1) {
                        if (mAdInfo.creatives.get(0).skipoffset != null) {
                            mSkipoffset = mAdInfo.creatives.get(0).skipoffset;
                        } else {
                            mSkipoffset = 5;
                        }
                    }
                    PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] current mSkipoffset = " + mSkipoffset);
                    PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] ============== adParams : start ==================");
                    for (AdparametersInfo adparams : mAdInfo.creatives.get(0).adParam) {
                        // Keys match exactly, and an AdParameters element without an id leaves the
                        // key null, so the comparison throws into the outer catch and ends in
                        // REQ_ERROR.
                        if (adparams.key.equals("clickBTN")) {

                            // clickBTN builds a 40 dp image button at the bottom-left with 12 dp
                            // margins, loads its image from the parameter text and keeps it hidden
                            // until playback shows it.
                            ImageView img = new ImageView(mContext);
                            img.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    // A click sends the ClickTracking URLs and reports VIDEO_CLICK
                                    // with the current second.
                                    adClicked = true;
                                    requestTrackEvent("ClickTracking");
                                    onPrismADPLayoutListener("VIDEO_CLICK", String.valueOf(current_sec));
                                }
                            });

                            LayoutParams params = new LayoutParams(getDpToPixel(40), getDpToPixel(40));
                            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                            params.leftMargin = getDpToPixel(12);
                            params.bottomMargin = getDpToPixel(12);

                            mOverlayLayout.addView(img, params);
                            layout_click = img;
                            layout_click.setVisibility(View.GONE);
                            new DownloadImageTask(img).execute(adparams.data);
                        } else if (adparams.key.equals("VID")) {
                            String userValue = getKey("VID");
                            // The VID from the ad is stored only when none is saved yet, so an
                            // existing value is kept.
                            if (userValue.equals(null) || userValue.equals("")) {
                                SharedPreferences sp = mContext.getSharedPreferences("tv.pandora.prismadp", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("VID", adparams.data);
                                editor.commit();
                            }
                            PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] >>getKey==" + adparams.key);
                            PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] >>getData==" + adparams.data);
                        } else if (adparams.key.equals("FREQ")) {
                            // FREQ always overwrites the stored value, saved under "freq", which
                            // the next AdRequestTask appends to the tag.
                            SharedPreferences sp = mContext.getSharedPreferences("tv.pandora.prismadp", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("freq", adparams.data);
                            editor.commit();
                            PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] >>getKey==" + adparams.key);
                            PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] >>getData==" + adparams.data);
                        } else if (adparams.key.equals("playBTN")) {
                            // playBTN supplies the image for the poster's play button.
                            new DownloadImageTask(mPosterPlayImageView).execute(adparams.data);
                        } else if (adparams.key.equals("NATIVE")) {
                            // NATIVE passes the parameter text on as REQ_NATIVE, which only checks
                            // that it parses as JSON.
                            PrismADPLayout.this.onPrismADPLayoutListener("REQ_NATIVE", adparams.data);
                            PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] >>getKey==" + adparams.key);
                            PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] >>getData==" + adparams.data);

                        }
                    }
                    PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] ============== adParams : end ==================");

                    ArrayList<MediaFileInfo> mediaFiles = mAdInfo.creatives.get(0).mediaFiles;
                    // Requires a VideoClicks element in the first creative; without one this
                    // dereference throws into the outer catch and playback never starts.
                    adClickURL = mAdInfo.creatives.get(0).videoClicksInfo.clickThrough; // 광고
                    // 클릭시
                    // 링크URL
                    if (mediaFiles != null && mediaFiles.size() > 0) {
                        MediaFileInfo mediaInfo = mediaFiles.get(0);
                        // A missing or non-numeric width or height throws here and is ignored,
                        // leaving the ratio and overlay height unchanged.
                        try {
                            int w = Integer.parseInt(mediaInfo.width);
                            int h = Integer.parseInt(mediaInfo.height);
                            // A zero dimension falls back to 640 or 360, so "0"x"0" gives a ratio
                            // of 1.7777778.
                            if (w == 0) {
                                w = 640;
                            }
                            if (h == 0) {
                                h = 360;
                            }
                            // With a 1920x1080 file and a 1080-pixel-wide screen, the overlay
                            // height becomes 1080 / 1.7777778, truncated to 607.
                            mVideoRatio = (float) w / (float) h;
                            int desireWidth = getResources().getDisplayMetrics().widthPixels;
                            int desireHeight = (int) (desireWidth / mVideoRatio);
                            FrameLayout.LayoutParams params = (LayoutParams) mOverlayLayout.getLayoutParams();
                            params.height = desireHeight;
                            mOverlayLayout.setLayoutParams(params);
                        } catch (Exception e) {
                        }

                        // Poster 이미지 영역 설정
                        String url = mAdInfo.creatives.get(0).mediaPosterUrl;
                        // The poster image is loaded whether or not autoplay is on, so it is ready
                        // when the ad finishes.
                        new DownloadImageTask(mPosterImageView).execute(url);

                        // 자동 재생 또는 poster 표시
                        if (mAutoPlay) {
                            pauseFlag = false;
                            adClicked = false;
                            if (mAdInfo != null) {
                                mPosterLayout.setVisibility(View.GONE);
                                String url1 = mAdInfo.creatives.get(0).mediaFiles.get(0).url;
                                videoview.setBackgroundResource(0);
                                videoview.setVideoURI(Uri.parse(url1));
                                videoview.requestFocus();
                                videoview.start();

                                // 일정 시간 후 재생 시작 여부 확인
                                vdTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        ((Activity) mContext).runOnUiThread(new Runnable() {
                                            public void run() {
                                                chkDelayVOD();
                                            }
                                        });
                                    }
                                };
                                vdTimer = new Timer();
                                onPrismADPLayoutListener("LOG", "[ PRISM ] vdDelayTime = " + vdDelayTime);
                                vdTimer.schedule(vdTask, vdDelayTime, vdDelayTime);
                                onPrismADPLayoutListener("LOG", "[ PRISM ] mediaURL = " + url1);
                            }
                        } else {
                            mPosterLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A creative with no media files is reported as a request failure instead
                        // of NO_AD.
                        PrismADPLayout.this.onPrismADPLayoutListener("REQ_ERROR", "MediaFiles error");
                    }
                } catch (Exception e) {
                    // Any exception while applying the ad, such as a missing creative, is reported
                    // as a single REQ_ERROR.
                    PrismADPLayout.this.onPrismADPLayoutListener("REQ_ERROR", " XML-data-processing Error");
                }
            } else {
                // Reached when the request failed, returned nothing or did not parse.
                PrismADPLayout.this.onPrismADPLayoutListener("NO_AD", "");
            }
        }
    }

    final void requestTrackEvent(String eType) {
        PrismADPLayout.this.onPrismADPLayoutListener("LOG", "[ PRISM ] eType =  " + eType);
        // ClickTracking uses the VideoClicks tracking URLs, viewed15 uses the CustomClick URLs,
        // and every other name is matched against the creative's Tracking events.
        if (eType.equals("ClickTracking")) {
            ArrayList<String> trackingEvents = mAdInfo.creatives.get(0).videoClicksInfo.trackingURL;
            if (trackingEvents != null) {
                sendClickTracking(trackingEvents, eType);
            }
        } else if (eType.equals("viewed15")) {
            ArrayList<String> trackingEvents = mAdInfo.creatives.get(0).videoClicksInfo.customClickURL;
            if (trackingEvents != null) {
                // The viewed15 flag is set before sending, so both the 15-second tick and
                // completion see it as sent.
                sendTrack_viewed15 = true;
                sendClickTracking(trackingEvents, eType);
            }
        } else {
            ArrayList<TrackingEventInfo> trackingEvents = mAdInfo.creatives.get(0).trackingEvents;
            if (trackingEvents != null) {
                sendTrackEvent(trackingEvents, eType);
            }
        }
    }

    final String getKey(String key) {
        SharedPreferences sp = mContext.getSharedPreferences("tv.pandora.prismadp", Context.MODE_PRIVATE);
        // Returns "" when the key was never stored, which the callers treat as no value.
        return sp.getString(key, "");
    }

    private int getDpToPixel(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel; 5 dp at density 1.5 gives 7.5
        // + 0.5 = 8.
        int pixel = (int) (dp * density + 0.5);
        return pixel;
    }

    /**
     * Host callbacks; onPrismADPLayoutListener maps each internal event string to one of these
     * methods.
     */
    public interface PrismADPLayoutListener {
        // Log 이벤트
        public void onLog(String msg);

        // XML Log
        public void onPrintXML(String msg);

        // 광고 재생 완료
        public void onAdCompletion();

        // 광고 client click
        public void onAdClicked();

        // 광고 스킵함 - 스킵된 시간
        public void onAdSkipped(int skipTime);

        // 광고 No Adtag URL, Error
        public void onAdNo();

        // 광고 요청 오류
        public void onAdRequestFail(String msg);

        // 광고 비디오 로드 에러
        public void onAdVideoLoadError();

        // 광고 비디오 로드 완료
        public void onAdPrepared();

        // 광고 비디오 재생시작
        public void onAdStart();
    }

    public void onPrismADPLayoutListener(String Events, String msg) {
        // With no listener set, every event, including errors, is dropped; unknown event strings
        // are ignored.
        if (mPrismADPLayoutListener != null) {
            switch (Events) {
                case "LOG":
                    // LOG and PRINT_XML also arrive from the worker thread during the request and
                    // parsing, so these two callbacks may run off the UI thread.
                    mPrismADPLayoutListener.onLog(msg);
                    break;
                case "PRINT_XML":
                    mPrismADPLayoutListener.onPrintXML(msg);
                    break;
                case "VIDEO_COMPLETE":
                    mPrismADPLayoutListener.onAdCompletion();
                    break;
                case "START_AD":
                    mPrismADPLayoutListener.onAdStart();
                    break;
                case "VIDEO_SKIP": {
                    // msg must hold an integer string; forceStop passes current_sec, so a skip at
                    // second 7 reports 7.
                    int skipTime = Integer.parseInt(msg);
                    mPrismADPLayoutListener.onAdSkipped(skipTime);
                    break;
                }
                case "VIDEO_CLICK": {
                    // onAdClicked takes no argument, so the parsed second is not passed to the
                    // host.
                    int showTime = Integer.parseInt(msg);
                    mPrismADPLayoutListener.onAdClicked();
                    break;
                }
                case "NO_AD":
                    mPrismADPLayoutListener.onAdNo();
                    break;
                case "REQ_ERROR":
                    mPrismADPLayoutListener.onAdRequestFail(msg);
                    break;
                case "VIDEO_ERROR":
                    mPrismADPLayoutListener.onAdVideoLoadError();
                    break;
                case "VIDEO_PREPARED":
                    mPrismADPLayoutListener.onAdPrepared();
                    break;
                case "REQ_NATIVE":
                    // REQ_NATIVE reaches no host callback; it only logs the data and logs a second
                    // line when the text is not valid JSON.
                    onPrismADPLayoutListener("LOG", "[ PRISM ] REQ_NATIVE DATA -- msg =" + msg);
                    try {
                        new JSONObject(msg);
                    } catch (Exception e) {
                        onPrismADPLayoutListener("LOG", "[ PRISM ] ERROR REQ_NATIVE DATA");
                    }
                    break;
            }
        }
    }

    /**
     * Assigned by the host; all events go through it, and while it is null none are delivered.
     */
    public PrismADPLayoutListener mPrismADPLayoutListener;
}
