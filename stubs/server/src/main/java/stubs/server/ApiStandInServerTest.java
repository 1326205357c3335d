/*
 * Checks of the API stand-in (ApiStandInServer) over plain HTTP: answers are computed from the calls.
 */
package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

@SuppressWarnings("unchecked")
public class ApiStandInServerTest {
    private static int port;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @BeforeClass
    public static void startServer() throws Exception {
        port = ApiStandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        ApiStandInServer.stop();
    }

    private static Map<String, Object> call(int expect, String method, String path, String token, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(method + " " + path, expect, c.getResponseCode());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                data.write(buf, 0, n);
            }
        }
        return MAPPER.readValue(data.toByteArray(), Map.class);
    }

    private static String form(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            sb.append(sb.length() == 0 ? "" : "&").append(kv[i]).append('=').append(kv[i + 1]);
        }
        return sb.toString();
    }

    private static final String FORM = "application/x-www-form-urlencoded";
    private static final String JSON = "application/json";

    @Test
    public void signUpLogInAndUseTheCatalogue() throws Exception {
        String email = "t" + System.nanoTime() + "@example.com";
        Map<String, Object> checked = call(200, "GET", "/1/users/?email=" + email, null, null, null);
        assertEquals("available", checked.get("result"));
        call(200, "POST", "/1/users/", null, FORM, form("email", email, "password", "abcdef", "client_id", "c",
                "name", "Tester", "device_id", "d1", "device_model", "M"));
        assertEquals("not available", call(200, "GET", "/1/users/?email=" + email, null, null, null).get("result"));

        Map<String, Object> err = call(400, "POST", "/1/oauth/access_token", null, FORM,
                form("grant_type", "password", "client_id", "c", "username", email, "password", "wrong", "device_id", "d1"));
        assertEquals("invalid_grant", err.get("error"));
        Map<String, Object> tok = call(200, "POST", "/1/oauth/access_token?grant_type=password&client_id=c", null, FORM,
                form("grant_type", "password", "client_id", "c", "username", email, "password", "abcdef", "device_id", "d1"));
        assertEquals("bearer", tok.get("token_type"));
        String token = (String) tok.get("access_token");
        String uid = String.valueOf(tok.get("user_id"));
        assertEquals(uid, ((Map<String, Object>) call(200, "GET", "/1/sync/users/me/", token, null, null).get("result")).get("id"));

        List<Object> channels = (List<Object>) call(200, "GET", "/1/radio/channels/", token, null, null).get("result");
        assertFalse(channels.isEmpty());
        Object channelId = ((Map<String, Object>) channels.get(0)).get("id");
        List<Map<String, Object>> streams = (List<Map<String, Object>>) call(200, "GET",
                "/1/radio/channels/" + channelId + "/next/?nr_stream=3", token, null, null).get("result");
        assertEquals(3, streams.size());
        assertTrue(((String) streams.get(0).get("stream_url")).startsWith("http://127.0.0.1:" + port + "/"));

        Map<String, Object> mix = (Map<String, Object>) call(200, "POST", "/1/mixes/", token, JSON, "{\"name\":\"Road trip\"}").get("result");
        String mixId = (String) mix.get("id");
        Map<String, Object> added = call(200, "POST", "/1/mixes/" + mixId + "/tracks/", token, JSON, "{\"track_ids\":[\"5001\",\"5002\"]}");
        assertEquals(2, ((Map<String, Object>) added.get("meta")).get("added_tracks_count"));
        assertEquals(2, ((List<Object>) call(200, "GET", "/1/mixes/" + mixId + "/tracks/", token, null, null).get("result")).size());

        call(200, "PUT", "/1/music/star_tracks/5002/?assoc=true", token, null, null);
        assertEquals(1, ((Map<String, Object>) call(200, "GET", "/1/music/star_tracks/" + uid + "/count/", token, null, null)
                .get("meta")).get("total_count"));
        assertEquals(1, ((Map<String, Object>) call(200, "GET", "/1/music/track/5002/", token, null, null)
                .get("result")).get("star_count"));
    }

    @Test
    public void deviceLimitListsTheRegisteredDevices() throws Exception {
        Map<String, Object> err = call(400, "POST", "/1/oauth/access_token", null, FORM,
                form("grant_type", "kakao", "client_id", "c", "kakao_id", "777001", "kakao_access_token", "k", "device_id", "new-device"));
        assertEquals("device_limit_exceeded", err.get("error"));
        List<Map<String, Object>> devices = MAPPER.readValue((String) err.get("error_description"), List.class);
        assertEquals(2, devices.size());
        assertEquals("user_not_found", call(400, "POST", "/1/oauth/access_token", null, FORM,
                form("grant_type", "facebook", "client_id", "c", "graph_user_id", "nobody", "access_token", "f", "device_id", "x")).get("error"));
    }

    @Test
    public void streamsServeMpegAudio() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/media/track/5001.mp3").openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("audio/mpeg", c.getContentType());
        try (InputStream in = c.getInputStream()) {
            assertEquals(0xFF, in.read());
            assertEquals(0xFB, in.read());
        }
    }
}
