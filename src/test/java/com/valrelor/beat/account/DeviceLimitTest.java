package com.valrelor.beat.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.SignUpActivity;
import com.valrelor.beat.dialogs.UnregisterDeviceDialog;

import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** A full device list offers to release a device, and the login goes through after it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLimitTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Before
    public void newProcess() {
        TestApp.signOut();
    }

    @Test
    public void releasingAnOldDeviceLetsThisOneLogIn() throws Exception {
        TestApp.useDevice("356938035643813");
        TestApp.bindPlayer();
        final SignUpActivity login = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        login.setSignUpView(false);
        ((EditText) login.findViewById(R.id.input_email)).setText("joon@example.com");
        ((EditText) login.findViewById(R.id.input_password)).setText("secret2");
        login.findViewById(R.id.beat_title_view).findViewById(R.id.title_btn_done).performClick();

        UnregisterDeviceDialog dialog = TestApp.waitFor(new Callable<UnregisterDeviceDialog>() {
            @Override public UnregisterDeviceDialog call() {
                for (Fragment f : login.getSupportFragmentManager().getFragments()) {
                    if (f instanceof UnregisterDeviceDialog && f.getView() != null) {
                        return (UnregisterDeviceDialog) f;
                    }
                }
                return null;
            }
        }, 15000);
        assertNotNull("no device list offered", dialog);
        ListView list = (ListView) dialog.getView().findViewById(R.id.lv_registered_devices);
        TextView next = (TextView) dialog.getView().findViewById(R.id.btn_continue);
        assertEquals(2, list.getAdapter().getCount());
        assertFalse("continue before a device is picked", next.isEnabled());
        // Tablet (40 days) may be released, Phone (5 days) not yet
        View tablet = list.getAdapter().getView(0, null, list);
        View phone = list.getAdapter().getView(1, null, list);
        assertEquals("Tablet", ((TextView) tablet.findViewById(R.id.txt_device_name)).getText().toString());
        assertFalse(phone.findViewById(R.id.btn_unregister_device).isEnabled());
        assertTrue(tablet.findViewById(R.id.btn_unregister_device).performClick());
        assertTrue(next.isEnabled());
        next.performClick(); // shows this device in place of the released one
        next.performClick(); // logs in again with the release

        assertEquals(Boolean.TRUE, TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return login.isFinishing(); }
        }, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("joon@example.com",
                AccountManager.get(BeatApp.getInstance()).getAccountsByType(BeatApp.ACCOUNT_TYPE)[0].name);
    }
}
