/*
 * Builds the radio tab's scrolling list from a list of RadioChannelItemCompat rows, where each row
 * may be a settings bar, a carousel, a section, a header, an ad, a banner, a notice or a "see
 * more" button. getItemViewType maps each row's type to an int id, onCreateViewHolder inflates the
 * matching holder for that id, and onBindViewHolder picks a binding branch from the holder's
 * runtime class. The constructor stores pixel sizes in the shared ViewSizeHelper singleton, and
 * holder creation and binding read them back by key. The public listener and session fields are
 * read when holders are created or bound, so they must be set before the list first lays out.
 * Notice rows can delete themselves from the shared items list and announce the removal.
 */
package com.valrelor.beat.adapters;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.widget.PopupWindowCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.alarms.AlarmSettingActivity;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioChannelItemCompat;
import com.valrelor.beat.api.model.RadioSection;
import com.valrelor.beat.api.model.SituationRecoChannelItem;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.dialogs.ChannelManageDialogFragment;
import com.valrelor.beat.helpers.AlarmHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.AlarmGuideLayer;
import com.valrelor.beat.widgets.RadioBannerViewHolder;
import com.valrelor.beat.widgets.SeeMoreButton;
import com.valrelor.beat.widgets.radio.RadioChannelListItemClickListener;
import com.valrelor.beat.widgets.radio.RadioMyChannelViewHolder;
import com.valrelor.beat.widgets.radio.RadioSectionViewHolder;
import com.valrelor.beat.widgets.radio.SituationRecoViewHolder;
import com.valrelor.beat.widgets.viewholder.RadioChannelItemStandardAdViewHolder;
import com.valrelor.beat.widgets.viewholder.RadioChannelItemTimeLimitAdViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * RecyclerView adapter with one flat list of mixed rows; nested horizontal lists live inside the
 * carousel-style holders, each with its own adapter.
 */
public final class RadioChannelListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list itself, stored without copying, so the notice removal below also changes
     * the list the caller holds.
     */
    private List<RadioChannelItemCompat> items;
    /**
     * Passed into the carousel, section and my-channel holders when they are created, so replacing
     * it later does not reach holders that already exist.
     */
    public RadioChannelListItemClickListener onItemClickListener;
    /**
     * One service instance created here and shared by every my-channel holder this adapter
     * creates.
     */
    private RadioService radioService;
    /**
     * Handed to my-channel holders at creation and captured at each ad bind for the feedback
     * calls.
     */
    public String radioSessionId;
    /**
     * Attached to each see-more button when its holder is created.
     */
    public SeeMoreButton.OnClickListener onSeeMoreClickListener;

    /**
     * Each size is computed only when its key is missing from the ViewSizeHelper singleton, so the
     * first adapter built in a process fixes these values for all later instances. Blocks that add
     * up earlier keys depend on the order below.
     */
    public RadioChannelListRecyclerAdapter(List<RadioChannelItemCompat> items) {
        this.items = items;
        radioService = new RadioService(BeatApp.getInstance());
        Resources resources = BeatApp.getInstance().getResources();
        if (!ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_PLAY_ICON_BOTTOM_MARGIN")) {
            // Decoding with inJustDecodeBounds fills only outWidth and outHeight without
            // allocating pixels; the stored value is minus half the icon height, so a 96 px tall
            // icon gives -48.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, R.drawable.btn_play_fill, options);
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_PLAY_ICON_BOTTOM_MARGIN", -1 * (options.outHeight / 2));
        }
        if (!ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_CHANNEL_ITEM_IMAGE_HEIGHT")) {
            // The channel image height scales with display width: on a 1080 px wide screen, 1080 *
            // 0.38 = 410.4.
            final float imageViewHeight = ScreenUtil.getDisplaySize().x * 0.38f;
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_CHANNEL_ITEM_IMAGE_HEIGHT", imageViewHeight);
        }
        if (!ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_CHANNEL_ITEM_HEIGHT")) {
            // Reads the image height stored by the block above, so this block must stay after it;
            // item height is the image height plus the title strip.
            final float totalItemHeight = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_CHANNEL_ITEM_IMAGE_HEIGHT") +
                    resources.getDimension(R.dimen.radio_channel_list_item_channel_title_container_height);
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_CHANNEL_ITEM_HEIGHT", totalItemHeight);
        }
        if (!ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_SITUATION_CHANNEL_WIDTH")) {
            // Carousel tile width from display width, for example 1080 * 0.44 = 475.2 on a 1080 px
            // screen.
            final float situationItemWidth = ScreenUtil.getDisplaySize().x * 0.44f;
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_SITUATION_CHANNEL_WIDTH", situationItemWidth);
        }
        if (!ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_SITUATION_CHANNEL_CONTAINER_HEIGHT")) {
            // Container height is the square tile side plus the title padding and text size,
            // reusing the width stored just above.
            final float totalItemHeight = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_SITUATION_CHANNEL_WIDTH") +
                    resources.getDimension(R.dimen.radio_channel_list_item_situation_reco_title_padding) +
                    resources.getDimension(R.dimen.radio_channel_list_item_situation_reco_title_text_size);
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_SITUATION_CHANNEL_CONTAINER_HEIGHT", totalItemHeight);
        }
        if (!ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_SITUATION_CHANNEL_DEFAULT_MARGIN")) {
            final float defaultMargin = resources.getDimension(R.dimen.radio_channel_list_item_situation_reco_item_side_padding);
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_SITUATION_CHANNEL_DEFAULT_MARGIN", defaultMargin);
        }
        if (!ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_SITUATION_CHANNEL_EXTRA_MARGIN")) {
            final float extraMargin = resources.getDimension(R.dimen.radio_channel_list_item_situation_reco_item_end_side_padding);
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_SITUATION_CHANNEL_EXTRA_MARGIN", extraMargin);
        }
        if (!ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_SITUATION_CHANNEL_VERTICAL_MARGIN")) {
            // Top and bottom carousel margins are summed into one vertical value.
            final float verticalMargin = resources.getDimension(R.dimen.radio_channel_list_item_situation_reco_bottom_margin) +
                    resources.getDimension(R.dimen.radio_channel_list_item_situation_reco_top_margin);
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_SITUATION_CHANNEL_VERTICAL_MARGIN", verticalMargin);
        }
        if (!ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_HEADER_ITEM_HEIGHT")) {
            final float headerHeight = resources.getDimension(R.dimen.main_tab_toolbar_height);
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_HEADER_ITEM_HEIGHT", headerHeight);
        }
        if (!ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_SEE_MORE_ITEM_HEIGHT")) {
            final float seeMoreHeight = resources.getDimension(R.dimen.navigation_height);
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_SEE_MORE_ITEM_HEIGHT", seeMoreHeight);
        }
        if (!ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_AD_STANDARD_IMAGE_HEIGHT")) {
            // The ad image height is 0.53 of the width left after padding on both sides: with 1080
            // px and 16 px padding, 0.53 * (1080 - 32) = 555.44.
            final float adStandardImageHeight = 0.53f *
                    (ScreenUtil.getDisplaySize().x - 2 * resources.getDimension(R.dimen.radio_channel_list_item_side_padding_full));
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_AD_STANDARD_IMAGE_HEIGHT", adStandardImageHeight);
        }
        // Both guide positions are recomputed when either key is missing; they need the header
        // height and the carousel container height stored earlier.
        if (!ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_ALARM_GUIDE_Y_POSITION_DEFAULT")
         || !ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_ALARM_GUIDE_Y_POSITION_NEW_USER")) {
            float constantDpValue = resources.getDimension(R.dimen.radio_channel_list_item_situation_reco_top_margin) +
                    resources.getDimension(R.dimen.radio_channel_list_item_situation_reco_bottom_margin) +
                    resources.getDimension(R.dimen.radio_channel_list_item_setting_top_margin);
            // Default position stacks the header, the carousel container and the fixed margins
            // above the settings bar.
            float alarmGuideYPosition = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_HEADER_ITEM_HEIGHT") +
                    ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_SITUATION_CHANNEL_CONTAINER_HEIGHT") + constantDpValue;
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_ALARM_GUIDE_Y_POSITION_DEFAULT", alarmGuideYPosition);
            // 새로운 유저의 경우
            alarmGuideYPosition = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_HEADER_ITEM_HEIGHT") +
                    resources.getDimension(R.dimen.radio_channel_list_item_setting_item_height);
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_ALARM_GUIDE_Y_POSITION_NEW_USER", alarmGuideYPosition);
        }
        if (!ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_SECTION_WIDTH")) {
            // Section tiles use the same width factor as the channel image, 1080 * 0.38 = 410.4 on
            // a 1080 px screen.
            final float situationItemWidth = ScreenUtil.getDisplaySize().x * 0.38f;
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_SECTION_WIDTH", situationItemWidth);
        }
        if (!ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_SECTION_CONTAINER_HEIGHT")) {
            final float totalItemHeight = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_SECTION_WIDTH") +
                    resources.getDimension(R.dimen.radio_channel_list_item_situation_reco_title_padding) +
                    resources.getDimension(R.dimen.radio_channel_list_item_situation_reco_title_text_size);
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_SECTION_CONTAINER_HEIGHT", totalItemHeight);
        }
    }

    /**
     * Negative ids keep these view types apart from the ids 0 to 6 that getItemViewType returns
     * for the other row types.
     */
    private static final int SETTING_ITEM_VIEW_TYPE_ID = -1;
    private static final int SITUATION_RECO_ITEM_VIEW_TYPE_ID = -2;
    private static final int HEADER_VIEW_TYPE_ID = -3;
    private static final int NOTICE_BANNER_AD_TYPE_ID = -4;

    /**
     * Maps the row at this position to the view type id that onCreateViewHolder switches on; the
     * two methods must agree on every id.
     */
    public final int getItemViewType(int position) {
        RadioChannelItemCompat itemCompat = items.get(position);
        switch (itemCompat.type) {
            case VIDEO:
                return 1;
            case SETTING:
                return SETTING_ITEM_VIEW_TYPE_ID;
            case SITUATION:
                return SITUATION_RECO_ITEM_VIEW_TYPE_ID;
            case HEADER:
                return HEADER_VIEW_TYPE_ID;
            case AD_STANDARD:
                return 2;
            case AD_LIMIT:
                return 3;
            case BANNER:
                return 4;
            case SECTION:
                return 5;
            case SEE_MORE:
                return 6;
            case CHANNEL:
                return 0;
            // Any type without its own case, not just notices, is given the notice view type.
            default:
                return NOTICE_BANNER_AD_TYPE_ID;
        }
    }

    /**
     * Creates the holder for one view type id. Sizes come from the keys stored by the constructor,
     * and the listener and session id values are copied into holders at this moment.
     */
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder holder = null;
        switch (type) {
            case SETTING_ITEM_VIEW_TYPE_ID: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_item_setting, parent, false);
                holder = new SettingViewHolder(view);
                break;
            }
            case SITUATION_RECO_ITEM_VIEW_TYPE_ID: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_situation_reco, parent, false);
                // Tile width, container height and the normal and end-side margins are passed in
                // so the carousel can size its tiles without measuring.
                holder = new SituationRecoViewHolder(view, ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_SITUATION_CHANNEL_WIDTH"),
                                                        ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_SITUATION_CHANNEL_CONTAINER_HEIGHT"),
                                                        ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_SITUATION_CHANNEL_DEFAULT_MARGIN"),
                                                        ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_SITUATION_CHANNEL_EXTRA_MARGIN"),
                        onItemClickListener);
                break;
            }
            case HEADER_VIEW_TYPE_ID: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_channel_item_header, parent, false);
                holder = new HeaderViewHolder(view);
                break;
            }
            case 0: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_my_channel, parent, false);
                // The my-channel holder also receives the shared service, the current session id
                // and the click listener.
                holder = new RadioMyChannelViewHolder(view, ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_CHANNEL_ITEM_IMAGE_HEIGHT"),
                        ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_CHANNEL_ITEM_HEIGHT"),
                        ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_SITUATION_CHANNEL_DEFAULT_MARGIN"),
                        ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_SITUATION_CHANNEL_EXTRA_MARGIN"),
                        radioService, radioSessionId, onItemClickListener);
                break;
            }
            case 2: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_item_list_display_standard_ad, parent, false);
                holder = new RadioChannelItemStandardAdViewHolder(view);
                break;
            }
            case 3: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_item_list_display_limt_ad, parent, false);
                holder = new RadioChannelItemTimeLimitAdViewHolder(view);
                break;
            }
            // This case has no braces, so the view variable declared here belongs to the whole
            // switch body; case 5 below assigns the same variable instead of declaring a new one.
            case 4:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_item_banner_view, parent, false);
                holder = new RadioBannerViewHolder(view);
                break;
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_section, parent, false);
                holder = new RadioSectionViewHolder(view, ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_SECTION_WIDTH"),
                        ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_SECTION_CONTAINER_HEIGHT"),
                        ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_SITUATION_CHANNEL_DEFAULT_MARGIN"),
                        ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_SITUATION_CHANNEL_EXTRA_MARGIN"),
                        onItemClickListener);
                break;
            case 6: {
                // Built in code rather than inflated; its click listener is wired inside
                // SeeMoreViewHolder.
                SeeMoreButton seeMoreButton = new SeeMoreButton(parent.getContext());
                seeMoreButton.setTransparent(true);
                holder = new SeeMoreViewHolder(seeMoreButton, onSeeMoreClickListener);
                break;
            }
            // Notice rows get their layout inflated here; the holder reads the display width
            // itself.
            case NOTICE_BANNER_AD_TYPE_ID:
                holder = new NoticeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_list_notice, parent, false));
                break;
        }

        return holder;
    }

    /**
     * Fills a holder with the data of the row at this position, choosing the branch by the
     * holder's class.
     */
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RadioChannelItemCompat itemCompat = items.get(position);
        if (holder instanceof RadioMyChannelViewHolder) {
           final RadioMyChannelViewHolder myChannelViewHolder = (RadioMyChannelViewHolder) holder;
           List<RadioChannel> radioMyChannels = itemCompat.radioMyChannels;
           // The holder's list is cleared before refilling, so a recycled holder drops the
           // previous row's channels before the nested adapter is told to redraw.
           myChannelViewHolder.items.clear();
           myChannelViewHolder.items.addAll(radioMyChannels);
           myChannelViewHolder.myChannelAdapter.notifyDataSetChanged();
        } else if (holder instanceof SettingViewHolder) {
            final SettingViewHolder settingViewHolder = (SettingViewHolder) holder;
            // Listeners are set again on every bind, replacing any set by an earlier bind of this
            // recycled holder.
            settingViewHolder.alarmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no view context the application context is used, and starting an
                    // activity from it needs FLAG_ACTIVITY_NEW_TASK.
                    if (view.getContext() == null) {
                        Intent intent = new Intent(BeatApp.getInstance(), AlarmSettingActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BeatApp.getInstance().startActivity(intent);
                    } else {
                        view.getContext().startActivity(new Intent(view.getContext(), AlarmSettingActivity.class));
                    }
                }
            });
            settingViewHolder.channelSettingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is shown on whichever activity ScreenObserver last recorded as
                    // shown.
                    ChannelManageDialogFragment.showDialog(ScreenObserver.getRecentShownActivity(), "manage");
                }
            });
            // Alpha is reset to fully opaque on each bind.
            settingViewHolder.categoryTv.setAlpha(1.0f);
            // On the first radio visit both buttons are hidden and the method ends without the
            // alarm guide.
            if (BeatPreference.isFirstRadioShow(BeatApp.getInstance())) {
                settingViewHolder.alarmBtn.setVisibility(View.INVISIBLE);
                settingViewHolder.channelSettingBtn.setVisibility(View.INVISIBLE);
            } else {
                settingViewHolder.alarmBtn.setVisibility(View.VISIBLE);
                settingViewHolder.channelSettingBtn.setVisibility(View.VISIBLE);
                // 가이드를 아직 보지 않았거나, 알람이 꺼진 상태로 알람 노출 시간이면 AlarmGuideLayer를 보여준다.
                if (AlarmHelper.isShownThisSession
                        || (BeatPreference.isRadioAlarmGuideShown() && (AlarmHelper.isAlarmEnabled() || !AlarmHelper.isAlarmVisibleTime)))
                    return;
                // Reached only when the guide has not been shown this session and either it was
                // never shown or the alarm is off during its visible time; for example, guide seen
                // before, alarm off and visible time true gives a popup again.
                final AlarmGuideLayer alarmGuideLayer = new AlarmGuideLayer(settingViewHolder.itemView.getContext());
                // The guide view is wrapped in a PopupWindow that sizes itself to its content.
                final PopupWindow alarmGuidePopupLayer = new PopupWindow(alarmGuideLayer);
                alarmGuidePopupLayer.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Any touch marks the guide as seen both in preferences and for this session,
                // closes the popup and consumes the event.
                alarmGuidePopupLayer.setTouchInterceptor(new View.OnTouchListener() {
                    public final boolean onTouch(View v, MotionEvent event) {
                        BeatPreference.setRadioAlarmGuideShown(true);
                        AlarmHelper.isShownThisSession = true;
                        alarmGuidePopupLayer.dismiss();
                        return true;
                    }
                });
                alarmGuidePopupLayer.setTouchable(true);
                alarmGuidePopupLayer.setOutsideTouchable(true);
                // PopupWindow reacts to outside touches only with a background set on older
                // Android versions, so an empty ColorDrawable is given.
                alarmGuidePopupLayer.setBackgroundDrawable(new ColorDrawable());
                // Anchored just below the alarm button with no offset, aligned to its start edge.
                PopupWindowCompat.showAsDropDown(alarmGuidePopupLayer, settingViewHolder.alarmBtn, 0, 0, Gravity.START);
            }
        }  else if (holder instanceof SituationRecoViewHolder) {
           SituationRecoViewHolder situationRecoViewHolder = (SituationRecoViewHolder)holder;
            final SituationRecoChannelItem situationReco = itemCompat.situationRecoChannelItem;
            if (situationReco != null) {
                // Filtering runs on the shared model object before its name and channels are read,
                // on every bind.
                situationReco.filterInvalidEpisodeAndSlot();
                situationRecoViewHolder.mainTitle.setText(situationReco.getName());
                situationRecoViewHolder.items.clear();
                situationRecoViewHolder.items.addAll(situationReco.getChannels());
                situationRecoViewHolder.situationRecoListAdapter.notifyDataSetChanged();
            }
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // Height comes from the stored header height; when the view has no layout params yet,
            // the size is left as is.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) headerViewHolder.itemView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_HEADER_ITEM_HEIGHT");
                headerViewHolder.itemView.setLayoutParams(layoutParams);
            }
        } else if (holder instanceof RadioBannerViewHolder) {
            List<RadioAd> banners = itemCompat.banners;
            RadioBannerViewHolder bannerViewHolder = (RadioBannerViewHolder) holder;
            // The banner list is handed over even when it is null or empty.
            bannerViewHolder.ivBanner.banners = banners;
            if (banners != null && !banners.isEmpty()) {
                // Height follows the first banner's aspect ratio at the holder's width: a 720 x
                // 240 image at width 1080 gives 240 * 1080 / 720 = 360. With no size or a zero
                // width, the holder's earlier bannerHeight is kept.
                Pair<Integer, Integer> imageSize = banners.get(0).getImageSize();
                if (imageSize != null && imageSize.first > 0) {
                    // 배너 이미지 비율에 맞춰 높이를 계산한다
                    bannerViewHolder.bannerHeight = imageSize.second * bannerViewHolder.bannerWidth / imageSize.first;
                }
            }
            // Applies the computed width and height to the banner view when it has layout params.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bannerViewHolder.ivBanner.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = bannerViewHolder.bannerWidth;
                layoutParams.height = bannerViewHolder.bannerHeight;
                bannerViewHolder.ivBanner.setLayoutParams(layoutParams);
            }
        } else if (holder instanceof RadioChannelItemStandardAdViewHolder) {
            final RadioChannelItemStandardAdViewHolder standardAdViewHolder = (RadioChannelItemStandardAdViewHolder) holder;
            final RadioAd ad = itemCompat.radioAd;
            // Copied into a local so the click listener keeps the session id from this bind even
            // if the field changes later.
            final String radioSessionId = this.radioSessionId;
            // Exposure is reported on every bind, so scrolling an ad back into view reports it
            // again.
            standardAdViewHolder.feedbackForAd(radioSessionId, ad.getId(), "expose");
            // Pending loads for these recycled views are cancelled before new ones start, so an
            // older load cannot fill the view after the new ad's image.
            ImageLoader.getInstance().cancelDisplayTask(standardAdViewHolder.adImageView);
            ImageLoader.getInstance().cancelDisplayTask(standardAdViewHolder.iconImageView);
            ImageLoader.getInstance().displayImage(ad.getImageUrl(), standardAdViewHolder.adImageView,
                    BeatApp.getDefaultAdImageOptions().build());
            ImageLoader.getInstance().displayImage(ad.getIconUrl(), standardAdViewHolder.iconImageView,
                    BeatApp.getInstance().getDefaultProfileImageOptions().build());
            // An empty landing title hides the landing button altogether.
            if (TextUtils.isEmpty(ad.getLandingTitle())) {
                standardAdViewHolder.landingBtn.setVisibility(View.GONE);
            } else {
                standardAdViewHolder.landingBtn.setVisibility(View.VISIBLE);
                standardAdViewHolder.landingBtn.setText(ad.getLandingTitle());
            }
            standardAdViewHolder.titleTextView.setText(ad.getName());
            standardAdViewHolder.descTextView.setText(Html.fromHtml(ad.getDescription()));
            // One listener serves both the image and the button; click feedback and the browser
            // intent happen only for a non-empty landing URL, and a missing handler app is
            // ignored.
            View.OnClickListener adClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String landingUrl = ad.getLandingUrl();
                    if (!TextUtils.isEmpty(landingUrl)) {
                        standardAdViewHolder.feedbackForAd(radioSessionId, ad.getId(), "click");
                        try {
                            v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl)));
                        } catch (ActivityNotFoundException e) {
                            // No installed app handles this landing URL.
                        }
                    }
                }
            };
            standardAdViewHolder.adImageView.setOnClickListener(adClickListener);
            standardAdViewHolder.landingBtn.setOnClickListener(adClickListener);
        } else if (holder instanceof RadioChannelItemTimeLimitAdViewHolder) {
            final RadioChannelItemTimeLimitAdViewHolder timeLimitAdViewHolder = (RadioChannelItemTimeLimitAdViewHolder) holder;
            final RadioAd ad = itemCompat.radioAd;
            final String radioSessionId = this.radioSessionId;
            timeLimitAdViewHolder.feedbackForAd(radioSessionId, ad.getId(), "expose");
            // The end time must be set before startTimer below reads it.
            timeLimitAdViewHolder.endAt = ad.getEndAt();
            ImageLoader.getInstance().cancelDisplayTask(timeLimitAdViewHolder.adIconImage);
            ImageLoader.getInstance().cancelDisplayTask(timeLimitAdViewHolder.adImage);
            ImageLoader.getInstance().displayImage(ad.getImageUrl(), timeLimitAdViewHolder.adImage,
                    BeatApp.getDefaultAdImageOptions().build());
            ImageLoader.getInstance().displayImage(ad.getIconUrl(), timeLimitAdViewHolder.adIconImage,
                    BeatApp.getInstance().getDefaultProfileImageOptions().build());
            timeLimitAdViewHolder.adTitle.setText(ad.getName());
            timeLimitAdViewHolder.adDesc.setText(Html.fromHtml(ad.getDescription()));
            // Shows the default text until the timer replaces it.
            timeLimitAdViewHolder.adTimerDay.setText(timeLimitAdViewHolder.itemView.getResources()
                    .getString(R.string.default_time_limit_text));
            // The whole row is clickable, sending click feedback and opening the landing URL when
            // one is present.
            timeLimitAdViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String landingUrl = ad.getLandingUrl();
                    if (!TextUtils.isEmpty(landingUrl)) {
                        timeLimitAdViewHolder.feedbackForAd(radioSessionId, ad.getId(), "click");
                        try {
                            v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl)));
                        } catch (ActivityNotFoundException e) {
                            // No installed app handles this landing URL.
                        }
                    }
                }
            });
            // Started last, after endAt and every text is in place.
            timeLimitAdViewHolder.startTimer();
        } else if (holder instanceof RadioSectionViewHolder) {
            // Section rows refill the holder's list and redraw its nested adapter, like the
            // carousel branch.
            final RadioSection sectionItem = itemCompat.radioSection;
            RadioSectionViewHolder radioSectionViewHolder = (RadioSectionViewHolder)holder;
            radioSectionViewHolder.mainTitle.setText(sectionItem.getName());
            radioSectionViewHolder.items.clear();
            radioSectionViewHolder.items.addAll(sectionItem.getChannels());
            radioSectionViewHolder.sectionAdapter.notifyDataSetChanged();
        } else if (holder instanceof SeeMoreViewHolder) {
            SeeMoreViewHolder seeMoreViewHolder = (SeeMoreViewHolder) holder;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) seeMoreViewHolder.itemView.getLayoutParams();
            if (layoutParams != null) {
                // Height comes from the stored navigation-bar height when layout params exist.
                layoutParams.height = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_SEE_MORE_ITEM_HEIGHT");
                seeMoreViewHolder.itemView.setLayoutParams(layoutParams);
            }
        } else if (holder instanceof NoticeViewHolder) {
            final NoticeViewHolder noticeViewHolder = (NoticeViewHolder) holder;
            final RadioAd radioAd = itemCompat.radioAd;
            final String radioSessionId = this.radioSessionId;

            // Removes the row by looking up the item's current index rather than the bound
            // position, because earlier removals shift positions; an index of -1 means the row is
            // already gone and nothing happens.
            final NoticeViewHolder.OnNoticeInitFailedListener listener = new NoticeViewHolder.OnNoticeInitFailedListener() {
                @Override
                public void removeNotice() {
                    int index = items.indexOf(itemCompat);
                    if (index >= 0) {
                        items.remove(index);
                        notifyItemRemoved(index);
                    }
                }
            };

            Pair<Integer, Integer> imageSize = radioAd.getImageSize();
            // The height follows the image aspect ratio at full display width. For example, a
            // 640x160 image at 1080 px gives 1080 * 160 / 640 = 270.
            // An unknown size comes back as (0, 0), and the banner then wraps its image.
            int height = imageSize != null && imageSize.first > 0 ? (noticeViewHolder.width * imageSize.second) / imageSize.first
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            // The banner always spans the width stored in the holder, with the height worked out
            // above.
            noticeViewHolder.ivBanner.setLayoutParams(new RelativeLayout.LayoutParams(noticeViewHolder.width, height));

            // Closing sends opt-out feedback through a new service bound to the view's context,
            // then removes the row.
            noticeViewHolder.btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioService rs = new RadioService(v.getContext());
                    rs.feedbackAd(radioSessionId, radioAd.getId(), "optout");

                    if (listener != null) {
                        listener.removeNotice();
                    }
                }
            });

            // Clicking sends click feedback and opens the landing URL only when the URL is
            // non-empty.
            noticeViewHolder.ivBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String landingUrl = radioAd.getLandingUrl();
                    if (!TextUtils.isEmpty(landingUrl)) {
                        RadioService rs = new RadioService(v.getContext());
                        rs.feedbackAd(radioSessionId, radioAd.getId(), "click");

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
                        try {
                            v.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No installed app handles this landing URL.
                        }
                    }
                }
            });

            // The loading listener decides whether the notice stays: failure removes it, success
            // reports exposure.
            ImageLoader.getInstance().displayImage(radioAd.getImageUrl(), noticeViewHolder.ivBanner, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed image load, or a cancelled one while the holder still shows this
                    // notice, removes the notice row, so no empty banner stays in the list.
                    if (listener != null) {
                        listener.removeNotice();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // Removes only when this holder still shows the same item: if the notice sits
                    // at index 3 and the holder's adapter position is 3, it is removed; a holder
                    // rebound to another row skips removal.
                    if (listener != null && noticeViewHolder.getAdapterPosition() == items.indexOf(itemCompat)) {
                        listener.removeNotice();
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Notice exposure is reported only once the image has loaded, unlike the ad
                    // rows, which report at bind.
                    RadioService rs = new RadioService(view.getContext());
                    rs.feedbackAd(radioSessionId, radioAd.getId(), "expose");
                }
            });
        }
    }

    /**
     * The count follows the shared list, including any notice removals.
     */
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Holder for the settings bar; button visibility is also set at creation, and onBindViewHolder
     * sets it again on each bind.
     */
    final static class SettingViewHolder extends RecyclerView.ViewHolder {
        View alarmBtn, channelSettingBtn;
        private TextView categoryTv;

        public SettingViewHolder(View itemView) {
            super(itemView);
            alarmBtn = itemView.findViewById(R.id.view_radio_setting_alarm);
            channelSettingBtn = itemView.findViewById(R.id.view_radio_setting_channel);
            categoryTv = (TextView) itemView.findViewById(R.id.view_radio_setting_category);
            if (BeatPreference.isFirstRadioShow(BeatApp.getInstance())) {
                // 최초 설치 사용자는 버튼을 보여주지 않도록 처리한다
                alarmBtn.setVisibility(View.INVISIBLE);
                channelSettingBtn.setVisibility(View.INVISIBLE);
            } else {
                // 두번 이상 사용자는 버튼을 보여준다
                alarmBtn.setVisibility(View.VISIBLE);
                channelSettingBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The itemView field hides the inherited one with a SeeMoreButton-typed reference to the same
     * view.
     */
    final static class SeeMoreViewHolder extends RecyclerView.ViewHolder {
        SeeMoreButton itemView;

        /**
         * The listener given at creation is attached once; binding changes only the height.
         */
        public SeeMoreViewHolder(SeeMoreButton itemView, SeeMoreButton.OnClickListener listener) {
            super(itemView);
            this.itemView = itemView;
            this.itemView.setOnSeeMoreButtonClickListener(listener);
        }
    }

    /**
     * Holds the header view; binding only sets its height.
     */
    final static class HeaderViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    /**
     * Holder for a notice banner with a close button; its width is read from the display once when
     * the holder is created.
     */
    static final class NoticeViewHolder extends RecyclerView.ViewHolder {
        ImageView ivBanner;
        ImageButton btnClose;
        int width;

        /**
         * Called to take the notice row out of the list after a close tap, a failed load or a
         * cancelled load.
         */
        public interface OnNoticeInitFailedListener {
            void removeNotice();
        }

        public NoticeViewHolder(View itemView) {
            super(itemView);

            ivBanner = (ImageView) itemView.findViewById(R.id.iv_banner);
            btnClose = (ImageButton) itemView.findViewById(R.id.btn_close);

            // Display width in pixels, used as the banner width and as the base of the
            // aspect-ratio height in onBindViewHolder.
            width = ScreenUtil.getDisplaySize().x;
        }
    }
}
