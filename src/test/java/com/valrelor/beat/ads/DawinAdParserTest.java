package com.valrelor.beat.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.evtato.dawin.http.BKConnectionManager;
import com.evtato.dawin.http.parser.BKAdInfoParser;
import com.evtato.dawin.util.CommonUtils;
import com.evtato.dawin.util.TickerAdBuilder;
import com.evtato.dawin.views.BKVideoPlayer;
import com.sun.net.httpserver.HttpServer;
import com.valrelor.beat.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The Dawin SDK's ad XML parser, requests and video view (its ad player needs a device and the
 * Dawin ad server).
 */
@RunWith(RobolectricTestRunner.class)
public class DawinAdParserTest {

    private static final String AD = "<VAST version=\"2.0\"><Ad id=\"8812\"><InLine>"
            + "<AdSystem>dawin</AdSystem><AdTitle>Spring sale</AdTitle><Error>http://ads.example/err?c=[ERRORCODE]</Error>"
            + "<Creatives><Creative><Linear><Duration>00:00:15</Duration>"
            + "<TrackingEvents>"
            + "<Tracking event=\"start\">http://ads.example/start</Tracking>"
            + "<Tracking event=\"firstQuartile\" rt=\"4\">http://ads.example/q1</Tracking>"
            + "<Tracking event=\"midpoint\" rt=\"7\">http://ads.example/mid</Tracking>"
            + "<Tracking event=\"paytime\" rt=\"5\">http://ads.example/pay</Tracking>"
            + "<Tracking event=\"skip\">http://ads.example/skip</Tracking>"
            + "<Tracking event=\"complete\">http://ads.example/end</Tracking>"
            + "</TrackingEvents>"
            + "<VideoClicks><ClickThrough>http://shop.example/</ClickThrough><ClickTracking>http://ads.example/click</ClickTracking></VideoClicks>"
            + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">http://cdn.example/ad.mp4</MediaFile></MediaFiles>"
            + "</Linear></Creative></Creatives></InLine></Ad></VAST>";

    @Test
    public void parsesAnAdAndRefusesNoAdAndBrokenXml() {
        BKAdInfoParser ad = new BKAdInfoParser(AD);
        assertEquals("8812", ad.mBasicInfos.mAdId);
        assertEquals("Spring sale", ad.mBasicInfos.mAdTitle);
        assertEquals("00:00:15", ad.mBasicInfos.mAdDuration);
        assertEquals("http://shop.example/", ad.mBasicInfos.mVideoClickThrough);
        assertEquals("http://ads.example/click", ad.mBasicInfos.mVideoClickTracking);
        assertFalse(ad.mBasicInfos.mIsParsingProblemOccured);
        assertEquals("http://cdn.example/ad.mp4", ad.mMediaFileInfos.mMediaFileUrl);
        assertEquals("http://ads.example/start", ad.mTrackingInfos.mStartTag);
        assertEquals("http://ads.example/end", ad.mTrackingInfos.mEndTag);
        assertEquals("http://ads.example/skip", ad.mTrackingInfos.mSkipTag);
        assertEquals(4000, ad.mTrackingInfos.mQuarterTime);
        assertEquals(7000, ad.mTrackingInfos.mHalfTime);
        assertEquals(5000, ad.mTrackingInfos.mChargeTime);
        assertEquals(-1, ad.mTrackingInfos.mQuarter3Time);
        assertFalse(ad.mTrackingInfos.mIsParsingProblemOccured);

        BKAdInfoParser noAd = new BKAdInfoParser("<VAST><Ad id=\"\"></Ad></VAST>");
        assertEquals("-1", noAd.mBasicInfos.mAdId);
        assertNull(noAd.mMediaFileInfos);

        BKAdInfoParser broken = new BKAdInfoParser("<VAST><Ad id=\"1\"><InLine>");
        assertTrue(broken.mBasicInfos.mIsParsingProblemOccured);
    }

    @Test
    public void aTickerIsSizedInACommaLocale() {
        BKAdInfoParser ad = new BKAdInfoParser(AD.replace("</Linear>", "</Linear><TickerAds>"
                + "<TickerAd program=\"image\" positionNumber=\"1\" sizePercent=\"35\" startViewSec=\"2\" endViewSec=\"10\">"
                + "<StaticResource>http://cdn.example/t.png</StaticResource><TickerClickThrough>http://shop.example/t</TickerClickThrough>"
                + "<TickerClickTracking>http://ads.example/t</TickerClickTracking></TickerAd></TickerAds>"));

        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            TickerAdBuilder.Ticker ticker = new TickerAdBuilder(ad.mAddInfos.mTickerList,
                    new ArrayList<>(Collections.singletonList(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888))))
                    .build(Configuration.ORIENTATION_PORTRAIT, new CommonUtils.ScreenSize(1000, 1600));
            assertEquals(350, ticker.tickerList.get(0).getWidth(Configuration.ORIENTATION_PORTRAIT));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The raw request URI that the connection manager asks a loopback server for path with params. */
    private static String asked(String path, JSONObject params) throws Exception {
        final String[] asked = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked[0] = exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            BKConnectionManager manager = new BKConnectionManager(RuntimeEnvironment.getApplication());
            manager.sendRequest(1000, "http://127.0.0.1:" + server.getAddress().getPort() + path, params);
            return TestApp.waitFor(() -> asked[0], 10000);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aTrackingTagWithoutAQueryIsAskedWithOne() throws Exception {
        assertEquals("/start?dawin=A01", asked("/start", null));
    }

    @Test
    public void aParameterValueIsSentEncoded() throws Exception {
        assertEquals("/imp?scd=rock%20%26%20roll&dawin=A01", asked("/imp", new JSONObject().put("scd", "rock & roll")));
    }

    private static final String VIDEO = "http://cdn.example/ad.mp4";

    /** Loads VIDEO into the view and has it prepared at the given video size. */
    private static BKVideoPlayer prepared(BKVideoPlayer player, int width, int height) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(15000, 0));
        // The stand-in player throws on a call its state does not allow, as a device fails it.
        player.setOnPreparedListener(mp -> shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        player.setVideoURI(VIDEO);
        shadowOf(Looper.getMainLooper()).idle();
        player.onPrepared(new MediaPlayer() {
            @Override public int getVideoWidth() { return width; }
            @Override public int getVideoHeight() { return height; }
        });
        return player;
    }

    @Test
    public void aVideoViewWithoutAParentSizeTakesTheMeasuredSize() {
        BKVideoPlayer player = new BKVideoPlayer(RuntimeEnvironment.getApplication());
        player.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(405, View.MeasureSpec.AT_MOST));
        player.changeDimension();
        assertEquals(720, player.getMeasuredWidthAndState());
        assertEquals(405, player.getMeasuredHeightAndState());
    }

    @Test
    public void aVideoReportsItsPositionToAListenerSetBeforeIt() {
        BKVideoPlayer player = new BKVideoPlayer(RuntimeEnvironment.getApplication());
        List<Integer> times = new ArrayList<>();
        player.setPlayListener(times::add);
        shadowOf(Looper.getMainLooper()).idle();
        prepared(player, 640, 360).start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(times.isEmpty());
        player.release();
    }

    @Test
    public void aStoppedVideoIsNotStartedAgain() {
        BKVideoPlayer player = prepared(new BKVideoPlayer(RuntimeEnvironment.getApplication()), 640, 360);
        player.start();
        player.stop();
        player.start();
        assertFalse(player.isPlaying());
        player.release();
    }

    @Test
    public void aVideoAfterAResetIsSizedToItsOwnRatio() {
        BKVideoPlayer player = prepared(new BKVideoPlayer(RuntimeEnvironment.getApplication()), 640, 360);
        player.setCurrentOrientation(Configuration.ORIENTATION_PORTRAIT);
        player.setParentViewSize(Configuration.ORIENTATION_PORTRAIT, 1000, 2000);
        player.reset();
        prepared(player, 480, 480).setParentViewSize(Configuration.ORIENTATION_PORTRAIT, 1000, 2000);
        assertEquals(1000, player.getVideoSize().mHeight);
        player.release();
    }
}
