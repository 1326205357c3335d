package com.valrelor.beat.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.MixReceivedActivity;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.MixSharing;
import com.valrelor.beat.api.services.MixService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.provider.BeatContentProvider;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.rights.SignedUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Job 44: a mix shared with a Beat friend is received and taken by that friend. */
@RunWith(RobolectricTestRunner.class)
public class MixShareTest {

    @BeforeClass
    public static void server() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void sharedMixIsReceivedAndTaken() throws Exception {
        SignedUser.mina();
        final UserContent mina = UserResolver.i(BeatApp.getInstance()).getCurrentUser();
        final Object[] created = new Object[1];
        MixContent fresh = new MixContent(Mix.createNewMix(mina), mina, 1, null, null);
        fresh.setName("For Sora");
        MixResolver.i(BeatApp.getInstance()).createMix(fresh, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object result) { created[0] = result; }
            @Override public void onError(Throwable e) { created[0] = e; }
        });
        TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return created[0]; }
        }, 10000);
        assertTrue(String.valueOf(created[0]), created[0] instanceof MixContent);
        String mixId = ((MixContent) created[0]).getId();

        // The provider call behind sharing a mix with a friend.
        UserContent sora = new UserContent(new UserService(BeatApp.getInstance()).getUser("1003").get(10, TimeUnit.SECONDS));
        Bundle args = new Bundle();
        args.putString("mix_id", mixId);
        args.putParcelable("sender", mina);
        args.putParcelable("receiver", sora);
        Bundle sent = BeatContentProvider.create(BeatApp.getInstance()).call("mix.send_mix", args);
        assertTrue(sent.getBoolean("result"));

        // Mina logs out (the current user is cleared, as logout does) and Sora logs in.
        UserResolver.i(BeatApp.getInstance()).clearCurrentUser();
        SignedUser.signIn("sora@example.com", "secret3");
        List<MixSharing> received = new UserService(BeatApp.getInstance()).getMixSharings("1003", false, true).get(10, TimeUnit.SECONDS);
        MixSharing sharing = null;
        for (MixSharing s : received) {
            if (mixId.equals(s.getMixId())) {
                sharing = s;
            }
        }
        assertNotNull("sora has not received the mix", sharing);

        final MixReceivedActivity screen = Robolectric.buildActivity(MixReceivedActivity.class,
                MixReceivedActivity.createViewIntent(sharing.getId())).setup().get();
        final TextView name = (TextView) screen.findViewById(R.id.txt_mix_name);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return "For Sora".equals(name.getText().toString()); }
        }, 10000);
        assertEquals("For Sora", name.getText().toString());
        screen.findViewById(R.id.btn_take).performClick();
        Intent next = TestApp.nextActivity(screen, 10000);
        assertNotNull("taking the mix opens nothing", next);
        assertEquals(MixInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        List<MixSharing> left = new UserService(BeatApp.getInstance()).getMixSharings("1003", false, true).get(10, TimeUnit.SECONDS);
        for (MixSharing s : left) {
            assertTrue("the taken share is still pending", !sharing.getId().equals(s.getId()));
        }
    }
}
