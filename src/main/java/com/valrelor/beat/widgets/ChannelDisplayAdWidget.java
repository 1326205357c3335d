package com.valrelor.beat.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.adapters.ChannelDisplayRecyclerAdapter;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.nineoldandroids.animation.AnimatorSet;

import de.greenrobot.event.EventBus;
import com.valrelor.beat.utils.AnimUtil;
import com.nineoldandroids.animation.Animator;

public class ChannelDisplayAdWidget extends RelativeLayout {
    // 바깥에서 가리거나 보여줘야하는 객체들
    public View[] affectedViews;

    // 어두운 화면으로 만들 Shadow
    public View backgroundShadow;

    // 광고 정보를 보여줄 Recycler View
    public RecyclerView recyclerView;

    // RecyclerView를 위한 adapter
    private ChannelDisplayRecyclerAdapter channelDisplayRecyclerAdapter;

    // RecyclerView를 위한 layout manager
    private LinearLayoutManager linearLayoutManager;

    // 제목을 표시하고 Recycler View를 열고 닫는 토글 역할을 할 타이틀 뷰 컨테이너
    public View titleContainer;
    // 제목 뷰
    TextView titleView;

    // 광고 피드백에 쓸 radio session id
    public String radioSessionId;

    // 현재 DA view가 열려 있는지. 열림-True, 닫힘-False
    public boolean isOpen = false;

    // 이 view에 대한 조작이 허용되었는지. disable() 시 false로 설정됨.
    public boolean isEnable = true;

    // 마지막으로 이 view가 Touch 이벤트를 받은 시각
    public long touchedAt = System.currentTimeMillis() - 11000L;// 11초 전으로 초기화

    // 메타 채널이었다면 광고 정보가 저장되어 있을 객체. 아닌 경우 null
    private static RadioAd savedMetaAd;

    // 저장해 둔 visibility 값. 미 설정 시엔 -1.
    public int savedVisibility = -1;

    // 메타 광고의 expose 피드백을 이미 보냈는지
    public static boolean metaOpenExposed = false;

    // 음악 담당 fragment에서 사용자가 열었는지 닫았는지
    public static boolean wasOpenedByHuman = false;

    // static 값들을 공유하는 DA-widget 객체들중에서 channel이 바뀌었을 때 예외처리를 위한 변수.
    public static int currentChannelId = 0;

    // 현재 채널의 광고일 때만 저장된 광고를 돌려줌
    public static RadioAd getSavedMetaAd(int channelId) {
        // savedMetaAd is static and shared by every widget. The channel check hands it only to
        // callers asking for the channel it was saved for.
        return currentChannelId == channelId ? savedMetaAd : null;
    }

    public ChannelDisplayAdWidget(Context context) {
        super(context);
        initView(context);
    }

    public ChannelDisplayAdWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ChannelDisplayAdWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    // 초기화
    private void initView(Context context) {
        inflate(context, R.layout.widget_channel_da, this);

        backgroundShadow = findViewById(R.id.widget_channel_da_background);
        recyclerView = (RecyclerView) findViewById(R.id.widget_channel_da_ad_list);
        titleView = (TextView) findViewById(R.id.widget_channel_da_title_tv);
        titleContainer = findViewById(R.id.widget_channel_da_title_container);

        titleContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the touch time is recorded. Returning false leaves the event to the view's
                // normal handling.
                touchedAt = System.currentTimeMillis();
                return false;
            }
        });
        recyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchedAt = System.currentTimeMillis();
                return false;
            }
        });
    }

    /**
     * affectedViews가 설정되어 애니메이션 리스너가 View들을 조작할 수 있는지 확인함.
     */
    public final boolean isInitialized() {
        return affectedViews != null;
    }

    // 광고 정보와 해당 채널 id를 세팅함.
    public void setAd(RadioAd ad, int cid) {
        // A null ad or an empty DA list is ignored, and the previous static state stays.
        if (ad != null && ad.getChannelDaLists() != null && ad.getChannelDaLists().size() > 0) {
            // A new ad clears the flag, so its first open sends expose feedback again.
            metaOpenExposed = false;
            currentChannelId = cid;

            savedMetaAd = ad;
            // close(true, false) below does not clear this, so OPEN events on the bus will open
            // listening widgets.
            wasOpenedByHuman = true;

            // affectedViews must be set before setAd or this loop throws. Null entries are
            // skipped.
            for(View affectedView : this.affectedViews) {
                if(affectedView != null)
                    affectedView.setVisibility(View.INVISIBLE);
            }
            // The adapter must exist before close, which returns early while it is null.
            setRecyclerView();
            close(true, false);
        }
    }

    // 제목 radioAd의 제목을 따름
    // 이미 광고 객체가 set된 상황이어야 함.
    public void setRecyclerView() {
        // Reads the static savedMetaAd, so it needs a prior setAd.
        titleView.setText(savedMetaAd.getName());

        channelDisplayRecyclerAdapter = new ChannelDisplayRecyclerAdapter(getContext(), savedMetaAd.getChannelDaLists(), radioSessionId);
        channelDisplayRecyclerAdapter.isParentStateOpen = isOpen;

        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
        // The cast requires the RecyclerView's parent to be a LinearLayout.
        params.height = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_DA_FROM");
        recyclerView.setLayoutParams(params);

        recyclerView.setAdapter(channelDisplayRecyclerAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * No-op before an ad and an adapter exist, or after disable. Both animation sets must be
     * assigned from outside before this runs.
     */
    public final void open(boolean immediate, boolean wasOpenedByHuman) {
        if (savedMetaAd == null || !isEnable || channelDisplayRecyclerAdapter == null)
            return;

        // The parameter shadows the static field. This branch only sets the field to true and
        // never clears it.
        if(wasOpenedByHuman)
            ChannelDisplayAdWidget.wasOpenedByHuman = true;

        // isOpen is set before setVisibility, so the override does not send expose_type feedback
        // for an open.
        this.isOpen = true;
        this.setVisibility(View.VISIBLE);
        channelDisplayRecyclerAdapter.isParentStateOpen = true;

        // Cancelling both sets keeps the opposite slide from running with this one.
        slideUpAnimSet.cancel();
        slideDownAnimSet.cancel();

        if (!immediate) {
            slideUpAnimSet.setDuration(300);
        } else {
            // A 1 ms run still fires the listeners, so the shadow and the affected views are
            // updated.
            slideUpAnimSet.setDuration(1);
        }

        slideUpAnimSet.start();

        // Expose is sent once per setAd. The flag is static, so all widgets share it.
        if (!metaOpenExposed) {
            metaOpenExposed = true;
            feedbackForAd(savedMetaAd.getId(), "expose");
        }
    }

    /**
     * Same guards as open. Visibility is not changed here. The close listener hides the shadow and
     * the list when the slide ends.
     */
    public final void close(boolean immediate, boolean wasByHuman) {
        if (savedMetaAd == null || !isEnable || channelDisplayRecyclerAdapter == null)
            return;

        // Only a user close clears the flag, so later OPEN events no longer reopen the widget.
        if (wasByHuman)
            ChannelDisplayAdWidget.wasOpenedByHuman = false;

        this.isOpen = false;
        channelDisplayRecyclerAdapter.isParentStateOpen = false;

        slideUpAnimSet.cancel();
        slideDownAnimSet.cancel();

        if (!immediate) {
            slideDownAnimSet.setDuration(300);
        } else {
            slideDownAnimSet.setDuration(1);
        }

        slideDownAnimSet.start();
    }

    // 더 이상 열고 닫을 수 없음
    public final void disable() {
        // After this, open and close return early.
        this.setVisibility(View.GONE);
        this.isEnable = false;
    }

    /**
     * 닫힌 상태에서 보여지게 될 때 expose_type 피드백을 보내고,
     * 저장된 광고가 없으면 항상 GONE으로 둠.
     */
    @Override
    public void setVisibility(int visibility) {
        // GONE 또는 INVISIBLE 상태에서 VISIBLE 상태로 전환할 때
        if (this.getVisibility() != VISIBLE && visibility == VISIBLE && !this.isOpen) {
            // Sent on every switch to visible while closed. It is not de-duplicated like expose.
            if (savedMetaAd != null) {
                feedbackForAd(savedMetaAd.getId(), "expose_type");
            }
        }

        // metaDA가 없는 채널에서도 setVisibility(GONE)을 유도함.
        if (ChannelDisplayAdWidget.savedMetaAd == null) {
            // With no saved ad the widget stays GONE, whatever value is requested.
            super.setVisibility(GONE);
        } else {
            super.setVisibility(visibility);
        }
    }


    /**
     * Widget display animations (외부에서 설정됨)
     */
    public AnimatorSet slideDownAnimSet;     // Layout Down(to Hide) Animation Set
    public AnimatorSet slideUpAnimSet;       // Layout Up(to Open) Animation Set

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, so only widgets on screen receive open and close events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    // 모든 fragment에서 multi DA를 열거나 닫기 위해 EventBus로 통신하고, 그것을 담당하는 메소드임.
    public void onEventMainThread(Events.ChannelDaOnOffEvent event) {
        if (Events.ChannelDaOnOffEvent.VISIBILITY.OPEN.equals(event.getVisibility())) {
            // Opens with animation and leaves the shared flag as it is.
            if (ChannelDisplayAdWidget.wasOpenedByHuman) { // 음악 담당 fragment에서 open시 저장해두는 값.
                this.open(false, false);
            }
        } else {
            // Any visibility other than OPEN closes an open widget.
            if (this.isOpen) {
                this.close(false, false);
            }
        }
    }

    // 결과 콜백 없이 광고 피드백을 전송함
    private void feedbackForAd(String radioAdId, String feedbackType) {
        RadioService radioService = new RadioService(BeatApp.getInstance());
        // A null callback means neither the result nor errors are handled here.
        BeatApp.getInstance().then(radioService.feedbackAd(radioSessionId, radioAdId, feedbackType), null);
    }

    // DA view가 열릴 때의 애니메이션 리스너. 열림 여부는 View의 멤버 변수로 판단함.
    public static final class ChannelDisplayAdWidgetSlideUpListener extends AnimUtil.SimpleAnimatorListener {
        private ChannelDisplayAdWidget widget;

        /**
         * Holds the widget whose views the open animation changes.
         */
        public ChannelDisplayAdWidgetSlideUpListener(ChannelDisplayAdWidget widget) {
            super();
            this.widget = widget;
        }

        @Override
        public final void onAnimationStart(Animator animation) {
            // Skipped until affectedViews is set. Unlike setAd, entries are not null-checked, so none
            // may be null.
            if(widget.isInitialized()) {
                for(View affectedView : widget.affectedViews) {
                    affectedView.setVisibility(View.INVISIBLE);
                }
                // Shadow and list are shown at the start of the slide-up, so they are visible while it
                // runs.
                widget.backgroundShadow.setVisibility(View.VISIBLE);
                widget.recyclerView.setVisibility(View.VISIBLE);
                widget.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_a_ddown, 0);
            }
        }
    }

    // DA view가 닫힐 때의 애니메이션 리스너. 열림 여부는 View의 멤버 변수로 판단함.
    public static final class ChannelDisplayAdWidgetSlideDownListener extends AnimUtil.SimpleAnimatorListener {
        private ChannelDisplayAdWidget widget;

        /**
         * Holds the widget whose views the close animation changes.
         */
        public ChannelDisplayAdWidgetSlideDownListener(ChannelDisplayAdWidget widget) {
            super();
            this.widget = widget;
        }

        @Override
        public final void onAnimationStart(Animator animation) {
            // Skipped until affectedViews is set. Every entry must be non-null.
            if(widget.isInitialized()) {
                for(View affectedView : widget.affectedViews) {
                    affectedView.setVisibility(View.VISIBLE);
                }
                widget.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_a_dup, 0);
            }
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            // Runs even when not initialized. Hiding only at the end keeps the shadow and the list
            // visible during the slide-down.
            widget.backgroundShadow.setVisibility(View.INVISIBLE);
            widget.recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * DA trigger button의 하단,
     * 즉 Recycler View가 안 보이고 누를 수 있는 부분(아래 위 네모 모양)에 달아서
     * 그 부분들을 누르는데에 따라 View를 펼치거나 접는 리스너를 만들기 위해 만든 클래스
     */
    public static final class ChannelDisplayAdWidgetTitleListener implements View.OnClickListener {
        private ChannelDisplayAdWidget widget;

        public ChannelDisplayAdWidgetTitleListener(ChannelDisplayAdWidget widget) {
            this.widget = widget;
        }

        @Override
        public final void onClick(View view) {
            // Set before the call, so the flag changes even when open or close returns early.
            ChannelDisplayAdWidget.wasOpenedByHuman = !widget.isOpen;
            if (widget.isOpen) {
                widget.close(false, true);
            } else {
                widget.open(false, true);
            }
        }
    }
}
