package com.valrelor.beat.widgets;

import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.valrelor.beat.R;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.preference.BeatPreference;

import java.util.Map;

/**
 * Applies a quest status response to a BeatStartGuide. It picks the quest stage and guide text, or
 * hides the guide.
 */
public final class BeatStartGuideQuestCallback extends CompleteCallback {

    private BeatStartGuide guide;

    public BeatStartGuideQuestCallback(BeatStartGuide guide) {
        this.guide = guide;
    }

    @Override
    protected void onSuccess(Object meta) {
        // Expects a "meta" map holding starred_today as an Integer and both mission flags as
        // Booleans. A missing map or key hides the guide.
        Map<String, Object> result = (Map<String, Object>) meta;

        // Without the heart container, only the quest flag is cleared; visibility is left as is.
        if (guide.heartGuideContainer == null) {
            UserService.isUserOnBeatStartQuest = false;
        } else if (result != null && result.containsKey("meta")) {
            Map<String, Object> questResult = (Map<String, Object>) result.get("meta");
            if (questResult.containsKey("starred_today") && questResult.containsKey("today_mission5") && questResult.containsKey("today_mission20")) {
                int starredToday = ((Integer) questResult.get("starred_today")).intValue();
                boolean mission5 = (Boolean) questResult.get("today_mission5");
                boolean mission20 = (Boolean) questResult.get("today_mission20");

                // Stage 3 when the 20-star mission is done, 2 when only the 5-star one is,
                // otherwise 1.
                if (mission20) {
                    guide.questIndex = 3;
                } else if (mission5) {
                    guide.questIndex = 2;
                } else {
                    guide.questIndex = 1;
                }

                // Target stars: 5 in stage 1, 20 in stages 2 and 3.
                final int max = (guide.questIndex == 1) ? 5 : 20;
                final boolean completed;
                // Twenty stars count as completed even while the mission flag is still false.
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
                        // Reaching 20 here stores guide step 3 before hiding.
                        if (starredToday <= 0 || starredToday >= 20) {
                            if (starredToday >= 20) {
                                BeatPreference.setBeatStartGuideStep(3);
                            }
                            guide.hide();
                            return;
                        }

                        String text;

                        // At exactly 5 stars in stage 1 a separate text is used, since max -
                        // starredToday would be 0.
                        if (starredToday == 5 && guide.questIndex == 1) {
                            text = guide.getResources().getString(R.string.beat_start_star_guide_2_1, max, 5);
                        } else {
                            // Remaining stars, e.g. stage 2 with 12 stars gives 20 - 12 = 8.
                            text = guide.getResources().getString(R.string.beat_start_star_guide_2, max - starredToday, 5);
                        }
                        string = Html.fromHtml(text);
                    }

                    guide.setVisibility(View.VISIBLE);
                    guide.heartGuideTextView.setText(string);
                    // The text is set first; the animation pops only when the count has grown.
                    guide.animateStarCount(starredToday);
                } else {
                    // When completed, only the beat start channel keeps the guide, showing a final
                    // message with the sub-text button hidden.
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
