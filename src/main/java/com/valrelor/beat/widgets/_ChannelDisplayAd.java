/*
 * Shows a banner with a horizontal list of ads under a title bar, opened and closed by four
 * animator sets. setAd binds the adapter, session id and list listeners, then sends the first
 * expose. Title taps and ChannelDaOnOffEvent bus events drive slideUp and slideDown. Their
 * listener classes change visibility and send feedback when animations start or end, sharing state
 * through package-private fields such as isChannelDAOpened and the visible-range sets. Every
 * report goes through feedbackForAd with the session id from setAd.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.adapters.ChannelDisplayAdAdapter;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.utils.ScreenUtil;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 재생방에 들어오면 노출되는 배너 Ad list 정보를 표시하기 위한 뷰. 배너는 Animation 되면서 보여진다.
 */
@Deprecated
public class _ChannelDisplayAd extends LinearLayout {

    /**
     * These are package-private so the listener classes can read and hide them.
     */
    HorizontalListView adList;
    private TextView titleTv;
    View background;
    RelativeLayout titleContainer;

    ChannelDisplayAdAdapter adapter;

    /**
     * True while the banner is open or opening, and true after init. slideUp and slideDown set it
     * when they start an animation, not when it ends.
     */
    boolean isChannelDAOpened;
    private String radioSessionId;

    private AnimatorSet slideUpSet;
    private AnimatorSet slideDownSet;
    private AnimatorSet slideUpAllSet;
    private AnimatorSet slideDownAllSet;

    /**
     * Set when the banner is hidden or restored from a saved ad; the first expose or expose_type
     * report that is sent clears it.
     */
    private boolean wasChannelDAHidden = false;

    private OnAdTouchListener touchListener;
    private OnToggleStateChangeListener toggleStateChangeListener;

    // expose_type 전송 후 300ms 동안 중복 전송 방지
    private boolean isTitleExposeDelayPassed = false;
    /**
     * Allows expose_type reports again once the hold started in trySendExposeWithType has passed.
     */
    private Runnable titleOnlyExposePassedRunnable = new Runnable() {
        public void run() {
            isTitleExposeDelayPassed = true;
        }
    };

    /**
     * Indices seen during the current scroll, and those already reported at the last idle; the
     * scroll listener fills both.
     */
    HashSet<Integer> exposedItems;
    List<Integer> alreadyExposedItems;
    /**
     * Visible item range with an exclusive end, updated by onScroll and estimated in setAd.
     */
    int currentVisibleStart, currentVisibleEnd;
    /**
     * Runs 400 ms after a slide-up ends. If the banner closed in that time, nothing is sent. This
     * loop treats currentVisibleEnd as exclusive.
     */
    Runnable initialExposeRunnable = new Runnable() {
        @Override
        public void run() {
            if (isChannelDAOpened) {
                for (int i = currentVisibleStart; i < currentVisibleEnd; i++) {
                    RadioAd item = adapter.getItem(i);
                    if (item != null) { feedbackForAd(adapter.getItem(i).getId(), "expose"); }
                }
            }
        }
    };

    public _ChannelDisplayAd(Context context) {
        super(context);
        init();
    }

    public _ChannelDisplayAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public _ChannelDisplayAd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates the layout, starts open with expose_type reports allowed, builds the four animator
     * sets, then wires their listeners and the title click.
     */
    private void init() {
        inflate(getContext(), R.layout.widget_channel_da, this);
        background = findViewById(R.id.widget_channel_da_background);
        titleContainer = (RelativeLayout) findViewById(R.id.widget_channel_da_title_container);
        titleTv = (TextView) findViewById(R.id.widget_channel_da_title_tv);
        adList = (HorizontalListView) findViewById(R.id.widget_channel_da_ad_list);
        isChannelDAOpened = true;
        isTitleExposeDelayPassed = true;

        alreadyExposedItems = new ArrayList<Integer>();
        exposedItems = new HashSet<Integer>();

        slideUpSet = new AnimatorSet();
        slideDownSet = new AnimatorSet();
        slideUpAllSet = new AnimatorSet();
        slideDownAllSet = new AnimatorSet();

        slideUpSet.setInterpolator(new AccelerateInterpolator());
        slideDownSet.setInterpolator(new DecelerateInterpolator());
        slideUpAllSet.setInterpolator(new AccelerateInterpolator());
        slideDownAllSet.setInterpolator(new DecelerateInterpolator());

        // Slide up and slide down move the whole view by this height while fading the list and
        // background. The All sets only fade, but they fade the title container too.
        int height = ScreenUtil.toPx(80);
        slideUpSet.playTogether(
                ObjectAnimator.ofFloat(this, "translationY", height, 0),
                ObjectAnimator.ofFloat(adList, "alpha", 0, 1),
                ObjectAnimator.ofFloat(background, "alpha", 0, 1)
        );
        slideDownSet.playTogether(
                ObjectAnimator.ofFloat(this, "translationY", 0, height),
                ObjectAnimator.ofFloat(adList, "alpha", 1, 0),
                ObjectAnimator.ofFloat(background, "alpha", 1, 0)
        );
        slideUpAllSet.playTogether(
                ObjectAnimator.ofFloat(adList, "alpha", 0, 1),
                ObjectAnimator.ofFloat(background, "alpha", 0, 1),
                ObjectAnimator.ofFloat(titleContainer, "alpha", 0, 1)
        );
        slideDownAllSet.playTogether(
                ObjectAnimator.ofFloat(adList, "alpha", 1, 0),
                ObjectAnimator.ofFloat(background, "alpha", 1, 0),
                ObjectAnimator.ofFloat(titleContainer, "alpha", 1, 0)
        );
        slideUpSet.addListener(new ChannelDisplayAdSlideUpListener(this));
        slideDownSet.addListener(new ChannelDisplayAdSlideDownListener(this));
        slideDownAllSet.addListener(new ChannelDisplayAdSlideDownAllListener(this));

        slideUpAllSet.addListener(new ChannelDisplayAdSlideUpAllListener(this));

        titleContainer.setOnClickListener(new ChannelDisplayAdTitleClickListener(this));
    }

    /**
     * 광고 데이터 설정. metaAd가 null이면 저장된 광고를 사용한다.
     * @param metaAd Meta Ad data
     * @param radioSessionId 노출/클릭시 같이 전송되는 String
     */
    public void setAd(RadioAd metaAd, String radioSessionId) {
        adapter = ChannelDisplayAdAdapter.getInstance(metaAd);
        // With no adapter, the banner is disabled, the saved ad is dropped and everything fades
        // out. isChannelDAOpened is set right after start, before the animation can end, so the
        // end listener sees the banner as closed.
        if(adapter == null){
            BeatPreference.setChannelDaEnable(false);
            ChannelDisplayAdAdapter.savedMetaAd = null;
            clearAnimation();
            close(true);
            slideDownAllSet.start();
            isChannelDAOpened = false;
            return;
        }

        this.radioSessionId = radioSessionId;
        // A null metaAd restores the saved ad. It counts as hidden, so an expose is sent now only
        // if the banner is open.
        if (metaAd == null) {
            titleTv.setText(ChannelDisplayAdAdapter.savedMetaAd.getName());
            wasChannelDAHidden = true;
            trySendExpose(false);
        } else {
            BeatPreference.setChannelDisplayAdExplicitClosed(false);
            BeatPreference.setChannelDaEnable(true);
            titleTv.setText(metaAd.getName());
            adList.setSelection(0);
            trySendExpose(true);
        }
        adList.setAdapter(adapter);
        adList.setOnItemClickListener(new ChannelDisplayAdItemClickListener(this));

        adList.setOnTouchListener(new ChannelDisplayAdListTouchListener(this));
        adList.setOnScrollListener(new ChannelDisplayAdScrollListener(this));
        // Estimates how many items fit before the first scroll: for example, a 100 px item plus 20
        // px padding is 120 px, and a display y of 1920 gives 16 as the exclusive end.
        currentVisibleStart = 0;
        currentVisibleEnd = (int) (getResources().getDimension(R.dimen.view_channel_da_item_size) + getResources().getDimension(R.dimen.view_channel_da_item_text_view_inner_padding));
        currentVisibleEnd = (int) Math.ceil(ScreenUtil.getDisplaySize().y / currentVisibleEnd);
    }

    public void setToggleListener(OnToggleStateChangeListener listener) {
        this.toggleStateChangeListener = listener;
    }


    public void setTouchListener(OnAdTouchListener listener) {
        this.touchListener = listener;
    }

    public void setIsChannelDaTouched(boolean isChanneldaTouched) {
    }

    /**
     * 배너를 올려서 보여준다.
     * @param immediate 즉각적으로 처리할때 true, 애니메이션 필요시 false
     */
    final void slideUp(boolean immediate) {
        // Ignored while an upward set is running, when the banner is already open, or when the
        // user closed it explicitly.
        if (slideUpAllSet.isRunning() || slideUpSet.isRunning()) return;
        if (isChannelDAOpened) return;

        if (BeatPreference.isChannelDisplayAdExplicitClosed()) return;

        // The down sets are cancelled before the up set starts. A cancelled Animator also calls
        // onAnimationEnd, so the down listeners hide the views first and the up listener's start
        // then shows them again.
        slideDownAllSet.cancel();
        slideDownSet.cancel();
        if (immediate) {
            // A 1 ms duration keeps an immediate change going through the same listeners.
            slideUpSet.setDuration(1);
        } else {
            slideUpSet.setDuration(300);
        }
        slideUpSet.start();
        titleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_a_ddown, 0);
        isChannelDAOpened = true;
    }

    /**
     * 배너를 내려서 숨긴다.
     * @param immediate 즉각적으로 처리할때 true, 애니메이션 필요시 false
     */
    final void slideDown(boolean immediate) {
        // Unlike slideUp, this has no explicit-close check; the guards only stop a second slide
        // and the closing of a closed banner.
        if(slideDownAllSet.isRunning() || slideDownSet.isRunning()) return;
        if(!isChannelDAOpened) return;

        // Cancelling the up sets runs their end listeners, which post initialExposeRunnable, while
        // the banner still counts as open. The flag is set to closed below, so that runnable later
        // sends nothing.
        slideUpAllSet.cancel();
        slideUpSet.cancel();
        if (immediate) {
            slideDownSet.setDuration(1);
        } else {
            slideDownSet.setDuration(300);
        }
        slideDownSet.start();
        titleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_a_dup, 0);
        isChannelDAOpened = false;
    }

    private void close(boolean immediate) {
        if(BeatPreference.isChannelDaEnable()){
            slideDown(immediate);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with unregister in onDetachedFromWindow, so the bus keeps no reference to a
        // detached view.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        // Pending runnables are removed so no delayed report or flag change runs after detach.
        this.removeCallbacks(initialExposeRunnable);
        this.removeCallbacks(titleOnlyExposePassedRunnable);
    }

    /**
     * Builds a RadioService feedbackAd request for the session id from setAd and the given ad id,
     * and passes it to BeatApp's then with a callback that does nothing on success.
     */
    final void feedbackForAd(String metaAdId, String eventType) {
        BeatApp.getInstance()
                .then(new RadioService(BeatApp.getInstance()).feedbackAd(radioSessionId, metaAdId, eventType)
                , new CompleteCallback() {
                    @Override
                    protected void onSuccess(Object obj) { }
                });
    }

    public final void trySendExposeWithType() {
        // All four must hold: a hide is pending, the banner is closed, a saved ad exists and the
        // 300 ms hold has passed. For example, two slide-down ends within 300 ms send one
        // expose_type.
        if (wasChannelDAHidden && !isChannelDAOpened && ChannelDisplayAdAdapter.savedMetaAd != null && isTitleExposeDelayPassed) {
            wasChannelDAHidden = false;
            isTitleExposeDelayPassed = false;

            feedbackForAd(ChannelDisplayAdAdapter.savedMetaAd.getId(), "expose_type");

            // Any earlier pending release is removed, so the hold lasts a full 300 ms from this
            // send.
            _ChannelDisplayAd.this.removeCallbacks(titleOnlyExposePassedRunnable);
            _ChannelDisplayAd.this.postDelayed(titleOnlyExposePassedRunnable, 300);
        }
    }

    public final void trySendExpose(boolean force) {
        RadioAd metaAd = ChannelDisplayAdAdapter.savedMetaAd;
        // With force, a report is sent whenever a saved ad exists; otherwise the banner must be
        // open after having been hidden. Any send clears wasChannelDAHidden.
        if (metaAd != null && (force || (wasChannelDAHidden && isChannelDAOpened))) {
            wasChannelDAHidden = false;

            feedbackForAd(metaAd.getId(), "expose");
        }
    }

    public void setWasChannelDAHidden(boolean wasChannelDAHidden) {
        this.wasChannelDAHidden = wasChannelDAHidden;
    }

    public void onEventMainThread(Events.ChannelDaOnOffEvent event) {
        if (Events.ChannelDaOnOffEvent.VISIBILITY.OPEN.equals(event.getVisibility())) {
            // An explicit OPEN clears the explicit-close flag; a non-explicit one leaves it as it
            // is, so a banner the user closed stays closed.
            if (event.isExplicit()) {
                BeatPreference.setChannelDisplayAdExplicitClosed(false);
            }
            if(BeatPreference.isChannelDaEnable()){
                slideUp(false);
            }
        } else {
            // Any other visibility closes the banner, and the explicit flag follows the event, so
            // a non-explicit close lets a later non-explicit OPEN reopen it.
            BeatPreference.setChannelDisplayAdExplicitClosed(event.isExplicit());
            close(false);
            // Set after close starts the 300 ms slide, so the down listener's
            // trySendExposeWithType sees it when the animation ends.
            wasChannelDAHidden = true;
        }
    }

    public interface OnAdTouchListener {
    }

    public interface OnToggleStateChangeListener {
    }
}
