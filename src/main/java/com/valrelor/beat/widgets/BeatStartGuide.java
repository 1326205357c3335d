/*
 * Shows a star-quest guide overlay and updates it from a quest-status map. initView inflates the
 * layout and wires touch handlers that hide the dimmed background and record guide step 1 in
 * BeatPreference. It also prepares a popup that explains the heart, and starts a RadioService
 * quest-status request whose Future is cancelled on detach. BeatStartGuideQuestCallback turns a
 * status map into a stage in questIndex and picks the guide text, then shows the guide and
 * animates the count, or hides it. hide() clears UserService.isUserOnBeatStartQuest together with
 * the view.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.AnimUtil;
import com.valrelor.beat.widgets.radio.StarAndSkipGuideView;

import java.util.Map;
import java.util.concurrent.Future;
import android.text.Spanned;
import com.valrelor.beat.concurrent.CompleteCallback;

public class BeatStartGuide extends RelativeLayout{
    PopupWindow heartGuidePopup;
    TextView heartGuideTextView;
    TextView heartGuideSubTextView;
    Context context;
    int currentStars = 0;
    public UserContent currentUser;
    public View beatStartGuideBg, heartGuideContainer, skipGuideContainer;
    private TextView skipGuideTextView;
    public StarAndSkipGuideView starAndSkipGuideView;
    /**
     * The Future is created in initView, so it is never null once a constructor returns, and
     * onDetachedFromWindow relies on that.
     */
    public Future<Map<String, Object>> getStarQuestFuture;
    public String radioSessionId;
    /**
     * Chooses between the channel-specific guide texts and decides whether a completed quest keeps
     * the guide visible.
     */
    public boolean isBeatStartChannel = false;
    public RadioService radioService;

    public BeatStartGuide(Context context) {
        super(context);
        initView(context);
    }

    public BeatStartGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    public BeatStartGuide(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        inflate(context, R.layout.layout_beat_start_guide, this);
        beatStartGuideBg = findViewById(R.id.beat_start_guide_bg);
        heartGuideContainer = findViewById(R.id.layout_beat_start_guide_heart_info_container);
        heartGuideTextView = (TextView) findViewById(R.id.beat_start_guide_txt);
        heartGuideSubTextView = (TextView) findViewById(R.id.btn_heart_guide);
        skipGuideContainer = findViewById(R.id.layout_beat_start_guide_skip_container);
        skipGuideTextView = (TextView) findViewById(R.id.layout_beat_start_guide_skip_text_view);
        skipGuideTextView.setText(Html.fromHtml(getResources().getString(R.string.beat_start_can_skip_normal)));
        starAndSkipGuideView = (StarAndSkipGuideView) findViewById(R.id.layout_beat_start_guide_star_and_skip);

        currentUser = UserResolver.create(context).getCurrentUser();

        View popupLayout = inflate(context, R.layout.popup_what_is_heart, null);
        heartGuidePopup = new PopupWindow(popupLayout);
        heartGuidePopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Any touch that reaches the popup dismisses it and is consumed, so the popup content
        // itself never handles taps.
        heartGuidePopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                heartGuidePopup.dismiss();
                return true;
            }
        });
        heartGuidePopup.setTouchable(true);
        heartGuidePopup.setBackgroundDrawable(new ColorDrawable());
        heartGuidePopup.setOutsideTouchable(true);

        // Both touch handlers return false, which leaves the touch to the target view's normal
        // handling; the guide only hides its dimmed background and records step 1.
        starAndSkipGuideView.setExternalTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                beatStartGuideBg.setVisibility(View.GONE);
                BeatPreference.setBeatStartGuideStep(1);
                return false;
            }
        });

        skipGuideContainer.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Unlike the star-and-skip handler above, this one also hides the skip container
                // itself.
                beatStartGuideBg.setVisibility(View.GONE);
                skipGuideContainer.setVisibility(View.GONE);
                BeatPreference.setBeatStartGuideStep(1);
                return false;
            }
        });

        heartGuideTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // questIndex stays 0 until a quest status has been applied, so taps before that do
                // nothing.
                if (questIndex == 3) {
                    RadioHelper.playSongOnRadio(BeatStartGuide.this.context, "", "33");
                }
            }
        });

        heartGuideSubTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The heart popup is refused while the stored guide step is still 0, for example
                // before either touch handler above has recorded step 1.
                if (BeatPreference.getBeatStartGuideStep() == 0)
                    return;
                heartGuidePopup.showAtLocation(BeatStartGuide.this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        radioSessionId = BeatPreference.getRadioSessionId();
        radioService = new RadioService(BeatApp.getInstance());
        // The request starts as soon as the view is built, whether or not the guide is ever shown.
        getStarQuestFuture = radioService.getQuestStatus(BeatPreference.getRadioSessionId());
    }

    public final void hide() {
        if (heartGuidePopup.isShowing())
            heartGuidePopup.dismiss();
        // The shared UserService flag is cleared in the same step as hiding, so the two stay in
        // step for every caller of hide().
        UserService.isUserOnBeatStartQuest = false;
        setVisibility(View.GONE);
    }

    // Pops the guide text when the star count grows; a lower count is taken over without animation.
    void animateStarCount(final int stars) {
        // The call is ignored when there is no context, when the count is negative or unchanged,
        // or when the guide is hidden. The callback makes the guide visible before calling, so its
        // calls pass the visibility check.
        if (context != null && stars >= 0 && currentStars != stars && getVisibility() != View.GONE) {
            if (currentStars > stars) {
                currentStars = stars;
            } else {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.scale_pop_pop);
                anim.setAnimationListener(new AnimUtil.SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // currentStars changes only when the animation ends, so a second call with
                        // the same new count during the pop starts another pop.
                        currentStars = stars;
                    }
                });
                heartGuideTextView.startAnimation(anim);
            }
        }
    }
    
    /**
     * The quest stage set by the callback: 1 when today_mission5 is false, 2 when only
     * today_mission5 is true, and 3 when today_mission20 is true. It stays 0 until the callback
     * runs.
     */
    int questIndex;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only a request that is still running is cancelled, with interruption; a finished result
        // is left alone.
        if (!getStarQuestFuture.isDone()) {
            getStarQuestFuture.cancel(true);
        }
    }

    public static final class BeatStartGuideQuestCallback extends CompleteCallback {

        private BeatStartGuide guide;

        public BeatStartGuideQuestCallback(BeatStartGuide guide) {
            this.guide = guide;
        }

        @Override
        protected void onSuccess(Object meta) {
            // meta must be a map, and its nested "meta" entry must also be a map whose three keys
            // hold one Integer and two Booleans, or the casts below throw.
            Map<String, Object> result = (Map<String, Object>) meta;

            // Without the heart container the quest flag is cleared but the view itself is left
            // unchanged.
            if (guide.heartGuideContainer == null) {
                UserService.isUserOnBeatStartQuest = false;
            } else if (result != null && result.containsKey("meta")) {
                Map<String, Object> questResult = (Map<String, Object>) result.get("meta");
                // All three keys must be present; otherwise the guide is hidden.
                if (questResult.containsKey("starred_today") && questResult.containsKey("today_mission5") && questResult.containsKey("today_mission20")) {
                    int starredToday = ((Integer) questResult.get("starred_today")).intValue();
                    boolean mission5 = (Boolean) questResult.get("today_mission5");
                    boolean mission20 = (Boolean) questResult.get("today_mission20");

                    // today_mission20 takes priority over today_mission5, so both true gives stage
                    // 3.
                    if (mission20) {
                        guide.questIndex = 3;
                    } else if (mission5) {
                        guide.questIndex = 2;
                    } else {
                        guide.questIndex = 1;
                    }

                    // Stage 1 aims at 5 stars and stages 2 and 3 aim at 20.
                    final int max = (guide.questIndex == 1) ? 5 : 20;
                    final boolean completed;
                    // Completion does not need the mission flags: 22 stars with both missions
                    // false still counts as completed.
                    completed = guide.questIndex == 3 || starredToday >= 20;

                    if (!completed) {
                        Spanned string;
                        if (starredToday == 0) {
                            if (guide.isBeatStartChannel) {
                                string = Html.fromHtml(guide.getResources().getString(R.string.beat_start_star_guide_beat_start_channel, max, 5));
                            } else {
                                string = Html.fromHtml(guide.getResources().getString(R.string.beat_start_star_guide_normal_channel, max, 5));
                            }
                        } else {
                            // A negative count hides the guide and ends processing here.
                            if (starredToday <= 0 || starredToday >= 20) {
                                if (starredToday >= 20) {
                                    BeatPreference.setBeatStartGuideStep(3);
                                }
                                guide.hide();
                                return;
                            }

                            String text;

                            // At 5 or more stars in stage 1 a separate text is used, since max -
                            // starredToday would be 0 or less.
                            if (starredToday >= 5 && guide.questIndex == 1) {
                                text = guide.getResources().getString(R.string.beat_start_star_guide_2_1, max, 5);
                            } else {
                                // Shows how many stars are still needed: stage 2 with 7 stars
                                // gives 20 - 7 = 13.
                                text = guide.getResources().getString(R.string.beat_start_star_guide_2, max - starredToday, 5);
                            }
                            string = Html.fromHtml(text);
                        }

                        // The guide is made visible before animateStarCount runs, because that
                        // method skips a hidden view.
                        guide.setVisibility(View.VISIBLE);
                        guide.heartGuideTextView.setText(string);
                        guide.animateStarCount(starredToday);
                    } else {
                        // A completed quest keeps the guide only on the beat-start channel,
                        // showing the final text with the heart button hidden; on other channels
                        // the guide is hidden.
                        if (guide.isBeatStartChannel) {
                            guide.setVisibility(View.VISIBLE);
                            guide.heartGuideTextView.setText(R.string.beat_start_star_ch_guide_2);
                            guide.heartGuideSubTextView.setVisibility(View.GONE);
                        } else {
                            guide.hide();
                        }
                    }
                } else {
                    guide.hide();
                }
            } else {
                guide.hide();
            }
        }
    }
}
