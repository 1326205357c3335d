package com.valrelor.beat.social;

import static com.valrelor.beat.social.Signed.app;
import static com.valrelor.beat.social.Signed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.booth.BoothActivity;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.chatting.ChattingConversationActivity;
import com.valrelor.beat.helpers.JiverChattingHelper;
import com.valrelor.beat.widgets.ChattingInput;

import de.greenrobot.event.EventBus;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat helper logs in to the chat stand-in, lists whom the user may message, counts unread; a
 * friend's booth opens the chat, where a sent message shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    public static class UnreadRecorder {
        Integer count;

        public void onEvent(Events.OnChatUnreadCountEvent e) {
            count = e.getCount();
        }
    }

    @Test
    public void followeesAreMessagableAndUnreadCountIsReported() throws Exception {
        Signed.mina();
        await(new UserService(app()).follow("1001", "1003"));
        JiverChattingHelper.instance = null;
        JiverChattingHelper chat = JiverChattingHelper.getInstance();
        final List<User>[] users = new List[1];
        chat.updateMessagableUsersCache(new CompleteCallback<List<User>>() {
            @Override
            protected void onSuccess(List<User> result) {
                users[0] = result;
            }
        });
        assertNotNull(TestApp.waitFor(() -> users[0], 15000));
        List<String> ids = new ArrayList<>();
        for (User u : users[0]) {
            ids.add(u.getId());
        }
        assertTrue(ids.toString(), ids.contains("1003"));

        UnreadRecorder unread = new UnreadRecorder();
        EventBus.getDefault().register(unread);
        try {
            chat.checkUnreadMessage();
            assertNotNull(TestApp.waitFor(() -> unread.count, 10000));
        } finally {
            EventBus.getDefault().unregister(unread);
        }
        assertEquals(Integer.valueOf(0), unread.count);

        BoothActivity booth = Robolectric.buildActivity(BoothActivity.class, BoothActivity.getStartIntent(app(), "1003", 0)).setup().get();
        View chatButton = booth.findViewById(R.id.booth_header_view).findViewById(R.id.btn_chatting);
        assertTrue("no chat button", TestApp.waitFor(() -> chatButton.isShown(), 15000));
        chatButton.performClick();
        Intent next = TestApp.nextActivity(booth, 5000);
        assertEquals(ChattingConversationActivity.class.getName(), next.getComponent().getClassName());
        ChattingConversationActivity chatScreen = Robolectric.buildActivity(ChattingConversationActivity.class, next).setup().get();
        ChattingInput input = (ChattingInput) chatScreen.findViewById(R.id.activity_chatting_conversation_chat_input);
        input.inputTextBox.setText("Hello Sora");
        chatScreen.findViewById(R.id.view_chatting_input_ok).performClick();
        assertTrue("the sent message does not show", TestApp.waitFor(
                () -> FeedAndBoothTest.shows(chatScreen.findViewById(R.id.activity_chatting_conversation_chat_list), "Hello Sora"), 10000));
    }
}
