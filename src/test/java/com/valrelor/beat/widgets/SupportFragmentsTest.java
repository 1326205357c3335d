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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.AdultVerificationActivity;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.BeatOrderActivity;
import com.valrelor.beat.activities.BoughtMusicsActivity;
import com.valrelor.beat.activities.ImageCropActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** The adult gate and the profile dialog open under support 28 and get their results. */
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
        // the host also lists that start among all starts: taken off, so the wait below meets only what comes after it
        assertEquals(verify.intent, shadowOf(screen).getNextStartedActivity());
        shadowOf(screen).receiveResult(verify.intent, Activity.RESULT_OK, null);
        // onSuccess of the buy goes on with the purchase: without download points, the order page
        Intent next = TestApp.nextActivity(screen, 15000);
        assertNotNull("the verified buy went nowhere", next);
        assertEquals(BeatOrderActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The gate is made again on a turned screen, where it closes and opens the verification. */
    @Test
    public void theGateComesBackOnARecreatedScreen() throws Exception {
        SignedIn.as("mina@example.com", "secret1");
        UserService.setNeedVerification(true);
        ActivityController<BoughtMusicsActivity> screen = Robolectric.buildActivity(BoughtMusicsActivity.class).setup();
        for (int button : new int[] {R.id.btn_close_dialog, R.id.btn_verify_adult}) {
            buyShowsTheGate(screen.get());
            screen.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            AdultVerifyDialog gate = null;
            for (Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
                if (f instanceof AdultVerifyDialog) gate = (AdultVerifyDialog) f;
            }
            gate.getView().findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(gate.isAdded());
        }
        assertEquals(AdultVerificationActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theProfileRowOpensTheDialogAndAChosenPictureGoesToTheCropScreen() throws Exception {
        SignedIn.as("mina@example.com", "secret1");
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        // a 400x300 photo in four colours: red, blue over white, yellow
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                photo.setPixel(x, y, x < 200 ? (y < 150 ? Color.RED : Color.WHITE) : (y < 150 ? Color.BLUE : Color.YELLOW));
            }
        }
        File portrait = new File(BeatApp.getInstance().getCacheDir(), "portrait.png");
        try (FileOutputStream out = new FileOutputStream(portrait)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, portrait.getAbsolutePath());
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
        assertEquals(Uri.fromFile(portrait).toString(), crop.intent.getDataString());

        // Where the system's crop screen is not used, the app's own shows the photo under its frame and crops that part.
        ShadowBuild.setModel("Nexus 5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.getView().findViewById(R.id.btn_change_picture).performClick();
        album = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ImageCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        ImageCropActivity cropper = Robolectric.buildActivity(ImageCropActivity.class, crop.intent).setup().get();
        CropableImageView view = (CropableImageView) cropper.findViewById(R.id.image_crop_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RectF frame = TestApp.waitFor(view::getFaceRect, 15000);
        View screen = cropper.getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        int[] at = new int[2];
        view.getLocationInWindow(at);

        cropper.findViewById(R.id.image_crop_bottom_ok).performClick();
        assertTrue(TestApp.waitFor(cropper::isFinishing, 15000));
        Bitmap cropped = BitmapFactory.decodeFile(crop.intent.getStringExtra("image_crop_target_path"));
        assertEquals(600, cropped.getWidth());
        double toPhoto = 400.0 / view.imageBitmap.getWidth();
        for (float[] p : new float[][] {{0.25f, 0.25f}, {0.75f, 0.25f}, {0.25f, 0.75f}, {0.75f, 0.75f}}) {
            float x = frame.left + p[0] * frame.width();
            float y = frame.top + p[1] * frame.height();
            int under = photo.getPixel((int) (x * toPhoto), (int) (y * toPhoto));
            assertTrue("the frame is not on the photo", near(under, drawn.getPixel(at[0] + (int) x, at[1] + (int) y)));
            assertTrue("the crop is not what lies under the frame", near(under, cropped.getPixel((int) (p[0] * 600), (int) (p[1] * 600))));
        }
    }

    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 48;
    }
}
