package com.valrelor.beat.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.EntranceActivity;
import com.valrelor.beat.activities.SignUpActivity;
import com.valrelor.beat.activities.SplashActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The entrance shows the server's join methods, leads with the link's source, shows an inviter. */
@RunWith(RobolectricTestRunner.class)
public class EntranceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Before
    public void newProcess() {
        TestApp.signOut();
    }

    private static EntranceActivity open(Intent intent) throws Exception {
        final EntranceActivity entrance = Robolectric.buildActivity(EntranceActivity.class, intent).setup().get();
        assertEquals(Boolean.TRUE, TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return shown(entrance, R.id.btn_start_other); }
        }, 15000));
        return entrance;
    }

    private static boolean shown(EntranceActivity entrance, int id) {
        return entrance.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void inviteLeadsWithTheServersFirstMethodAndShowsTheInviter() throws Exception {
        final EntranceActivity entrance = open(EntranceActivity.createIntentFromInvite(BeatApp.getInstance(), "1001"));
        assertTrue("e-mail leads", shown(entrance, R.id.email_button));
        assertTrue(!shown(entrance, R.id.kakao_button) && !shown(entrance, R.id.facebook_button));
        String inviter = TestApp.waitFor(new Callable<String>() {
            @Override public String call() {
                String s = ((TextView) entrance.findViewById(R.id.invitor_name)).getText().toString();
                return s.contains("Mina") ? s : null;
            }
        }, 15000);
        assertNotNull("the inviter is not shown", inviter);

        entrance.findViewById(R.id.btn_start_other).performClick();
        assertTrue(shown(entrance, R.id.kakao_button) && shown(entrance, R.id.facebook_button));
        entrance.findViewById(R.id.email_button).performClick();
        Intent next = TestApp.nextActivity(entrance, 5000);
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        // a login that ends well sends the user through the splash again
        shadowOf(entrance).receiveResult(next, Activity.RESULT_OK, new Intent());
        Intent splash = TestApp.nextActivity(entrance, 5000);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(entrance.isFinishing());
    }

    @Test
    public void snsLinkLeadsWithItsSource() throws Exception {
        EntranceActivity entrance = open(EntranceActivity.createIntentFromSnsLink(BeatApp.getInstance(), "kakao"));
        assertTrue("Kakao leads", shown(entrance, R.id.kakao_button));
        assertTrue(!shown(entrance, R.id.email_button) && !shown(entrance, R.id.facebook_button));
        assertEquals(View.GONE, entrance.findViewById(R.id.invitor_container).getVisibility());
    }
}
