package com.valrelor.beat.musicinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.StarTrackFilterActivity;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.booth.BoothActivity;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.rights.SignedUser;
import com.valrelor.beat.widgets.StarPlayHeader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The starred list's month filter, from the own booth's star tab through the filter screen and back to the list. */
@RunWith(RobolectricTestRunner.class)
public class StarTrackFilterTest {

    @BeforeClass
    public static void server() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void twoMonthsArePickedOneAfterTheOtherAndEachListsItsStars() throws Exception {
        SignedUser.fresh();
        String me = UserResolver.i(BeatApp.getInstance()).getCurrentUser().getUserId();
        // Two of the stand-in's catalogue tracks: one starred now, one starred last month.
        Map<String, Map<String, Object>> tracks = standIn("tracks");
        List<Map<String, Object>> catalogue = new ArrayList<>(tracks.values());
        Map<String, Object> thisMonths = catalogue.get(1);
        Map<String, Object> lastMonths = catalogue.get(2);
        MusicService music = new MusicService(BeatApp.getInstance());
        music.starTrack((String) thisMonths.get("id"), false).get(10, TimeUnit.SECONDS);
        music.starTrack((String) lastMonths.get("id"), false).get(10, TimeUnit.SECONDS);
        Calendar lastMonth = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.DAY_OF_MONTH, -1);
        Map<String, Map<String, Long>> stars = standIn("stars");
        stars.get(me).put((String) lastMonths.get("id"), lastMonth.getTimeInMillis());

        // The filter is the star tab's header on the user's own booth.
        final Activity host = Robolectric.buildActivity(BoothActivity.class,
                BoothActivity.getStartIntent(BeatApp.getInstance(), "current_user", 1)).setup().get();
        final View list = host.findViewById(R.id.star_list);
        final StarPlayHeader header = TestApp.waitFor(new Callable<StarPlayHeader>() {
            @Override public StarPlayHeader call() { return find(list); }
        }, 15000);
        assertNotNull("the booth shows no star tab", header);

        // Newest month first, after "all".
        pickMonth(host, header, 1);
        assertTrue("this month's star does not show", TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return shows(list, (String) thisMonths.get("name")) && !shows(list, (String) lastMonths.get("name")); }
        }, 10000));
        pickMonth(host, header, 2);
        assertTrue("last month's star does not show", TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return shows(list, (String) lastMonths.get("name")) && !shows(list, (String) thisMonths.get("name")); }
        }, 10000));
    }

    /** Taps the header's filter button and, on the filter screen, the month at that row. */
    private static void pickMonth(Activity host, final StarPlayHeader header, final int row) throws Exception {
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
        assertEquals("all months plus two months", 3, filters.size());
        assertEquals(1, filters.get(row).count);

        StarTrackFilterActivity screen = Robolectric.buildActivity(StarTrackFilterActivity.class, open[0]).setup().get();
        final ListView months = (ListView) screen.findViewById(R.id.lv_filters);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return months.getChildCount() > row; }
        }, 5000);
        TextView name = (TextView) months.getChildAt(row).findViewById(R.id.txt_filter_name);
        int page = ((ColorDrawable) ((View) months.getParent()).getBackground()).getColor();
        assertTrue("the month's name does not stand out from the screen",
                name.isShown() && name.getText().length() > 0 && name.getCurrentTextColor() != page);
        months.performItemClick(null, row, row);
        assertTrue(screen.isFinishing());
    }

    /** A field of the running stand-in server's state. */
    @SuppressWarnings("unchecked")
    private static <T> T standIn(String name) throws Exception {
        Field running = stubs.server.ApiStandInServer.class.getDeclaredField("running");
        running.setAccessible(true);
        Object server = running.get(null);
        Field store = server.getClass().getDeclaredField("store");
        store.setAccessible(true);
        Field field = store.getType().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(store.get(server));
    }

    /** Whether the view or one inside it shows the text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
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
