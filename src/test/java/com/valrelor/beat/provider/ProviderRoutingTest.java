package com.valrelor.beat.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.valrelor.beat.TestApp;
import com.valrelor.beat.net.SignedIn;
import com.valrelor.beat.provider.resolvers.PlayHistoryResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "namespace.method" calls reach provider classes by reflection; failures come back as errors. */
@RunWith(RobolectricTestRunner.class)
public class ProviderRoutingTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void callsAreRoutedByNamespaceAndMethodName() throws Exception {
        SignedIn.out();
        BeatContentProvider provider = BeatContentProvider.create(RuntimeEnvironment.getApplication());
        try {
            provider.call("nowhere.get_things", new Bundle());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Can't find provider: com.valrelor.beat.provider.providers.NowhereProvider", e.getMessage());
        }
        try {
            provider.call("user.no_such_call", new Bundle());
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Can't find provider method: UserProvider.noSuchCall"));
        }
        try {
            provider.call("userget", new Bundle());
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // two-word namespace, Bundle overload; the capped local history takes it
        PlayHistoryResolver history = PlayHistoryResolver.i(RuntimeEnvironment.getApplication());
        assertTrue(history.addHistory("000000000000000000000000005001", 7));
        assertFalse(history.addHistory("000000000000000000000000005002", -1));
        Bundle in = new Bundle();
        in.putString("track_id", "000000000000000000000000005001");
        assertTrue(provider.call("play_history.is_in_history", in).getBoolean("is_in_history"));

        // no-argument overload; signed out, a failed reply still reaches onSuccess where the resolver asks for it
        UserResolver users = UserResolver.i(RuntimeEnvironment.getApplication());
        assertNull(users.getCurrentUser());
        assertFalse(users.isAuthenticatedSync());
        Await auth = new Await();
        users.isAuthenticated(auth);
        assertEquals(Boolean.FALSE, auth.get());
    }
}
