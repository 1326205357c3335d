package com.valrelor.beat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.api.services.SyncService;
import com.valrelor.beat.api.services.session.OAuthException;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.net.error.HttpException;
import com.valrelor.beat.provider.resolvers.UserResolver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Bearer-token requests, ping, and the mapping of token and HTTP errors. */
@RunWith(RobolectricTestRunner.class)
public class SessionCoreTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    private static Throwable failureOf(Future<?> future) throws Exception {
        try {
            future.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Throwable t = e;
            while (t.getCause() != null && !(t instanceof OAuthException) && !(t instanceof HttpException)) {
                t = t.getCause();
            }
            return t;
        }
        fail("the request did not fail");
        return null;
    }

    @Test
    public void loginErrorsMapToOAuthErrors() throws Exception {
        SignedIn.out();
        TestApp.useDevice("356938035643809");
        NetworkSession session = SessionBuilder.defaultBuilder().with(BeatApp.getInstance());
        Throwable wrong = failureOf(session.authenticate("mina@example.com", "not-her-password"));
        assertEquals("invalid_grant", ((OAuthException) wrong).getError());
        Throwable unknown = failureOf(session.authenticate("nobody@example.com", "x"));
        assertEquals("user_not_found", ((OAuthException) unknown).getError());
    }

    @Test
    public void bearerTokenIsSentAndA401SignsTheUserOut() throws Exception {
        SignedIn.as("mina@example.com", "secret1");
        NetworkSession session = BeatApp.getSession(BeatApp.getInstance());
        Map<String, Object> ping = session.ping().get(10, TimeUnit.SECONDS);
        assertNotNull(ping);
        Map<String, Object> me = new SyncService(BeatApp.getInstance()).getCurrentUser().get(10, TimeUnit.SECONDS);
        assertEquals("mina@example.com", me.get("email"));
        assertTrue(session.getUrl("/v1/collect/event/").startsWith("http://"));

        String token = session.token;
        session.token = "expired-token";
        try {
            Throwable refused = failureOf(new SyncService(BeatApp.getInstance()).getCurrentUser());
            assertEquals(401, ((HttpException) refused).statusCode);
            // the first 401 blocks the session and drops the stored user
            assertFalse(NetworkSession.setBlocked(true));
            assertNull(UserResolver.i(BeatApp.getInstance()).getCurrentUser());
        } finally {
            session.token = token;
            NetworkSession.setBlocked(false);
        }
    }

    @Test
    public void a401WithoutBodyStillBlocksTheSession() throws Exception {
        SignedIn.as("mina@example.com", "secret1");
        // The stand-in always answers with a body, so the bodiless 401 comes from a socket here.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override public void run() {
                try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                    s.getInputStream().read(new byte[8192]);
                    out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                }
            }
        }).start();
        try {
            Request request = new Request(BeatApp.getInstance());
            request.setMethod("GET");
            request.setUrl("http://127.0.0.1:" + server.getLocalPort() + "/1/users/me/");
            Throwable refused = failureOf(RequestDispatcher.registerByMap(request));
            assertEquals(401, ((HttpException) refused).statusCode);
            // the 401 blocks the session, as the sign-out does
            assertFalse(NetworkSession.setBlocked(true));
        } finally {
            server.close();
            NetworkSession.setBlocked(false);
        }
    }
}
