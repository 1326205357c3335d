package com.valrelor.beat.musicinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.widget.ListView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.StarTrackFilterActivity;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.booth.BoothActivity;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.rights.SignedUser;
import com.valrelor.beat.widgets.StarPlayHeader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Job 39: the starred list's month filter, from the own booth's star tab through the filter screen. */
@RunWith(RobolectricTestRunner.class)
public class StarTrackFilterTest {

    @BeforeClass
    public static void server() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void monthFilterIsOfferedChosenAndListsThatMonthsStars() throws Exception {
        SignedUser.fresh();
        MusicService music = new MusicService(BeatApp.getInstance());
        music.starTrack("5013", false).get(10, TimeUnit.SECONDS);
        music.starTrack("5014", false).get(10, TimeUnit.SECONDS);

        // The filter is the star tab's header on the user's own booth.
        final Activity host = Robolectric.buildActivity(BoothActivity.class,
                BoothActivity.getStartIntent(BeatApp.getInstance(), "current_user", 1)).setup().get();
        final StarPlayHeader header = TestApp.waitFor(new Callable<StarPlayHeader>() {
            @Override public StarPlayHeader call() { return find(host.findViewById(R.id.star_list)); }
        }, 15000);
        assertNotNull("the booth shows no star tab", header);
        final Object[] chosen = new Object[1];
        header.setOnFilterListener(new StarPlayHeader.OnFilterListener() {
            @Override public void onFilter(com.valrelor.beat.api.model.StarTrackFilter filter) { chosen[0] = filter; }
        });

        final Intent[] open = new Intent[1];
        final ShadowActivityHolder holder = new ShadowActivityHolder(host);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                header.findViewById(R.id.btn_star_filter).performClick();
                open[0] = holder.next();
                List<?> filters = open[0] == null ? null : open[0].getParcelableArrayListExtra("filters");
                return filters != null && filters.size() > 1;
            }
        }, 15000);
        assertNotNull("the filter button opens nothing", open[0]);
        assertEquals(StarTrackFilterActivity.class.getName(), open[0].getComponent().getClassName());
        List<com.valrelor.beat.api.model.StarTrackFilter> filters = open[0].getParcelableArrayListExtra("filters");
        assertEquals("all months plus this month", 2, filters.size());
        assertEquals(2, filters.get(1).count);

        StarTrackFilterActivity screen = Robolectric.buildActivity(StarTrackFilterActivity.class, open[0]).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_filters);
        list.performItemClick(null, 1, 1);
        assertTrue(screen.isFinishing());
        TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return chosen[0]; }
        }, 5000);
        com.valrelor.beat.api.model.StarTrackFilter month = (com.valrelor.beat.api.model.StarTrackFilter) chosen[0];
        assertNotNull("the header never hears the choice", month);

        final Object[] tracks = new Object[1];
        TrackResolver.i(host).getStarredTracksMonthly(month.year, month.month, 1, 20, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object result) { tracks[0] = result; }
            @Override public void onError(Throwable e) { tracks[0] = e; }
        });
        TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return tracks[0]; }
        }, 10000);
        assertTrue(String.valueOf(tracks[0]), tracks[0] instanceof Pair);
        assertEquals(2, ((List<TrackContent>) ((Pair) tracks[0]).second).size());
    }

    static StarPlayHeader find(android.view.View view) {
        if (view instanceof StarPlayHeader && view.isShown()) {
            return (StarPlayHeader) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                StarPlayHeader found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Reads the activities the host starts. */
    static final class ShadowActivityHolder {
        private final Activity host;

        ShadowActivityHolder(Activity host) {
            this.host = host;
        }

        Intent next() {
            Intent last = null;
            for (Intent i = shadowOf(host).getNextStartedActivity(); i != null; i = shadowOf(host).getNextStartedActivity()) {
                last = i;
            }
            return last;
        }
    }
}
