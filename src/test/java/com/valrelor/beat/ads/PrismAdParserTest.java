package com.valrelor.beat.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.valrelor.beat.BeatApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import tv.pandora.prismadp_lib.PrismADPLayout;
import tv.pandora.prismadp_lib.data.AdInfo;
import tv.pandora.prismadp_lib.data.CreativeInfo;

/**
 * The Prism SDK reads a VAST answer into its ad data (the video view and the Prism ad server
 * are out of reach here); a broken answer is reported to the layout's listener as a request failure.
 */
@RunWith(RobolectricTestRunner.class)
public class PrismAdParserTest {

    private static final String VAST = "<VAST version=\"3.0\"><Ad id=\"p-77\"><InLine>"
            + "<AdSystem>prism</AdSystem><AdTitle>Coffee</AdTitle>"
            + "<Impression>http://ads.example/imp1</Impression><Impression>http://ads.example/imp2</Impression>"
            + "<Creatives><Creative sequence=\"1\" id=\"c1\"><Linear skipoffset=\"00:00:05\"><Duration>00:00:20</Duration>"
            + "<TrackingEvents><Tracking event=\"start\">http://ads.example/start</Tracking>"
            + "<Tracking event=\"complete\">http://ads.example/end</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>http://shop.example/</ClickThrough><ClickTracking id=\"k\">http://ads.example/click</ClickTracking></VideoClicks>"
            + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">http://cdn.example/p.mp4</MediaFile></MediaFiles>"
            + "</Linear></Creative></Creatives></InLine></Ad></VAST>";

    @Test
    public void readsTheVastAnswerAndReportsABrokenOne() throws Exception {
        PrismADPLayout layout = new PrismADPLayout(BeatApp.getInstance());
        final String[] failure = new String[1];
        layout.mPrismADPLayoutListener = new PrismADPLayout.PrismADPLayoutListener() {
            @Override public void onLog(String msg) { }
            @Override public void onPrintXML(String msg) { }
            @Override public void onAdCompletion() { }
            @Override public void onAdClicked() { }
            @Override public void onAdSkipped(int skipTime) { }
            @Override public void onAdNo() { }
            @Override public void onAdRequestFail(String msg) { failure[0] = msg; }
            @Override public void onAdVideoLoadError() { }
            @Override public void onAdPrepared() { }
            @Override public void onAdStart() { }
        };
        Method parse = PrismADPLayout.class.getDeclaredMethod("parseXml", String.class);
        parse.setAccessible(true);

        AdInfo ad = (AdInfo) parse.invoke(layout, VAST);
        assertEquals("p-77", ad.adId);
        assertEquals("Coffee", ad.adTitle);
        assertEquals(2, ad.impression.size());
        CreativeInfo creative = ad.creatives.get(0);
        assertEquals("00:00:20", creative.duration);
        assertEquals(Integer.valueOf(5), creative.skipoffset);
        assertEquals(2, creative.trackingEvents.size());
        assertEquals("http://shop.example/", creative.videoClicksInfo.clickThrough);
        assertEquals("http://ads.example/click", creative.videoClicksInfo.trackingURL.get(0));
        assertEquals("http://cdn.example/p.mp4", creative.mediaFiles.get(0).url);
        assertNull(failure[0]);

        assertNull(parse.invoke(layout, "<VAST><Ad id=\"1\"><InLine><Creatives><Creative><Linear skipoffset=\"5\">"));
        assertEquals("XML Parsing error", failure[0]);
    }

    @Test
    public void readsASkipOffsetWithMinutesAndMilliseconds() throws Exception {
        Method parse = PrismADPLayout.class.getDeclaredMethod("parseXml", String.class);
        parse.setAccessible(true);
        AdInfo ad = (AdInfo) parse.invoke(new PrismADPLayout(BeatApp.getInstance()), VAST.replace("00:00:05\"", "00:01:05.000\""));
        assertEquals(Integer.valueOf(65), ad.creatives.get(0).skipoffset);
    }

    @Test
    public void anAdKeepsItsCreativesThroughAParcel() throws Exception {
        Method parse = PrismADPLayout.class.getDeclaredMethod("parseXml", String.class);
        parse.setAccessible(true);
        Parcel parcel = Parcel.obtain();
        ((AdInfo) parse.invoke(new PrismADPLayout(BeatApp.getInstance()), VAST)).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AdInfo ad = new AdInfo();
        ad.readFromParcel(parcel);
        parcel.recycle();
        assertEquals("p-77", ad.adId);
        assertEquals(1, ad.creatives.size());
        assertEquals("http://cdn.example/p.mp4", ad.creatives.get(0).mediaFiles.get(0).url);
        assertEquals("http://shop.example/", ad.creatives.get(0).videoClicksInfo.clickThrough);
    }
}
