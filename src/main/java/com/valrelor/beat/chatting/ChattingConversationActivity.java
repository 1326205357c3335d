/*
 * Opens a one-to-one chat with a user through the Jiver messaging client. Static helpers build the
 * launching Intent from a user, an optional channel URL and an optional track or mix with share
 * text. onCreate connects, then starts or joins the channel and registers an event handler that
 * drives the rest of the screen. Loaded history, received messages, read receipts and typing
 * events all update the adapter's items list and the typing indicator. That list holds the newest
 * entry at index 0, which a reversed layout shows at the bottom. Track and mix selections arriving
 * over EventBus are fetched and sent as data messages, and finish disconnects the client.
 */
package com.valrelor.beat.chatting;

import com.valrelor.beat.chatting.viewholders.ChatDataConverter;


import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.chatting.viewholders.ChatConversationViewAdapter;
import com.valrelor.beat.chatting.viewholders.JiverMessage;
import com.valrelor.beat.helpers.JiverChattingHelper;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.AnimUtil;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.widgets.BeatToast;
import com.valrelor.beat.widgets.ChattingInput;
import com.valrelor.beat.widgets.ImprovedRecyclerView;
import com.valrelor.beat.widgets.toolbar.TitleToolbar;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.dortarel.jia.Jiver;
import com.dortarel.jia.model.Channel;
import com.dortarel.jia.model.Message;
import com.dortarel.jia.model.MessageModel;
import com.dortarel.jia.model.MessagingChannel;
import com.dortarel.jia.model.ReadStatus;
import com.dortarel.jia.model.TypeStatus;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 채팅 대화 액티비티 (1:1)
 */

public class ChattingConversationActivity extends BeatActivity {

    private TitleToolbar titleToolbar;

    /**
     * Shown and hidden only in response to the other user's typing events; its children are the
     * views faded by nowTypingAnimatorSet.
     */
    LinearLayout nowTypingContainer;

    ImprovedRecyclerView chattingRecyclerView;
    /**
     * Reversed in initViews so that adapter position 0, the newest message, sits at the bottom of
     * the list.
     */
    LinearLayoutManager linearLayoutManager;
    ChatConversationViewAdapter chatConversationViewAdapter;

    ChattingInput chattingInput;

    /**
     * Built in initViews, started on a typing-start event, cancelled on a typing-end event and in
     * onPause.
     */
    AnimatorSet nowTypingAnimatorSet;

    /**
     * Stays null until onMessagingStarted; the scroll listener skips paging while it is null, and
     * received messages use its URL to mark the channel read.
     */
    MessagingChannel mMessagingChannel;

    /**
     * Resolved once in onCreate, after the extras are validated, and read by the asynchronous
     * callbacks that report failures.
     */
    String ERROR_FAIL_TO_SEND;
    String ERROR_FAIL_TO_LOAD;

    /**
     * Shared with the adapter; the RadioFirstSound event completes it when it has a request
     * pending.
     */
    private RadioHelper.RadioPlayRequestCallback radioPlayRequestCallback;

    private String userName;
    private String userId;
    /**
     * An empty value makes onCreate start a new messaging session with userId instead of joining
     * an existing channel.
     */
    private String channelUrl;

    /**
     * Resolves the user asynchronously before launching, then opens the chat with an empty channel
     * URL, so the new screen starts messaging with that user rather than joining a known channel.
     */
    public static void startChatActivity(final Context context, String userEncodedId) {
        UserResolver.i(BeatApp.getInstance()).getUser("+" + userEncodedId, new BaseResolver.AlbumListWithTotalCountResultHandler<UserContent>() {
            @Override public void onSuccess(UserContent entity) {
                context.startActivity(getChatActivity(context, entity, ""));
            }

            @Override public void onError(Throwable throwable) {
                BeatToast.showError(context.getString(R.string.chat_fail_to_load));
            }
        });
    }

    /**
     * Base builder whose three keys are read back in onCreate, which closes the screen at once if
     * the name or the id is empty.
     */
    public static Intent getChatActivity(Context context, UserContent user, String channelUrl) {
        Intent intent = new Intent(context, ChattingConversationActivity.class);
        intent.putExtra("user_name", user.getUser().getName());
        intent.putExtra("user_id", user.getUserEncodedId());
        intent.putExtra("channel_url", channelUrl);
        return intent;
    }

    public static Intent getChatActivity(Context context, UserContent user, String channelUrl, TrackContent track, String text) {
        Intent intent = getChatActivity(context, user, channelUrl);
        // The cast selects the Parcelable overload of putExtra; onConnect reads this extra and
        // removes it after sending.
        intent.putExtra("track", (Parcelable) track);
        intent.putExtra("message", text);

        return intent;
    }

    /**
     * Same as the track variant, but the mix extra is sent by onConnect only when no track extra
     * is present.
     */
    public static Intent getChatActivity(Context context, UserContent user, String channelUrl, MixContent mix, String text) {
        Intent intent = getChatActivity(context, user, channelUrl);
        intent.putExtra("mix", (Parcelable) mix);
        intent.putExtra("message", text);

        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting_conversation);

        EventBus.getDefault().register(this);

        gaState = new GAStateMachine();

        Intent intent = getIntent();
        userName = intent.getStringExtra("user_name");
        userId = intent.getStringExtra("user_id");
        channelUrl = intent.getStringExtra("channel_url");
        // On re-creation the pending share extras are dropped, so a track or mix already shared is
        // not sent again after a restore.
        if (savedInstanceState != null) {
            intent.removeExtra("track");
            intent.removeExtra("mix");
        }

        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userId)) {
            finish();
            return;
        }

        ERROR_FAIL_TO_SEND = getString(R.string.chat_fail_to_send);
        ERROR_FAIL_TO_LOAD = getString(R.string.chat_fail_to_load);

        initViews();

        JiverChattingHelper.getInstance();
        Jiver.connect();
        // Any update to a messaging channel makes the helper check for unread messages.
        Jiver.registerNotificationHandler(new JiverChattingHelper.SimpleJiverNotificationHandler() {
            @Override
            public void onMessagingChannelUpdated(MessagingChannel messagingChannel) {
                JiverChattingHelper.getInstance().checkUnreadMessage();
            }
        });

        // With no channel URL a new session is started with the user; otherwise the given channel
        // is joined.
        if (TextUtils.isEmpty(channelUrl)) {
            Jiver.startMessaging(userId);
        } else {
            Jiver.joinMessaging(channelUrl);
        }

        Jiver.setEventHandler(new JiverChattingHelper.SimpleJiverEventHandler() {
            @Override
            public void onConnect(Channel channel) {
                // A track share wins over a mix share, so only one is sent per connect. Its extra
                // is removed before sending, so a later onConnect does not send it twice.
                if (getIntent().hasExtra("track")) {
                    Intent intent = getIntent();

                    // 곡 정보 전달
                    TrackContent trackContent = intent.getParcelableExtra("track");
                    intent.removeExtra("track");
                    // An empty JSON string is treated as a conversion failure. Otherwise the track
                    // goes as a data message with empty text, and any share text follows as a
                    // separate plain message.
                    String trackJson = ChatDataConverter.toJson(trackContent.toTrack());
                    if (TextUtils.isEmpty(trackJson)) {
                        BeatToast.showError(ERROR_FAIL_TO_SEND);
                    } else {
                        Jiver.sendWithData("", trackJson);
                    }

                    // 공유 메시지 전달
                    String message = intent.getStringExtra("message");
                    if (!TextUtils.isEmpty(message)) {
                        Jiver.send(message);
                    }
                } else if (getIntent().hasExtra("mix")) {
                    Intent intent = getIntent();

                    // 믹스 정보 전달
                    MixContent mixContent = intent.getParcelableExtra("mix");
                    intent.removeExtra("mix");
                    // Creation time, owners and favorite users are cleared on this Mix before
                    // conversion, so those fields carry no values in the sent data.
                    Mix mix = mixContent.getMix();
                    mix.setCreatedAt(null);
                    mix.setOwners(null);
                    mix.setFavoriteUsers(null);
                    String mixJson = ChatDataConverter.toJson(mix);
                    if (TextUtils.isEmpty(mixJson)) {
                        BeatToast.showError(ERROR_FAIL_TO_SEND);
                    } else {
                        // Unlike tracks, mix data is sent with the text of the
                        // update_latest_version string resource as its message body.
                        Jiver.sendWithData(getString(R.string.update_latest_version), mixJson);
                    }

                    // 공유 메시지 전달
                    String message = intent.getStringExtra("message");
                    if (!TextUtils.isEmpty(message)) {
                        Jiver.send(message);
                    }
                }
            }

            @Override
            public void onMessagingStarted(final MessagingChannel messagingChannel) {
                // Kept for later paging, for marking the channel read and for read-state lookups.
                mMessagingChannel = messagingChannel;

                // prev with Long.MAX_VALUE and 30 asks for the 30 messages older than any possible
                // timestamp, which is the newest page. The adapter also gets the last read time of
                // the channel member at index 1.
                Jiver.queryMessageList(messagingChannel.getUrl()).prev(Long.MAX_VALUE, 30, new JiverChattingHelper.SimpleMessageListQuery() {
                    @Override
                    public void onResult(List<MessageModel> messages) {
                        chatConversationViewAdapter.addRawMessageItems(messages, messagingChannel.getLastReadMillis(messagingChannel.getMembers().get(1).getId()));
                        chatConversationViewAdapter.notifyDataSetChanged();

                        // The channel is joined and connected only after the history has loaded,
                        // and is then marked read.
                        Jiver.join(messagingChannel.getUrl());
                        Jiver.connect();

                        Jiver.markAsRead(messagingChannel.getUrl());
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed first load closes the screen.
                        BeatToast.showError(ERROR_FAIL_TO_LOAD);
                        finish();
                    }
                });
            }

            @Override
            public void onMessageReceived(final Message message) {
                // The items list is newest-first. The scan therefore stops at the first entry that
                // is not a date divider, giving the newest real timestamp. If the new message
                // needs a divider, the divider goes in at index 0 and the message then goes in
                // ahead of it. Example: [A on day 1] plus B on day 2 gives [B, divider, A], shown
                // bottom-up as A, divider, B.
                ChatConversationViewAdapter adapter = chatConversationViewAdapter;
                JiverMessage receivedMessage = new JiverMessage(message);
                if (adapter.items.size() > 0) {
                    // timestamp of the newest message that is not a date divider
                    long latestTimestamp = -1L;
                    for (JiverMessage item : adapter.items) {
                        if (!JiverMessage.MESSAGE_TYPE.DIVIDER.equals(item.mMessageType)) {
                            latestTimestamp = item.mMessage.getTimestamp();
                            break;
                        }
                    }
                    // latestTimestamp stays -1 when the list holds only dividers, and in that case
                    // no divider is added.
                    if (latestTimestamp > 0L) {
                        long receivedTimestamp = receivedMessage.mMessage.getTimestamp();
                        if (adapter.isDateDividerNeed(latestTimestamp, receivedTimestamp)) {
                            adapter.items.add(0, new JiverMessage(receivedTimestamp));
                        }
                    }
                }
                adapter.items.add(0, receivedMessage);
                chatConversationViewAdapter.notifyDataSetChanged();
                // Every received message, including the user's own, marks the channel read.
                Jiver.markAsRead(mMessagingChannel.getUrl());
                // When the received message was sent by this user, the input box is cleared.
                if (JiverChattingHelper.getInstance().isMyMessage(message.getSenderId()) && chattingInput != null) {
                    chattingInput.setInputData("");
                }
            }

            @Override
            public void onMessageDelivery(boolean sent, String message, String data, String messageId) {
                // On a failed send the error is shown and the unsent text is put back into the
                // input, which the send button had already cleared.
                if (!sent) {
                    BeatToast.showError(ERROR_FAIL_TO_SEND);
                    if (chattingInput != null) {
                        chattingInput.setInputData(message);
                    }
                }
            }

            @Override
            public void onReadReceived(ReadStatus status) {
                // Any read receipt flags every item as read, whichever message it refers to.
                if (chattingRecyclerView != null) {
                    ChatConversationViewAdapter adapter = chatConversationViewAdapter;
                    for (int i = 0; i < adapter.items.size(); i++) {
                        if (!adapter.items.get(i).isRead) {
                            adapter.items.get(i).isRead = true;
                        }
                    }
                    chatConversationViewAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onTypeStartReceived(TypeStatus status) {
                // The user's own typing events are ignored. The animation is started only when it
                // is not already running, so repeated events do not restart it.
                if (!JiverChattingHelper.getInstance().isMyMessage(status.getUserId())) {
                    nowTypingContainer.setVisibility(View.VISIBLE);
                    if (nowTypingAnimatorSet != null && !nowTypingAnimatorSet.isRunning()) {
                        nowTypingAnimatorSet.start();
                    }
                }
            }

            @Override
            public void onTypeEndReceived(TypeStatus status) {
                if (!JiverChattingHelper.getInstance().isMyMessage(status.getUserId())) {
                    nowTypingContainer.setVisibility(View.INVISIBLE);
                    // isStarted is checked too, because a set still waiting out a start delay has
                    // started but is not yet running.
                    if (nowTypingAnimatorSet != null && (nowTypingAnimatorSet.isRunning() || nowTypingAnimatorSet.isStarted())) {
                        nowTypingAnimatorSet.cancel();
                    }
                }
            }

            // Any client error closes the screen.
            @Override
            public void onError(int i) {
                BeatToast.showError(ERROR_FAIL_TO_LOAD);
                finish();
            }
        });
    }

    private void initViews() {
        titleToolbar = (TitleToolbar) findViewById(R.id.title_toolbar);
        nowTypingContainer = (LinearLayout) findViewById(R.id.activity_chatting_conversation_actionbar_now_typing_container);

        chattingRecyclerView = (ImprovedRecyclerView) findViewById(R.id.activity_chatting_conversation_chat_list);

        chattingInput = (ChattingInput) findViewById(R.id.activity_chatting_conversation_chat_input);

        linearLayoutManager = new LinearLayoutManager(this);
        // Reversed, so findLastVisibleItemPosition refers to the oldest visible message, the one
        // at the top of the screen.
        linearLayoutManager.setReverseLayout(true);


        radioPlayRequestCallback = RadioHelper.getRadioPlayRequestCallback(true);
        chatConversationViewAdapter = new ChatConversationViewAdapter(this, radioPlayRequestCallback);
        titleToolbar.setTitle(userName);
        titleToolbar.hideSearchButton();

        chattingRecyclerView.setAdapter(chatConversationViewAdapter);
        chattingRecyclerView.setLayoutManager(linearLayoutManager);

        // Loads older pages. The loading flag blocks overlapping requests: it is set after the
        // query is issued and cleared in both callbacks. A load starts when the oldest visible
        // item is within 5 of the end. Example: with 30 items and the last visible position at 25,
        // 30 <= 30, so a page is requested.
        chattingRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean loading = false;
            private int visibleThreshold = 5;
            private int lastVisibleItem, totalItemCount;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                if (!loading && mMessagingChannel != null && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // End has been reached
                    Jiver.queryMessageList(mMessagingChannel.getUrl()).prev(
                            chatConversationViewAdapter.getOldestTimeStamp(), 30, new JiverChattingHelper.SimpleMessageListQuery() {
                                @Override
                                public void onResult(List<MessageModel> messages) {
                                    chatConversationViewAdapter.addRawMessageItems(messages, mMessagingChannel.getLastReadMillis(mMessagingChannel.getMembers().get(1).getId()));
                                    chatConversationViewAdapter.notifyDataSetChanged();
                                    loading = false;
                                }

                                @Override
                                public void onError(Exception e) {
                                    BeatToast.showError(ERROR_FAIL_TO_LOAD);
                                    loading = false;
                                }
                            });
                    loading = true;
                }
            }
        });

        // Touching the list hides the soft keyboard, and any exception is ignored. Returning false
        // lets the list still receive the touch, so scrolling keeps working.
        chattingRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                JiverChattingHelper.getInstance();
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    // hiding the keyboard is best effort
                }
                return false;
            }
        });

        // The trimmed text is sent only when it is non-empty, while the input is cleared either
        // way. If delivery fails, onMessageDelivery puts the text back.
        chattingInput
                .setOnOkBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String inputText = chattingInput.inputTextBox.getText().toString().trim();
                        if (chattingInput != null) {
                            if (!TextUtils.isEmpty(inputText)) {
                                Jiver.send(inputText);
                            }
                            chattingInput.setInputData("");
                        }
                    }
                });

        // Every text change sends a typing-start signal, while typing-end is sent only once the
        // box becomes empty.
        chattingInput.inputTextBox.addTextChangedListener(new TextUtil.SimpleTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Jiver.typeStart();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    Jiver.typeEnd();
                }
            }
        });

        // Each child fades from 1 to 0 and repeats forever, starting 250 ms after the previous
        // one. Example: three dots start at 0, 250 and 500 ms.
        nowTypingAnimatorSet = new AnimatorSet();
        List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < nowTypingContainer.getChildCount(); i++) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(nowTypingContainer.getChildAt(i), "alpha", 1f, 0f);
            alpha.setDuration(700);
            animators.add(alpha);
            alpha.setStartDelay(i * 250);
            alpha.setRepeatCount(ValueAnimator.INFINITE);
        }
        // The first animator has no delay, so when it starts this listener hides every dot. Each
        // later dot then stays hidden until its own delayed fade begins.
        animators.get(0).addListener(new AnimUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (nowTypingContainer != null) {
                    for (int i = 0; i < nowTypingContainer.getChildCount(); i++) {
                        View view = nowTypingContainer.getChildAt(i);
                        view.setAlpha(0f);
                    }
                }
            }
        });

        // AnimatorSet.setDuration applies to every child, so with three dots each fade lasts 2100
        // ms in place of the per-child value set above.
        nowTypingAnimatorSet.setDuration(animators.size() * 700);

        nowTypingAnimatorSet.playTogether(animators);
    }

    @Override protected void onStart() {
        super.onStart();

        // The analytics state is reset to CHATTING on every start; onResume then sends the screen
        // view taken from a peek toward MESSAGE.
        gaState.resetMachineState();
        gaState.transition(GAValue.STATE.CHATTING);
    }

    @Override protected void onResume() {
        super.onResume();

        GAHelper.getInstance().sendScreenView(gaState.peekTransition(GAValue.STATE.MESSAGE));
    }

    @Override protected void onPause() {
        super.onPause();
        // A running typing animation is cancelled and its indicator hidden while the screen is
        // paused.
        if (nowTypingAnimatorSet.isRunning()) {
            nowTypingAnimatorSet.cancel();
            nowTypingContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override protected void onStop() {
        super.onStop();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, which happens even on the early-exit path.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Every exit disconnects the client, including error exits and the early exit for missing
     * extras.
     */
    @Override public void finish() {
        super.finish();
        Jiver.disconnect();
        overridePendingTransition(-1, R.anim.slide_down_2);
    }

    /**
     * A track chosen elsewhere arrives on the main thread and is fetched by id. It is then sent
     * the same way as a track shared through the launching Intent.
     */
    public void onEventMainThread(Events.TrackSelectedEvent event) {
        TrackResolver.i(this).getTrackByTrackId(event.getTrackId(), new BaseResolver.AlbumListWithTotalCountResultHandler<TrackContent>() {
            @Override
            public void onSuccess(TrackContent track) {
                String trackJson = ChatDataConverter.toJson(track.toTrack());
                if (TextUtils.isEmpty(trackJson)) {
                    BeatToast.showError(ERROR_FAIL_TO_SEND);
                } else {
                    Jiver.sendWithData("", trackJson);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                BeatToast.showError(ERROR_FAIL_TO_SEND);
            }
        });
    }

    /**
     * Applies the same field clearing and message text as the mix share in onConnect.
     */
    public void onEventMainThread(Events.MixSelectedEvent event) {
        MixResolver.i(this).getMix(event.getMixId(), new BaseResolver.AlbumListWithTotalCountResultHandler<MixContent>() {
            @Override public void onSuccess(MixContent mixContent) {
                Mix mix = mixContent.getMix();
                mix.setCreatedAt(null);
                mix.setOwners(null);
                mix.setFavoriteUsers(null);
                String mixJson = ChatDataConverter.toJson(mix);
                if (TextUtils.isEmpty(mixJson)) {
                    BeatToast.showError(ERROR_FAIL_TO_SEND);
                } else {
                    Jiver.sendWithData(getString(R.string.update_latest_version), mixJson);
                }
            }

            @Override public void onError(Throwable e) {
                BeatToast.showError(ERROR_FAIL_TO_SEND);
            }
        });
    }

    /**
     * Completes a pending radio play request once the radio reports its first sound.
     */
    public void onEventMainThread(Events.RadioFirstSound event) {
        if(radioPlayRequestCallback != null && radioPlayRequestCallback.isOnRequest()) {
            radioPlayRequestCallback.onComplete();
        }
    }
}
