/*
 * State of the API stand-in (ApiStandInServer): the catalogue read from seed.json and everything
 * the calls create (users, tokens, devices, follows, stars, mixes, reviews, likes, sessions, ...),
 * plus the JSON views of each kind in the snake_case shapes that the app's api/model classes read.
 * All access happens under the Store's lock (Api.handle synchronises on it).
 */
package stubs.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

@SuppressWarnings("unchecked")
final class Store {
    static final ObjectMapper MAPPER = new ObjectMapper();
    static final int DEVICE_LIMIT = 2;
    /** A registered device may be released for another one after this many days. */
    static final int DEVICE_RELEASE_DAYS = 30;
    static final long DAY = 24L * 3600 * 1000;

    final String host;
    final byte[] audio = Mp3.silence(80);

    // catalogue (seed)
    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> artists = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> albums = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> tracks = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> channels = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> sections = new LinkedHashMap<>();
    final List<Map<String, Object>> news = new ArrayList<>();
    final Map<Integer, Map<String, Object>> beatv = new LinkedHashMap<>();
    final List<Map<String, Object>> presetCovers = new ArrayList<>();
    final List<Map<String, Object>> themes = new ArrayList<>();
    final List<String> welcomeImages = new ArrayList<>();
    /** Service settings: served countries, maintenance, oldest client, join methods, credit. */
    final Map<String, Object> service;
    final Map<String, Map<String, Object>> coupons = new LinkedHashMap<>();
    final List<Map<String, Object>> enquetes = new ArrayList<>();

    // made by the calls
    final Map<String, String> tokens = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> mixes = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> reviews = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> comments = new LinkedHashMap<>();
    final List<Map<String, Object>> follows = new ArrayList<>();
    final Map<String, Map<String, Long>> stars = new LinkedHashMap<>();
    final Map<String, Map<String, Long>> albumLikes = new LinkedHashMap<>();
    final Map<String, Map<String, Long>> rights = new LinkedHashMap<>();
    final List<Map<String, Object>> plays = new ArrayList<>();
    final Map<String, Map<String, Object>> sharings = new LinkedHashMap<>();
    final List<Map<String, Object>> receivedTracks = new ArrayList<>();
    final Map<String, Map<String, Object>> invitationSharings = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> radioSessions = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> streams = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> syncplay = new LinkedHashMap<>();
    final List<Map<String, Object>> logs = new ArrayList<>();
    final Map<String, Integer> audioRequests = new LinkedHashMap<>();
    private long nextId = 100000;

    Store(String host, InputStream seed) throws IOException {
        this.host = host;
        Map<String, Object> s = MAPPER.readValue(seed, Map.class);
        long now = System.currentTimeMillis();
        for (Map<String, Object> a : list(s.get("artists"))) {
            artists.put(str(a.get("id")), a);
        }
        for (Map<String, Object> a : list(s.get("albums"))) {
            albums.put(str(a.get("id")), a);
        }
        for (Map<String, Object> t : list(s.get("tracks"))) {
            t.putIfAbsent("plays", 0);
            tracks.put(str(t.get("id")), t);
        }
        for (Map<String, Object> u : list(s.get("users"))) {
            List<Map<String, Object>> devices = new ArrayList<>();
            for (Map<String, Object> d : list(u.remove("devices"))) {
                devices.add(device(str(d.get("id")), str(d.get("name")),
                        now - num(d.get("days_ago"), 0) * DAY));
            }
            u.put("devices", devices);
            initUser(u, now - 400 * DAY);
            users.put(str(u.get("id")), u);
        }
        for (Map<String, Object> c : list(s.get("channels"))) {
            channels.put((int) num(c.get("id"), 0), c);
        }
        for (Map<String, Object> c : list(s.get("sections"))) {
            sections.put(str(c.get("id")), c);
        }
        for (Map<String, Object> n : list(s.get("news"))) {
            n.put("created_at", now - num(n.remove("days_ago"), 0) * DAY);
            n.putIfAbsent("sort", "default_news");
            n.putIfAbsent("to", null);
            news.add(n);
        }
        for (Map<String, Object> b : list(s.get("beatv"))) {
            b.put("created_at", now - num(b.remove("days_ago"), 0) * DAY);
            beatv.put((int) num(b.get("id"), 0), b);
        }
        presetCovers.addAll(list(s.get("preset_covers")));
        for (Map<String, Object> t : list(s.get("themes"))) {
            List<String> urls = new ArrayList<>();
            for (Object o : (List<Object>) t.getOrDefault("urls", new ArrayList<>())) {
                urls.add(url(str(o)));
            }
            t.put("urls", urls);
            themes.add(t);
        }
        service = s.get("service") instanceof Map ? (Map<String, Object>) s.get("service") : map();
        for (Map<String, Object> c : list(s.get("coupons"))) {
            coupons.put(str(c.get("code")), c);
        }
        for (Map<String, Object> e : list(s.get("enquetes"))) {
            e.put("from", now - num(e.remove("from_days_ago"), 0) * DAY);
            e.put("to", now + num(e.remove("to_days_ahead"), 0) * DAY);
            enquetes.add(e);
        }
        for (Object o : (List<Object>) s.getOrDefault("welcome_images", new ArrayList<>())) {
            welcomeImages.add(url(str(o)));
        }
    }

    // ---- helpers -------------------------------------------------------------------------

    static List<Map<String, Object>> list(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
    }

    static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    static long num(Object o, long def) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return o == null ? def : Long.parseLong(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static byte[] toJson(Object o) {
        try {
            return MAPPER.writeValueAsBytes(o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's date text: UTC with a 6-digit fraction (see api/MapperFactory). */
    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String date(Object millis) {
        return millis instanceof Number ? date(((Number) millis).longValue()) : null;
    }

    String nextId() {
        return String.valueOf(++nextId);
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** An absolute URL on this server for a relative path or seed file name. */
    String url(String path) {
        if (path == null || path.startsWith("http")) {
            return path;
        }
        return "http://" + host + (path.startsWith("/") ? path : "/media/image/" + path);
    }

    String audioUrl(String kind, String id) {
        return "http://" + host + "/media/" + kind + "/" + id + ".mp3";
    }

    void countAudioRequest(List<String> segments) {
        String key = String.join("/", segments);
        audioRequests.merge(key, 1, Integer::sum);
    }

    static Map<String, Object> device(String id, String name, long registeredAt) {
        return map("id", id, "name", name, "registered_at", registeredAt);
    }

    void initUser(Map<String, Object> u, long createdAt) {
        u.putIfAbsent("created_at", createdAt);
        u.putIfAbsent("hearts", 0);
        u.putIfAbsent("downloads", 0);
        u.putIfAbsent("country_code", "KR");
        u.putIfAbsent("parental_advisory", false);
        u.putIfAbsent("invitation_code", "INV" + u.get("id"));
        u.putIfAbsent("settings", new LinkedHashMap<String, Object>());
        u.putIfAbsent("blocks", new ArrayList<String>());
        u.putIfAbsent("linked", new ArrayList<String>());
        u.putIfAbsent("quests", new LinkedHashMap<String, Object>());
        u.putIfAbsent("watched_beatv", new ArrayList<Integer>());
        u.putIfAbsent("news_read_at", 0L);
        u.putIfAbsent("devices", new ArrayList<Map<String, Object>>());
        u.putIfAbsent("picture", "user_" + u.get("id") + ".png");
    }

    Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : users.values()) {
            if (email != null && email.equalsIgnoreCase(str(u.get("email")))) {
                return u;
            }
        }
        return null;
    }

    /** A user by any id form the app sends: the id, or "+" and the encoded id (chat). */
    Map<String, Object> userByAnyId(String id) {
        if (id != null && id.startsWith("+e")) {
            id = id.substring(2);
        }
        return id == null ? null : users.get(id);
    }

    Map<String, Object> userBy(String key, String value) {
        for (Map<String, Object> u : users.values()) {
            if (value != null && value.equals(str(u.get(key)))) {
                return u;
            }
        }
        return null;
    }

    boolean follows(String follower, String followee) {
        return following(follower, followee) != null;
    }

    Map<String, Object> following(String follower, String followee) {
        for (Map<String, Object> f : follows) {
            if (f.get("follower_id").equals(follower) && f.get("followee_id").equals(followee)) {
                return f;
            }
        }
        return null;
    }

    List<String> followees(String uid) {
        List<String> r = new ArrayList<>();
        for (Map<String, Object> f : follows) {
            if (f.get("follower_id").equals(uid)) {
                r.add(str(f.get("followee_id")));
            }
        }
        return r;
    }

    List<String> followers(String uid) {
        List<String> r = new ArrayList<>();
        for (Map<String, Object> f : follows) {
            if (f.get("followee_id").equals(uid)) {
                r.add(str(f.get("follower_id")));
            }
        }
        return r;
    }

    /** Users who follow each other with uid. */
    List<String> friends(String uid) {
        List<String> r = new ArrayList<>();
        for (String f : followees(uid)) {
            if (follows(f, uid)) {
                r.add(f);
            }
        }
        return r;
    }

    Map<String, Long> starsOf(String uid) {
        return stars.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    int starCount(String trackId) {
        int n = 0;
        for (Map<String, Long> s : stars.values()) {
            if (s.containsKey(trackId)) {
                n++;
            }
        }
        return n;
    }

    List<Map<String, Object>> tracksOfAlbum(String albumId) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> t : tracks.values()) {
            if (albumId.equals(str(t.get("album_id")))) {
                r.add(t);
            }
        }
        r.sort((a, b) -> Long.compare(num(a.get("number"), 0), num(b.get("number"), 0)));
        return r;
    }

    String artistOf(Map<String, Object> track) {
        Object a = track.get("artist_id");
        if (a == null) {
            Map<String, Object> al = albums.get(str(track.get("album_id")));
            a = al == null ? null : al.get("artist_id");
        }
        return str(a);
    }

    List<Map<String, Object>> tracksOfArtist(String artistId) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> t : tracks.values()) {
            if (artistId.equals(artistOf(t))) {
                r.add(t);
            }
        }
        return r;
    }

    List<Map<String, Object>> albumsOfArtist(String artistId) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> a : albums.values()) {
            if (artistId.equals(str(a.get("artist_id")))) {
                r.add(a);
            }
        }
        r.sort((a, b) -> str(b.get("released_at")).compareTo(str(a.get("released_at"))));
        return r;
    }

    int reviewCount(String trackId) {
        int n = 0;
        for (Map<String, Object> r : reviews.values()) {
            if (trackId.equals(r.get("track_id"))) {
                n++;
            }
        }
        return n;
    }

    // ---- views (what the app's api/model classes read) -------------------------------------

    Map<String, Object> userView(Map<String, Object> u, String viewer) {
        if (u == null) {
            return null;
        }
        String id = str(u.get("id"));
        Map<String, Object> v = map("_type", "user", "id", id, "encoded_id", "e" + id,
                "name", u.get("name"), "email", u.get("email"), "description", u.get("description"),
                "gender", u.get("gender"), "url", url("/users/" + id),
                "picture_url", url(str(u.get("picture"))), "blurred_picture_url", url(str(u.get("picture"))),
                "dominant_color", "#404040", "created_at", date(u.get("created_at")),
                "hide_follower", Boolean.TRUE.equals(u.get("hide_follower")),
                "hide_followee", Boolean.TRUE.equals(u.get("hide_followee")),
                "invitation_code", u.get("invitation_code"), "invitation_host_id", u.get("invitation_host_id"),
                "invitation_code_applicable", u.get("invitation_host_id") == null,
                "country_code", u.get("country_code"), "parental_advisory", u.get("parental_advisory"));
        Object birth = u.get("birth_date");
        v.put("birth_date", birth instanceof String ? birth + "T00:00:00.000000+0000" : null);
        int followers = followers(id).size();
        int followees = followees(id).size();
        v.put("followers_number", followers);
        v.put("followees_number", followees);
        // sync-item names (provider/contents/UserContent)
        v.put("followers_count", followers);
        v.put("followees_count", followees);
        if (viewer != null) {
            Map<String, Object> byMe = following(viewer, id);
            Map<String, Object> me = following(id, viewer);
            v.put("followed_by_me", byMe != null);
            v.put("followed_by_me_at", byMe == null ? null : date(byMe.get("created_at")));
            v.put("follow_me", me != null);
            v.put("follow_me_at", me == null ? null : date(me.get("created_at")));
        }
        return v;
    }

    List<Map<String, Object>> userViews(Collection<String> ids, String viewer) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> u = users.get(id);
            if (u != null) {
                r.add(userView(u, viewer));
            }
        }
        return r;
    }

    Map<String, Object> artistView(Map<String, Object> a) {
        if (a == null) {
            return null;
        }
        String id = str(a.get("id"));
        return map("_type", "artist", "id", id, "name", a.get("name"),
                "artist_image_url", url("artist_" + id + ".png"), "artist_blurred_image_url", url("artist_" + id + ".png"),
                "dominant_color", "#303030", "tracks_count", tracksOfArtist(id).size(),
                "albums_count", albumsOfArtist(id).size(), "created_at", date(0L));
    }

    Map<String, Object> albumView(Map<String, Object> a) {
        if (a == null) {
            return null;
        }
        String id = str(a.get("id"));
        List<Map<String, Object>> artistList = new ArrayList<>();
        if (artists.containsKey(str(a.get("artist_id")))) {
            artistList.add(artistView(artists.get(str(a.get("artist_id")))));
        }
        String released = str(a.get("released_at"));
        Map<String, Object> v = map("_type", "album", "id", id, "name", a.get("name"),
                "type", (int) num(a.get("type"), 1), "track_count", tracksOfAlbum(id).size(),
                "album_art_url", url("album_" + id + ".png"), "album_blurred_art_url", url("album_" + id + ".png"),
                "publisher", a.get("publisher"), "total_in_set", 1, "disc_in_set", 1,
                "genre_level1", a.get("genre"), "genre_level2", a.get("genre"), "dominant_color", "#202020",
                "created_at", released == null ? null : released + "T00:00:00.000000+0000",
                "released_at", released == null ? null : released + "T00:00:00.000000+0000", "artists", artistList);
        return v;
    }

    Map<String, Object> trackView(Map<String, Object> t, String viewer) {
        if (t == null) {
            return null;
        }
        String id = str(t.get("id"));
        Map<String, Object> album = albums.get(str(t.get("album_id")));
        String artistId = artistOf(t);
        Map<String, Object> artist = artists.get(artistId);
        List<Map<String, Object>> artistList = new ArrayList<>();
        List<String> artistNames = new ArrayList<>();
        if (artist != null) {
            artistList.add(artistView(artist));
            artistNames.add(str(artist.get("name")));
        }
        List<Map<String, Object>> featuring = new ArrayList<>();
        List<String> featuringNames = new ArrayList<>();
        for (Object fid : (List<Object>) t.getOrDefault("featuring_artist_ids", new ArrayList<>())) {
            Map<String, Object> f = artists.get(str(fid));
            if (f != null) {
                featuring.add(artistView(f));
                featuringNames.add(str(f.get("name")));
            }
        }
        Map<String, Object> v = map("_type", "track", "id", id, "track_id", id, "name", t.get("name"),
                "number", (int) num(t.get("number"), 1), "album_id", t.get("album_id"),
                "album_name", album == null ? null : album.get("name"), "artist_id", artistId,
                "artist_name", artist == null ? null : artist.get("name"), "artists", artistList,
                "featuring_artists", featuring, "cover_artist_names", artistNames,
                "featuring_artist_names", featuringNames, "credit_names", new ArrayList<>(),
                "audio_url", audioUrl("track", id),
                "album_art_url", url("album_" + t.get("album_id") + ".png"),
                "album_blurred_art_url", url("album_" + t.get("album_id") + ".png"),
                "blurred_album_art_url", url("album_" + t.get("album_id") + ".png"),
                "dominant_color", "#202020", "duration", (int) num(t.get("duration"), 180),
                "lyrics", t.get("lyrics"), "available", true, "parental_advisory", Boolean.TRUE.equals(t.get("parental_advisory")),
                "disc_number", 1, "title_track", num(t.get("number"), 1) == 1,
                "star_count", starCount(id), "comment_count", reviewCount(id),
                "popularity", (int) num(t.get("plays"), 0), "is_podcast", false,
                "aod_price_type", "normal", "mp3_price_type", "normal", "created_at", date(0L));
        // per-user sync fields (provider/contents/TrackContent)
        Long starred = viewer == null ? null : starsOf(viewer).get(id);
        Long bought = viewer == null ? null : rights.computeIfAbsent(viewer, k -> new LinkedHashMap<>()).get(id);
        // the app's codes: 0 unknown (no one signed in), 1 no, 2 yes
        v.put("starred", viewer == null ? 0 : starred == null ? 1 : 2);
        v.put("starred_at", starred == null ? null : date(starred));
        v.put("bought", viewer == null ? 0 : bought == null ? 1 : 2);
        v.put("bought_at", bought == null ? null : date(bought));
        return v;
    }

    List<Map<String, Object>> trackViews(Collection<String> ids, String viewer) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (String id : ids) {
            if (tracks.containsKey(id)) {
                r.add(trackView(tracks.get(id), viewer));
            }
        }
        return r;
    }

    List<String> mixTrackIds(Map<String, Object> mix) {
        List<String> r = new ArrayList<>();
        for (Map<String, Object> mt : list(mix.get("tracks"))) {
            r.add(str(mt.get("track_id")));
        }
        return r;
    }

    Map<String, Object> mixView(Map<String, Object> m, String viewer) {
        if (m == null) {
            return null;
        }
        String id = str(m.get("id"));
        int length = 0;
        for (String tid : mixTrackIds(m)) {
            Map<String, Object> t = tracks.get(tid);
            length += t == null ? 0 : (int) num(t.get("duration"), 0);
        }
        Set<String> favs = (Set<String>) m.get("favorites");
        Set<String> owners = (Set<String>) m.get("owners");
        Object preset = m.get("preset_cover");
        Map<String, Object> v = map("_type", "mix", "id", id, "name", m.get("name"),
                "description", m.get("description"), "state", m.get("state"),
                "has_cover_art", m.get("cover") != null, "preset_cover", preset,
                "cover_url", m.get("cover") != null ? url(str(m.get("cover"))) : preset != null ? url("preset_" + preset + ".png") : null,
                "created_by", m.get("created_by"), "created_at", date(m.get("created_at")),
                "tracks_count", list(m.get("tracks")).size(), "total_length", length,
                "favorite_users_count", favs.size(), "favorites_count", favs.size(),
                "mix_type", m.get("mix_type"), "mix_smart_type", m.get("mix_smart_type"),
                "mix_album_id", m.get("mix_album_id"));
        if (viewer != null) {
            v.put("my_favorite", favs.contains(viewer));
            v.put("owned", owners.contains(viewer));
            Map<String, Long> takenAt = (Map<String, Long>) m.get("taken_at");
            v.put("owned_at", date(takenAt.get(viewer)));
            v.put("taked_at", date(takenAt.get(viewer)));
            v.put("played_at", date(lastMixPlay(viewer, id)));
        }
        return v;
    }

    Long lastMixPlay(String uid, String mixId) {
        Long at = null;
        for (Map<String, Object> p : plays) {
            if (uid.equals(p.get("user_id")) && mixId.equals(p.get("mix_id"))) {
                at = (Long) p.get("started_at");
            }
        }
        return at;
    }

    Map<String, Object> mixTrackView(Map<String, Object> mix, Map<String, Object> mt, boolean withTrack, String viewer) {
        Map<String, Object> v = map("_type", "mix_track", "mix_id", mix.get("id"), "track_id", mt.get("track_id"),
                "position", mt.get("position"), "created_at", date(mt.get("created_at")),
                "voice_caption_url", mt.get("voice") == null ? null : url(str(mt.get("voice"))));
        if (withTrack) {
            v.put("track", trackView(tracks.get(str(mt.get("track_id"))), viewer));
        }
        return v;
    }

    Map<String, Object> reviewView(Map<String, Object> r, String viewer) {
        if (r == null) {
            return null;
        }
        Set<String> likes = (Set<String>) r.get("likes");
        int nComments = 0;
        for (Map<String, Object> c : comments.values()) {
            if (r.get("id").equals(c.get("review_id"))) {
                nComments++;
            }
        }
        Map<String, Object> v = map("_type", "track_comment", "id", r.get("id"), "track_id", r.get("track_id"),
                "user_id", r.get("user_id"), "body", r.get("body"), "sticker_id", r.get("sticker_id"),
                "likes", new ArrayList<>(likes), "likes_count", likes.size(), "comments_count", nComments,
                "created_at", date(r.get("created_at")),
                "user", userView(users.get(str(r.get("user_id"))), viewer),
                "track", trackView(tracks.get(str(r.get("track_id"))), viewer));
        if (viewer != null) {
            v.put("liked", likes.contains(viewer));
        }
        return v;
    }

    Map<String, Object> commentView(Map<String, Object> c, String viewer) {
        return map("_type", "comment", "id", c.get("id"), "track_id", c.get("track_id"), "user_id", c.get("user_id"),
                "review_id", c.get("review_id"), "body", c.get("body"), "created_at", date(c.get("created_at")),
                "user", userView(users.get(str(c.get("user_id"))), viewer));
    }

    Map<String, Object> channelView(Map<String, Object> c) {
        if (c == null) {
            return null;
        }
        int id = (int) num(c.get("id"), 0);
        Map<String, Object> v = map("_type", "radio_channel", "id", id, "name", c.get("name"),
                "cover", url("channel_" + id + ".png"), "cover_url", url("channel_" + id + ".png"),
                "description", c.get("description"), "channel_type", c.getOrDefault("channel_type", "normal"),
                "curated_by", c.get("curated_by"), "use_slots", !list(c.get("slots")).isEmpty(),
                "is_non_removable", Boolean.TRUE.equals(c.get("is_non_removable")),
                "region_filter_applicable", false, "theme_background_urls", new ArrayList<>(),
                "allowed_feedbacks", c.getOrDefault("allowed_feedbacks", new ArrayList<>()),
                "comments_available", Boolean.TRUE.equals(c.get("comments_available")), "is_playable", !channelTrackIds(c).isEmpty(),
                "tracks_dislikable", true);
        return v;
    }

    List<String> channelTrackIds(Map<String, Object> c) {
        List<String> ids = new ArrayList<>();
        for (Object o : (List<Object>) c.getOrDefault("track_ids", new ArrayList<>())) {
            if (tracks.containsKey(str(o))) {
                ids.add(str(o));
            }
        }
        for (Object a : (List<Object>) c.getOrDefault("artist_ids", new ArrayList<>())) {
            for (Map<String, Object> t : tracksOfArtist(str(a))) {
                if (!ids.contains(str(t.get("id")))) {
                    ids.add(str(t.get("id")));
                }
            }
        }
        return ids;
    }

    /**
     * What a listener hears on a channel: the tracks of the episode (its "no", from 0; a podcast's newest
     * where none is asked for) or of the slot the request names, else those of the artists the listener
     * picked for an artist channel; the channel's own where those list none.
     */
    List<String> playIds(Map<String, Object> c, String uid, String slot, String episode) {
        List<Map<String, Object>> parts = list(c.get("episodes"));
        int no = (int) num(episode, -1);
        if (no < 0 && "podcast".equals(c.get("channel_type"))) {
            no = parts.size() - 1; // none chosen: a podcast plays its newest episode, the one it lists first
        }
        Map<String, Object> part = no >= 0 && no < parts.size() ? parts.get(no) : null;
        for (Map<String, Object> sl : list(c.get("slots"))) {
            if (part == null && str(sl.get("id")).equals(slot)) {
                part = sl;
            }
        }
        Map<String, Object> u = uid == null ? null : users.get(uid);
        Map<String, List<String>> picked = u == null ? null : (Map<String, List<String>>) u.get("channel_artists");
        List<String> mine = picked == null ? null : picked.get(str(c.get("id")));
        if (part == null && "artist".equals(c.get("channel_type")) && mine != null && !mine.isEmpty()) {
            part = map("artist_ids", mine);
        }
        List<String> ids = part == null ? new ArrayList<>() : channelTrackIds(part);
        return ids.isEmpty() ? channelTrackIds(c) : ids;
    }

    /** A section lists its seed channels, or for "mine" the listener's own channels (mine). */
    Map<String, Object> sectionView(Map<String, Object> s, List<Integer> mine) {
        List<Map<String, Object>> chs = new ArrayList<>();
        for (Object id : Boolean.TRUE.equals(s.get("mine")) ? mine : (List<Object>) s.getOrDefault("channel_ids", new ArrayList<>())) {
            Map<String, Object> c = channels.get((int) num(id, -1));
            if (c != null) {
                chs.add(channelView(c));
            }
        }
        return map("_type", "radio_section", "id", s.get("id"), "name", s.get("name"),
                "section_type", s.getOrDefault("section_type", "default"), "channels", chs,
                "promotion_channels", new ArrayList<>());
    }

    Map<String, Object> beatvView(Map<String, Object> b) {
        int id = (int) num(b.get("id"), 0);
        List<Map<String, Object>> buttons = new ArrayList<>();
        if (b.get("track_id") != null || b.get("channel_id") != null) {
            buttons.add(map("_type", "beatv_button", "id", id * 10, "beatv_id", id, "desc", b.get("title"),
                    "button_type", b.get("track_id") != null ? "track" : "channel", "track_id", b.get("track_id") != null
                            ? b.get("track_id") : channelTrackIds(channels.get((int) num(b.get("channel_id"), -1))).get(0),
                    "channel_id", b.get("channel_id") == null ? 0 : b.get("channel_id"),
                    "channel", channelView(channels.get((int) num(b.get("channel_id"), -1))),
                    "start_at", b.get("button_start_at"), "end_at", b.get("button_end_at")));
        }
        return map("_type", "beatv", "id", id, "title", b.get("title"), "desc", b.get("desc"),
                "category", b.get("category"), "video_url", audioUrl("video", String.valueOf(id)),
                "poster_url", url("beatv_" + id + ".png"), "thumbnail_url", url("beatv_" + id + ".png"),
                "share_url", url("/beatv/" + id), "buttons", buttons);
    }

    static String channelKey(Object channelId) {
        return String.valueOf(channelId);
    }

    /** The next count streams of ids on a channel for one listener; a cursor per (user, channel) cycles. */
    List<Map<String, Object>> nextStreams(Map<String, Object> channel, List<String> ids, String uid, int count, String startTrackId) {
        // tracks the listener complained about in this channel are left out
        Map<String, Object> u = uid == null ? null : users.get(uid);
        for (Map<String, Object> complaint : list(u == null ? null : u.get("complaints"))) {
            if (num(complaint.get("channel_id"), -1) == num(channel.get("id"), -2) && ids.size() > 1) {
                ids.remove(str(complaint.get("track_id")));
            }
        }
        List<Map<String, Object>> r = new ArrayList<>();
        if (ids.isEmpty()) {
            return r;
        }
        Map<String, Object> cursors = (Map<String, Object>) channel.computeIfAbsent("cursors", k -> new LinkedHashMap<String, Object>());
        String key = uid == null ? "-" : uid;
        int pos = (int) num(cursors.get(key), 0);
        if (startTrackId != null && ids.contains(startTrackId)) {
            pos = ids.indexOf(startTrackId);
        }
        for (int i = 0; i < count; i++) {
            String tid = ids.get((pos + i) % ids.size());
            Map<String, Object> t = tracks.get(tid);
            String sid = nextId();
            int channelId = (int) num(channel.get("id"), 0);
            Map<String, Object> album = albums.get(str(t.get("album_id")));
            Map<String, Object> artist = artists.get(artistOf(t));
            Map<String, Object> s = map("_type", "radio_stream", "id", sid, "track_id", tid,
                    "stream_type", "podcast".equals(channel.get("channel_type")) ? "podcast" : "track",
                    "stream_url", "http://" + host + "/media/radio/stream/" + sid + ".mp3",
                    "cover_url", url("album_" + t.get("album_id") + ".png"), "name", t.get("name"),
                    "album_name", album == null ? null : album.get("name"),
                    "artist_name", artist == null ? null : artist.get("name"), "description", null,
                    "duration", (int) num(t.get("duration"), 180), "channel_id", channelId);
            streams.put(sid, map("id", sid, "track_id", tid, "channel_id", channelId, "user_id", uid, "logs", new ArrayList<>()));
            r.add(s);
        }
        cursors.put(key, (pos + count) % ids.size());
        return r;
    }

    // ---- a solid PNG for every image URL, its colour worked out from the address --------------

    static byte[] image(String address) {
        // the picture's own address: the app asks for a size by adding "<size>/" or "<size>/<hash>/" to it
        int h = address.replaceFirst("(\\.png)\\d+(/-?\\d+)?$", "$1").hashCode() * 0x9E3779B1;
        h ^= h >>> 15;
        int side = 64;
        byte[] rows = new byte[side * (1 + 3 * side)]; // each row: filter byte 0, then RGB pixels
        for (int i = 0; i < side * side; i++) {
            int o = i / side + 1 + 3 * i; // the mid-dark range keeps white text over a cover readable
            rows[o] = (byte) (32 + (h >> 16 & 0x7F));
            rows[o + 1] = (byte) (32 + (h >> 8 & 0x7F));
            rows[o + 2] = (byte) (32 + (h & 0x7F));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(side).putInt(side).put((byte) 8).put((byte) 2).array());
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        byte[] packed = new byte[rows.length];
        chunk(png, "IDAT", Arrays.copyOf(packed, deflater.deflate(packed)));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] head = ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).array();
        CRC32 crc = new CRC32();
        crc.update(head, 4, 4);
        crc.update(data);
        png.write(head, 0, 8);
        png.write(data, 0, data.length);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    static Set<String> newSet() {
        return new LinkedHashSet<>();
    }

    /**
     * Placeholder audio: MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono) whose side information
     * is all zero, i.e. silence; the format audio/io/StreamExtractor and the mp3 decoders expect.
     */
    static final class Mp3 {
        static byte[] silence(int frames) {
            // FF FB: sync, MPEG-1, Layer III, no CRC; 0x10: 32 kbit/s, 44.1 kHz, no padding; 0xC0: mono
            int frameLength = 144000 * 32 / 44100;
            byte[] out = new byte[frames * frameLength];
            for (int i = 0; i < frames; i++) {
                int o = i * frameLength;
                out[o] = (byte) 0xFF;
                out[o + 1] = (byte) 0xFB;
                out[o + 2] = (byte) 0x10;
                out[o + 3] = (byte) 0xC0;
            }
            return out;
        }
    }
}
