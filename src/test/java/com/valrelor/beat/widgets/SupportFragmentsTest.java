package com.valrelor.beat.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.AdultVerificationActivity;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.BeatOrderActivity;
import com.valrelor.beat.activities.BoughtMusicsActivity;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.local.DeviceMediaStore;
import com.valrelor.beat.net.SignedIn;
import com.valrelor.beat.preference.ProfileSettingDialog;
import com.valrelor.beat.preference.SettingsActivity;
import com.valrelor.beat.rights.TrackBuyHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Issue 19: the adult gate and the profile dialog open under support 28 and get their results. */
@RunWith(RobolectricTestRunner.class)
public class SupportFragmentsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    private static AdultVerifyDialog buyShowsTheGate(BeatActivity screen) {
        TrackBuyHelper.buyTrack(screen, Arrays.asList("000000000000000000000000005003"));
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof AdultVerifyDialog && ((AdultVerifyDialog) f).getDialog().isShowing()) {
                return (AdultVerifyDialog) f;
            }
        }
        throw new AssertionError("no adult gate");
    }

    @Test
    public void theGateOpensVerificationAndItsResultReachesTheBuy() throws Exception {
        SignedIn.as("mina@example.com", "secret1");
        UserService.setNeedVerification(true);
        BoughtMusicsActivity screen = Robolectric.buildActivity(BoughtMusicsActivity.class).setup().get();

        AdultVerifyDialog gate = buyShowsTheGate(screen);
        gate.getView().findViewById(R.id.btn_close_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gate.isAdded());
        assertNull("a closed gate went on", shadowOf(screen).getNextStartedActivity());

        buyShowsTheGate(screen).getView().findViewById(R.id.btn_verify_adult).performClick();
        ShadowActivity.IntentForResult verify = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AdultVerificationActivity.class.getName(), verify.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(verify.intent, Activity.RESULT_OK, null);
        // onSuccess of the buy goes on with the purchase: without download points, the order page
        Intent next = TestApp.nextActivity(screen, 15000);
        assertNotNull("the verified buy went nowhere", next);
        assertEquals(BeatOrderActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theProfileRowOpensTheDialogAndAChosenPictureGoesToTheCropScreen() throws Exception {
        SignedIn.as("mina@example.com", "secret1");
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/portrait.jpg");
        Uri picked = BeatApp.getInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference profile = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content)).findPreference("settings_profile");
        assertTrue(profile.getOnPreferenceClickListener().onPreferenceClick(profile));
        shadowOf(Looper.getMainLooper()).idle();
        ProfileSettingDialog dialog = (ProfileSettingDialog) settings.getSupportFragmentManager().findFragmentByTag("tag");
        assertTrue(dialog.getDialog().isShowing());

        dialog.getView().findViewById(R.id.btn_change_picture).performClick();
        ShadowActivity.IntentForResult album = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        shadowOf(settings).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        assertNotNull("the picture went to no crop screen", crop);
        assertEquals(4, crop.requestCode);
        assertEquals("file:///sdcard/DCIM/portrait.jpg", crop.intent.getDataString());
    }
}
