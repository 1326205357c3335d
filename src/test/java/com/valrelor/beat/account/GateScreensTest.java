package com.valrelor.beat.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.AdultVerificationActivity;
import com.valrelor.beat.activities.RestrictedCountryActivity;
import com.valrelor.beat.activities.SignUpActivity;
import com.valrelor.beat.activities.UpdateAlertActivity;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.net.NetworkSession;
import com.valrelor.beat.net.Request;
import com.valrelor.beat.net.RequestDispatcher;
import com.valrelor.beat.utils.UrlResolver;
import com.valrelor.beat.widgets.BeatBackgroundView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** Restricted country, forced update, adult verification. */
@RunWith(RobolectricTestRunner.class)
public class GateScreensTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Before
    public void newProcess() {
        TestApp.signOut();
    }

    private static boolean finished(final Activity activity) throws Exception {
        return Boolean.TRUE.equals(TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return activity.isFinishing(); }
        }, 15000));
    }

    @Test
    public void restrictedCountryShowsThemesAndTakesAnInquiry() throws Exception {
        final RestrictedCountryActivity activity = Robolectric.buildActivity(RestrictedCountryActivity.class,
                RestrictedCountryActivity.createIntent(BeatApp.getInstance(), "US")).setup().get();
        final BeatBackgroundView background = (BeatBackgroundView) activity.findViewById(R.id.theme_background);
        assertEquals(Boolean.TRUE, TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return background.themes != null && background.themes.size() == 3; }
        }, 15000));
        assertTrue(((TextView) activity.findViewById(R.id.txt_restricted_this_country)).getText().toString().contains("United States"));
        EditText input = (EditText) activity.findViewById(R.id.restricted_input);
        TextView submit = (TextView) activity.findViewById(R.id.btn_restricted_submit);
        input.setText("someone@");
        assertFalse(submit.isEnabled());
        input.setText("someone@example.org");
        assertTrue(submit.isEnabled());
        submit.performClick();
        Dialog thanks = TestApp.waitFor(new Callable<Dialog>() {
            @Override public Dialog call() { return ShadowDialog.getLatestDialog(); }
        }, 15000);
        assertNotNull("the inquiry got no answer", thanks);
        thanks.findViewById(R.id.dialog_btn_neutral).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedClientVersionAsksForTheUpdate() throws Exception {
        // The stand-in takes every client version, so one answer of refusal comes from a socket here.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override public void run() {
                try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                    s.getInputStream().read(new byte[8192]);
                    out.write(("HTTP/1.1 401 Unauthorized\r\nX-Beat-Error: unsupported_client\r\n"
                            + "Content-Type: application/json\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}")
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                }
            }
        }).start();
        try {
            SignUpActivity screen = Robolectric.buildActivity(SignUpActivity.class).setup().get();
            Request request = new Request(BeatApp.getInstance());
            request.setMethod("GET");
            request.setUrl("http://127.0.0.1:" + server.getLocalPort() + "/1/users/me/");
            BeatApp.getInstance().then(RequestDispatcher.registerByMap(request), null);
            Intent next = TestApp.waitFor(new Callable<Intent>() {
                @Override public Intent call() {
                    Intent i = shadowOf(BeatApp.getInstance()).getNextStartedActivity();
                    return i != null && UpdateAlertActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
                }
            }, 15000);
            assertNotNull("no update asked", next);
            assertTrue(BeatApp.getInstance().updateRequired);
            Robolectric.buildActivity(UpdateAlertActivity.class, next).setup();
            assertNotNull(ShadowDialog.getLatestDialog());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(screen.isFinishing());
        } finally {
            server.close();
            NetworkSession.setBlocked(false);
        }
    }

    @Test
    public void adultVerificationPostsTheTokenAndReportsTheResult() throws Exception {
        TestApp.signIn("mina@example.com", "secret1");
        String token = BeatApp.getSession(BeatApp.getInstance()).token;
        for (String result : new String[] {"bpc://ident/result?success", "bpc://ident/result?cancel"}) {
            AdultVerificationActivity activity = Robolectric.buildActivity(AdultVerificationActivity.class).setup().get();
            WebView web = (WebView) activity.findViewById(R.id.adult_webview);
            String serviceUrl = new UrlResolver(activity, "idents").getAbsoluteServiceUrl("request");
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, serviceUrl);
            assertEquals(serviceUrl + "?access_token=" + token + "&platform=android", shadowOf(web).getLastLoadedUrl());
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, result);
            assertTrue(finished(activity));
            boolean accepted = result.endsWith("success");
            assertEquals(accepted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            // the refreshed user decides at last: the stand-in's identity pages verify nobody
            assertEquals(Boolean.TRUE, TestApp.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() { return UserService.needVerification(); }
            }, 15000));
        }
    }
}
