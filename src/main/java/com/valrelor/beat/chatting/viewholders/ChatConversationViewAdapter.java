/*
 * Turns chat messages into rows for a RecyclerView. Incoming MessageModel batches are wrapped as
 * JiverMessage entries and appended to items, with a date divider inserted wherever the day
 * changes between the last stored message and the new one. getItemViewType maps the sender and
 * message kind to a view type, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder fills it, loading avatars through ImageLoader and tracks or mixes
 * asynchronously through their resolvers. Binding compares each chat row with its neighbours to
 * decide whether to collapse repeated header details and read markers. addRawMessageItems only
 * edits the list and raises no change notification.
 */
package com.valrelor.beat.chatting.viewholders;


import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.Track;
import com.valrelor.beat.friend.FeedMixView;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.utils.TimeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dortarel.jia.model.Message;
import com.dortarel.jia.model.MessageModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class ChatConversationViewAdapter extends RecyclerView.Adapter {
    /**
     * Holds real messages and divider entries together. Binding looks at the entries on either
     * side of each position, so the order entries are added in decides merging and divider
     * placement.
     */
    public List<JiverMessage> items = new ArrayList<>();
    private RadioHelper.RadioPlayRequestCallback radioPlayRequestCallback;
    /**
     * Built from a resource pattern in TimeUtil.locale, and used only for divider labels whose day
     * is not today.
     */
    private SimpleDateFormat dividerDateFormat;
    /**
     * Scratch calendar shared by isDateDividerNeed and divider binding.
     */
    private Calendar mCalendar;
    private String todayString;

    /**
     * Reads the divider label resources once. On first use it also caches bubble text widths in
     * the ViewSizeHelper singleton, so later adapters skip that calculation.
     */
    public ChatConversationViewAdapter(Context context, RadioHelper.RadioPlayRequestCallback callback) {
        todayString = context.getString(R.string.chat_date_divider_today);
        dividerDateFormat = new SimpleDateFormat(context.getResources().getString(R.string.chat_date_format), TimeUtil.locale);
        mCalendar = Calendar.getInstance(TimeUtil.locale);

        radioPlayRequestCallback = callback;

        // Maximum text widths for track bubbles are computed once from the screen width and cached
        if (!ViewSizeHelper.getInstance().hasValue("CHATTING_TRACK_OTHER_MAX_TEXT_SIZE") ||
                !ViewSizeHelper.getInstance().hasValue("CHATTING_TRACK_MY_MAX_TEXT_SIZE")) {
            // The user's own track text gets the screen width less 200 dp of fixed margins and
            // icon space. Both values are recomputed if either cached key is absent.
            float trackMyTextMax = ScreenUtil.getDisplaySize().x - ScreenUtil.toPx(10.0F) - ScreenUtil.toPx(50.0F) - ScreenUtil.toPx(30.0F) - ScreenUtil.toPx(60.0F) - ScreenUtil.toPx(50.0F);
            // Bubbles from others give up another 44 dp, so their limit is 244 dp below the screen
            // width.
            float trackOtherTextMax = trackMyTextMax - ScreenUtil.toPx(44.0F);
            ViewSizeHelper.getInstance().putValue("CHATTING_TRACK_MY_MAX_TEXT_SIZE", trackMyTextMax);
            ViewSizeHelper.getInstance().putValue("CHATTING_TRACK_OTHER_MAX_TEXT_SIZE", trackOtherTextMax);
        }
    }

    /**
     * Scans from the end of the list and returns the timestamp of the first entry that is not a
     * divider. Returns -1 when the list is empty or holds only dividers. It usually stops at the
     * last or second-to-last entry, so calling it once per added message stays cheap.
     */
    public final long getOldestTimeStamp() {
        for (int i = items.size() - 1; i >= 0; i--) {
            JiverMessage jiverMessage = items.get(i);
            if (!JiverMessage.MESSAGE_TYPE.DIVIDER.equals(jiverMessage.mMessageType)) {
                return jiverMessage.mMessage.getTimestamp();
            }
        }
        return -1;
    }

    /**
     * Appends each message in the order given, setting its read flag from lastRead. Before each
     * append, the new message's day is compared with the last stored message. If the days differ,
     * a divider stamped with that stored message's time goes in first, so the divider labels the
     * run that precedes it. Example: last stored at 00:10 on day 41 and new message at 23:50 on
     * day 40 gives a divider carrying the day 41 time. The final run gets no divider until a
     * message from another day follows it.
     */
    public final void addRawMessageItems(List<MessageModel> messages, long lastRead) {
        for (MessageModel message : messages) {
            JiverMessage jiverMessage = new JiverMessage((Message) message, lastRead);
            if (items.size() > 0) {
                long oldestTime = getOldestTimeStamp();
                // oldestTime > 0 skips the check when only dividers are stored, since
                // getOldestTimeStamp then gives -1.
                if (oldestTime > 0 && isDateDividerNeed(oldestTime, jiverMessage.mMessage.getTimestamp())) {
                    items.add(new JiverMessage(oldestTime));
                }
            }
            items.add(jiverMessage);
        }
    }

    /**
     * DAY_OF_YEAR and YEAR are compared, in the calendar's default time zone. This reuses the
     * shared mCalendar, so it must run on the same thread as binding.
     */
    public boolean isDateDividerNeed(long previousTimeStamp, long newMessageTimeStamp) {
        int lastHeaderDate;
        mCalendar.setTimeInMillis(previousTimeStamp);
        lastHeaderDate = mCalendar.get(Calendar.DAY_OF_YEAR);
        int lastHeaderYear = mCalendar.get(Calendar.YEAR);
        mCalendar.setTimeInMillis(newMessageTimeStamp);
        int currentDate = mCalendar.get(Calendar.DAY_OF_YEAR);
        int currentYear = mCalendar.get(Calendar.YEAR);
        // Both fields must match. 23:59 and 00:01 the next day differ in DAY_OF_YEAR, and day 5 of
        // two different years differs in YEAR, so both cases need a divider.
        if (lastHeaderDate == currentDate && lastHeaderYear == currentYear) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int getItemViewType(int position) {
        JiverMessage item = items.get(position);
        if (item.mIsMyMessage) {
            if (JiverMessage.MESSAGE_TYPE.CHAT.equals(item.mMessageType)) {
                return 0;
            } else if (JiverMessage.MESSAGE_TYPE.TRACK.equals(item.mMessageType)) {
                return 1;
            } else if (JiverMessage.MESSAGE_TYPE.MIX.equals(item.mMessageType)) {
                return 5;
            }
        } else {
            if (JiverMessage.MESSAGE_TYPE.CHAT.equals(item.mMessageType)) {
                return 2;
            } else if (JiverMessage.MESSAGE_TYPE.TRACK.equals(item.mMessageType)) {
                return 3;
            } else if (JiverMessage.MESSAGE_TYPE.MIX.equals(item.mMessageType)) {
                return 6;
            }
        }

        // Divider entries have mIsMyMessage false and no CHAT, TRACK or MIX type, so they pass
        // through the sender branches without a match and get 4 here.
        if (JiverMessage.MESSAGE_TYPE.DIVIDER.equals(item.mMessageType)) {
            return 4;
        }
        return -1;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder x = null;

        // 0/2: chat (mine/other), 1/3: track (mine/other), 5/6: mix (mine/other), 4: date divider
        switch (viewType) {
            // Each kind inflates a single layout for both senders. The sender difference is
            // carried by the isMyMessage, isMyTrack or isMyMix flag set on the holder during
            // binding.
            case 0:
            case 2:
                x = new ChatConversationChattingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_chatting_conversation_my_chat, parent, false));
                break;
            case 1:
            case 3:
                x = new ChatConversationTrackViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_chatting_conversation_my_track, parent, false));
                break;
            case 5:
            case 6:
                x = new ChatConversationMixViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_chatting_conversation_my_mix, parent, false));
                break;
            case 4:
                x = new ChatConversationDateDivider(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_chatting_conversation_date_divider, parent, false));
                break;
        }

        return x;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JiverMessage message = items.get(position);

        if (holder instanceof ChatConversationChattingViewHolder) {
            ChatConversationChattingViewHolder chattingHolder = (ChatConversationChattingViewHolder) holder;
            // A null entry hides the row instead of binding it.
            if (message == null) {
                chattingHolder.itemView.setVisibility(View.GONE);
            } else {
                // Kept on the holder because the merge and read-status checks below read it.
                chattingHolder.currentMessage = message;
                chattingHolder.itemView.setVisibility(View.VISIBLE);
                Message rawMessage = chattingHolder.currentMessage.mMessage;
                // The time is refreshed on every bind. The text, avatar and name are rebound only
                // when the holder's stored message id differs, so rebinding the same message does
                // not reload the avatar.
                chattingHolder.timeTextView.setText(TimeUtil.getChattingTimeString(false, rawMessage.getTimestamp()));
                long messageId = rawMessage.getMessageId();
                if (chattingHolder.currentMessageId != messageId) {
                    chattingHolder.currentMessageId = messageId;
                    chattingHolder.isMyMessage = chattingHolder.currentMessage.mIsMyMessage;
                    chattingHolder.chattingTextView.setText(rawMessage.getMessage());
                    String senderImageUrl = rawMessage.getSenderImageUrl();
                    String senderId = rawMessage.getSenderId();
                    if (TextUtils.isEmpty(senderImageUrl)) {
                        chattingHolder.profileIcon.setVisibility(View.INVISIBLE);
                    } else {
                        chattingHolder.profileIcon.setUserId("+" + senderId);
                        // Cancelling first stops an avatar load started for a recycled holder's
                        // earlier message from landing on this one.
                        ImageLoader.getInstance().cancelDisplayTask(chattingHolder.profileIcon);
                        ImageLoader.getInstance().displayImage(senderImageUrl, chattingHolder.profileIcon,
                                BeatApp.getInstance().getDefaultProfileImageOptions().build());
                    }
                    String senderName = rawMessage.getSenderName();
                    chattingHolder.nameTextView.setText(senderName);
                }
            }
            // Items are stored newest first, so position + 1 holds the earlier message
            if (position < getItemCount() - 1) {
                JiverMessage previousMessage = items.get(position + 1);
                if (chattingHolder.currentMessage != null) {
                    // A divider at position + 1 has no mMessage, so a message right next to a
                    // divider is never merged.
                    chattingHolder.isMergedMessage = previousMessage.mMessage != null
                            && chattingHolder.isMergable(chattingHolder.currentMessage, previousMessage);
                    int visibility;
                    if (chattingHolder.isMergedMessage) {
                        visibility = View.GONE;
                    } else {
                        visibility = View.VISIBLE;
                    }
                    // Merged rows hide the avatar, name and time. Unmerged rows without an avatar
                    // URL use INVISIBLE rather than VISIBLE, which keeps the avatar's space
                    // reserved.
                    chattingHolder.profileIcon.setVisibility(visibility == View.VISIBLE
                            && TextUtils.isEmpty(chattingHolder.currentMessage.mMessage.getSenderImageUrl())
                            ? View.INVISIBLE : visibility);
                    chattingHolder.nameTextView.setVisibility(visibility);
                    chattingHolder.timeTextView.setVisibility(visibility);
                }
            } else if (chattingHolder.currentMessage != null) {
                // The last entry has no earlier neighbour, so it always shows its header details.
                chattingHolder.isMergedMessage = false;
                chattingHolder.profileIcon.setVisibility(TextUtils.isEmpty(chattingHolder.currentMessage.mMessage.getSenderImageUrl())
                        ? View.INVISIBLE : View.VISIBLE);
                chattingHolder.nameTextView.setVisibility(View.VISIBLE);
                chattingHolder.timeTextView.setVisibility(View.VISIBLE);
            }
            // Reset on each bind so a recycled holder does not keep an earlier value.
            chattingHolder.hideReadStatus = false;
            if (position > 0) {
                JiverMessage nextMessage = items.get(position - 1);
                if (chattingHolder.currentMessage != null && nextMessage.mMessage != null) {
                    // The read marker is hidden on the user's own message when the next newer
                    // entry merges onto it. For example, if isMergable accepts each pair of three
                    // quick own messages, only the newest keeps its marker.
                    chattingHolder.hideReadStatus = chattingHolder.isMergable(nextMessage, chattingHolder.currentMessage)
                            && chattingHolder.isMyMessage;
                    chattingHolder.setReadStatus(chattingHolder.currentMessage.isRead);
                }
            }
        } else if (holder instanceof ChatConversationTrackViewHolder) {
            // The message data is converted to a Track. On failure the row is hidden and the
            // method returns, skipping the read-status step at the end.
            Track track = ChatDataConverter.toClass(message.mMessage.getData(), Track.class);
            if (track == null) {
                Log.e("ChatConversationAdapter", "Can't convert chatting track data to Track extends BeatModel");
                holder.itemView.setVisibility(View.GONE);
                return;
            }
            holder.itemView.setVisibility(View.VISIBLE);
            ChatConversationTrackViewHolder trackHolder = (ChatConversationTrackViewHolder) holder;
            String id = track.getId();
            Message rawMessage = message.mMessage;
            long messageId = rawMessage.getMessageId();
            trackHolder.timeTextView.setText(TimeUtil.getChattingTimeString(false, rawMessage.getTimestamp()));
            // Only a new message id triggers a lookup. The id is recorded before the asynchronous
            // request, so rebinding the same message does not request it again.
            if (trackHolder.currentMessageId != messageId) {
                trackHolder.currentMessageId = messageId;
                trackHolder.isMyTrack = message.mIsMyMessage;
                String senderImageUrl = rawMessage.getSenderImageUrl();
                String senderId = rawMessage.getSenderId();
                if (TextUtils.isEmpty(senderImageUrl)) {
                    trackHolder.profileIcon.setVisibility(View.INVISIBLE);
                } else {
                    trackHolder.profileIcon.setVisibility(View.VISIBLE);
                    trackHolder.profileIcon.setUserId("+" + senderId);
                    ImageLoader.getInstance().cancelDisplayTask(trackHolder.profileIcon);
                    ImageLoader.getInstance().displayImage(senderImageUrl, trackHolder.profileIcon,
                            BeatApp.getInstance().getDefaultProfileImageOptions().build());
                }
                String senderName = rawMessage.getSenderName();
                trackHolder.nameTextView.setText(senderName);
                // Clears the previous track so a recycled row shows nothing until
                // TrackResultHandler receives this one.
                trackHolder.trackView.setTrack(null);
                TrackResolver.i(trackHolder.itemView.getContext())
                        .getTrackByTrackId(id, new TrackResultHandler(trackHolder));
            }
        } else if (holder instanceof ChatConversationMixViewHolder) {
            Mix mix = ChatDataConverter.toClass(message.mMessage.getData(), Mix.class);
            // Same early return as the track branch when the data cannot be read as a Mix.
            if (mix == null) {
                Log.e("ChatConversationAdapter", "Can't convert chatting mix data to Mix extends BeatModel");
                holder.itemView.setVisibility(View.GONE);
                return;
            }
            holder.itemView.setVisibility(View.VISIBLE);
            ChatConversationMixViewHolder mixHolder = (ChatConversationMixViewHolder) holder;
            String id = mix.getId();
            Message rawMessage = message.mMessage;
            mixHolder.timeTextView.setText(TimeUtil.getChattingTimeString(false, rawMessage.getTimestamp()));
            long messageId = rawMessage.getMessageId();
            if (mixHolder.currentMessageId != messageId) {
                mixHolder.currentMessageId = messageId;
                mixHolder.isMyMix = message.mIsMyMessage;
                String senderImageUrl = rawMessage.getSenderImageUrl();
                String senderId = rawMessage.getSenderId();
                if (TextUtils.isEmpty(senderImageUrl)) {
                    mixHolder.profileIcon.setVisibility(View.INVISIBLE);
                } else {
                    mixHolder.profileIcon.setVisibility(View.VISIBLE);
                    mixHolder.profileIcon.setUserId("+" + senderId);
                    ImageLoader.getInstance().cancelDisplayTask(mixHolder.profileIcon);
                    ImageLoader.getInstance().displayImage(senderImageUrl, mixHolder.profileIcon,
                            BeatApp.getInstance().getDefaultProfileImageOptions().build());
                }
                String senderName = rawMessage.getSenderName();
                mixHolder.nameTextView.setText(senderName);
                FeedMixView mixView = mixHolder.mixView;
                // Cover, name and count are blanked so a recycled row does not show the previous
                // mix while MixResultHandler waits for the result.
                mixView.imgCoverArt.setImageBitmap(null);
                mixView.txtName.setText("");
                mixView.txtTrackCount.setText("");
                MixResolver.i(mixHolder.itemView.getContext())
                        .getMix(id, new MixResultHandler(mixHolder));
            }
        } else if (holder instanceof ChatConversationDateDivider) {
            mCalendar.setTimeInMillis(message.dividerTime);
            // Today's date shows the fixed resource label, and any other day is formatted with
            // dividerDateFormat.
            if (TimeUtil.isToday(message.dividerTime)) {
                ((ChatConversationDateDivider) holder).setDateTextView(todayString);
            } else {
                ((ChatConversationDateDivider) holder).setDateTextView(dividerDateFormat.format(message.dividerTime));
            }
        }

        // Runs for every holder that implements IReadableChat, except rows that returned early on
        // a failed conversion. Divider entries always carry isRead false.
        if (holder instanceof IReadableChat) {
            ((IReadableChat) holder).setReadStatus(message.isRead);
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Single-method hook that takes a JiverMessage and returns one.
     */
    public interface JiverMessageFunctor {
        JiverMessage functor0(JiverMessage message);
    }
}
