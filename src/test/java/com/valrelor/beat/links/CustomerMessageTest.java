package com.valrelor.beat.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.LandingActivity;
import com.valrelor.beat.api.services.CustomerMessageService;
import com.valrelor.beat.net.SignedIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The support link opens the message form; a sent message closes it, an empty one is refused. */
@RunWith(RobolectricTestRunner.class)
public class CustomerMessageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void supportLinkSendsTheMessageAndCloses() throws Exception {
        SignedIn.as("mina@example.com", "secret1");
        Intent intent = LandingActivity.getLandingIntent(RuntimeEnvironment.getApplication(), Uri.parse("bpc://landing?type=support"));
        final FragmentActivity landing = (FragmentActivity) Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
        final Fragment[] form = new Fragment[1];
        TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() {
                return form[0] = landing.getSupportFragmentManager().findFragmentByTag("customer_message");
            }
        }, 5000);
        assertNotNull("no support form", form[0]);
        View view = form[0].getView();
        assertEquals("mina@example.com", ((EditText) view.findViewById(R.id.edit_email)).getText().toString());
        ((EditText) view.findViewById(R.id.edit_message)).setText("The player stops after one track.");
        view.findViewById(R.id.btn_send).performClick();
        assertTrue("the landing stays after the message was sent", TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return landing.isFinishing(); }
        }, 10000));

        CustomerMessageService service = new CustomerMessageService(BeatApp.getInstance());
        assertFalse(service.send("mina@example.com", "default", " ", null).get(10, TimeUnit.SECONDS));
    }
}
