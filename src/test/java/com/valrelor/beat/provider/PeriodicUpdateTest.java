package com.valrelor.beat.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.api.services.NewsService;
import com.valrelor.beat.net.SignedIn;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.PeriodicalUpdateResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The unread-news counter polls the server while a screen listens, as HomeActivity registers it. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicUpdateTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void unreadNewsCountReachesTheListener() throws Exception {
        // a new follower makes news for Mina
        SignedIn.as("tae@example.com", "secret4");
        Await unfollow = new Await();
        UserResolver.i(BeatApp.getInstance()).unfollowAll(Arrays.asList("1001"), unfollow);
        unfollow.get();
        Await follow = new Await();
        UserResolver.i(BeatApp.getInstance()).followAll(Arrays.asList("1001"), follow);
        follow.get();

        SignedIn.as("mina@example.com", "secret1");
        final int unread = new NewsService(BeatApp.getInstance()).getUnreadNewsCount().get(10, TimeUnit.SECONDS);
        assertTrue(unread >= 1);

        final Integer[] seen = new Integer[1];
        BaseResolver.AlbumListWithTotalCountResultHandler listener = new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object count) { seen[0] = (Integer) count; }
            @Override public void onError(Throwable e) { }
        };
        PeriodicalUpdateResolver.NewsUpdater news = PeriodicalUpdateResolver.getInstance().newsUpdater;
        news.registerHandler(listener);
        try {
            assertTrue("the news count never arrived", TestApp.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() { return seen[0] != null && seen[0] == unread; }
            }, 10000));
            assertEquals(unread, news.getLastCount());
        } finally {
            news.unregisterHandler(listener);
        }
    }
}
