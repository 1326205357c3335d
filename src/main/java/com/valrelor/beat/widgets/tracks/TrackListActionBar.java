/*
 * A FrameLayout bar holding close, star, buy and save-to-mix buttons and a label showing how many
 * tracks are selected. Its own button listeners pass clicks on to listeners that callers set. The
 * feature bit mask gates those clicks, and enableFeatures also hides the matching buttons. The bar
 * turns GONE whenever it is attached to a window; hide() removes it, either at once or through the
 * animation listener classes in this package, which change its visibility.
 */
package com.valrelor.beat.widgets.tracks;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valrelor.beat.R;

/**
 * 단순히 액션바를 보여주고 액션 리스너만 달아놓는다.
 * 
 */
public class TrackListActionBar extends FrameLayout {

    public static final class ShowAnim {
        /** 애니메이션을 표시하지 않는다. */
        public static final int None = 1;
        /** 위에서 아래로 내려온다. */
        public static final int SlideDown = 2;
        /** 서서히 나타난다. */
        public static final int FadeIn = 3;
        /**
         * 보호 생성자
         */
        protected ShowAnim() {
            super();
        }
    }

    /**
     * These values are the cases hide() switches on; any other int falls to its default branch and
     * hides at once.
     */
    public static final class HideAnim {
        /** 애니메이션을 표시하지 않는다. */
        public static final int None = 1;
        /** 위로 올라간다. */
        public static final int SlideUp = 2;
        /** 서서히 사라진다. */
        public static final int FadeOut = 3;
        /**
         * 보호 생성자
         */
        protected HideAnim() {
            super();
        }
    }

    private TextView txtCount;

    // 기능 비트 플래그 (1: 별표, 2: 구매, 4: 믹스에 저장), -1이면 모두 사용
    private int features = -1;

    private OnClickListener onClickCloseListener;
    private OnClickListener onClickStarListener;
    private OnClickListener onClickBuyListener;
    private OnClickListener onClickAddToMixListener;

    private ImageButton closeButton;
    private ImageButton trackStar;
    private ImageButton trackBuy;
    private ImageButton trackAddToMix;

    /**
     * Package-visible, unlike the two fields below, so other classes in this package can reach
     * them.
     */
    Animation slideDown;
    Animation fadeIn;
    private Animation fadeOut;
    private Animation slideUp;

    public TrackListActionBar(Context context) {
        this(context, null);
    }

    public TrackListActionBar(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public TrackListActionBar(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);

        // The layout is inflated into this FrameLayout itself, so the lookups below search the
        // bar's own children.
        inflate(getContext(), R.layout.widget_track_list_action_bar, this);

        closeButton = (ImageButton) findViewById(R.id.btn_close);
        trackStar = (ImageButton) findViewById(R.id.btn_track_star);
        trackBuy = (ImageButton) findViewById(R.id.btn_track_buy);
        trackAddToMix = (ImageButton) findViewById(R.id.btn_track_save_to_mix);
        txtCount = (TextView) findViewById(R.id.txt_count);

        // Starts the label at a count of zero.
        setCount(0);

        // Final alias of this, used inside the anonymous listeners to read the current fields at
        // click time.
        final TrackListActionBar actionBar = this;
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Close has no feature bit; it forwards whenever a listener is set.
                if (actionBar.onClickCloseListener != null) {
                    actionBar.onClickCloseListener.onClick(v);
                }
            }
        });
        trackStar.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // A click is forwarded only when bit 1 is enabled and a listener is set, so a
                // disabled feature does nothing even if its button is visible.
                if (actionBar.isFeatureEnabled(1) && actionBar.onClickStarListener != null) {
                    actionBar.onClickStarListener.onClick(v);
                }
            }
        });
        trackBuy.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (actionBar.isFeatureEnabled(2) && actionBar.onClickBuyListener != null) {
                    actionBar.onClickBuyListener.onClick(v);
                }
            }
        });
        trackAddToMix.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (actionBar.isFeatureEnabled(4) && actionBar.onClickAddToMixListener != null) {
                    actionBar.onClickAddToMixListener.onClick(v);
                }
            }
        });
    }

    public void setCount(int count) {
        // Guarded in case the inflated layout lacks the count view; the count fills the
        // selected_track format string.
        if (txtCount != null) {
            txtCount.setText(getContext().getString(R.string.selected_track, count));
        }
    }

    /**
     * Listeners are read at click time, so they can be set or replaced at any point; null makes
     * the click do nothing.
     */
    public void setOnClickCloseListener(View.OnClickListener onClickCloseListener) {
        this.onClickCloseListener = onClickCloseListener;
    }

    public void setOnClickStarListener(View.OnClickListener onClickStarListener) {
        this.onClickStarListener = onClickStarListener;
    }

    public void setOnClickBuyListener(View.OnClickListener onClickBuyListener) {
        this.onClickBuyListener = onClickBuyListener;
    }

    public void setOnClickAddToMixListener(View.OnClickListener onClickAddToMixListener) {
        this.onClickAddToMixListener = onClickAddToMixListener;
    }

    /**
     * Does nothing unless the bar is currently shown. Visibility becomes GONE at once when no
     * animation runs; otherwise the listeners set GONE at the start or end of the animation.
     */
    public final void hide(int anim) {
        // isShown is true only if this view and all its ancestors are visible and attached.
        if (isShown()) {
            switch (anim) {
            case HideAnim.None:
                setVisibility(View.GONE);
                break;
            case HideAnim.SlideUp:
                // Loaded once on first use with a 100 ms duration and reused for later hides.
                if (slideUp == null) {
                    slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_2);
                    slideUp.setDuration(100L);
                    slideUp.setAnimationListener(new HideAnimationListener(this));
                }
                startAnimation(slideUp);
                break;
            case HideAnim.FadeOut:
                if (fadeOut == null) {
                    // Loaded once with a 100 ms duration; its listener sets GONE at the start, so
                    // the bar vanishes as the fade begins.
                    fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                    fadeOut.setDuration(100L);
                    fadeOut.setAnimationListener(new HideOnStartAnimationListener(this));
                }
                startAnimation(fadeOut);
                break;
            default:
                Log.w("TrackListActionBar", "지원하지 않는 애니메이션이다. 애니메이션 없이 표시하겠다.");
                // Unknown codes hide at once, just like None.
                setVisibility(View.GONE);
                break;
            }
        }
    }

    public final void enableFeatures(int features) {
        this.features = features;
        // Each button's visibility follows its bit; for example, features 5 shows star (bit 1) and
        // mix (bit 4) and hides buy, since 5 & 2 is 0.
        trackStar.setVisibility(isFeatureEnabled(1) ? View.VISIBLE : View.GONE);
        trackBuy.setVisibility(isFeatureEnabled(2) ? View.VISIBLE : View.GONE);
        trackAddToMix.setVisibility(isFeatureEnabled(4) ? View.VISIBLE : View.GONE);
    }

    public final boolean isFeatureEnabled(int feature) {
        // All bits of the argument must be set; -1 passes every check, and 0 passes none except a
        // feature of 0.
        return (features & feature) == feature ? true : false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so the bar always starts hidden and must be shown again by its
        // caller.
        setVisibility(GONE);
    }

}
