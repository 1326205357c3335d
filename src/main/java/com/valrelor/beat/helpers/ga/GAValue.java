/*
 * Holds the fixed transition rules for building screen paths, together with the enums for event
 * categories and path states. A lazily created singleton builds, in its constructor, a list of
 * allowed next states for each source state and stores them in ruleTable. SINGLE_TERMINAL_RULE
 * names states after which no step may follow, and GAStateMachine checks it before ruleTable. The
 * rule lists hold the states' value strings, not STATE constants, so checks compare those strings.
 * Each STATE value is the path fragment itself: "%%" marks the root, "$$" marks a terminal step,
 * and "<%Data%>" marks a slot for caller data.
 */
package com.valrelor.beat.helpers.ga;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class GAValue {
    private static GAValue instance;

    /**
     * synchronized, so concurrent first calls build the rule table only once.
     */
    public static synchronized GAValue getInstance() {
        if (instance == null) {
            instance = new GAValue();
        }

        return instance;
    }

    /**
     * Maps a source state to the value strings of the states allowed to follow it. States with no
     * entry, such as AD or MESSAGE, accept no next state, because validation fails on a missing
     * list.
     */
    public HashMap<STATE, List<String>> ruleTable = new HashMap<>();
    private ArrayList<String> ROOT_RULE = new ArrayList<>();
    private ArrayList<String> RADIO_RULE = new ArrayList<>();
    private ArrayList<String> BROWSE_RULE = new ArrayList<>();
    private ArrayList<String> BEATV_RULE = new ArrayList<>();
    private ArrayList<String> CHATTING_RULE = new ArrayList<>();
    private ArrayList<String> QUERY_RULE = new ArrayList<>();
    private ArrayList<String> FRIENDS_RULE = new ArrayList<>();
    private ArrayList<String> NEWS_RULE = new ArrayList<>();
    private ArrayList<String> PROFILE_RULE = new ArrayList<>();
    private ArrayList<String> SONG_RULE = new ArrayList<>();
    private ArrayList<String> INITIAL_RULE = new ArrayList<>();
    private ArrayList<String> SIGNUP_RULE = new ArrayList<>();
    private ArrayList<String> DATA_RULE = new ArrayList<>();
    private ArrayList<String> NOWPLAYING_RULE = new ArrayList<>();

    /**
     * Checked before ruleTable. For example, after EMAIL nothing may follow, even though SIGNUP
     * lists EMAIL as a target.
     */
    public ArrayList<String> SINGLE_TERMINAL_RULE = new ArrayList<>();

    private GAValue() {
        /**
         * Build the hard-coded transition rule table.
         */
        ROOT_RULE.add(STATE.RADIO.value);
        ROOT_RULE.add(STATE.BROWSE.value);
        ROOT_RULE.add(STATE.BEATV.value);
        ROOT_RULE.add(STATE.FRIENDS.value);
        ROOT_RULE.add(STATE.NEWS.value);
        ROOT_RULE.add(STATE.PROFILE.value);
        ROOT_RULE.add(STATE.SONG.value);
        ROOT_RULE.add(STATE.AD.value);
        ROOT_RULE.add(STATE.SIGNUP.value);
        ROOT_RULE.add(STATE.INITIAL.value);
        ROOT_RULE.add(STATE.CHATTING.value);
        ROOT_RULE.add(STATE.NOWPLAYING.value);
        ROOT_RULE.trimToSize();

        RADIO_RULE.add(STATE.TERMINAL.value);
        RADIO_RULE.add(STATE.DATA.value);
        // e.g. ROOT, then RADIO, then DATA_TERMINAL carrying "42" builds "%%/Radio/42$$", which is
        // finally returned as "/Radio/42".
        RADIO_RULE.add(STATE.DATA_TERMINAL.value);
        RADIO_RULE.trimToSize();

        BROWSE_RULE.add(STATE.TERMINAL.value);
        // Choosing QUERY makes the state machine put "?" before q and "=" before the next value.
        // For example, "%%/Browse?q=jazz$$" is returned as "/Browse?q=jazz".
        BROWSE_RULE.add(STATE.QUERY.value);
        BROWSE_RULE.trimToSize();

        BEATV_RULE.add(STATE.TERMINAL.value);
        BEATV_RULE.trimToSize();

        // A query accepts only a data terminal, so it always ends the path.
        QUERY_RULE.add(STATE.DATA_TERMINAL.value);
        QUERY_RULE.trimToSize();

        CHATTING_RULE.add(STATE.TERMINAL.value);
        // MESSAGE has neither a rule list nor a place in SINGLE_TERMINAL_RULE. It still ends the
        // path, because ruleTable has no entry for it.
        CHATTING_RULE.add(STATE.MESSAGE.value);
        CHATTING_RULE.trimToSize();

        FRIENDS_RULE.add(STATE.TERMINAL.value);
        FRIENDS_RULE.add(STATE.RECOMMEND.value);
        FRIENDS_RULE.trimToSize();

        NEWS_RULE.add(STATE.TERMINAL.value);
        NEWS_RULE.trimToSize();

        // PROFILE and SONG need a data segment before the path can end.
        PROFILE_RULE.add(STATE.DATA.value);
        PROFILE_RULE.trimToSize();

        SONG_RULE.add(STATE.DATA.value);
        SONG_RULE.trimToSize();

        INITIAL_RULE.add(STATE.TERMINAL.value);
        INITIAL_RULE.trimToSize();

        // Every signup choice is itself in SINGLE_TERMINAL_RULE, so a signup path always stops two
        // steps below the root, e.g. "/Signup/Email".
        SIGNUP_RULE.add(STATE.EMAIL.value);
        SIGNUP_RULE.add(STATE.EMAIL1.value);
        SIGNUP_RULE.add(STATE.EMAIL2.value);
        SIGNUP_RULE.add(STATE.FACEBOOK.value);
        SIGNUP_RULE.add(STATE.KAKAOTALK.value);
        SIGNUP_RULE.add(STATE.PROFILE_TERMINAL.value);
        SIGNUP_RULE.trimToSize();

        SINGLE_TERMINAL_RULE.add(STATE.DATA_TERMINAL.value);
        SINGLE_TERMINAL_RULE.add(STATE.CHAT.value);
        SINGLE_TERMINAL_RULE.add(STATE.RECOMMEND.value);
        SINGLE_TERMINAL_RULE.add(STATE.RECENT.value);
        SINGLE_TERMINAL_RULE.add(STATE.STARRED.value);
        SINGLE_TERMINAL_RULE.add(STATE.REVIEW.value);
        SINGLE_TERMINAL_RULE.add(STATE.MIX.value);
        SINGLE_TERMINAL_RULE.add(STATE.SONG_TERMINAL.value);
        SINGLE_TERMINAL_RULE.add(STATE.SETTINGS.value);
        SINGLE_TERMINAL_RULE.add(STATE.FOLLOWER.value);
        SINGLE_TERMINAL_RULE.add(STATE.FOLLOWING.value);
        SINGLE_TERMINAL_RULE.add(STATE.ARTIST.value);
        SINGLE_TERMINAL_RULE.add(STATE.ALBUM.value);
        SINGLE_TERMINAL_RULE.add(STATE.LYRICS.value);
        SINGLE_TERMINAL_RULE.add(STATE.COMMENTS.value);
        SINGLE_TERMINAL_RULE.add(STATE.PROFILE_TERMINAL.value);
        SINGLE_TERMINAL_RULE.add(STATE.EMAIL.value);
        SINGLE_TERMINAL_RULE.add(STATE.EMAIL1.value);
        SINGLE_TERMINAL_RULE.add(STATE.EMAIL2.value);
        SINGLE_TERMINAL_RULE.add(STATE.FACEBOOK.value);
        SINGLE_TERMINAL_RULE.add(STATE.KAKAOTALK.value);
        SINGLE_TERMINAL_RULE.trimToSize();

        // DATA may repeat, allowing several data segments in a row. The path then ends with a
        // named terminal such as Lyrics$$ or with a bare TERMINAL, e.g. "%%/Song/12/Lyrics$$"
        // gives "/Song/12/Lyrics".
        DATA_RULE.add(STATE.DATA.value);
        DATA_RULE.add(STATE.CHAT.value);
        DATA_RULE.add(STATE.RECENT.value);
        DATA_RULE.add(STATE.STARRED.value);
        DATA_RULE.add(STATE.REVIEW.value);
        DATA_RULE.add(STATE.MIX.value);
        DATA_RULE.add(STATE.SONG_TERMINAL.value);
        DATA_RULE.add(STATE.SETTINGS.value);
        DATA_RULE.add(STATE.FOLLOWER.value);
        DATA_RULE.add(STATE.FOLLOWING.value);
        DATA_RULE.add(STATE.ARTIST.value);
        DATA_RULE.add(STATE.ALBUM.value);
        DATA_RULE.add(STATE.LYRICS.value);
        DATA_RULE.add(STATE.COMMENTS.value);
        DATA_RULE.add(STATE.TERMINAL.value);
        DATA_RULE.trimToSize();

        NOWPLAYING_RULE.add(STATE.TERMINAL.value);
        NOWPLAYING_RULE.trimToSize();

        /**
         * Establish the rule table.
         */
        ruleTable.put(STATE.ROOT, ROOT_RULE);
        ruleTable.put(STATE.RADIO, RADIO_RULE);
        ruleTable.put(STATE.BROWSE, BROWSE_RULE);
        ruleTable.put(STATE.BEATV, BEATV_RULE);
        ruleTable.put(STATE.QUERY, QUERY_RULE);
        ruleTable.put(STATE.FRIENDS, FRIENDS_RULE);
        ruleTable.put(STATE.NEWS, NEWS_RULE);
        ruleTable.put(STATE.PROFILE, PROFILE_RULE);
        ruleTable.put(STATE.SONG, SONG_RULE);
        ruleTable.put(STATE.INITIAL, INITIAL_RULE);
        ruleTable.put(STATE.SIGNUP, SIGNUP_RULE);
        ruleTable.put(STATE.DATA, DATA_RULE);
        ruleTable.put(STATE.CHATTING, CHATTING_RULE);
        ruleTable.put(STATE.NOWPLAYING, NOWPLAYING_RULE);
    }

    /**
     * Categories for events.
     */
    public enum EVENT_CATEGORY {
        /**
         * Sent as the event category by GAHelper.sendEvent. That method copies value as it stands,
         * so the %s in MUSIC_RADIO is not filled in there.
         */
        MUSIC("music"),
        RADIO("radio"),
        SOCIAL("social"),
        MUSIC_RADIO("music/%s"),
        MUSIC_MIX("music/mix"),
        MUSIC_DIRECT("music/direct"),
        SITUATION("situation"),
        REVIEW("review"),
        INVITE("invite"),
        AD("ad");

        final String value;
        EVENT_CATEGORY(String value) {
            this.value = value;
        }
    }

    /**
     * GAValue point node will contain data value in itself like <%Data%>.
     */
    public enum STATE {
        /**
         * The state machine strips ROOT's "%%" and a trailing "$$" from the final path.
         */
        ROOT("%%"),
        RADIO("Radio"), BROWSE("Browse"), QUERY("q"), CHATTING("Chatting"),
        PROFILE("Profile"), FRIENDS("Friends"), NEWS("News"),
        SONG("Song"),
        BEATV("Beatv"), AD("Ad"),
        INITIAL("Initial"),
        SIGNUP("Signup"),
        NOWPLAYING("NowPlaying"),

        /**
         * GAStateMachine.convert replaces this placeholder with real data. DATA_TERMINAL reuses
         * it, so convert(DATA_TERMINAL, "42") gives "42$$".
         */
        DATA("<%Data%>"),
        RECOMMEND("Recommend$$"), PROFILE_TERMINAL("Profile$$"),
        EMAIL("Email$$"), EMAIL1("Email1$$"), EMAIL2("Email2$$"),
        FACEBOOK("Facebook$$"), KAKAOTALK("Kakaotalk$$"),
        DATA_TERMINAL(STATE.DATA.value + "$$"),
        MESSAGE("Message$$"),
        CHAT("Chat$$"), RECENT("Recent$$"), STARRED("Starred$$"), REVIEW("Review$$"),
        SONG_TERMINAL("Song$$"), MIX("Mix$$"), SETTINGS("Settings$$"), FOLLOWER("Follower$$"), FOLLOWING("Following$$"),
        /**
         * Appending TERMINAL after a slash leaves a path ending "/$$", and both the "$$" and that
         * slash are stripped, e.g. "%%/News/$$" becomes "/News".
         */
        ARTIST("Artist$$"), ALBUM("Album$$"), LYRICS("Lyrics$$"), COMMENTS("Comments$$"), TERMINAL("$$");

        final String value;
        STATE(String value) {
            this.value = value;
        }
    }
}
