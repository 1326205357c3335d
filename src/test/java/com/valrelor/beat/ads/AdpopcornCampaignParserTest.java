package com.valrelor.beat.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.igaworks.adpopcorn.cores.CoreSettings;
import com.igaworks.adpopcorn.cores.parser.CampaignParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Of the other ad/reward SDKs only the Adpopcorn campaign parser is in the source; the
 * Facebook, IMA, YouTube and Tnk SDKs need their services and a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AdpopcornCampaignParserTest {

    @Test
    public void campaignsOnlyFromASuccessfulReply() {
        String ok = "{\"Result\":true,\"ResultCode\":1,\"IsTest\":true,\"Campaigns\":["
                + "{\"Key\":\"k1\",\"Title\":\"Install\",\"Badge\":2,\"Items\":[{\"Name\":\"Heart\",\"Quantity\":\"5\"}]},"
                + "{\"Key\":\"k2\",\"Title\":\"Watch\",\"CSType\":{\"Code\":3,\"Source\":\"web\"}}]}";
        CoreSettings.isTestDevice = false;
        assertEquals(2, CampaignParser.parseCampaigns(ok).size());
        assertTrue(CoreSettings.isTestDevice);
        assertTrue(CampaignParser.parseResult(ok));
        assertEquals(1, CampaignParser.parseResultCode(ok));

        assertNull(CampaignParser.parseCampaigns("{\"Result\":false,\"IsTest\":false,\"Campaigns\":[{\"Key\":\"k\"}]}"));
        assertFalse(CoreSettings.isTestDevice);
        assertNull(CampaignParser.parseCampaigns("{\"Result\":true,\"Campaigns\":[]}"));
        assertEquals(1, CampaignParser.parseCampaigns("{\"Result\":true,\"Campaigns\":[{\"Key\":\"k\",\"Items\":[]}]}").size());
        // one broken campaign drops the whole list
        assertNull(CampaignParser.parseCampaigns("{\"Result\":true,\"Campaigns\":[{\"Key\":\"k\",\"Badge\":\"many\"}]}"));
        assertNull(CampaignParser.parseCampaigns(""));
        assertFalse(CampaignParser.parseResult("not json"));
        assertEquals(0, CampaignParser.parseResultCode("{}"));
    }
}
