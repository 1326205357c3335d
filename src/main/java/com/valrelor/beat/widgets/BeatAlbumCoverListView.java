/*
 * Shows an endlessly drifting list of welcome images. On construction it inflates a ListView with
 * a shadow overlay and requests the image URLs from UserService. Once a non-empty list arrives, it
 * installs the adapter, shows itself and, unless the autoScrollAtStart attribute is false, starts
 * a self-reposting runnable two seconds later. The runnable nudges the list by scrollDelta every 5
 * ms. Touches pause it through the shared touched flag and stopScroll(), lifting the finger
 * restarts it after one second, and detaching from the window removes the pending runnable.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.adapters.BeatAutoScrollImageListAdapter;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.utils.ScreenUtil;

import java.util.Collections;
import java.util.List;

public class BeatAlbumCoverListView extends FrameLayout {
    /**
     * Stays false until the image list has loaded, and until then the touch listener swallows
     * every event.
     */
    private boolean scrollEnabled = false;
    private boolean touched = false;

    private ListView albumList;
    private View shadow;

    private BeatAutoScrollImageListAdapter beatAutoScrollImageListAdapter;
    private Runnable scrollRunnable;

    private int scrollDelta = -1;
    private boolean autoScrollAtStart = true;

    public BeatAlbumCoverListView(Context context) {
        super(context);
        init(context, null);
    }

    public BeatAlbumCoverListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BeatAlbumCoverListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs) {
        inflate(context, R.layout.widget_beat_album_cover_listview, this);

        albumList = (ListView) findViewById(R.id.widget_beat_album_cover_list);
        shadow = findViewById(R.id.widget_beat_album_cover_shadow);

        if (attrs != null) {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.BeatAlbumCoverListView);
            // Auto-start defaults to true and the shadow alpha to 0.3.
            autoScrollAtStart = styledAttrs.getBoolean(R.styleable.BeatAlbumCoverListView_bacl_autoScrollAtStart, true);
            shadow.setAlpha(styledAttrs.getFloat(R.styleable.BeatAlbumCoverListView_bacl_shadowAlpha, 0.3f));
            styledAttrs.recycle();
        }

        // The step per tick scales with display height by integer division: a display 1920 px tall
        // gives 3 px per 5 ms tick, while any display under 640 px gives 0, so the loop runs
        // without moving.
        scrollDelta = ScreenUtil.getDisplaySize().y / 640;

        beatAutoScrollImageListAdapter = new BeatAutoScrollImageListAdapter(getContext());

        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop keeps itself alive only while the adapter has URLs; with an empty list
                // the runnable returns without reposting and scrolling ends.
                if(beatAutoScrollImageListAdapter != null && beatAutoScrollImageListAdapter.imgUrlList.size() > 0) {
                    // Guards against scrolling under a finger if the runnable is posted while
                    // touched is set; the tick still reposts but skips the scroll.
                    if (!touched) {
                        albumList.smoothScrollBy(scrollDelta, 5);
                    }

                    postDelayed(this, 5);
                }
            }
        };

        UserService userService = new UserService(context);
        BeatApp.getInstance().then(userService.getWelcomeImages(), new CompleteCallback() {
            @Override
            protected void onSuccess(Object o) {
                List<String> result = (List<String>) o;
                // A null or empty result leaves the view as it was, with touches still swallowed
                // and no scrolling.
                if(result != null && result.size() > 0) {
                    List<String> imgUrlList = beatAutoScrollImageListAdapter.imgUrlList;
                    imgUrlList.clear();

                    for(int i=0; i<result.size(); i++) {
                        // placeholders so Collections.copy has room for every element
                        imgUrlList.add(null);
                    }
                    Collections.copy(imgUrlList, result);

                    albumList.setAdapter(beatAutoScrollImageListAdapter);
                    albumList.setSelection(1073741820);
                    setVisibility(View.VISIBLE);
                    scrollEnabled = true;

                    if(autoScrollAtStart) {
                        startScroll(2000);
                    }
                } else {
                    Log.e("BeatAlbumCoverListView", "result == null || result.size() <= 0");
                }
            }
        });

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consume = true;

                if (scrollEnabled) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touched = true;
                            stopScroll();
                            break;

                        case MotionEvent.ACTION_UP:
                            touched = false;
                            startScroll(1000);
                            break;

                        default:
                            break;
                    }
                    // Once loaded, returning false passes the event on to the view's own
                    // onTouchEvent rather than consuming it.
                    consume = false;
                }

                return consume;
            }
        });
    }

    /**
     * Posts the runnable once after delay ms, and from then on it reposts itself; stopScroll()
     * removes any pending posting, which ends the loop.
     */
    public final void startScroll(int delay) {
        postDelayed(scrollRunnable, delay);
    }

    public final void stopScroll() {
        removeCallbacks(scrollRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the 5 ms loop so it doesn't keep posting to a view that is no longer in a window.
        stopScroll();
    }
}
