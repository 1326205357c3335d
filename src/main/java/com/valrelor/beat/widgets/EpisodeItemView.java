/*
 * A list row for one radio episode, inflated from episode_list_item. setEpisode fills in the
 * number, title, description and elapsed time, marks the episode now playing and loads the cover
 * through ImageLoader. A null episode hides the row instead.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioEpisode;
import com.valrelor.beat.utils.TimeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class EpisodeItemView extends RelativeLayout {

    private TextView txtNo;
    private TextView txtTitle;
    private TextView txtDescription;
    private TextView txtCuratedAt;
    private TextView txtArtist;
    private ImageView ivCover;
    private View nowPlaying;

    private RadioEpisode episode;
    private Context context;

    public EpisodeItemView(Context context) {
        this(context, null);
    }

    public EpisodeItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EpisodeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        View view = LayoutInflater.from(getContext()).inflate(R.layout.episode_list_item, this, true);
        txtNo = (TextView) view.findViewById(R.id.txt_no);
        ivCover = (ImageView) view.findViewById(R.id.iv_cover);
        nowPlaying = view.findViewById(R.id.img_current_episode);
        txtTitle = (TextView) view.findViewById(R.id.txt_title);
        txtDescription = (TextView) view.findViewById(R.id.txt_description);
        txtCuratedAt = (TextView) view.findViewById(R.id.txt_curated_at);
        txtArtist = (TextView) view.findViewById(R.id.txt_artist_name);
    }

    /**
     * currentEpisode is compared with getNo() plus 1, so it is one-based while getNo() is
     * zero-based. Example: getNo() 0 shows episode 1 and shows the now-playing marker only when
     * currentEpisode is 1.
     */
    public void setEpisode(RadioEpisode ep, int currentEpisode) {
        episode = ep;
        // A null episode or context hides the whole row. A later valid episode makes it visible
        // again.
        if (episode == null || context == null) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);

        txtNo.setText(getResources().getString(R.string.episode, episode.getNo() + 1));
        txtTitle.setText(episode.getName());
        txtDescription.setText(episode.getDescription());
        txtCuratedAt.setText(TimeUtil.elapsedTimeString(episode.getCreatedAt()));
        if ((currentEpisode == episode.getNo() + 1))
            nowPlaying.setVisibility(View.VISIBLE);
        else
            nowPlaying.setVisibility(View.GONE);

        // The artist line is hidden for every episode.
        txtArtist.setVisibility(View.GONE);

        ImageLoader.getInstance().displayImage(episode.getImageUrl(), ivCover);
    }

}
