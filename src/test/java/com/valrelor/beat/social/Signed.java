package com.valrelor.beat.social;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.services.BeatPlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Future;
import java.util.function.Consumer;

/** Test support for helper D's tests: a signed-in seed user on a phone, and waiting on results. */
public final class Signed {
    private Signed() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Binds the player service as on a device, gives the phone an IMEI, signs the user in, refreshes the current user. */
    public static void in(String email, String password) throws Exception {
        BeatPlaybackService service = Robolectric.buildService(BeatPlaybackService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BeatPlaybackService.class), service.onBind(new Intent()));
        assertNotNull(TestApp.waitFor(() -> BeatApp.getInstance().getPlayerServiceSync(), 5000));
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        TestApp.signIn(email, password);
        // as the splash does after a sign-in, the current user is fetched again
        result(h -> com.valrelor.beat.provider.resolvers.UserResolver.i(app()).refreshCurrentUser(h));
    }

    public static void mina() throws Exception {
        in("mina@example.com", "secret1");
    }

    public static <T> T await(final Future<T> f) throws Exception {
        assertTrue("no answer", TestApp.waitFor(f::isDone, 15000));
        return f.get();
    }

    private static final Object NONE = new Object();

    /** What a resolver call hands its result handler; an error fails the test. */
    @SuppressWarnings("unchecked")
    public static <T> T result(Consumer<BaseResolver.AlbumListWithTotalCountResultHandler> call) throws Exception {
        Object r = outcome(call);
        if (r instanceof Throwable) {
            throw new AssertionError("resolver error", (Throwable) r);
        }
        return (T) r;
    }

    /** The result or the error a resolver call hands its handler (null result as null). */
    public static Object outcome(Consumer<BaseResolver.AlbumListWithTotalCountResultHandler> call) throws Exception {
        final Object[] out = new Object[1];
        call.accept(new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object result) { out[0] = result == null ? NONE : result; }
            @Override public void onError(Throwable e) { out[0] = e; }
        });
        Object r = TestApp.waitFor(() -> out[0], 15000);
        assertNotNull("no result", r);
        return r == NONE ? null : r;
    }
}
