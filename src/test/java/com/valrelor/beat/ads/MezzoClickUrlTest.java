package com.valrelor.beat.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.dorretec.android.bean.AdverTiseInfoBean;
import com.dorretec.android.view.AdView;
import com.dorretec.android.view.ShareUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Mezzo SDK builds its click report URL from the ad fields and the device; the banner and
 * video views and the Mezzo ad server need a device and that server.
 */
@RunWith(RobolectricTestRunner.class)
public class MezzoClickUrlTest {

    /** The app with only the Play services version tag that the manifest merger adds from play-services-basement. */
    private static Application withPlayServicesMeta() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putInt("com.google.android.gms.version", app.getResources().getInteger(com.valrelor.beat.R.integer.google_play_services_version));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        return app;
    }

    @Test
    public void clickUrlCarriesTheAdAndTheDevice() {
        Application app = withPlayServicesMeta();

        assertEquals("", ShareUtil.getClickRandURL(app, "app1", "w2", null, "video"));
        AdverTiseInfoBean ad = new AdverTiseInfoBean();
        ad.adsno = "501";
        ad.imgno = "7";
        ad.house = "N";
        String url = ShareUtil.getClickRandURL(app, "app1", "w2", ad, "video");
        assertTrue(url, url.startsWith(ShareUtil.Domain + "/click.mezzo/app1w2?ads_no=501&img_no=7&house=N&m_id="));
        assertTrue(url, url.contains("&m_model=") && url.contains("&m_at=video"));
        assertEquals(url.substring(0, url.indexOf("&m_at=")),
                ShareUtil.getClickRandURL2(app, "app1", "w2", "501", "7", "N", "video").substring(0, url.indexOf("&m_at=")));
    }

    /** A banner inflated in an app whose manifest names no Mezzo window ID or GPS use still builds. */
    @Test
    public void bannerWithoutItsManifestEntriesBuilds() {
        Application app = withPlayServicesMeta();

        new AdView(app, Robolectric.buildAttributeSet().build());
    }
}
