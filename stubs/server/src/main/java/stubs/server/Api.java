/*
 * Request dispatcher of the API stand-in (ApiStandInServer): one small handler per category of
 * /1/<category>/<action>/<params>/, plus /ping/, /1/oauth/access_token and /v1/collect/<kind>/.
 * Every answer is computed from Store and the request; nothing is bought unless the API sells it,
 * and the store/billing endpoints answer unpaid.
 */
package stubs.server;

import stubs.server.ApiStandInServer.Req;
import stubs.server.ApiStandInServer.Resp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import static stubs.server.Store.date;
import static stubs.server.Store.list;
import static stubs.server.Store.map;
import static stubs.server.Store.num;
import static stubs.server.Store.str;

@SuppressWarnings("unchecked")
final class Api {
    /** A refused request: status and JSON body. */
    static final class Fail extends RuntimeException {
        final int status;
        final Object body;

        Fail(int status, Object body) {
            super(String.valueOf(body), null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    /** One call: the request, the path after the category, the signed-in user and the JSON body. */
    static final class Call {
        final Req r;
        final String method;
        final List<String> p;
        final String uid;
        final Object json;

        Call(Req r, List<String> p, String uid, Object json) {
            this.r = r;
            this.method = r.method;
            this.p = p;
            this.uid = uid;
            this.json = json;
        }

        String at(int i) {
            return i < p.size() ? p.get(i) : null;
        }

        boolean is(String method, Object... path) {
            if (!this.method.equals(method) || path.length != p.size()) {
                return false;
            }
            for (int i = 0; i < path.length; i++) {
                if (path[i] != null && !path[i].equals(p.get(i))) {
                    return false;
                }
            }
            return true;
        }

        /** A value from the form body, the JSON body or the query, in that order. */
        String param(String name) {
            String v = r.f(name);
            if (v == null && json instanceof Map) {
                Object o = ((Map<String, Object>) json).get(name);
                if (o != null && !(o instanceof Map) && !(o instanceof List)) {
                    v = String.valueOf(o);
                }
            }
            return v != null ? v : r.q(name);
        }

        List<String> params(String name) {
            List<String> v = new ArrayList<>(r.fAll(name));
            if (v.isEmpty() && json instanceof Map && ((Map<String, Object>) json).get(name) instanceof List) {
                for (Object o : (List<Object>) ((Map<String, Object>) json).get(name)) {
                    v.add(str(o));
                }
            }
            if (v.isEmpty() && r.query.containsKey(name)) {
                for (String s : r.query.get(name)) {
                    for (String part : s.split(",")) {
                        if (!part.isEmpty()) {
                            v.add(part);
                        }
                    }
                }
            }
            return v;
        }

        Map<String, Object> body() {
            return json instanceof Map ? (Map<String, Object>) json : new LinkedHashMap<>();
        }

        int intParam(String name, int def) {
            return (int) num(param(name), def);
        }
    }

    private final Store s;

    Api(Store s) {
        this.s = s;
    }

    Resp handle(Req r) {
        synchronized (s) {
            Object answer = dispatch(r);
            return answer instanceof Resp ? (Resp) answer : Resp.json(200, answer);
        }
    }

    // ---- answers -----------------------------------------------------------------------------

    static Map<String, Object> metaOnly(boolean ok, String message) {
        Map<String, Object> meta = map("result", ok);
        if (message != null) {
            meta.put("message", message);
        }
        return map("meta", meta);
    }

    static Map<String, Object> ok(Object... metaKv) {
        Map<String, Object> meta = map("result", true);
        meta.putAll(map(metaKv));
        return map("meta", meta);
    }

    static Map<String, Object> single(Object result, Object... metaKv) {
        Map<String, Object> r = ok(metaKv);
        r.put("result", result);
        return r;
    }

    static Map<String, Object> coll(List<?> result, Object... metaKv) {
        Map<String, Object> r = ok("total_count", result.size(), "total_size", result.size(), "count", result.size());
        ((Map<String, Object>) r.get("meta")).putAll(map(metaKv));
        r.put("result", result);
        return r;
    }

    /** One page of all: page/per_page (1-based pages), offset/limit or count, as the client sends. */
    static Map<String, Object> paged(Call c, List<?> all) {
        int size = all.size();
        int from = 0;
        int n = size;
        String limit = c.r.q("limit") != null ? c.r.q("limit") : c.r.q("count");
        if (c.r.q("per_page") != null || c.r.q("page") != null) {
            int per = (int) num(c.r.q("per_page"), 20);
            per = per <= 0 ? 20 : per;
            int page = Math.max(1, (int) num(c.r.q("page"), 1));
            from = (page - 1) * per;
            n = per;
        } else if (c.r.q("offset") != null || limit != null) {
            from = Math.max(0, (int) num(c.r.q("offset"), 0));
            // A negative limit (the app sends -1) means no limit.
            n = limit == null || num(limit, size) < 0 ? size : (int) num(limit, size);
        }
        from = Math.min(from, size);
        List<?> page = new ArrayList<>(all.subList(from, Math.min(size, from + n)));
        Map<String, Object> r = coll(page, "total_count", size, "total_size", size,
                "has_more", from + page.size() < size, "offset", from);
        return r;
    }

    /** Cursor paging by "after" (an index) and "limit"; the next cursor goes to meta "after"/"next". */
    static Map<String, Object> cursor(Call c, List<?> all) {
        int from = Math.max(0, (int) num(c.r.q("after"), 0));
        int n = (int) num(c.r.q("limit"), 20);
        from = Math.min(from, all.size());
        List<?> page = new ArrayList<>(all.subList(from, Math.min(all.size(), from + n)));
        String next = from + page.size() < all.size() ? String.valueOf(from + page.size()) : null;
        return coll(page, "after", next, "next", next, "total_count", all.size(), "total_size", all.size());
    }

    static Fail fail(int status, String message) {
        return new Fail(status, metaOnly(false, message));
    }

    static Fail oauth(String error, String description) {
        return new Fail(400, map("error", error, "error_description", description));
    }

    private static String need(Call c) {
        if (c.uid == null) {
            throw fail(401, "authentication required");
        }
        return c.uid;
    }

    private Map<String, Object> user(String id) {
        Map<String, Object> u = s.userByAnyId(id);
        if (u == null) {
            throw fail(404, "no such user: " + id);
        }
        return u;
    }

    private Map<String, Object> track(String id) {
        Map<String, Object> t = s.tracks.get(id);
        if (t == null) {
            throw fail(404, "no such track: " + id);
        }
        return t;
    }

    private Map<String, Object> mix(String id) {
        Map<String, Object> m = s.mixes.get(id);
        if (m == null) {
            throw fail(404, "no such mix: " + id);
        }
        return m;
    }

    private Map<String, Object> channel(String id) {
        Map<String, Object> ch = s.channels.get((int) num(id, -1));
        if (ch == null) {
            throw fail(404, "no such channel: " + id);
        }
        return ch;
    }

    private void log(String kind, Call c) {
        Map<String, Object> entry = map("kind", kind, "user_id", c.uid, "path", String.join("/", c.p),
                "method", c.method, "at", System.currentTimeMillis());
        entry.put("params", new LinkedHashMap<>(c.r.query));
        if (!c.r.form.isEmpty()) {
            entry.put("form", new LinkedHashMap<>(c.r.form));
        }
        if (c.json != null) {
            entry.put("body", c.json);
        }
        s.logs.add(entry);
    }

    private void addNews(String toUid, String sort, Object... kv) {
        Map<String, Object> n = map("id", s.nextId(), "to", toUid, "sort", sort, "created_at", System.currentTimeMillis());
        n.putAll(map(kv));
        s.news.add(n);
    }

    // ---- dispatch ----------------------------------------------------------------------------

    private Object dispatch(Req r) {
        List<String> seg = r.segments;
        String token = r.bearer();
        String uid = token == null ? null : s.tokens.get(token);
        if (seg.isEmpty()) {
            throw fail(404, "no such endpoint");
        }
        if (token != null && uid == null && !(seg.size() >= 2 && seg.get(1).equals("oauth")) && !seg.get(0).equals("ping")) {
            throw fail(401, "invalid or expired access token");
        }
        Object json = null;
        String ct = r.header("content-type");
        if (r.body.length > 0 && (ct == null || !ct.startsWith("application/x-www-form-urlencoded"))) {
            try {
                json = Store.MAPPER.readValue(r.body, Object.class);
            } catch (Exception e) {
                json = null;
            }
        }
        if (olderThan(r.header("x-client-version"), str(s.service.get("oldest_client")))) {
            // what RequestDispatcher reads as "update required"
            Resp refused = Resp.json(401, metaOnly(false, "this client version is no longer supported"));
            refused.headers.put("X-Beat-Error", "unsupported_client");
            return refused;
        }
        if (seg.get(0).equals("ping")) {
            return ping(r, uid);
        }
        if (seg.get(0).equals("v1") && seg.size() >= 3 && seg.get(1).equals("collect")) {
            Call c = new Call(r, seg.subList(2, seg.size()), uid, json);
            log("collect", c);
            return ok("accepted", 1);
        }
        if (!seg.get(0).equals("1") || seg.size() < 2) {
            throw fail(404, "no such endpoint: /" + String.join("/", seg));
        }
        String category = seg.get(1);
        Call c = new Call(r, new ArrayList<>(seg.subList(2, seg.size())), uid, json);
        Resp page = webPage(category, c);
        if (page != null) {
            return page;
        }
        Object answer;
        switch (category) {
            case "oauth": answer = oauthToken(c); break;
            case "users": answer = users(c); break;
            case "radio": answer = radio(c); break;
            case "music": answer = music(c); break;
            case "mixes": answer = mixes(c); break;
            case "reviews": answer = reviews(c); break;
            case "album_like": answer = albumLike(c); break;
            case "sync": answer = sync(c); break;
            case "syncplay": answer = syncplay(c); break;
            case "news": answer = news(c); break;
            case "beatv": answer = beatv(c); break;
            case "rights": answer = rights(c); break;
            case "social": answer = social(c); break;
            case "music_store": answer = store(c); break;
            case "promotions": answer = promotions(c); break;
            case "quest_status": answer = questStatus(c); break;
            case "ads": answer = ads(c); break;
            default: answer = misc(category, c);
        }
        if (answer == null) {
            throw fail(404, "no such endpoint: " + c.method + " /1/" + category + "/" + String.join("/", c.p));
        }
        return answer;
    }

    private static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Resp html(String title, String body) {
        String doc = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        return new Resp(200, "text/html; charset=utf-8", doc.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The web pages the app opens in a WebView (UrlResolver): the sign-on hop, identity verification,
     * SNS linking and the order pages. None of them completes: no verification result and no purchase
     * is issued.
     */
    private Resp webPage(String category, Call c) {
        if ("users".equals(category) && c.is(c.method, "_xso") && c.param("redirect_url") != null) {
            // the sign-on hop goes on to the page it names, with the same method when told to keep it
            Resp hop = new Resp("true".equals(c.param("keep_method")) ? 307 : 302, "text/html; charset=utf-8", new byte[0]);
            hop.headers.put("Location", c.param("redirect_url"));
            return hop;
        }
        if ("users".equals(category) && c.is(c.method, "_xso") || "idents".equals(category)) {
            return html("Identity verification", "<p>Identity verification is not available on this server.</p>");
        }
        if ("social".equals(category) && c.is("GET", "twitter", "start")) {
            return html("Link Twitter", "<p>Twitter linking is not available on this server.</p>");
        }
        if ("rights".equals(category) && "order".equals(c.at(0)) && (c.method.equals("GET") || c.method.equals("POST"))
                && !"direct".equals(c.at(1)) && !"iap".equals(c.at(1))) {
            StringBuilder items = new StringBuilder("<ul>");
            List<String> trackIds = new ArrayList<>(c.params("track_ids"));
            trackIds.addAll(c.params("track_id"));
            if ("album".equals(c.at(1)) && s.albums.containsKey(c.at(2))) {
                for (Map<String, Object> t : s.tracksOfAlbum(c.at(2))) {
                    trackIds.add(str(t.get("id")));
                }
            }
            if (("mix".equals(c.at(1)) || "gift".equals(c.at(1))) && s.mixes.containsKey(c.at(c.at(1).equals("gift") ? 3 : 2))) {
                trackIds.addAll(s.mixTrackIds(s.mixes.get(c.at(c.at(1).equals("gift") ? 3 : 2))));
            }
            for (String tid : String.join(",", trackIds).split(",")) {
                Map<String, Object> t = s.tracks.get(tid);
                if (t != null) {
                    items.append("<li>").append(esc(t.get("name"))).append("</li>");
                }
            }
            items.append("</ul>");
            Map<String, Object> u = c.uid == null ? null : s.users.get(c.uid);
            return html("Order", items + "<p>Download points: " + (u == null ? 0 : num(u.get("downloads"), 0))
                    + "</p><p>Purchases are not available on this server.</p>");
        }
        return null;
    }

    /** True when the client's dotted version (e.g. "1.0.2 beta") is below the oldest supported one. */
    static boolean olderThan(String version, String oldest) {
        if (version == null || version.trim().isEmpty() || oldest == null) {
            return false;
        }
        String[] v = version.trim().split("[^0-9]+");
        String[] o = oldest.split("\\.");
        for (int i = 0; i < o.length; i++) {
            long a = i < v.length ? num(v[i], 0) : 0;
            if (a != num(o[i], 0)) {
                return a < num(o[i], 0);
            }
        }
        return false;
    }

    /** The client's country: the _country_code it names, else its user's country, else the seed's default. */
    private String country(Req r, String uid) {
        Map<String, Object> u = uid == null ? null : s.users.get(uid);
        return r.q("_country_code") != null ? r.q("_country_code") : u != null ? str(u.get("country_code"))
                : str(s.service.get("default_country"));
    }

    private Object ping(Req r, String uid) {
        Map<String, Object> u = uid == null ? null : s.users.get(uid);
        String country = country(r, uid);
        List<Map<String, Object>> notices = new ArrayList<>();
        for (Map<String, Object> n : s.news) {
            if ("notice".equals(n.get("kind"))) {
                notices.add(map("id", n.get("id"), "title", n.get("title"), "message", n.get("message"), "url", s.url(str(n.get("url")))));
            }
        }
        boolean served = ((List<Object>) s.service.get("served_countries")).contains(country);
        Map<String, Object> answer = map("result", true, "country_available", served, "client_country_code", country,
                "authenticated", u != null, "user_id", uid,
                "parental_advisory", u != null && Boolean.TRUE.equals(u.get("parental_advisory")),
                "maintenance", Boolean.TRUE.equals(s.service.get("maintenance")), "notices", notices, "prefer_endpoints", Collections.singletonList(s.host),
                "server_time", date(System.currentTimeMillis()));
        if (u != null) {
            answer.put("authenticated_user", map("id", uid, "name", u.get("name"), "email", u.get("email"),
                    "parental_advisory", Boolean.TRUE.equals(u.get("parental_advisory"))));
        }
        return answer;
    }

    // ---- oauth -------------------------------------------------------------------------------

    private Object oauthToken(Call c) {
        if (!c.is("POST", "access_token")) {
            return null;
        }
        String grant = c.param("grant_type");
        if (c.param("client_id") == null || c.param("client_id").isEmpty()) {
            throw oauth("invalid_client", "client_id is required");
        }
        Map<String, Object> u;
        if ("password".equals(grant)) {
            u = s.userByEmail(c.param("username"));
            if (u == null) {
                throw oauth("user_not_found", "no account for " + c.param("username"));
            }
            if (!String.valueOf(u.get("password")).equals(c.param("password"))) {
                throw oauth("invalid_grant", "The e-mail address or password is not correct.");
            }
        } else if ("kakao".equals(grant) || "facebook".equals(grant)) {
            boolean kakao = "kakao".equals(grant);
            String id = c.param(kakao ? "kakao_id" : "graph_user_id");
            String socialToken = c.param(kakao ? "kakao_access_token" : "access_token");
            if (id == null || socialToken == null || socialToken.isEmpty()) {
                throw oauth("invalid_grant", grant + " id and access token are required");
            }
            u = s.userBy(kakao ? "kakao_id" : "graph_user_id", id);
            if (u == null) {
                throw oauth("user_not_found", "no account linked to this " + grant + " id");
            }
        } else {
            throw oauth("unsupported_grant_type", "unsupported grant_type: " + grant);
        }
        registerDevice(u, c.param("device_id"), c.param("device_model"), c.param("device_purge_id"));
        return grantToken(u);
    }

    private void registerDevice(Map<String, Object> u, String deviceId, String model, String purgeId) {
        if (deviceId == null || deviceId.isEmpty()) {
            throw oauth("invalid_request", "device_id is required");
        }
        List<Map<String, Object>> devices = (List<Map<String, Object>>) u.get("devices");
        long now = System.currentTimeMillis();
        for (Map<String, Object> d : devices) {
            if (deviceId.equals(d.get("id"))) {
                d.put("name", model != null ? model : d.get("name"));
                return;
            }
        }
        if (devices.size() >= Store.DEVICE_LIMIT && purgeId != null && !purgeId.isEmpty() && !"null".equals(purgeId)) {
            for (Map<String, Object> d : devices) {
                if (purgeId.equals(d.get("id")) && deviceReleasable(d, now)) {
                    devices.remove(d);
                    break;
                }
            }
        }
        if (devices.size() >= Store.DEVICE_LIMIT) {
            List<Map<String, Object>> listed = new ArrayList<>();
            for (Map<String, Object> d : devices) {
                listed.add(map("id", d.get("id"), "name", d.get("name"),
                        "register_before_days", (int) ((now - num(d.get("registered_at"), now)) / Store.DAY),
                        "available", deviceReleasable(d, now)));
            }
            throw oauth("device_limit_exceeded", new String(Store.toJson(listed), StandardCharsets.UTF_8));
        }
        devices.add(Store.device(deviceId, model, now));
    }

    private static boolean deviceReleasable(Map<String, Object> d, long now) {
        return now - num(d.get("registered_at"), now) >= Store.DEVICE_RELEASE_DAYS * Store.DAY;
    }

    private Map<String, Object> grantToken(Map<String, Object> u) {
        String token = Store.token();
        s.tokens.put(token, str(u.get("id")));
        return map("access_token", token, "token_type", "bearer", "expires_in", 30 * 24 * 3600,
                "user_id", u.get("id"), "email", u.get("email"), "device_limit", Store.DEVICE_LIMIT,
                "devices_count", ((List<?>) u.get("devices")).size());
    }

    // ---- users -------------------------------------------------------------------------------

    private Object users(Call c) {
        String a0 = c.at(0);
        if (c.p.isEmpty()) {
            if (c.method.equals("POST")) {
                return signup(c);
            }
            if (c.method.equals("GET") && c.r.q("email") != null) {
                Map<String, Object> u = s.userByEmail(c.r.q("email"));
                if (c.uid == null) {
                    // sign-up (no one signed in): is the address free?
                    return map("result", u == null ? "available" : "not available");
                }
                // a signed-in user finds a friend by e-mail
                return coll(u == null || blocked(c.uid, str(u.get("id"))) ? new ArrayList<>()
                        : Collections.singletonList(s.userView(u, c.uid)));
            }
            if (c.method.equals("GET") && c.r.q("name") != null) {
                String q = c.r.q("name").toLowerCase();
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> u : s.users.values()) {
                    if (str(u.get("name")).toLowerCase().contains(q) && !blocked(c.uid, str(u.get("id")))) {
                        found.add(s.userView(u, c.uid));
                    }
                }
                return paged(c, found);
            }
            return null;
        }
        switch (a0) {
            case "me": return usersMe(c);
            case "recommend": {
                String me = need(c);
                List<Map<String, Object>> r = new ArrayList<>();
                if (c.method.equals("POST")) {
                    for (String fb : c.params("fb_user_ids")) {
                        Map<String, Object> u = s.userBy("graph_user_id", fb);
                        if (u != null && !me.equals(u.get("id")) && !s.follows(me, str(u.get("id")))) {
                            r.add(s.userView(u, me));
                        }
                    }
                } else {
                    // the featured users are left out: the app tops the recommendations up with them
                    for (Map<String, Object> u : s.users.values()) {
                        String id = str(u.get("id"));
                        if (!id.equals(me) && !s.follows(me, id) && !blocked(me, id) && !Boolean.TRUE.equals(u.get("featured"))) {
                            r.add(s.userView(u, me));
                        }
                    }
                    r.sort((x, y) -> Integer.compare((int) y.get("followers_number"), (int) x.get("followers_number")));
                }
                return coll(r);
            }
            case "reply_sharing": {
                String me = need(c);
                Map<String, Object> sh = s.sharings.get(c.at(1));
                if (sh == null || !me.equals(sh.get("receiver_id"))) {
                    throw fail(404, "no such sharing");
                }
                sh.put("reply_note", c.param("note"));
                sh.put("reply_note_sticker_id", c.intParam("note_sticker_id", 0));
                addNews(str(sh.get("sender_id")), "mix_sharing_reply_news", "mix_sharing_id", sh.get("id"), "user_id", me,
                        "mix_id", sh.get("mix_id"), "reply_note", c.param("note"), "reply_note_sticker_id", c.intParam("note_sticker_id", 0));
                return ok();
            }
            case "invite": return invite(c);
            case "default_picture": {
                String g = c.r.q("gender") == null ? "none" : c.r.q("gender");
                return map("meta", map("result", true), "result", map("url", s.url("default_" + g + ".png")));
            }
            case "cs":
                if (c.is("GET", "cs", "unsubscribe")) {
                    need(c);
                    return map("meta", map("result", true, "title", "Why are you leaving?", "subtitle", "Pick a reason",
                            "items", java.util.Arrays.asList("I don't use it", "Too expensive", "I use another service", "Other")));
                }
                return null;
            case "feed_v2": return feed(c);
            case "invitation":
                if (c.method.equals("POST")) {
                    Map<String, Object> u = user(need(c));
                    String link = s.url("/invite/" + u.get("invitation_code"));
                    return single(map("_type", "invitation", "invite_message", u.get("name") + " invites you. Code: " + u.get("invitation_code"),
                            "invite_url", link, "action_message", "Enter code " + u.get("invitation_code")));
                }
                return null;
            case "invitations":
                if (c.is("POST", "invitations", "code", null)) {
                    return applyInvitationCode(c, c.at(2));
                }
                return null;
            case "blocks": {
                Map<String, Object> u = user(need(c));
                List<String> blocks = (List<String>) u.get("blocks");
                if (c.is("GET", "blocks")) {
                    return coll(s.userViews(blocks, c.uid));
                }
                String other = c.at(1);
                user(other);
                if (c.is("POST", "blocks", null)) {
                    if (!blocks.contains(other)) {
                        blocks.add(other);
                    }
                    return ok();
                }
                if (c.is("DELETE", "blocks", null)) {
                    return ok("removed", blocks.remove(other));
                }
                return null;
            }
            case "welcome":
                return c.is("GET", "welcome", "images") ? map("meta", map("result", true), "result", s.welcomeImages) : null;
            default: return userById(c);
        }
    }

    private boolean blocked(String me, String other) {
        if (me == null) {
            return false;
        }
        Map<String, Object> u = s.users.get(me);
        return u != null && ((List<String>) u.get("blocks")).contains(other);
    }

    private Object signup(Call c) {
        String email = c.param("email");
        String kakao = c.param("kakao_id");
        String fb = c.param("graph_user_id");
        if (kakao == null && fb == null) {
            if (email == null || !email.contains("@")) {
                throw fail(400, "a valid email is required");
            }
            if (c.param("password") == null || c.param("password").length() < 6) {
                throw fail(400, "password must have at least 6 characters");
            }
        }
        if (email != null && !email.isEmpty() && s.userByEmail(email) != null) {
            throw fail(409, "email already registered");
        }
        if (kakao != null && s.userBy("kakao_id", kakao) != null || fb != null && s.userBy("graph_user_id", fb) != null) {
            throw fail(409, "account already registered");
        }
        String id = s.nextId();
        Map<String, Object> u = map("id", id, "email", email, "password", c.param("password"),
                "name", c.param("name"), "description", c.param("description"), "gender", c.param("gender"),
                "age", c.intParam("age", 0), "kakao_id", kakao, "graph_user_id", fb);
        s.initUser(u, System.currentTimeMillis());
        s.users.put(id, u);
        String code = c.param("invitation_code");
        if (code != null && !code.isEmpty()) {
            Map<String, Object> host = s.userBy("invitation_code", code);
            if (host != null) {
                u.put("invitation_host_id", host.get("id"));
                rewardInvitation(host, u);
            }
        }
        registerDevice(u, c.param("device_id"), c.param("device_model"), null);
        return grantToken(u);
    }

    private void rewardInvitation(Map<String, Object> host, Map<String, Object> guest) {
        host.put("hearts", (int) num(host.get("hearts"), 0) + 1);
        guest.put("hearts", (int) num(guest.get("hearts"), 0) + 1);
        addNews(str(host.get("id")), "invitation_reward_news", "user_id", guest.get("id"), "heart_count", 1);
    }

    private Object applyInvitationCode(Call c, String code) {
        Map<String, Object> me = user(need(c));
        Map<String, Object> host = s.userBy("invitation_code", code);
        if (host == null) {
            return map("meta", map("result", false, "error", "Unknown invitation code."));
        }
        if (host == me || me.get("invitation_host_id") != null) {
            return map("meta", map("result", false, "error", host == me ? "This is your own code." : "A code was already applied."));
        }
        me.put("invitation_host_id", host.get("id"));
        rewardInvitation(host, me);
        return map("meta", map("result", true, "hearts", me.get("hearts"), "host_id", host.get("id")));
    }

    private Object usersMe(Call c) {
        Map<String, Object> u = user(need(c));
        Map<String, Object> settings = (Map<String, Object>) u.get("settings");
        if (c.is("GET", "me", "messagables")) {
            Set<String> ids = Store.newSet();
            ids.addAll(s.friends(c.uid));
            ids.addAll(s.followees(c.uid));
            return coll(s.userViews(ids, c.uid));
        }
        if (c.is("GET", "me", "points")) {
            return map("meta", map("result", true), "result", map("downloads", (int) num(u.get("downloads"), 0),
                    "hearts", (int) num(u.get("hearts"), 0)));
        }
        if (c.is("GET", "me", "settings")) {
            return map("meta", map("result", true), "result", new LinkedHashMap<>(settings));
        }
        if (c.is("POST", "me", "settings")) {
            for (Map.Entry<String, Object> e : c.body().entrySet()) {
                if (!e.getKey().equals("dummy")) {
                    settings.put(e.getKey(), e.getValue());
                }
            }
            for (Map.Entry<String, List<String>> e : c.r.form.entrySet()) {
                settings.put(e.getKey(), e.getValue().get(0));
            }
            return ok();
        }
        if (c.is("GET", "me", "settings", "nowplaying")) {
            return ok("result", Boolean.TRUE.equals(u.get("now_playing_paused")));
        }
        if (c.is("POST", "me", "settings", "nowplaying") || c.is("DELETE", "me", "settings", "nowplaying")) {
            u.put("now_playing_paused", c.method.equals("POST"));
            return ok();
        }
        return null;
    }

    private Object invite(Call c) {
        String me = need(c);
        if (c.is("POST", "invite", "mix", null)) {
            String id = s.nextId();
            Map<String, Object> inv = map("_type", "invitation_sharing", "id", id, "mix_id", c.at(2), "sender_id", me,
                    "note", c.param("note"), "promotion_code", c.param("promotion_code"),
                    "created_at", System.currentTimeMillis(), "page_url", s.url("/invite/mix/" + id));
            s.invitationSharings.put(id, inv);
            Map<String, Object> v = new LinkedHashMap<>(inv);
            v.put("created_at", date(inv.get("created_at")));
            return single(v);
        }
        if (c.is("POST", "invite", null)) {
            Map<String, Object> inv = s.invitationSharings.get(c.at(1));
            if (inv == null) {
                throw fail(404, "no such invitation");
            }
            Map<String, Object> m = s.mixes.get(str(inv.get("mix_id")));
            List<Map<String, Object>> r = new ArrayList<>();
            if (m != null && !me.equals(inv.get("sender_id"))) {
                Map<String, Object> sh = newSharing(str(inv.get("sender_id")), me, m, str(inv.get("note")), 0);
                takeSharing(sh, me);
                r.add(sharingView(sh, true));
            }
            return coll(r);
        }
        return null;
    }

    private Object feed(Call c) {
        String me = need(c);
        List<String> friends = s.followees(me);
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> r : s.reviews.values()) {
            if (friends.contains(str(r.get("user_id"))) && !blocked(me, str(r.get("user_id")))) {
                items.add(map("_type", "feed", "id", "r" + r.get("id"), "type", "comment", "track_comment", s.reviewView(r, me),
                        "friends", Collections.singletonList(s.userView(s.users.get(str(r.get("user_id"))), me)), "friends_count", 1,
                        "tracks", Collections.singletonList(s.trackView(s.tracks.get(str(r.get("track_id"))), me)),
                        "at", r.get("created_at"), "created_at", date(r.get("created_at"))));
            }
        }
        // stars of the followees, grouped by track
        Map<String, List<String>> starers = new LinkedHashMap<>();
        Map<String, Long> latest = new LinkedHashMap<>();
        for (String f : friends) {
            for (Map.Entry<String, Long> e : s.starsOf(f).entrySet()) {
                starers.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(f);
                latest.merge(e.getKey(), e.getValue(), Math::max);
            }
        }
        for (Map.Entry<String, List<String>> e : starers.entrySet()) {
            items.add(map("_type", "feed", "id", "s" + e.getKey(), "type", "favorite_track",
                    "friends", s.userViews(e.getValue(), me), "friends_count", e.getValue().size(),
                    "tracks", Collections.singletonList(s.trackView(s.tracks.get(e.getKey()), me)),
                    "at", latest.get(e.getKey()), "created_at", date(latest.get(e.getKey()))));
        }
        items.sort((x, y) -> Long.compare((long) y.get("at"), (long) x.get("at")));
        for (Map<String, Object> i : items) {
            i.remove("at");
        }
        return cursor(c, items);
    }

    private Object userById(Call c) {
        Map<String, Object> u = user(c.at(0));
        String id = str(u.get("id"));
        c.p.set(0, id);
        String a1 = c.at(1);
        if (c.p.size() == 1) {
            if (c.method.equals("GET")) {
                return single(s.userView(u, c.uid));
            }
            if (c.method.equals("PUT")) {
                mustBe(c, id);
                Map<String, Object> b = c.body();
                for (String k : new String[] {"name", "email", "description", "gender"}) {
                    if (b.containsKey(k)) {
                        u.put(k, b.get(k));
                    }
                }
                if (b.get("birth_year") != null && num(b.get("birth_year"), 0) > 0) {
                    u.put("birth_date", String.format("%04d-%02d-%02d", num(b.get("birth_year"), 0),
                            num(b.get("birth_month"), 1), num(b.get("birth_day"), 1)));
                }
                return single(s.userView(u, c.uid));
            }
            if (c.method.equals("DELETE")) {
                mustBe(c, id);
                Map<String, Object> view = s.userView(u, c.uid);
                s.users.remove(id);
                s.tokens.values().removeIf(id::equals);
                s.follows.removeIf(f -> id.equals(f.get("follower_id")) || id.equals(f.get("followee_id")));
                s.stars.remove(id);
                return single(view);
            }
            return null;
        }
        switch (a1) {
            case "followers": {
                if (c.p.size() != 3) {
                    return null;
                }
                String follower = c.at(2);
                user(follower);
                if (c.method.equals("GET")) {
                    return single(followingView(s.following(follower, id), c.uid));
                }
                mustBe(c, follower);
                if (c.method.equals("PUT")) {
                    if (follower.equals(id)) {
                        throw fail(400, "cannot follow themself");
                    }
                    Map<String, Object> f = s.following(follower, id);
                    if (f == null) {
                        f = map("id", s.nextId(), "follower_id", follower, "followee_id", id, "created_at", System.currentTimeMillis());
                        s.follows.add(f);
                        addNews(id, "new_follower_news", "user_id", follower, "follower_count", s.followers(id).size());
                    }
                    return single(followingView(f, c.uid));
                }
                if (c.method.equals("DELETE")) {
                    Map<String, Object> f = s.following(follower, id);
                    s.follows.remove(f);
                    return single(followingView(f, c.uid), "removed", f != null);
                }
                return null;
            }
            case "friends":
                if (c.is("GET", id, "friends")) {
                    return coll(s.userViews(s.friends(id), c.uid));
                }
                break;
            case "sent":
            case "received":
                return sharings(c, id);
            case "picture":
                if (c.method.equals("PUT")) {
                    mustBe(c, id);
                    if (c.r.body.length == 0) {
                        return map("result", false, "picture_url", null);
                    }
                    String pic = "/media/image/upload_" + s.nextId() + ".png";
                    u.put("picture", pic);
                    return map("result", true, "picture_url", s.url(pic), "size", c.r.body.length);
                }
                return null;
            default:
                break;
        }
        if (c.is("GET", id, "friends", "track_comments")) {
            List<String> who = s.friends(id);
            who.addAll(s.followees(id));
            if ("true".equals(c.r.q("include_mine"))) {
                who.add(id);
            }
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> rv : byNewest(s.reviews.values())) {
                if (who.contains(str(rv.get("user_id")))) {
                    r.add(s.reviewView(rv, c.uid));
                }
            }
            return paged(c, r);
        }
        if (c.is("GET", id, "quests")) {
            return coll(quests(u));
        }
        if (c.is("GET", id, "radio", "channels", "recent")) {
            List<Map<String, Object>> r = new ArrayList<>();
            List<Object> seen = new ArrayList<>();
            List<Object> recent = (List<Object>) u.getOrDefault("recent_channels", new ArrayList<>());
            for (int i = recent.size() - 1; i >= 0; i--) {
                if (!seen.contains(recent.get(i)) && s.channels.containsKey((int) num(recent.get(i), -1))) {
                    seen.add(recent.get(i));
                    r.add(s.channelView(s.channels.get((int) num(recent.get(i), -1))));
                }
            }
            return coll(r);
        }
        if (c.is("GET", id, "album_likes")) {
            List<Map<String, Object>> r = new ArrayList<>();
            List<Map.Entry<String, Long>> likes = new ArrayList<>(s.albumLikes.computeIfAbsent(id, k -> new LinkedHashMap<>()).entrySet());
            Collections.reverse(likes);
            for (Map.Entry<String, Long> e : likes) {
                r.add(albumLikeView(id, e.getKey(), e.getValue()));
            }
            return paged(c, r);
        }
        return null;
    }

    private void mustBe(Call c, String id) {
        if (!need(c).equals(id)) {
            throw fail(403, "not allowed for another user");
        }
    }

    private Map<String, Object> followingView(Map<String, Object> f, String viewer) {
        if (f == null) {
            return null;
        }
        String er = str(f.get("follower_id"));
        String ee = str(f.get("followee_id"));
        return map("_type", "following", "id", f.get("id"), "follower_id", er, "followee_id", ee,
                "follower_url", s.url("/users/" + er), "followee_url", s.url("/users/" + ee),
                "follower", s.userView(s.users.get(er), viewer), "followee", s.userView(s.users.get(ee), viewer),
                "created_at", date(f.get("created_at")));
    }

    private Map<String, Object> albumLikeView(String uid, String albumId, Long at) {
        return map("_type", "album_like", "user_id", (int) num(uid, 0), "album_id", albumId,
                "created_at", date(at), "album", s.albumView(s.albums.get(albumId)));
    }

    private List<Map<String, Object>> quests(Map<String, Object> u) {
        String uid = str(u.get("id"));
        int stars = s.starsOf(uid).size();
        int follows = s.followees(uid).size();
        int mixes = 0;
        for (Map<String, Object> m : s.mixes.values()) {
            if (uid.equals(m.get("created_by"))) {
                mixes++;
            }
        }
        List<Map<String, Object>> r = new ArrayList<>();
        r.add(quest(u, "star_tracks", stars, new int[] {1, 10, 50}));
        r.add(quest(u, "follow_friends", follows, new int[] {1, 5, 20}));
        r.add(quest(u, "make_mixes", mixes, new int[] {1, 3, 10}));
        return r;
    }

    /** A quest's milestones; each one reached pays its heart once (recorded in the user's quests). */
    private static Map<String, Object> quest(Map<String, Object> u, String name, int progress, int[] goals) {
        Map<String, Object> claimed = (Map<String, Object>) u.computeIfAbsent("quest_claims", k -> new LinkedHashMap<String, Object>());
        for (int g : goals) {
            if (progress >= g && claimed.put(name + ":" + g, true) == null) {
                u.put("hearts", (int) num(u.get("hearts"), 0) + 1);
            }
        }
        return quest(name, progress, goals);
    }

    private static Map<String, Object> quest(String name, int progress, int[] goals) {
        List<Map<String, Object>> ms = new ArrayList<>();
        int remaining = 0;
        for (int g : goals) {
            boolean done = progress >= g;
            ms.add(map("_type", "user_quest_milestone", "progress", g, "hearts", 1, "completed", done));
            remaining += done ? 0 : 1;
        }
        return map("_type", "user_quest", "name", name, "progress", progress, "completed", remaining == 0,
                "remaining_hearts", remaining, "milestones", ms);
    }

    // ---- mix sharings ------------------------------------------------------------------------

    private Map<String, Object> newSharing(String from, String to, Map<String, Object> mix, String note, int sticker) {
        String id = s.nextId();
        Map<String, Object> sh = map("id", id, "mix_id", mix.get("id"), "sender_id", from, "receiver_id", to,
                "amount", list(mix.get("tracks")).size(), "consumed_amount", 0, "note", note, "note_sticker_id", sticker,
                "created_at", System.currentTimeMillis(), "taken", false, "skipped", false);
        s.sharings.put(id, sh);
        addNews(to, "mix_sharing_news", "mix_sharing_id", id, "mix_id", mix.get("id"), "user_id", from);
        return sh;
    }

    private Map<String, Object> sharingView(Map<String, Object> sh, boolean assoc) {
        Map<String, Object> v = map("_type", "mix_sharing", "id", sh.get("id"), "mix_id", sh.get("mix_id"),
                "sender_id", sh.get("sender_id"), "receiver_id", sh.get("receiver_id"), "amount", sh.get("amount"),
                "consumed_amount", sh.get("consumed_amount"), "note", sh.get("note"), "note_sticker_id", sh.get("note_sticker_id"),
                "taken", sh.get("taken"), "created_at", date(sh.get("created_at")));
        if (assoc) {
            v.put("mix", s.mixView(s.mixes.get(str(sh.get("mix_id"))), str(sh.get("receiver_id"))));
            v.put("sender", s.userView(s.users.get(str(sh.get("sender_id"))), null));
            v.put("receiver", s.userView(s.users.get(str(sh.get("receiver_id"))), null));
        }
        return v;
    }

    private void takeSharing(Map<String, Object> sh, String uid) {
        Map<String, Object> m = s.mixes.get(str(sh.get("mix_id")));
        if (m != null) {
            ((Set<String>) m.get("owners")).add(uid);
            ((Map<String, Long>) m.get("taken_at")).put(uid, System.currentTimeMillis());
        }
        sh.put("taken", true);
        sh.put("consumed_amount", sh.get("amount"));
    }

    private Object sharings(Call c, String uid) {
        boolean sent = "sent".equals(c.at(1));
        boolean assoc = !"false".equals(c.r.q("assoc"));
        if (sent && c.is("POST", uid, "sent")) {
            mustBe(c, uid);
            Map<String, Object> b = c.body().get("result") instanceof Map ? (Map<String, Object>) c.body().get("result") : c.body();
            String to = str(b.get("receiver_id"));
            if (to == null && b.get("receiver") instanceof Map) {
                to = str(((Map<String, Object>) b.get("receiver")).get("id"));
            }
            String mixId = str(b.get("mix_id"));
            if (mixId == null && b.get("mix") instanceof Map) {
                mixId = str(((Map<String, Object>) b.get("mix")).get("id"));
            }
            user(to);
            Map<String, Object> sh = newSharing(uid, to, mix(mixId), str(b.get("note")), (int) num(b.get("note_sticker_id"), 0));
            return single(sharingView(sh, assoc));
        }
        if (c.is("GET", uid, null) || c.is("POST", uid, "received")) {
            List<String> mixIds = c.method.equals("POST") ? c.params("track_ids") : null;
            String mixId = c.r.q("mix_id");
            String yet = c.r.q("yet_taken");
            List<Map<String, Object>> r = new ArrayList<>();
            List<Map<String, Object>> all = new ArrayList<>(s.sharings.values());
            Collections.reverse(all);
            for (Map<String, Object> sh : all) {
                if (!uid.equals(sh.get(sent ? "sender_id" : "receiver_id")) || Boolean.TRUE.equals(sh.get("skipped"))) {
                    continue;
                }
                if (mixId != null && !mixId.equals(sh.get("mix_id")) || mixIds != null && !mixIds.contains(str(sh.get("mix_id")))) {
                    continue;
                }
                if ("true".equals(yet) && Boolean.TRUE.equals(sh.get("taken"))) {
                    continue;
                }
                r.add(sharingView(sh, assoc));
            }
            return coll(r);
        }
        Map<String, Object> sh = s.sharings.get(c.at(2));
        if (sh == null || !uid.equals(sh.get("receiver_id"))) {
            throw fail(404, "no such sharing");
        }
        if (c.is("GET", uid, "received", null)) {
            return single(sharingView(sh, assoc));
        }
        mustBe(c, uid);
        if (c.is("PUT", uid, "received", null, "skip")) {
            sh.put("skipped", true);
            return single(s.mixView(s.mixes.get(str(sh.get("mix_id"))), uid));
        }
        if (c.is("POST", uid, "received", null, "take") || c.is("PUT", uid, "received", null, "take")) {
            takeSharing(sh, uid);
            if (c.method.equals("POST")) {
                return single(s.mixView(s.mixes.get(str(sh.get("mix_id"))), uid));
            }
            return coll(Collections.singletonList(sharingView(sh, true)));
        }
        return null;
    }

    // ---- radio -------------------------------------------------------------------------------

    /** The user's chosen channels, else the default ones, led by the newbie channel until they leave it. */
    private List<Integer> myChannels(String uid) {
        Map<String, Object> u = uid == null ? null : s.users.get(uid);
        if (u != null && u.get("my_channels") != null) {
            return (List<Integer>) u.get("my_channels");
        }
        boolean newbie = u == null || !Boolean.TRUE.equals(((Map<String, Object>) u.get("quests")).get("exit_channel"));
        List<Integer> ids = new ArrayList<>();
        for (Map<String, Object> ch : s.channels.values()) {
            if (Boolean.TRUE.equals(ch.get("newbie"))) {
                if (newbie) {
                    ids.add(0, (int) num(ch.get("id"), 0));
                }
            } else if (!Boolean.FALSE.equals(ch.get("default")) && !"instant".equals(ch.get("kind"))) {
                ids.add((int) num(ch.get("id"), 0));
            }
        }
        return ids;
    }

    private Object radio(Call c) {
        String a0 = c.at(0) == null ? "" : c.at(0);
        switch (a0) {
            case "sessions":
                if (c.is("POST", "sessions")) {
                    String sid = Store.token();
                    Map<String, Object> pref = c.body().get("preference") instanceof Map ? (Map<String, Object>) c.body().get("preference") : map();
                    s.radioSessions.put(sid, map("id", sid, "user_id", c.uid, "quality", pref.get("quality"),
                            "created_at", System.currentTimeMillis()));
                    return map("meta", map("result", true), "result", map("session_id", sid, "quality", pref.get("quality")));
                }
                return null;
            case "recommend_situation": {
                // one item per part of the day; the app picks the one whose [open, close] period covers its local time
                String[] periods = {"night", "morning", "afternoon", "evening"};
                List<Map<String, Object>> items = new ArrayList<>();
                List<Map<String, Object>> all = new ArrayList<>(s.channels.values());
                for (int p = 0; p < periods.length; p++) {
                    List<Map<String, Object>> chs = new ArrayList<>();
                    for (int i = 0; i < all.size() && chs.size() < 3; i++) {
                        Map<String, Object> ch = all.get((i + p) % all.size());
                        if (!"instant".equals(ch.get("kind"))) {
                            chs.add(map("_type", "situation_channel", "channel", s.channelView(ch), "cover_url", s.url("channel_" + ch.get("id") + ".png"),
                                    "description", ch.get("description"), "episode_no", 0, "slot_id", 0, "landing_url", null));
                        }
                    }
                    items.add(map("_type", "recommend_situation_channel", "id", p, "name", periods[p],
                            "period", java.util.Arrays.asList(String.format("%02d:00:00", p * 6), p == 3 ? "23:59:59" : String.format("%02d:00:00", p * 6 + 6)),
                            "channels", chs));
                }
                return coll(items);
            }
            case "channels": return channels(c);
            case "stream":
                if (c.is("POST", "stream", null, "log")) {
                    Map<String, Object> st = s.streams.get(c.at(1));
                    if (st == null) {
                        throw fail(404, "no such stream");
                    }
                    String type = c.r.q("log_type");
                    ((List<Object>) st.get("logs")).add(map("log_type", type, "progress", c.r.q("progress"), "at", System.currentTimeMillis()));
                    if ("start".equals(type) || "play".equals(type)) {
                        Map<String, Object> t = s.tracks.get(str(st.get("track_id")));
                        t.put("plays", num(t.get("plays"), 0) + 1);
                        if (c.uid != null) {
                            s.plays.add(map("user_id", c.uid, "track_id", st.get("track_id"), "radio_channel_id", st.get("channel_id"),
                                    "mix_id", null, "start", 0, "started_at", System.currentTimeMillis()));
                        }
                    }
                    return ok("logs", ((List<Object>) st.get("logs")).size());
                }
                return null;
            case "ads": return radioAds(c);
            case "credit": return credit(c);
            case "stats":
                if (c.method.equals("POST")) {
                    log("perf", c);
                    return ok();
                }
                return null;
            case "policy":
                return map("meta", map("result", true), "result", map("streaming", map(
                        "log", map("charges", s.channels.isEmpty() ? new ArrayList<>() : java.util.Arrays.asList(30, 60, 90)),
                        "skip", map("daily_limit", 6, "allow", true, "track_progress_before", 60))));
            case "tlcta":
                return map("meta", map("result", true), "result", map(
                        "request_friend_invite", ctaPolicy(1, 600), "request_app_review", ctaPolicy(2, 1800)));
            case "channel_newbie": {
                String me = need(c);
                Map<String, Object> q = (Map<String, Object>) user(me).get("quests");
                String today = date(System.currentTimeMillis()).substring(0, 10);
                int starredToday = 0;
                for (Long at : s.starsOf(me).values()) {
                    starredToday += date(at).startsWith(today) ? 1 : 0;
                }
                if (c.is("GET", "channel_newbie", "status")) {
                    return map("meta", map("result", true, "starred_today", starredToday, "today_mission5", starredToday >= 5,
                            "today_mission20", starredToday >= 20), "result", new LinkedHashMap<>(q));
                }
                if (c.is("POST", "channel_newbie", "feedback", "starred_v2")) {
                    // true on the star that brings today's stars to 20 (today_mission20), once a day
                    boolean reached = starredToday >= 20 && !today.equals(q.get("starred_v2_day"));
                    if (reached) {
                        q.put("starred_v2_day", today);
                    }
                    return ok("result", reached);
                }
                if (c.is("POST", "channel_newbie", "feedback", null)) {
                    // leaving the newbie channel answers true the first time only (the app then reloads the list)
                    boolean first = q.put(c.at(2), true) == null;
                    return ok("result", first || !"exit_channel".equals(c.at(2)));
                }
                return null;
            }
            case "service_inquiry":
                if (c.method.equals("POST")) {
                    if (c.param("email") == null || !c.param("email").contains("@")) {
                        return metaOnly(false, "email required");
                    }
                    log("service_inquiry", c);
                    return ok();
                }
                return null;
            case "sections":
                if (c.is("GET", "sections")) {
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (Map<String, Object> sec : s.sections.values()) {
                        r.add(s.sectionView(sec, myChannels(c.uid)));
                    }
                    return coll(r);
                }
                return null;
            case "themes":
                return map("meta", map("result", true), "result", map("themes", s.themes));
            case "autoplay": {
                if (!c.is("GET", "autoplay", "for", "ondemand", null)) {
                    return null;
                }
                Map<String, Object> t = track(c.at(3));
                Map<String, Object> found = null;
                for (Map<String, Object> ch : s.channels.values()) {
                    if (s.channelTrackIds(ch).contains(str(t.get("id")))) {
                        found = ch;
                        break;
                    }
                }
                if (found == null) {
                    found = instantChannel("artist", s.artistOf(t));
                }
                Map<String, Object> v = s.channelView(found);
                return single(v, "radio_availability", found != null, "entrance_placement_id", "ondemand_channel_entrance");
            }
            default: return null;
        }
    }

    private Map<String, Object> ctaPolicy(int priority, int minPlay) {
        return map("_type", "cta_policy", "enable", true, "priority", priority, "min_play_time", map("daily", minPlay),
                "display_delay", 5, "account_age", java.util.Arrays.asList(3, -1), "cool_time_day", map("shown", 7, "closed", 30),
                "display_day", java.util.Arrays.asList(0, 1, 2, 3, 4, 5, 6), "max_allowed_at_day", 1);
    }

    private Map<String, Object> instantChannel(String type, String sourceId) {
        List<String> ids = new ArrayList<>();
        List<Map<String, Object>> sources = new ArrayList<>();
        if ("artist".equals(type) && s.artists.containsKey(sourceId)) {
            for (Map<String, Object> t : s.tracksOfArtist(sourceId)) {
                ids.add(str(t.get("id")));
            }
            sources.add(s.artistView(s.artists.get(sourceId)));
        } else if ("mix".equals(type) && s.mixes.containsKey(sourceId)) {
            ids.addAll(s.mixTrackIds(s.mixes.get(sourceId)));
        }
        if (ids.isEmpty()) {
            return null;
        }
        int id = 100000 + Math.abs((type + ":" + sourceId).hashCode() % 100000);
        Map<String, Object> ch = s.channels.get(id);
        if (ch == null) {
            ch = map("id", id, "name", "Shuffle " + type + " " + sourceId, "kind", "instant", "default", false,
                    "channel_type", "instant_" + type, "description", "Instant " + type + " channel");
            s.channels.put(id, ch);
        }
        ch.put("track_ids", ids);
        ch.put("sources", sources);
        return ch;
    }

    private Object channels(Call c) {
        String a1 = c.at(1);
        if (c.is("GET", "channels")) {
            List<Map<String, Object>> r = new ArrayList<>();
            for (Integer id : myChannels(c.uid)) {
                if (s.channels.containsKey(id)) {
                    r.add(s.channelView(s.channels.get(id)));
                }
            }
            return coll(r);
        }
        if (c.is("PUT", "channels")) {
            Map<String, Object> u = user(need(c));
            List<Integer> ids = new ArrayList<>();
            for (String id : c.params("channel_id")) {
                if (s.channels.containsKey((int) num(id, -1))) {
                    ids.add((int) num(id, -1));
                }
            }
            u.put("my_channels", ids);
            return ok("count", ids.size());
        }
        if (c.is("GET", "channels", "all")) {
            List<Integer> mine = myChannels(c.uid);
            List<Map<String, Object>> selected = new ArrayList<>();
            List<Map<String, Object>> extras = new ArrayList<>();
            for (Integer id : mine) {
                if (s.channels.containsKey(id)) {
                    selected.add(s.channelView(s.channels.get(id)));
                }
            }
            for (Map<String, Object> ch : s.channels.values()) {
                if (!mine.contains((int) num(ch.get("id"), 0)) && !"instant".equals(ch.get("kind"))) {
                    extras.add(s.channelView(ch));
                }
            }
            return map("meta", map("result", true), "result", map("selected", selected, "extras", extras));
        }
        if (c.is("GET", "channels", "alarm")) {
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> ch : s.channels.values()) {
                if (Boolean.TRUE.equals(ch.get("alarm"))) {
                    r.add(s.channelView(ch));
                }
            }
            return coll(r);
        }
        if (c.is("POST", "channels", "feedbacks")) {
            log("channel_feedback", c);
            return ok();
        }
        if ("instant".equals(a1) && c.p.size() == 4) {
            Map<String, Object> ch = instantChannel(c.at(2), c.at(3));
            if (c.method.equals("GET")) {
                return ok("result", ch != null);
            }
            if (c.method.equals("PUT")) {
                if (ch == null) {
                    return single(null, "result", false, "message", "nothing to shuffle");
                }
                Map<String, Object> v = s.channelView(ch);
                v.put("sources", ch.get("sources"));
                return single(v);
            }
            return null;
        }
        if ("artists".equals(a1)) {
            // the user's own artist channel: channels/artists[/{aid}]
            return channelArtists(c, "mine", c.p.subList(2, c.p.size()));
        }
        Map<String, Object> ch = channel(a1);
        int chId = (int) num(ch.get("id"), 0);
        String a2 = c.at(2);
        if (c.method.equals("GET") && (c.p.size() == 2 || c.p.size() == 3 && !isChannelAction(a2))) {
            String startTrack = c.p.size() == 3 ? a2 : null;
            Map<String, Object> v = s.channelView(ch);
            int prefetch = (int) num(c.r.q("prefetch"), 0);
            if ("true".equals(c.r.q("restart")) || startTrack != null) {
                ((Map<String, Object>) ch.computeIfAbsent("cursors", k -> new LinkedHashMap<String, Object>())).remove(c.uid == null ? "-" : c.uid);
            }
            v.put("streams", prefetch > 0 || startTrack != null ? s.nextStreams(ch, playIds(c, ch), c.uid, Math.max(prefetch, 1), startTrack)
                    : new ArrayList<>());
            if (ch.get("sources") != null) {
                v.put("sources", ch.get("sources"));
            }
            if (c.uid != null) {
                ((List<Object>) user(c.uid).computeIfAbsent("recent_channels", k -> new ArrayList<Object>())).add(chId);
            }
            return single(v);
        }
        if (a2 == null) {
            return null;
        }
        switch (a2) {
            case "next": {
                int n = (int) num(c.r.q("nr_stream"), 15);
                return coll(s.nextStreams(ch, playIds(c, ch), c.uid, n, null));
            }
            case "cover": {
                if (c.is("GET", "channels", null, "cover", "section")) {
                    return single(map("_type", "radio_section_channel_cover", "cover_url", s.url("channel_" + chId + "_section.png")));
                }
                List<String> ids = s.channelTrackIds(ch);
                Map<String, Object> cursors = (Map<String, Object>) ch.getOrDefault("cursors", map());
                int pos = ids.isEmpty() ? 0 : (int) num(cursors.get(c.uid == null ? "-" : c.uid), 0) % ids.size();
                return single(ids.isEmpty() ? null : cover(ids.get(pos)));
            }
            case "covers": {
                List<Map<String, Object>> r = new ArrayList<>();
                for (String tid : s.channelTrackIds(ch)) {
                    r.add(cover(tid));
                }
                return coll(r);
            }
            case "episodes": {
                // numbered from 0 as the app counts; a podcast lists its newest episode first; dated at
                // noon UTC, so the seed's day is the day shown in any time zone of the app
                List<Map<String, Object>> r = new ArrayList<>();
                int no = 0;
                for (Map<String, Object> e : list(ch.get("episodes"))) {
                    r.add("podcast".equals(ch.get("channel_type")) ? 0 : r.size(), map("_type", "radio_episode", "no", no++,
                            "name", e.get("name"), "description", e.get("description"),
                            "image_url", s.url("channel_" + chId + ".png"), "duration", e.get("duration"),
                            "created_at", e.get("created_at") + "T12:00:00.000000+0000"));
                }
                return coll(r);
            }
            case "slots": {
                List<Map<String, Object>> r = new ArrayList<>();
                for (Map<String, Object> sl : list(ch.get("slots"))) {
                    r.add(map("_type", "radio_channel_slot", "id", sl.get("id"), "name", sl.get("name"), "is_default", sl.get("is_default")));
                }
                return coll(r);
            }
            case "artists": return channelArtists(c, String.valueOf(chId), c.p.subList(3, c.p.size()));
            case "comments":
            case "recent_comments": return channelComments(c, ch);
            case "link": {
                String link = s.url("/radio/channels/" + chId) + "?utm_source=" + c.r.q("utm_source");
                return ok("message", "Listen to " + ch.get("name") + " " + link, "link", link);
            }
            default:
                break;
        }
        if (c.is("PUT", "channels", null, null, "complain", null)) {
            Map<String, Object> u = user(need(c));
            ((List<Object>) u.computeIfAbsent("complaints", k -> new ArrayList<Object>()))
                    .add(map("channel_id", chId, "track_id", a2, "reason", c.at(4)));
            return ok("channel_tracks", s.channelTrackIds(ch).size());
        }
        return null;
    }

    private List<String> playIds(Call c, Map<String, Object> ch) {
        return s.playIds(ch, c.uid, c.r.q("slot"), c.r.q("episode"));
    }

    private static boolean isChannelAction(String a) {
        switch (a) {
            case "next": case "cover": case "covers": case "episodes": case "slots": case "artists":
            case "comments": case "recent_comments": case "link":
                return true;
            default:
                return false;
        }
    }

    private Map<String, Object> cover(String trackId) {
        Map<String, Object> t = s.tracks.get(trackId);
        return map("_type", "radio_channel_cover", "track_id", trackId, "album_id", t.get("album_id"),
                "cover_url", s.url("album_" + t.get("album_id") + ".png"));
    }

    private Object channelArtists(Call c, String chKey, List<String> rest) {
        Map<String, Object> u = user(need(c));
        Map<String, List<String>> all = (Map<String, List<String>>) u.computeIfAbsent("channel_artists", k -> new LinkedHashMap<String, List<String>>());
        List<String> mine = all.computeIfAbsent(chKey, k -> new ArrayList<>());
        if (rest.isEmpty() && c.method.equals("GET")) {
            List<Map<String, Object>> r = new ArrayList<>();
            for (String a : mine) {
                r.add(s.artistView(s.artists.get(a)));
            }
            return coll(r);
        }
        if (rest.size() == 1 && rest.get(0).equals("count") && c.method.equals("GET")) {
            return ok("count", mine.size());
        }
        if (rest.size() == 1 && rest.get(0).equals("_suggest") && c.method.equals("GET")) {
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> a : s.artists.values()) {
                if (!mine.contains(str(a.get("id")))) {
                    r.add(s.artistView(a));
                }
            }
            return coll(r);
        }
        if (rest.size() == 1) {
            String aid = rest.get(0);
            if (!s.artists.containsKey(aid)) {
                return metaOnly(false, "no such artist");
            }
            if (c.method.equals("POST")) {
                if (mine.contains(aid)) {
                    return metaOnly(false, "already added");
                }
                mine.add(aid);
                return ok("count", mine.size());
            }
            if (c.method.equals("DELETE")) {
                boolean removed = mine.remove(aid);
                return removed ? ok("count", mine.size()) : metaOnly(false, "not in the channel");
            }
        }
        return null;
    }

    private Object channelComments(Call c, Map<String, Object> ch) {
        List<Map<String, Object>> comments = (List<Map<String, Object>>) ch.computeIfAbsent("comments", k -> new ArrayList<Map<String, Object>>());
        List<String> rest = c.p.subList(3, c.p.size());
        if (!Boolean.TRUE.equals(ch.get("comments_available"))) {
            // a channel without comments lists none (count 0) and takes none
            return c.method.equals("GET") ? coll(new ArrayList<>()) : metaOnly(false, "this channel takes no comments");
        }
        if (rest.size() == 1 && rest.get(0).equals("count")) {
            return ok("count", comments.size());
        }
        if (rest.isEmpty() && c.method.equals("GET")) {
            // the newest page, oldest first as the screen keeps it; "before" pages back to older ones,
            // "after" (seconds) asks for those written since (recent_comments)
            long before = num(c.r.q("before"), Long.MAX_VALUE);
            long after = num(c.r.q("after"), 0) * 1000;
            List<Map<String, Object>> r = new ArrayList<>();
            for (int i = comments.size() - 1; i >= 0; i--) {
                Map<String, Object> cm = comments.get(i);
                if (num(cm.get("id"), 0) < before && num(cm.get("created_at"), 0) > after) {
                    r.add(map("_type", "radio_channel_comment", "id", cm.get("id"), "user_id", cm.get("user_id"), "body", cm.get("body"),
                            "created_at", date(cm.get("created_at")), "user", s.userView(s.users.get(str(cm.get("user_id"))), c.uid)));
                }
            }
            int n = Math.min(r.size(), (int) num(c.r.q("limit"), r.size()));
            List<Map<String, Object>> page = new ArrayList<>(r.subList(0, n));
            Collections.reverse(page);
            return coll(page, "before", n > 0 && n < r.size() ? r.get(n - 1).get("id") : null);
        }
        if (rest.isEmpty() && c.method.equals("POST")) {
            Map<String, Object> cm = map("id", s.nextId(), "user_id", need(c), "body", c.param("body"), "created_at", System.currentTimeMillis());
            comments.add(cm);
            return single(map("_type", "radio_channel_comment", "id", cm.get("id"), "user_id", cm.get("user_id"),
                    "body", cm.get("body"), "created_at", date(cm.get("created_at"))));
        }
        if (rest.size() == 1 && c.method.equals("DELETE")) {
            String me = need(c);
            boolean removed = comments.removeIf(cm -> rest.get(0).equals(cm.get("id")) && me.equals(cm.get("user_id")));
            return removed ? ok() : metaOnly(false, "no such comment");
        }
        return null;
    }

    // No ads are served: the channel list's pick is an empty bundle, every other pick "no fill";
    // feedback and skips are recorded.
    private Object radioAds(Call c) {
        if (c.is("GET", "ads", "types")) {
            return map("meta", map("result", true), "result", map());
        }
        if (c.is("GET", "ads", "skip")) {
            return map("meta", map("result", true), "result", map("skip_one", 8, "skip_hour", 6, "skip_day", 50, "skip_7day", 200));
        }
        if (c.is("POST", "ads", "skip")) {
            return skipWithHeart(c);
        }
        if (c.is("POST", "ads", "pick")) {
            log("ad_pick", c);
            // one empty list for each placement the request names
            Map<String, Object> bundle = map("_type", "radio_ad_collection");
            Object placements = c.body().get("placements");
            for (Object k : placements instanceof Map ? ((Map<String, Object>) placements).keySet() : new ArrayList<>()) {
                bundle.put(str(k), new ArrayList<>());
            }
            return single(bundle);
        }
        if (c.is("POST", "ads", "placements", null, "pick") || c.is("GET", "ads", "placements", null, "pick")) {
            log("ad_pick", c);
            return coll(new ArrayList<>(), "result", false, "reason", "no_fill");
        }
        if (c.p.size() >= 2 && c.at(1).equals("test-points")) {
            Map<String, Object> u = user(need(c));
            Map<String, Object> tp = (Map<String, Object>) u.computeIfAbsent("test_points", k -> map("instream_audio", 0, "instream_video", 0));
            if (c.method.equals("GET")) {
                return map("meta", map("result", true), "result", new LinkedHashMap<>(tp));
            }
            for (String k : new String[] {"instream_audio", "instream_video"}) {
                if (c.r.q(k) != null) {
                    tp.put(k, (int) num(c.r.q(k), 0));
                }
            }
            for (String k : new String[] {"cool_time", "welcome_display"}) {
                if (c.r.q(k) != null) {
                    tp.put(k, c.r.q(k));
                }
            }
            return ok();
        }
        if (c.is("POST", "ads", "adpopcorn", "complete", null)) {
            log("adpopcorn", c);
            return metaOnly(false, "no such offer");
        }
        if (c.method.equals("POST") && c.p.size() >= 3) {
            log("ad_feedback", c);
            return ok();
        }
        return null;
    }

    private Object skipWithHeart(Call c) {
        Map<String, Object> u = user(need(c));
        int skips = (int) num(u.get("free_skips_used"), 0);
        if (skips < 1) {
            u.put("free_skips_used", skips + 1);
            return ok("heart_consumed", 0);
        }
        int hearts = (int) num(u.get("hearts"), 0);
        if (hearts < 1) {
            return map("meta", map("result", false, "reason", "heart_shortage", "heart_requirement", 1));
        }
        u.put("hearts", hearts - 1);
        return ok("heart_consumed", 1, "hearts", hearts - 1);
    }

    /** Why q hearts can't buy credit now (CreditChargeChoice's reasons), or null. */
    private static String chargeRefusal(int q, int hearts, double seconds, long perHeart, long max) {
        return q <= 0 || hearts < q ? "heart_not_enough" : seconds + q * perHeart > max ? "max_credit_exceed" : null;
    }

    private Object credit(Call c) {
        Map<String, Object> u = user(need(c));
        double seconds = ((Number) u.getOrDefault("credit_seconds", 0.0)).doubleValue();
        Map<String, Object> policy = (Map<String, Object>) s.service.get("credit");
        long perHeart = num(policy.get("seconds_per_heart"), 3600);
        long max = num(policy.get("max_seconds"), 3 * 3600);
        int hearts = (int) num(u.get("hearts"), 0);
        if (c.is("GET", "credit")) {
            // one "charge" choice per heart quantity of the seed; show_choices: the credit controls are shown
            List<Map<String, Object>> choices = new ArrayList<>();
            for (Object q : (List<Object>) policy.get("heart_choices")) {
                String reason = chargeRefusal((int) num(q, 0), hearts, seconds, perHeart, max);
                choices.add(map("_type", "credit_charge_choice", "action", map("_type", "action", "type", "charge", "quantity", q),
                        "enabled", reason == null, "title", q + " heart(s) = " + num(q, 0) * perHeart / 60 + " min", "reason", reason));
            }
            boolean use = Boolean.TRUE.equals(policy.get("use_credits"));
            Map<String, Object> meta = map("result", true, "_type", "credit_meta", "use_credits", use,
                    "show_choices", use && !choices.isEmpty(),
                    "policy", map("_type", "credit_policy", "charge", map("_type", "credit_policy_charge",
                            "max_seconds", max, "max_seconds_advertise", policy.get("max_seconds_advertise")), "sync", map()),
                    "choices", choices);
            Map<String, Object> result = map("seconds", seconds,
                    "expired_at", date(num(u.get("credit_expires"), System.currentTimeMillis())));
            return map("meta", meta, "result", result);
        }
        if (c.is("POST", "credit", "charge")) {
            int q = c.intParam("quantity", 1);
            String reason = chargeRefusal(q, hearts, seconds, perHeart, max);
            if (reason != null) {
                return map("meta", map("result", false, "reason", reason, "hearts", hearts));
            }
            u.put("hearts", hearts - q);
            u.put("credit_seconds", seconds + q * (double) perHeart);
            u.put("credit_expires", System.currentTimeMillis() + Store.DAY);
            return ok("seconds", seconds + q * (double) perHeart, "hearts", hearts - q);
        }
        if (c.is("POST", "credit", "report")) {
            int used = c.intParam("seconds", 0);
            if (used > seconds) {
                return map("meta", map("result", false, "reason", "not_enough_credit", "seconds", seconds));
            }
            u.put("credit_seconds", seconds - used);
            return ok("seconds", seconds - used);
        }
        return null;
    }

    // ---- ads (AdvertiseService) --------------------------------------------------------------

    private Object ads(Call c) {
        if (c.is("POST", "skip", null)) {
            Object r = skipWithHeart(c);
            Map<String, Object> meta = (Map<String, Object>) ((Map<String, Object>) r).get("meta");
            meta.putIfAbsent("heart_consumed", 0);
            return r;
        }
        return null;
    }

    // ---- music -------------------------------------------------------------------------------

    private static boolean matches(Object name, String q) {
        return name != null && str(name).toLowerCase().contains(q.toLowerCase());
    }

    private Object music(Call c) {
        String a0 = c.at(0) == null ? "" : c.at(0);
        String a1 = c.at(1);
        switch (a0) {
            case "_search":
                if (c.is("GET", "_search", "track", null)) {
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (Map<String, Object> t : s.tracks.values()) {
                        Map<String, Object> artist = s.artists.get(s.artistOf(t));
                        if (matches(t.get("name"), c.at(2)) || artist != null && matches(artist.get("name"), c.at(2))) {
                            r.add(s.trackView(t, c.uid));
                        }
                    }
                    return paged(c, r);
                }
                if (c.is("POST", "_search", "log")) {
                    log("search", c);
                    return ok();
                }
                return null;
            case "_search_album":
                if (c.is("GET", "_search_album", "album", null)) {
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (Map<String, Object> a : s.albums.values()) {
                        if (matches(a.get("name"), c.at(2))) {
                            r.add(s.albumView(a));
                        }
                    }
                    return paged(c, r);
                }
                return null;
            case "_search_artist":
                if (c.is("GET", "_search_artist", "artist", null)) {
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (Map<String, Object> a : s.artists.values()) {
                        if (matches(a.get("name"), c.at(2))) {
                            r.add(s.artistView(a));
                        }
                    }
                    return paged(c, r);
                }
                return null;
            case "track": return musicTrack(c);
            case "artist": return musicArtist(c);
            case "album": return musicAlbum(c);
            case "star_tracks": return starTracks(c);
            case "listen":
                if (c.is("GET", "listen", "recent")) {
                    return paged(c, s.trackViews(recentTrackIds(need(c)), c.uid));
                }
                return null;
            case "locals":
                if (c.is("POST", "locals", "match")) {
                    return matchLocals(c);
                }
                return null;
            case "user":
                if (c.is("GET", "user", null, "comment")) {
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (Map<String, Object> rv : byNewest(s.reviews.values())) {
                        if (a1.equals(rv.get("user_id"))) {
                            r.add(s.reviewView(rv, c.uid));
                        }
                    }
                    return cursor(c, r);
                }
                return null;
            case "comment":
                if (c.is("GET", "comment", null)) {
                    Map<String, Object> rv = s.reviews.get(a1);
                    if (rv == null) {
                        throw fail(404, "no such review");
                    }
                    return single(s.reviewView(rv, c.uid));
                }
                return null;
            case "friends":
                if (c.is("GET", "friends", "listen") || c.is("GET", "friends", "listen", "count")) {
                    String me = need(c);
                    List<String> friends = s.followees(me);
                    Map<String, Map<String, Object>> latest = new LinkedHashMap<>();
                    for (Map<String, Object> p : s.plays) {
                        if (friends.contains(str(p.get("user_id")))) {
                            latest.put(str(p.get("user_id")), p);
                        }
                    }
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (Map<String, Object> p : latest.values()) {
                        r.add(playTrackView(p, me));
                    }
                    Collections.reverse(r);
                    return c.p.size() == 3 ? coll(new ArrayList<>(), "count", r.size()) : paged(c, r);
                }
                return null;
            case "play_logs": {
                if (c.is("GET", "play_logs", "latest", null)) {
                    Map<String, Object> last = null;
                    for (Map<String, Object> p : s.plays) {
                        if (c.at(2).equals(p.get("user_id"))) {
                            last = p;
                        }
                    }
                    return coll(last == null ? new ArrayList<>() : Collections.singletonList(playTrackView(last, c.uid)));
                }
                if (c.is("GET", "play_logs", null)) {
                    return paged(c, s.trackViews(recentTrackIds(a1), c.uid));
                }
                if (c.is("DELETE", "play_logs", null)) {
                    String me = need(c);
                    boolean removed = s.plays.removeIf(p -> me.equals(p.get("user_id")) && a1.equals(p.get("track_id")));
                    return removed ? ok() : metaOnly(false, "not in the play log");
                }
                return null;
            }
            case "received_tracks":
                if (c.is("GET", "received_tracks", null)) {
                    List<String> ids = new ArrayList<>();
                    for (int i = s.receivedTracks.size() - 1; i >= 0; i--) {
                        Map<String, Object> rt = s.receivedTracks.get(i);
                        if (a1.equals(rt.get("receiver_id")) && !ids.contains(str(rt.get("track_id")))) {
                            ids.add(str(rt.get("track_id")));
                        }
                    }
                    return paged(c, s.trackViews(ids, c.uid));
                }
                return null;
            default: return null;
        }
    }

    private List<String> recentTrackIds(String uid) {
        List<String> ids = new ArrayList<>();
        for (int i = s.plays.size() - 1; i >= 0; i--) {
            Map<String, Object> p = s.plays.get(i);
            if (uid.equals(p.get("user_id")) && !ids.contains(str(p.get("track_id")))) {
                ids.add(str(p.get("track_id")));
            }
        }
        return ids;
    }

    private Map<String, Object> playTrackView(Map<String, Object> p, String viewer) {
        long started = (long) p.get("started_at");
        Map<String, Object> t = s.tracks.get(str(p.get("track_id")));
        long dur = num(t == null ? null : t.get("duration"), 180) * 1000;
        Map<String, Object> ch = s.channels.get((int) num(p.get("radio_channel_id"), -1));
        return map("_type", "play_track", "track", s.trackView(t, viewer), "user", s.userView(s.users.get(str(p.get("user_id"))), viewer),
                "start", (int) num(p.get("start"), 0), "end", (int) (dur / 1000), "started_at", date(started),
                "playing", System.currentTimeMillis() < started + dur, "radio_channel", ch == null ? null : s.channelView(ch));
    }

    private Object musicTrack(Call c) {
        String id = c.at(1);
        if (c.is("GET", "track", null)) {
            return single(s.trackView(track(id), c.uid));
        }
        Map<String, Object> t = track(id);
        if (c.is("GET", "track", null, "artist")) {
            List<Map<String, Object>> r = new ArrayList<>();
            if (s.artists.containsKey(s.artistOf(t))) {
                r.add(s.artistView(s.artists.get(s.artistOf(t))));
            }
            return coll(r);
        }
        if (c.is("POST", "track", null, "play")) {
            String me = need(c);
            t.put("plays", num(t.get("plays"), 0) + 1);
            s.plays.add(map("user_id", me, "track_id", id, "radio_channel_id", c.param("radio_channel_id"),
                    "mix_id", c.param("mix_id"), "start", c.intParam("start", 0), "started_at", System.currentTimeMillis()));
            return ok("plays", t.get("plays"));
        }
        if (c.is("POST", "track", null, "comment")) {
            String me = need(c);
            String body = c.param("comment");
            if (body == null || body.trim().isEmpty()) {
                return single(null, "result", false, "message", "empty review");
            }
            String rid = s.nextId();
            Map<String, Object> rv = map("id", rid, "track_id", id, "user_id", me, "body", body,
                    "sticker_id", c.intParam("sticker_id", 0), "created_at", System.currentTimeMillis(), "likes", Store.newSet());
            s.reviews.put(rid, rv);
            return single(s.reviewView(rv, me), "shared_to", c.params("with_sns"));
        }
        if (c.is("GET", "track", null, "comment")) {
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> rv : byNewest(s.reviews.values())) {
                if (id.equals(rv.get("track_id")) && !blocked(c.uid, str(rv.get("user_id")))) {
                    r.add(s.reviewView(rv, c.uid));
                }
            }
            return paged(c, r);
        }
        if (c.is("POST", "track", null, "send_to")) {
            String me = need(c);
            List<String> to = c.params("receiver_id");
            if (to.isEmpty()) {
                return metaOnly(false, "no receiver");
            }
            for (String r : to) {
                user(r);
                s.receivedTracks.add(map("track_id", id, "sender_id", me, "receiver_id", r, "body", c.param("body"),
                        "sticker_id", c.intParam("sticker_id", 0), "created_at", System.currentTimeMillis()));
                addNews(r, "track_received_news", "user_id", me, "track_id", id, "body", c.param("body"),
                        "sticker_id", c.intParam("sticker_id", 0));
            }
            return ok("sent", to.size());
        }
        if (c.is("GET", "track", null, "link")) {
            String link = s.url("/track/" + id) + "?utm_source=" + c.r.q("utm_source");
            return ok("message", t.get("name") + " " + link, "link", link);
        }
        if (c.is("POST", "track", null, "share", "log", null)) {
            log("track_share", c);
            return ok();
        }
        return null;
    }

    private Object musicArtist(Call c) {
        Map<String, Object> a = s.artists.get(c.at(1));
        if (a == null) {
            throw fail(404, "no such artist: " + c.at(1));
        }
        String id = c.at(1);
        if (c.is("GET", "artist", null)) {
            Map<String, Object> v = s.artistView(a);
            if ("true".equals(c.r.q("assoc"))) {
                List<Map<String, Object>> al = new ArrayList<>();
                for (Map<String, Object> x : s.albumsOfArtist(id)) {
                    al.add(s.albumView(x));
                }
                v.put("albums", al);
            }
            return single(v);
        }
        if (c.is("GET", "artist", null, "tracks")) {
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> t : s.tracksOfArtist(id)) {
                ids.add(str(t.get("id")));
            }
            return cursor(c, s.trackViews(ids, c.uid));
        }
        if (c.is("GET", "artist", null, "tracks", "popular")) {
            List<Map<String, Object>> ts = new ArrayList<>(s.tracksOfArtist(id));
            ts.sort((x, y) -> Long.compare(num(y.get("plays"), 0) + s.starCount(str(y.get("id"))) * 10L,
                    num(x.get("plays"), 0) + s.starCount(str(x.get("id"))) * 10L));
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> t : ts) {
                r.add(s.trackView(t, c.uid));
            }
            return paged(c, r);
        }
        if (c.is("GET", "artist", null, "albums") || c.is("GET", "artist", null, "albums", null)) {
            String type = c.at(3);
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> x : s.albumsOfArtist(id)) {
                if (type == null || type.equals(str(x.get("type"))) || type.equals(x.get("kind")) || "all".equals(type)) {
                    r.add(s.albumView(x));
                }
            }
            if ("recent".equals(type)) {
                List<Map<String, Object>> all = s.albumsOfArtist(id);
                return single(all.isEmpty() ? null : s.albumView(all.get(0)));
            }
            return type == null ? coll(r) : paged(c, r);
        }
        if (c.is("GET", "artist", null, "artists", "similar")) {
            String genre = null;
            for (Map<String, Object> x : s.albumsOfArtist(id)) {
                genre = str(x.get("genre"));
            }
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> other : s.artists.values()) {
                if (other == a) {
                    continue;
                }
                for (Map<String, Object> x : s.albumsOfArtist(str(other.get("id")))) {
                    if (genre != null && genre.equals(x.get("genre"))) {
                        r.add(s.artistView(other));
                        break;
                    }
                }
            }
            return coll(r);
        }
        if (c.is("GET", "artist", null, "fans")) {
            List<String> fans = new ArrayList<>();
            for (Map.Entry<String, Map<String, Long>> e : s.stars.entrySet()) {
                for (String tid : e.getValue().keySet()) {
                    if (id.equals(s.artistOf(s.tracks.get(tid))) && !fans.contains(e.getKey())) {
                        fans.add(e.getKey());
                    }
                }
            }
            return paged(c, s.userViews(fans, c.uid));
        }
        return null;
    }

    private Object musicAlbum(Call c) {
        if (c.is("POST", "album")) {
            List<Map<String, Object>> r = new ArrayList<>();
            for (String id : c.params("album_ids")) {
                if (s.albums.containsKey(id)) {
                    r.add(s.albumView(s.albums.get(id)));
                }
            }
            return coll(r);
        }
        String id = c.at(1);
        Map<String, Object> a = s.albums.get(id);
        if (a == null) {
            throw fail(404, "no such album: " + id);
        }
        if (c.is("GET", "album", null)) {
            return single(s.albumView(a));
        }
        if (c.is("GET", "album", null, "track")) {
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> t : s.tracksOfAlbum(id)) {
                r.add(s.trackView(t, c.uid));
            }
            return c.r.q("offset") != null ? paged(c, r) : coll(r);
        }
        if (c.is("GET", "album", null, "artist")) {
            return coll(a.get("artist_id") == null ? new ArrayList<>()
                    : Collections.singletonList(s.artistView(s.artists.get(str(a.get("artist_id"))))));
        }
        if (c.is("GET", "album", null, "likes")) {
            List<String> likers = new ArrayList<>();
            for (Map.Entry<String, Map<String, Long>> e : s.albumLikes.entrySet()) {
                if (e.getValue().containsKey(id)) {
                    likers.add(e.getKey());
                }
            }
            return paged(c, s.userViews(likers, c.uid));
        }
        if (c.is("GET", "album", null, "link")) {
            String link = s.url("/album/" + id) + "?utm_source=" + c.r.q("utm_source");
            return ok("message", a.get("name") + " " + link, "link", link);
        }
        return null;
    }

    private Map<String, Object> starView(String uid, String tid, Long at, boolean assoc, String viewer) {
        Map<String, Object> v = map("_type", "star_track", "track_id", tid, "user_id", uid, "created_at", date(at));
        if (assoc) {
            v.put("track", s.trackView(s.tracks.get(tid), viewer));
            v.put("user", s.userView(s.users.get(uid), viewer));
        }
        return v;
    }

    private Object starTracks(Call c) {
        String a1 = c.at(1);
        if (c.is("POST", "star_tracks")) {
            String me = need(c);
            boolean assoc = "true".equals(c.r.q("assoc"));
            List<Map<String, Object>> r = new ArrayList<>();
            for (String tid : c.params("track_ids")) {
                Long at = s.starsOf(me).get(tid);
                if (at != null) {
                    r.add(starView(me, tid, at, assoc, me));
                }
            }
            return coll(r);
        }
        if (c.is("GET", "star_tracks", "overview_by_month")) {
            String me = need(c);
            Map<String, Integer> months = new LinkedHashMap<>();
            List<Long> times = new ArrayList<>(s.starsOf(me).values());
            times.sort(Collections.reverseOrder());
            for (Long t : times) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(t);
                months.merge(cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1), 1, Integer::sum);
            }
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map.Entry<String, Integer> e : months.entrySet()) {
                r.add(map("month", e.getKey(), "count", e.getValue()));
            }
            return map("meta", map("result", true), "result", r);
        }
        if (a1 == null) {
            return null;
        }
        if (a1.matches("\\d{4}-\\d{1,2}") && c.is("GET", "star_tracks", null)) {
            String me = need(c);
            String[] ym = a1.split("-");
            List<Map<String, Object>> r = new ArrayList<>();
            List<Map.Entry<String, Long>> all = new ArrayList<>(s.starsOf(me).entrySet());
            Collections.reverse(all);
            for (Map.Entry<String, Long> e : all) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(e.getValue());
                if (cal.get(Calendar.YEAR) == Integer.parseInt(ym[0]) && cal.get(Calendar.MONTH) + 1 == Integer.parseInt(ym[1])) {
                    r.add(starView(me, e.getKey(), e.getValue(), true, me));
                }
            }
            return paged(c, r);
        }
        if (s.users.containsKey(a1) && !s.tracks.containsKey(a1)) {
            // by user: star_tracks/{uid}[/count]
            Map<String, Long> st = s.starsOf(a1);
            if (c.is("GET", "star_tracks", null, "count")) {
                return map("meta", map("result", true, "total_count", st.size()));
            }
            if (c.is("GET", "star_tracks", null)) {
                List<Map<String, Object>> r = new ArrayList<>();
                List<Map.Entry<String, Long>> all = new ArrayList<>(st.entrySet());
                Collections.reverse(all);
                for (Map.Entry<String, Long> e : all) {
                    r.add(starView(a1, e.getKey(), e.getValue(), "true".equals(c.r.q("assoc")), c.uid));
                }
                return paged(c, r);
            }
            return null;
        }
        track(a1);
        if (c.is("GET", "star_tracks", null, "users")) {
            List<String> who = new ArrayList<>();
            for (Map.Entry<String, Map<String, Long>> e : s.stars.entrySet()) {
                if (e.getValue().containsKey(a1)) {
                    who.add(e.getKey());
                }
            }
            return paged(c, s.userViews(who, c.uid));
        }
        String me = need(c);
        Map<String, Long> mine = s.starsOf(me);
        if (c.is("PUT", "star_tracks", null)) {
            Long at = mine.get(a1);
            boolean added = at == null;
            if (added) {
                at = System.currentTimeMillis();
                mine.put(a1, at);
            }
            return single(starView(me, a1, at, "true".equals(c.r.q("assoc")), me), "added", added, "star_count", s.starCount(a1));
        }
        if (c.is("DELETE", "star_tracks", null)) {
            boolean removed = mine.remove(a1) != null;
            return map("meta", map("result", removed, "star_count", s.starCount(a1)), "result", null);
        }
        if (c.is("GET", "star_tracks", null)) {
            Long at = mine.get(a1);
            return single(at == null ? null : starView(me, a1, at, "true".equals(c.r.q("assoc")), me));
        }
        return null;
    }

    private Object matchLocals(Call c) {
        List<Object> items = c.json instanceof List ? (List<Object>) c.json
                : c.body().get("result") instanceof List ? (List<Object>) c.body().get("result")
                : c.body().get("tracks") instanceof List ? (List<Object>) c.body().get("tracks") : new ArrayList<>();
        List<Map<String, Object>> r = new ArrayList<>();
        for (Object o : items) {
            if (!(o instanceof Map)) {
                continue;
            }
            Map<String, Object> req = (Map<String, Object>) o;
            String found = null;
            String want = str(req.get("track_id"));
            if (want != null && s.tracks.containsKey(want)) {
                found = want;
            }
            for (Map<String, Object> t : s.tracks.values()) {
                String title = str(req.get("title") != null ? req.get("title") : req.get("name"));
                if (found == null && title != null && title.equalsIgnoreCase(str(t.get("name")))) {
                    found = str(t.get("id"));
                }
            }
            r.add(map("_type", "local_track_match_result", "request_id", req.get("request_id"), "track_id", found,
                    "track", found == null ? null : s.trackView(s.tracks.get(found), c.uid)));
        }
        return coll(r);
    }

    private static List<Map<String, Object>> byNewest(java.util.Collection<Map<String, Object>> rows) {
        List<Map<String, Object>> r = new ArrayList<>(rows);
        r.sort((x, y) -> Long.compare(num(y.get("created_at"), 0), num(x.get("created_at"), 0)));
        return r;
    }

    // ---- mixes -------------------------------------------------------------------------------

    private Map<String, Object> newMix(String owner, String name, String description, String state, String type) {
        String id = s.nextId();
        Map<String, Object> m = map("id", id, "name", name, "description", description, "state", state == null ? "public" : state,
                "created_by", owner, "created_at", System.currentTimeMillis(), "mix_type", type == null ? "normal" : type,
                "tracks", new ArrayList<Map<String, Object>>(), "favorites", Store.newSet(), "owners", Store.newSet(),
                "taken_at", new LinkedHashMap<String, Long>());
        ((Set<String>) m.get("owners")).add(owner);
        ((Map<String, Long>) m.get("taken_at")).put(owner, System.currentTimeMillis());
        s.mixes.put(id, m);
        return m;
    }

    private void mustOwn(Call c, Map<String, Object> m) {
        if (!need(c).equals(m.get("created_by"))) {
            throw fail(403, "only the mix's creator may change it");
        }
    }

    private void renumber(Map<String, Object> m) {
        int pos = 0;
        for (Map<String, Object> mt : list(m.get("tracks"))) {
            mt.put("position", pos++);
        }
    }

    private Object mixes(Call c) {
        String a0 = c.at(0);
        if (c.p.isEmpty() && c.method.equals("POST")) {
            String me = need(c);
            if (c.r.q("import_mix_id") != null) {
                Map<String, Object> src = mix(c.r.q("import_mix_id"));
                Map<String, Object> m = newMix(me, str(src.get("name")), str(src.get("description")), "public", "normal");
                for (String tid : s.mixTrackIds(src)) {
                    list(m.get("tracks")).add(map("track_id", tid, "created_at", System.currentTimeMillis()));
                }
                renumber(m);
                return single(s.mixView(m, me));
            }
            if (c.r.q("artist_id") != null) {
                Map<String, Object> a = s.artists.get(c.r.q("artist_id"));
                if (a == null) {
                    return single(null, "result", false, "message", "no such artist");
                }
                Map<String, Object> m = newMix(me, str(a.get("name")), "Songs of " + a.get("name"), "public", "normal");
                for (Map<String, Object> t : s.tracksOfArtist(str(a.get("id")))) {
                    list(m.get("tracks")).add(map("track_id", t.get("id"), "created_at", System.currentTimeMillis()));
                }
                renumber(m);
                return single(s.mixView(m, me));
            }
            Map<String, Object> b = c.body();
            if (b.get("name") == null || str(b.get("name")).trim().isEmpty()) {
                return single(null, "result", false, "message", "a mix needs a name");
            }
            Map<String, Object> m = newMix(me, str(b.get("name")), str(b.get("description")), str(b.get("state")), str(b.get("mix_type")));
            m.put("preset_cover", b.get("preset_cover"));
            return single(s.mixView(m, me));
        }
        if (a0 == null) {
            return null;
        }
        switch (a0) {
            case "_search":
                if (c.is("GET", "_search", null, null)) {
                    String q = c.at(2).toLowerCase();
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (Map<String, Object> m : s.mixes.values()) {
                        Map<String, Object> creator = s.users.get(str(m.get("created_by")));
                        boolean hit = matches(m.get("name"), q) || "booth".equals(c.at(1)) && creator != null && matches(creator.get("name"), q);
                        if (hit && ("public".equals(m.get("state")) || str(m.get("created_by")).equals(c.uid))) {
                            r.add(s.mixView(m, c.uid));
                        }
                    }
                    return coll(r);
                }
                return null;
            case "friends":
                if (c.is("GET", "friends", "recent")) {
                    List<String> friends = s.followees(need(c));
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (Map<String, Object> m : byNewest(s.mixes.values())) {
                        if (friends.contains(str(m.get("created_by"))) && "public".equals(m.get("state"))) {
                            r.add(s.mixView(m, c.uid));
                        }
                    }
                    return paged(c, r);
                }
                return null;
            case "user":
                if (c.is("GET", "user", null, "favorites")) {
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (Map<String, Object> m : s.mixes.values()) {
                        if (((Set<String>) m.get("favorites")).contains(c.at(1))) {
                            r.add(s.mixView(m, c.uid));
                        }
                    }
                    return coll(r);
                }
                return null;
            case "played_ats":
                if (c.is("POST", "played_ats")) {
                    String me = need(c);
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (String id : c.params("mix_ids")) {
                        Long at = s.lastMixPlay(me, id);
                        if (at != null) {
                            r.add(map("mix_id", id, "played_at", date(at)));
                        }
                    }
                    return map("meta", map("result", true), "result", r);
                }
                return null;
            case "preset_covers": {
                List<Map<String, Object>> r = new ArrayList<>();
                for (Map<String, Object> pc : s.presetCovers) {
                    r.add(map("_type", "mix_preset_cover", "preset_cover_id", pc.get("id"),
                            "cover_url", s.url("preset_" + pc.get("id") + ".png"), "dominant_color", pc.get("color")));
                }
                return coll(r);
            }
            default:
                break;
        }
        if (c.p.size() == 2 && c.at(1).equals("count") && c.method.equals("GET")) {
            // {condition}/count: "created", "owned", "favorite", "all" of the signed-in user
            String me = need(c);
            int n = 0;
            for (Map<String, Object> m : s.mixes.values()) {
                boolean created = me.equals(m.get("created_by"));
                boolean owned = ((Set<String>) m.get("owners")).contains(me);
                boolean fav = ((Set<String>) m.get("favorites")).contains(me);
                switch (a0) {
                    case "created": n += created ? 1 : 0; break;
                    case "favorite": case "favorites": n += fav ? 1 : 0; break;
                    case "owned": n += owned ? 1 : 0; break;
                    default: n += owned || created || fav ? 1 : 0;
                }
            }
            return map("meta", map("result", true, "total_count", n));
        }
        Map<String, Object> m = mix(a0);
        String a1 = c.at(1);
        if (c.p.size() == 1) {
            if (c.method.equals("GET")) {
                if (!"public".equals(m.get("state")) && !((Set<String>) m.get("owners")).contains(c.uid)) {
                    throw fail(403, "private mix");
                }
                return single(s.mixView(m, c.uid));
            }
            if (c.method.equals("PUT")) {
                mustOwn(c, m);
                Map<String, Object> b = c.body();
                for (String k : new String[] {"name", "description", "state", "preset_cover"}) {
                    if (b.containsKey(k) && b.get(k) != null) {
                        m.put(k, b.get(k));
                    }
                }
                return single(s.mixView(m, c.uid));
            }
            if (c.method.equals("DELETE")) {
                String me = need(c);
                Map<String, Object> v = s.mixView(m, me);
                if (me.equals(m.get("created_by"))) {
                    s.mixes.remove(a0);
                } else if (!((Set<String>) m.get("owners")).remove(me)) {
                    return single(null, "result", false, "message", "not your mix");
                }
                return single(v);
            }
            return null;
        }
        switch (a1) {
            case "tracks": return mixTracks(c, m);
            case "favorite":
                if (c.is("POST", a0, "favorite", "toggle")) {
                    String me = need(c);
                    Set<String> favs = (Set<String>) m.get("favorites");
                    boolean removed = favs.remove(me);
                    if (!removed) {
                        favs.add(me);
                        addNews(str(m.get("created_by")), "mix_favorite_news", "mix_id", a0, "user_id", me);
                    }
                    return single(s.mixView(m, me), "removed", removed);
                }
                return null;
            case "owners":
                return coll(s.userViews((Set<String>) m.get("owners"), c.uid));
            case "favorite_users":
                return coll(s.userViews((Set<String>) m.get("favorites"), c.uid));
            case "track":
                if (c.p.size() == 4 && "voice".equals(c.at(3))) {
                    mustOwn(c, m);
                    Map<String, Object> mt = mixTrack(m, c.at(2));
                    if (c.method.equals("POST")) {
                        String voice = "/media/voice/" + s.nextId() + ".mp3";
                        mt.put("voice", voice);
                        return map("meta", map("result", true), "result", map("voice_caption_url", s.url(voice), "bytes", c.r.body.length));
                    }
                    if (c.method.equals("DELETE")) {
                        boolean had = mt.remove("voice") != null;
                        return map("meta", map("result", had), "result", null);
                    }
                }
                return null;
            case "cover":
                if (c.method.equals("PUT")) {
                    mustOwn(c, m);
                    if (c.r.q("preset_cover") != null) {
                        m.put("preset_cover", c.r.q("preset_cover"));
                        m.remove("cover");
                    } else if (c.r.body.length > 0) {
                        m.put("cover", "/media/image/mixcover_" + s.nextId() + ".png");
                    } else {
                        return single(null, "result", false, "message", "no cover given");
                    }
                    return single(s.mixView(m, c.uid));
                }
                return null;
            case "star_tracks": {
                List<Map<String, Object>> r = new ArrayList<>();
                String me = need(c);
                for (String tid : s.mixTrackIds(m)) {
                    Long at = s.starsOf(me).get(tid);
                    if (at != null) {
                        r.add(starView(me, tid, at, "true".equals(c.r.q("assoc")), me));
                    }
                }
                return coll(r);
            }
            default: return null;
        }
    }

    private Map<String, Object> mixTrack(Map<String, Object> m, String tid) {
        for (Map<String, Object> mt : list(m.get("tracks"))) {
            if (tid.equals(str(mt.get("track_id")))) {
                return mt;
            }
        }
        throw fail(404, "track " + tid + " is not in mix " + m.get("id"));
    }

    private Object mixTracks(Call c, Map<String, Object> m) {
        List<Map<String, Object>> tracks = list(m.get("tracks"));
        if (c.is("GET", m.get("id"), "tracks")) {
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> mt : tracks) {
                r.add(s.mixTrackView(m, mt, true, c.uid));
            }
            return coll(r);
        }
        if (c.is("GET", m.get("id"), "tracks", null)) {
            return single(s.mixTrackView(m, mixTrack(m, c.at(2)), true, c.uid));
        }
        mustOwn(c, m);
        if (c.is("PUT", m.get("id"), "tracks")) {
            List<Object> items = c.json instanceof List ? (List<Object>) c.json : new ArrayList<>();
            List<Map<String, Object>> next = new ArrayList<>();
            for (Object o : items) {
                Map<String, Object> it = (Map<String, Object>) o;
                String tid = str(it.get("track_id"));
                if (tid == null || !s.tracks.containsKey(tid)) {
                    continue;
                }
                Map<String, Object> old = null;
                for (Map<String, Object> mt : tracks) {
                    if (tid.equals(mt.get("track_id"))) {
                        old = mt;
                    }
                }
                Map<String, Object> mt = old != null ? old : map("track_id", tid, "created_at", System.currentTimeMillis());
                mt.put("position", (int) num(it.get("position"), next.size()));
                next.add(mt);
            }
            next.sort((x, y) -> Long.compare(num(x.get("position"), 0), num(y.get("position"), 0)));
            tracks.clear();
            tracks.addAll(next);
            renumber(m);
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> mt : tracks) {
                r.add(s.mixTrackView(m, mt, false, c.uid));
            }
            return coll(r);
        }
        if (c.is("POST", m.get("id"), "tracks")) {
            boolean delete = c.r.query.containsKey("delete");
            List<Map<String, Object>> changed = new ArrayList<>();
            for (String tid : c.params("track_ids")) {
                if (delete) {
                    for (Map<String, Object> mt : new ArrayList<>(tracks)) {
                        if (tid.equals(mt.get("track_id"))) {
                            tracks.remove(mt);
                            changed.add(s.mixTrackView(m, mt, false, c.uid));
                        }
                    }
                } else if (s.tracks.containsKey(tid)) {
                    Map<String, Object> mt = map("track_id", tid, "position", tracks.size(), "created_at", System.currentTimeMillis());
                    tracks.add(mt);
                    changed.add(s.mixTrackView(m, mt, true, c.uid));
                }
            }
            renumber(m);
            // the reply carries the full resulting track list (MixProvider replaces its local rows with it)
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> mt : tracks) {
                all.add(s.mixTrackView(m, mt, true, c.uid));
            }
            return coll(all, delete ? "removed_tracks_count" : "added_tracks_count", changed.size(),
                    "tracks_count", tracks.size());
        }
        return null;
    }

    // ---- reviews and album likes -------------------------------------------------------------

    static final int FREE_HEART_GIFTS = 3;

    private Object reviews(Call c) {
        Map<String, Object> rv = s.reviews.get(c.at(0));
        if (rv == null) {
            throw fail(404, "no such review: " + c.at(0));
        }
        String rid = c.at(0);
        Set<String> likes = (Set<String>) rv.get("likes");
        if (c.is("DELETE", rid)) {
            if (!need(c).equals(rv.get("user_id"))) {
                return single(null, "result", false, "message", "not your review");
            }
            s.reviews.remove(rid);
            s.comments.values().removeIf(cm -> rid.equals(cm.get("review_id")));
            return single(null);
        }
        if (c.is("POST", rid, "likes")) {
            String me = need(c);
            boolean added = likes.add(me);
            // a like of another's review gives its writer a heart, up to FREE_HEART_GIFTS a day per liker
            Map<String, Object> liker = s.users.get(me);
            String day = java.time.LocalDate.now().toString();
            int gifts = day.equals(liker.get("heart_gift_day")) ? (int) num(liker.get("heart_gifts"), 0) : 0;
            boolean given = false;
            if (added && !me.equals(rv.get("user_id"))) {
                addNews(str(rv.get("user_id")), "track_comment_favorite_news", "user_id", me, "track_comment_id", rid,
                        "track_id", rv.get("track_id"));
                Map<String, Object> writer = s.users.get(str(rv.get("user_id")));
                if (gifts < FREE_HEART_GIFTS && writer != null) {
                    writer.put("hearts", (int) num(writer.get("hearts"), 0) + 1);
                    liker.put("heart_gift_day", day);
                    liker.put("heart_gifts", ++gifts);
                    given = true;
                }
            }
            return single(s.reviewView(rv, me), "added", added, "likes_count", likes.size(),
                    "count_free_heart_gifts", FREE_HEART_GIFTS - gifts, "count_total_free_heart_gifts", FREE_HEART_GIFTS,
                    "heart_gift_status", given ? 1 : 0);
        }
        if (c.is("DELETE", rid, "likes")) {
            String me = need(c);
            boolean removed = likes.remove(me);
            return single(s.reviewView(rv, me), "removed", removed, "likes_count", likes.size());
        }
        if (c.is("GET", rid, "comments")) {
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> cm : s.comments.values()) {
                if (rid.equals(cm.get("review_id"))) {
                    r.add(s.commentView(cm, c.uid));
                }
            }
            return cursor(c, r);
        }
        if (c.is("POST", rid, "comments")) {
            String me = need(c);
            String body = c.param("body");
            if (body == null || body.trim().isEmpty()) {
                return single(null, "result", false, "message", "empty comment");
            }
            String id = s.nextId();
            Map<String, Object> cm = map("id", id, "review_id", rid, "track_id", rv.get("track_id"), "user_id", me,
                    "body", body, "created_at", System.currentTimeMillis());
            s.comments.put(id, cm);
            if (!me.equals(rv.get("user_id"))) {
                addNews(str(rv.get("user_id")), "review_comment_news", "user_id", me, "track_comment_id", rid, "comment", s.commentView(cm, me));
            }
            return single(s.commentView(cm, me));
        }
        if (c.is("DELETE", rid, "comments", null)) {
            String me = need(c);
            Map<String, Object> cm = s.comments.get(c.at(2));
            if (cm == null || !rid.equals(cm.get("review_id")) || !me.equals(cm.get("user_id")) && !me.equals(rv.get("user_id"))) {
                return single(null, "result", false, "message", "no such comment of yours");
            }
            s.comments.remove(c.at(2));
            return single(null);
        }
        return null;
    }

    private Object albumLike(Call c) {
        if (!c.is(c.method, "album", null)) {
            return null;
        }
        String id = c.at(1);
        if (!s.albums.containsKey(id)) {
            throw fail(404, "no such album: " + id);
        }
        String me = need(c);
        Map<String, Long> likes = s.albumLikes.computeIfAbsent(me, k -> new LinkedHashMap<>());
        switch (c.method) {
            case "POST":
                likes.putIfAbsent(id, System.currentTimeMillis());
                return single(albumLikeView(me, id, likes.get(id)));
            case "DELETE":
                boolean removed = likes.remove(id) != null;
                return single(null, "result", removed);
            case "GET":
                return single(likes.containsKey(id) ? albumLikeView(me, id, likes.get(id)) : null, "result", likes.containsKey(id));
            default: return null;
        }
    }

    // ---- sync (plain maps) -------------------------------------------------------------------

    private List<Map<String, Object>> myMixes(String me) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> m : s.mixes.values()) {
            if (((Set<String>) m.get("owners")).contains(me) || ((Set<String>) m.get("favorites")).contains(me)) {
                r.add(m);
            }
        }
        return r;
    }

    private Map<String, Object> syncMix(Map<String, Object> m, String me) {
        Map<String, Object> v = s.mixView(m, me);
        for (Map<String, Object> sh : s.sharings.values()) {
            if (me.equals(sh.get("receiver_id")) && m.get("id").equals(sh.get("mix_id"))) {
                v.put("shared_by_id", sh.get("sender_id"));
                v.put("sharing_id", sh.get("id"));
                v.put("sharing_note", sh.get("note"));
                v.put("sharing_note_sticker_id", sh.get("note_sticker_id"));
            }
        }
        return v;
    }

    private Object sync(Call c) {
        String me = need(c);
        String a0 = c.at(0) == null ? "" : c.at(0);
        switch (a0) {
            case "mixes": {
                if (c.is("POST", "mixes")) {
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (String id : c.params("mix_ids")) {
                        if (s.mixes.containsKey(id)) {
                            r.add(syncMix(s.mixes.get(id), me));
                        }
                    }
                    return map("meta", map("result", true), "result", r);
                }
                if (c.is("GET", "mixes")) {
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (Map<String, Object> m : myMixes(me)) {
                        r.add(syncMix(m, me));
                    }
                    return map("meta", map("result", true), "result", r);
                }
                Map<String, Object> m = mix(c.at(1));
                if (c.is("GET", "mixes", null)) {
                    return map("meta", map("result", true), "result", syncMix(m, me));
                }
                if (c.is("GET", "mixes", null, "mix_tracks")) {
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (Map<String, Object> mt : list(m.get("tracks"))) {
                        r.add(s.mixTrackView(m, mt, false, me));
                    }
                    return map("meta", map("result", true), "result", r);
                }
                return null;
            }
            case "mix_tracks": {
                List<Map<String, Object>> r = new ArrayList<>();
                for (Map<String, Object> m : myMixes(me)) {
                    for (Map<String, Object> mt : list(m.get("tracks"))) {
                        r.add(s.mixTrackView(m, mt, false, me));
                    }
                }
                return map("meta", map("result", true), "result", r);
            }
            case "tracks": {
                if (c.is("GET", "tracks", null)) {
                    return map("meta", map("result", true), "result", s.trackView(track(c.at(1)), me));
                }
                Set<String> ids = Store.newSet();
                if (c.method.equals("POST")) {
                    ids.addAll(c.params("track_ids"));
                } else {
                    ids.addAll(s.starsOf(me).keySet());
                    ids.addAll(s.rights.computeIfAbsent(me, k -> new LinkedHashMap<>()).keySet());
                    for (Map<String, Object> m : myMixes(me)) {
                        ids.addAll(s.mixTrackIds(m));
                    }
                }
                return map("meta", map("result", true), "result", s.trackViews(ids, me));
            }
            case "users": {
                if (c.is("GET", "users", "me")) {
                    return map("meta", map("result", true), "result", s.userView(user(me), me));
                }
                if (c.is("POST", "users")) {
                    return map("meta", map("result", true), "result", s.userViews(c.params("user_ids"), me));
                }
                if (c.is("GET", "users", null)) {
                    return map("meta", map("result", true), "result", s.userView(user(c.at(1)), me));
                }
                if (c.is("GET", "users", null, "followers") || c.is("GET", "users", null, "followees")) {
                    String id = str(user(c.at(1)).get("id"));
                    List<String> ids = "followers".equals(c.at(2)) ? s.followers(id) : s.followees(id);
                    List<Map<String, Object>> all = new ArrayList<>();
                    for (Map<String, Object> v : s.userViews(ids, me)) {
                        if (c.r.q("search") == null || matches(v.get("name"), c.r.q("search"))) {
                            all.add(v);
                        }
                    }
                    return paged(c, all);
                }
                return null;
            }
            default: return null;
        }
    }

    // ---- sync play ---------------------------------------------------------------------------

    /** The host polls its channel every second; this long without a call from the host ends the channel. */
    static final long HOST_GONE_MS = 10000;

    private Map<String, Object> syncplayView(Map<String, Object> ch, String viewer) {
        List<Map<String, Object>> ls = new ArrayList<>();
        for (Map<String, Object> l : ((Map<String, Map<String, Object>>) ch.get("listeners")).values()) {
            ls.add(map("_type", "syncplay_listener", "id", l.get("id"), "state", l.get("state"), "track_id", l.get("track_id"),
                    "position", l.get("position")));
        }
        Map<String, Object> u = viewer == null ? null : s.users.get(viewer);
        return map("_type", "syncplay_channel", "channel_id", ch.get("id"), "listeners", ls, "mix_id", ch.get("mix_id"),
                "host_id", ch.get("host_id"), "state", ch.get("state"), "track", ch.get("track"), "next_track", ch.get("next_track"),
                "position", ch.get("position"), "point", u == null ? 0 : (int) num(u.get("hearts"), 0));
    }

    private Object syncplay(Call c) {
        String me = need(c);
        Map<String, Object> u = user(me);
        String a0 = c.at(0);
        if ("points".equals(a0)) {
            if (c.is("GET", "points")) {
                return map("meta", map("result", true), "result", map("point", (int) num(u.get("hearts"), 0)));
            }
            if (c.is("DELETE", "points", null, null)) {
                int want = (int) num(c.at(1), 1);
                int hearts = (int) num(u.get("hearts"), 0);
                if (hearts < want) {
                    return map("meta", map("result", false, "reason", "not_enough_point"), "result", map("point", hearts, "consumed", 0));
                }
                u.put("hearts", hearts - want);
                log("point_consumed", c);
                return map("meta", map("result", true), "result", map("point", hearts - want, "consumed", want));
            }
            return null;
        }
        if (a0 == null) {
            return null;
        }
        Map<String, Object> ch = s.syncplay.get(a0);
        long now = System.currentTimeMillis();
        // a channel whose host has stopped polling it has ended: its listeners are refused, its host opens it anew
        boolean ended = ch != null && ch.get("host_seen") != null && now - num(ch.get("host_seen"), 0) > HOST_GONE_MS;
        if (ended && !me.equals(ch.get("host_id"))) {
            throw fail(403, "channel ended");
        }
        if (ch == null || ended) {
            // a channel opens on its first call; its id is the host's user id (or a mix id, hosted by the caller)
            ch = map("id", a0, "host_id", s.users.containsKey(a0) ? a0 : me, "mix_id", s.mixes.containsKey(a0) ? a0 : null, "state", "stopped",
                    "track", null, "next_track", null, "position", 0, "listeners", new LinkedHashMap<String, Map<String, Object>>());
            s.syncplay.put(a0, ch);
        }
        if (me.equals(ch.get("host_id"))) {
            ch.put("host_seen", now);
        }
        Map<String, Map<String, Object>> listeners = (Map<String, Map<String, Object>>) ch.get("listeners");
        if (c.is("GET", a0)) {
            return single(syncplayView(ch, me));
        }
        if (c.is("PUT", a0)) {
            if (!me.equals(ch.get("host_id"))) {
                throw fail(403, "only the host may change the channel");
            }
            Map<String, Object> b = c.body();
            for (String k : new String[] {"state", "track", "next_track", "position"}) {
                if (b.containsKey(k)) {
                    ch.put(k, b.get(k));
                }
            }
            return single(syncplayView(ch, me));
        }
        String lid = c.at(1);
        if (c.is("GET", a0, null)) {
            Map<String, Object> l = listeners.computeIfAbsent(lid, k -> map("id", k, "state", "invited", "track_id", null, "position", 0));
            l.putIfAbsent("token", Store.token());
            return map("meta", map("result", true), "result", map("token", l.get("token"), "channel_id", a0));
        }
        if (c.is("PUT", a0, null)) {
            Map<String, Object> l = listeners.computeIfAbsent(lid, k -> map("id", k));
            Map<String, Object> b = c.body();
            l.put("state", b.get("state"));
            l.put("track_id", b.get("track"));
            l.put("position", b.get("position"));
            return single(syncplayView(ch, me));
        }
        if (c.is("DELETE", a0, null)) {
            return ok("removed", listeners.remove(lid) != null);
        }
        return null;
    }

    // ---- news, BeatV, store, promotions, quests ----------------------------------------------

    private List<Map<String, Object>> newsOf(String me) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> n : s.news) {
            if ((n.get("to") == null || me.equals(n.get("to"))) && !"notice".equals(n.get("kind"))) {
                r.add(n);
            }
        }
        r.sort((x, y) -> Long.compare(num(y.get("created_at"), 0), num(x.get("created_at"), 0)));
        return r;
    }

    private Object news(Call c) {
        String me = need(c);
        Map<String, Object> u = user(me);
        if (c.is("GET", "unread", "count")) {
            long readAt = num(u.get("news_read_at"), 0);
            int n = 0;
            for (Map<String, Object> x : newsOf(me)) {
                n += num(x.get("created_at"), 0) > readAt ? 1 : 0;
            }
            return single(null, "count", n);
        }
        if (c.p.isEmpty() && c.method.equals("GET")) {
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> n : newsOf(me)) {
                Map<String, Object> v = map("_type", "news", "id", n.get("id"), "sort", n.get("sort"),
                        "created_at", date(n.get("created_at")), "updated_at", date(n.get("created_at")));
                for (Map.Entry<String, Object> e : n.entrySet()) {
                    if (!v.containsKey(e.getKey()) && !e.getKey().equals("to") && !e.getKey().equals("kind")) {
                        v.put(e.getKey(), e.getValue());
                    }
                }
                if (n.get("user_id") != null && "true".equals(c.r.q("assoc"))) {
                    Map<String, Object> who = s.userView(s.users.get(str(n.get("user_id"))), me);
                    v.put("user", who);
                    v.put("sender", who);
                    v.put("friend", who);
                    v.put("representative", who);
                }
                if (n.get("mix_id") != null && s.mixes.containsKey(str(n.get("mix_id")))) {
                    v.put("mix", s.mixView(s.mixes.get(str(n.get("mix_id"))), me));
                }
                if (n.get("track_id") != null && s.tracks.containsKey(str(n.get("track_id")))) {
                    v.put("track", s.trackView(s.tracks.get(str(n.get("track_id"))), me));
                }
                if (n.get("track_comment_id") != null && s.reviews.containsKey(str(n.get("track_comment_id")))) {
                    v.put("track_comment", s.reviewView(s.reviews.get(str(n.get("track_comment_id"))), me));
                }
                v.remove("track_id");
                r.add(v);
            }
            Map<String, Object> page = paged(c, r);
            u.put("news_read_at", System.currentTimeMillis());
            return page;
        }
        return null;
    }

    private Object beatv(Call c) {
        if (c.p.isEmpty() && c.method.equals("GET")) {
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> b : byNewest(s.beatv.values())) {
                r.add(s.beatvView(b));
            }
            return coll(r);
        }
        Map<String, Object> u = user(need(c));
        List<Object> watched = (List<Object>) u.get("watched_beatv");
        if (c.is("GET", "unwatched", "count")) {
            int n = 0;
            for (Integer id : s.beatv.keySet()) {
                n += watched.contains(id) ? 0 : 1;
            }
            return ok("count", n);
        }
        if (c.is("POST", "watch")) {
            for (Integer id : s.beatv.keySet()) {
                if (!watched.contains(id)) {
                    watched.add(id);
                }
            }
            return ok("count", 0);
        }
        if (c.is("POST", null, "share", "log", null)) {
            if (!s.beatv.containsKey((int) num(c.at(0), -1))) {
                throw fail(404, "no such BeatV item");
            }
            log("beatv_share", c);
            return ok();
        }
        return null;
    }

    private Object store(Call c) {
        if (!c.p.isEmpty() || !c.method.equals("GET")) {
            return null;
        }
        List<Map<String, Object>> albumsNew = new ArrayList<>();
        List<Map<String, Object>> all = new ArrayList<>(s.albums.values());
        all.sort((x, y) -> str(y.get("released_at")).compareTo(str(x.get("released_at"))));
        for (Map<String, Object> a : all) {
            albumsNew.add(s.albumView(a));
        }
        List<Map<String, Object>> popular = new ArrayList<>(s.tracks.values());
        popular.sort((x, y) -> Long.compare(num(y.get("plays"), 0) + s.starCount(str(y.get("id"))) * 10L,
                num(x.get("plays"), 0) + s.starCount(str(x.get("id"))) * 10L));
        List<Map<String, Object>> chart = new ArrayList<>();
        List<String> chartIds = new ArrayList<>();
        for (Map<String, Object> t : popular.subList(0, Math.min(10, popular.size()))) {
            chart.add(s.trackView(t, c.uid));
            chartIds.add(str(t.get("id")));
        }
        List<Map<String, Object>> sections = new ArrayList<>();
        sections.add(map("_type", "store_section", "id", "new_albums", "entity_type", "album", "title", "New albums",
                "title_main", "New", "title_sub", "albums", "view_type", "grid", "entities", albumsNew,
                "radio_channel_id", radioChannelFor(s.tracks.keySet()))); // every album: every track
        sections.add(map("_type", "store_section", "id", "chart", "entity_type", "track", "title", "Chart",
                "title_main", "Top", "title_sub", "tracks", "view_type", "chart", "entities", chart,
                "radio_channel_id", radioChannelFor(chartIds)));
        return single(map("_type", "store_home", "sections", sections));
    }

    /** A store section's "Radio" plays its track on the first channel that plays all the section's tracks. */
    private Integer radioChannelFor(Collection<String> trackIds) {
        for (Map<String, Object> ch : s.channels.values()) {
            if (s.channelTrackIds(ch).containsAll(trackIds)) {
                return (int) num(ch.get("id"), 0);
            }
        }
        return null;
    }

    private Object promotions(Call c) {
        if (c.is("GET", "featured_friends")) {
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> u : s.users.values()) {
                if (Boolean.TRUE.equals(u.get("featured")) || "true".equals(c.r.q("show_all"))) {
                    r.add(s.userView(u, c.uid));
                }
            }
            return paged(c, r);
        }
        if (c.is("GET", "notices", "recent")) {
            Map<String, Object> last = null;
            for (Map<String, Object> n : s.news) {
                if ("notice".equals(n.get("kind")) && (last == null || num(n.get("created_at"), 0) > num(last.get("created_at"), 0))) {
                    last = n;
                }
            }
            return single(last == null ? null : map("_type", "app_notice", "id", (int) num(last.get("id"), 0), "title", last.get("title"),
                    "image_url", s.url("notice_" + last.get("id") + ".png"), "landing", last.get("url")));
        }
        if (c.is("POST", "code")) {
            // the seed's coupon codes, each usable once per user, with the errors the voucher screen reads
            Map<String, Object> u = user(need(c));
            log("coupon", c);
            Map<String, Object> coupon = s.coupons.get(c.param("code"));
            List<Object> used = (List<Object>) u.computeIfAbsent("coupons", k -> new ArrayList<Object>());
            // a coupon that grants no hearts (a Beat Crew membership) can't be honoured: crew stays unpaid here
            String error = coupon == null ? "invalid_promotion_code" : used.contains(coupon.get("code")) ? "already_used_promotion_code"
                    : coupon.get("hearts") == null ? "internal_error" : null;
            if (error != null) {
                return map("meta", map("result", false, "error", error));
            }
            used.add(coupon.get("code"));
            u.put("hearts", (int) num(u.get("hearts"), 0) + (int) num(coupon.get("hearts"), 0));
            return ok("hearts", u.get("hearts"));
        }
        return null;
    }

    private Object questStatus(Call c) {
        Map<String, Object> u = user(need(c));
        Map<String, Object> q = (Map<String, Object>) u.get("quests");
        if (c.p.isEmpty() && c.method.equals("GET")) {
            Map<String, Object> r = new LinkedHashMap<>(q);
            r.put("star_count", s.starsOf(str(u.get("id"))).size());
            r.put("followee_count", s.followees(str(u.get("id"))).size());
            r.put("remain_hearts_on_google_play_review", Boolean.TRUE.equals(q.get("google_play_review_complete")) ? 0 : 1);
            r.put("remain_hearts_on_alarm_setup", Boolean.TRUE.equals(q.get("alarm_setup_quest_complete")) ? 0 : 1);
            return map("meta", map("result", true), "result", r);
        }
        if (c.p.size() == 1 && c.method.equals("PUT")) {
            boolean first = !Boolean.TRUE.equals(q.get(c.at(0)));
            if (first && !"visit".equals(c.at(0))) {
                // the one-off quests pay one heart each
                u.put("hearts", (int) num(u.get("hearts"), 0) + 1);
            }
            if ("visit".equals(c.at(0))) {
                String today = date(System.currentTimeMillis()).substring(0, 10);
                first = !today.equals(q.get("visit_day"));
                q.put("visit_day", today);
                q.put("visit_days", (int) num(q.get("visit_days"), 0) + (first ? 1 : 0));
            } else {
                q.put(c.at(0), true);
            }
            return ok("first_time", first);
        }
        return null;
    }

    // ---- rights (store; unpaid unless bought through the API) --------------------------------

    private Object rights(Call c) {
        String me = need(c);
        Map<String, Object> u = user(me);
        Map<String, Long> mine = s.rights.computeIfAbsent(me, k -> new LinkedHashMap<>());
        String a0 = c.at(0) == null ? "" : c.at(0);
        switch (a0) {
            case "":
                if (c.method.equals("GET")) {
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (Map.Entry<String, Long> e : mine.entrySet()) {
                        r.add(rightsView(me, e.getKey(), e.getValue(), true));
                    }
                    return paged(c, r);
                }
                return null;
            case "count":
                return map("meta", map("result", true, "total_count", mine.size()));
            case "tracks":
                if (c.is("GET", "tracks", null)) {
                    Long at = mine.get(c.at(1));
                    return single(at == null ? null : rightsView(me, c.at(1), at, "true".equals(c.r.q("assoc"))));
                }
                if (c.is("POST", "tracks")) {
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (String tid : c.params("track_ids")) {
                        if (mine.containsKey(tid)) {
                            r.add(rightsView(me, tid, mine.get(tid), false));
                        }
                    }
                    return coll(r);
                }
                return null;
            case "mix":
                if (c.is("GET", "mix", null, "followers")) {
                    Map<String, Object> m = mix(c.at(1));
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (String uid : c.params("user_ids")) {
                        Map<String, Long> theirs = s.rights.getOrDefault(uid, new LinkedHashMap<>());
                        for (String tid : s.mixTrackIds(m)) {
                            if (theirs.containsKey(tid)) {
                                r.add(rightsView(uid, tid, theirs.get(tid), "true".equals(c.r.q("assoc"))));
                            }
                        }
                    }
                    return coll(r);
                }
                return null;
            case "vouchers": {
                List<Map<String, Object>> vs = (List<Map<String, Object>>) u.getOrDefault("vouchers", new ArrayList<>());
                int point = (int) num(u.get("downloads"), 0);
                List<Map<String, Object>> views = new ArrayList<>();
                for (Map<String, Object> v : vs) {
                    Map<String, Object> x = new LinkedHashMap<>(v);
                    x.put("_type", "voucher");
                    views.add(x);
                }
                return single(map("_type", "vouchers", "is_subscription", false, "point", point, "unsubscription_planned", false,
                        "subscribed_at", null, "vouchers", views));
            }
            case "order":
                return order(c, u, mine);
            case "unsubscribe":
                // nothing is subscribed
                return metaOnly(false, "no subscription");
            default: return null;
        }
    }

    private Map<String, Object> rightsView(String uid, String tid, Long at, boolean assoc) {
        Map<String, Object> v = map("_type", "track_rights", "track_id", tid, "user_id", uid, "created_at", date(at));
        if (assoc) {
            v.put("track", s.trackView(s.tracks.get(tid), uid));
        }
        return v;
    }

    private Object order(Call c, Map<String, Object> u, Map<String, Long> mine) {
        if (c.is("POST", "order", "direct", "tracks") || c.is("PUT", "order", "direct", "tracks")) {
            List<String> wanted = new ArrayList<>();
            boolean notAvailable = false;
            for (String tid : c.params("track_ids")) {
                if (!s.tracks.containsKey(tid)) {
                    notAvailable = true;
                } else if (!mine.containsKey(tid) && !wanted.contains(tid)) {
                    wanted.add(tid);
                }
            }
            int points = (int) num(u.get("downloads"), 0);
            if (c.method.equals("POST")) {
                // Tracks the download points cover are voucher tracks; otherwise they must be paid.
                boolean covered = points >= wanted.size();
                return map("meta", map("result", true), "result", map("aff_ptracks", covered ? new ArrayList<>() : wanted,
                        "aff_vtracks", covered ? wanted : new ArrayList<>(),
                        "has_not_available_track", notAvailable, "voucher_consume", wanted.size(), "voucher_point", points,
                        "purchasable", points >= wanted.size()));
            }
            if (points < wanted.size() || wanted.isEmpty()) {
                throw fail(402, points < wanted.size() ? "not enough download points" : "nothing to buy");
            }
            Set<String> albumIds = Store.newSet();
            for (String tid : wanted) {
                mine.put(tid, System.currentTimeMillis());
                albumIds.add(str(s.tracks.get(tid).get("album_id")));
            }
            u.put("downloads", points - wanted.size());
            return map("meta", map("result", true), "result", map("track_ids", wanted, "album_ids", new ArrayList<>(albumIds)));
        }
        if (c.is("POST", "order", "iap", "android", "payload")) {
            String payload = Store.token();
            ((Map<String, Object>) u.computeIfAbsent("iap_payloads", k -> new LinkedHashMap<String, Object>()))
                    .put(payload, map("order_id", c.param("order_id"), "sku", c.param("sku")));
            return map("meta", map("result", true), "result", payload);
        }
        if (c.p.size() >= 4 && "iap".equals(c.at(1))) {
            // The billing stand-in answers unpaid, so no purchase can be verified here.
            log("iap_verify", c);
            return map("meta", map("result", false, "reason", "purchase could not be verified"));
        }
        return null;
    }

    // ---- social ------------------------------------------------------------------------------

    private Object social(Call c) {
        Map<String, Object> u = user(need(c));
        List<String> linked = (List<String>) u.get("linked");
        String a0 = c.at(0) == null ? "" : c.at(0);
        if (c.p.isEmpty() && c.method.equals("GET")) {
            return map("result", true, "services", new ArrayList<>(linked));
        }
        if (a0.equals("applinks") && c.is("POST", "applinks", "facebook", "invites")) {
            return single(map("_type", "fb_app_invite", "preview_image_url", s.url("invite.png"),
                    "app_link_url", s.url("/invite/" + u.get("invitation_code"))));
        }
        if (a0.equals("applinks") && c.is("POST", "applinks", "facebook", null, null)) {
            return single(map("_type", "fb_applink", "fb_id", c.at(2) + ":" + c.at(3), "image_url", s.url(c.at(2) + "_" + c.at(3) + ".png"),
                    "beat_id", c.at(3), "created_at", date(System.currentTimeMillis()), "updated_at", date(System.currentTimeMillis())));
        }
        if (c.is("POST", "facebook")) {
            String fb = c.param("fb_user_id");
            if (fb == null || c.param("fb_access_token") == null) {
                return map("meta", map("result", false, "code", 400));
            }
            Map<String, Object> other = s.userBy("graph_user_id", fb);
            if (other != null && other != u) {
                return map("meta", map("result", false, "code", 409));
            }
            u.put("graph_user_id", fb);
            if (!linked.contains("facebook")) {
                linked.add("facebook");
            }
            return map("meta", map("result", true, "code", 200));
        }
        if (c.p.size() == 1 && c.method.equals("GET")) {
            return map("result", linked.contains(a0), "sns", a0);
        }
        if (c.p.size() == 1 && c.method.equals("DELETE")) {
            boolean removed = linked.remove(a0);
            if ("facebook".equals(a0)) {
                u.remove("graph_user_id");
            }
            return map("result", removed, "sns", a0);
        }
        return null;
    }

    // ---- the rest: login, crew, device tokens, enquete, google now, customer message, log ---

    private Object misc(String category, Call c) {
        switch (category) {
            case "login":
                if (c.is("GET", "providers")) {
                    // the seed's join methods for the client's country ("*": every other country)
                    Map<String, Object> methods = (Map<String, Object>) s.service.get("join_methods");
                    String country = country(c.r, c.uid);
                    List<Map<String, Object>> r = new ArrayList<>();
                    for (Object p : (List<Object>) methods.get(methods.containsKey(country) ? country : "*")) {
                        r.add(map("_type", "auth_provider", "name", p));
                    }
                    return coll(r);
                }
                if (c.is("POST", "reset_password")) {
                    Map<String, Object> u = s.userByEmail(c.param("email"));
                    if (u == null) {
                        return map("meta", map("result", false), "result", "email_not_found");
                    }
                    log("reset_password", c);
                    return map("meta", map("result", true), "result", "email_sent");
                }
                if (c.is("POST", "facebook", "refresh")) {
                    Map<String, Object> u = user(need(c));
                    if (u.get("graph_user_id") == null) {
                        throw fail(404, "no facebook account linked");
                    }
                    return ok();
                }
                return null;
            case "crew": {
                // Membership is a paid subscription: nobody has one, no trial is granted.
                String me = need(c);
                if (c.is("GET", "membership", null)) {
                    return coll(new ArrayList<>());
                }
                if (c.is("GET", "applicable", null, null)) {
                    return map("meta", map("result", true, "year", c.at(1), "month", c.at(2), "user_id", me), "result", false);
                }
                if (c.is("POST", "subscribe", "trial")) {
                    return metaOnly(false, "trial is not available");
                }
                if (c.p.size() >= 2 && "unsubscribe".equals(c.at(0))) {
                    return metaOnly(false, "no subscription");
                }
                return null;
            }
            case "device_token": {
                Map<String, Object> u = user(need(c));
                List<String> tokens = (List<String>) u.computeIfAbsent("push_tokens", k -> new ArrayList<String>());
                if (c.is("POST", "register")) {
                    String t = c.param("token");
                    if (t == null || t.isEmpty()) {
                        return metaOnly(false, "token required");
                    }
                    if (!tokens.contains(t)) {
                        tokens.add(t);
                    }
                    return ok("count", tokens.size());
                }
                if (c.is("POST", "push_log")) {
                    log("push", c);
                    return ok();
                }
                if (c.is("DELETE", (Object) null)) {
                    return tokens.remove(c.at(0)) ? ok("count", tokens.size()) : metaOnly(false, "unknown token");
                }
                return null;
            }
            case "enquete": {
                // the seed's open survey, answered once per user; nothing for no one signed in
                Map<String, Object> u = c.uid == null ? null : user(c.uid);
                Map<String, Object> answers = u == null ? map()
                        : (Map<String, Object>) u.computeIfAbsent("enquetes", k -> new LinkedHashMap<String, Object>());
                Map<String, Object> open = null;
                long now = System.currentTimeMillis();
                for (Map<String, Object> e : s.enquetes) {
                    if (open == null && num(e.get("from"), 0) <= now && now < num(e.get("to"), 0) && !answers.containsKey(str(e.get("id")))) {
                        open = e;
                    }
                }
                if (c.p.isEmpty() && c.method.equals("GET")) {
                    return single(u == null || open == null ? null : map("_type", "enquete", "id", open.get("id"), "question", open.get("question"),
                            "from_dt", date(open.get("from")), "to_dt", date(open.get("to")), "todays_play_time", open.get("todays_play_time")));
                }
                if (c.is("POST", "feedback", null)) {
                    need(c);
                    if (open == null || !c.at(1).equals(str(open.get("id")))) {
                        return metaOnly(false, "no such survey open for this user");
                    }
                    if ("respond".equals(c.param("type"))) {
                        answers.put(c.at(1), c.body());
                    }
                    return ok();
                }
                return null;
            }
            case "google_now":
                if (c.is("PUT", "auth_code")) {
                    Map<String, Object> u = user(need(c));
                    if (c.param("auth_code") == null) {
                        return metaOnly(false, "auth_code required");
                    }
                    u.put("google_now_code", c.param("auth_code"));
                    return ok();
                }
                return null;
            case "customer_message":
                if (c.is("POST", "send")) {
                    if (c.param("message") == null || c.param("message").trim().isEmpty()) {
                        return metaOnly(false, "empty message");
                    }
                    log("customer_message", c);
                    return ok("ticket", s.logs.size());
                }
                return null;
            case "log":
                if (c.method.equals("POST")) {
                    log("log", c);
                    return ok("logged", s.logs.size());
                }
                return null;
            default:
                return null;
        }
    }
}
