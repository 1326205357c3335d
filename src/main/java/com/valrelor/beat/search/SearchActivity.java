/*
 * Runs a search screen that offers saved searches as suggestions, searches typed text 500 ms after
 * the last keystroke and explicit searches at once, and queries artists, albums, tracks and mixes
 * in four requests. Each request's callbacks store its list and check whether all four are set;
 * the last to arrive builds one preview of headed sections and binds it to the recycler view.
 * Keyword, the result lists, resultList, resultListAdapter and nowPlaying are fields shared by the
 * listeners, callbacks and play-state handler. Play-state events from EventBus, registered in
 * onCreate and unregistered in onDestroy, mark which visible track row is playing.
 */
package com.valrelor.beat.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.adapters.SearchPreviewRecyclerAdapter;
import com.valrelor.beat.api.model.SearchHeader;
import com.valrelor.beat.api.model.SearchPreviewCompat;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.provider.contents.ArtistContent;
import com.valrelor.beat.provider.contents.BaseContent;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.AlbumResolver;
import com.valrelor.beat.provider.resolvers.ArtistResolver;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.widgets.ImprovedRecyclerView;
import com.valrelor.beat.widgets.tracks.TrackListActionBar;
import com.valrelor.beat.widgets.viewholder.TrackItemViewHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps all screen state in fields instead of passing it between methods, so the order in which
 * listeners and callbacks write those fields decides what the screen shows.
 */
public class SearchActivity extends BeatActivity {
    /**
     * Footer row of the history list, built in onCreate. Each SuggestListAdapter constructor sets
     * its visibility and hides it when there is no history, so it must exist before the first
     * adapter is built.
     */
    private TextView btnClearSuggestList;
    /**
     * Bound to R.id.btn_back but used as the search trigger; the text watcher enables it and
     * switches its background only while the field holds text.
     */
    private View btnSearch;
    private EditText input;
    private ListView suggestListView;
    private SuggestListAdapter suggestListAdapter;
    private ImageView clearSearch;
    /**
     * Text the next update() sends to every resolver and puts into the full-list intents of the
     * section headers. The text watcher copies the field into it on each change, and setKeyword
     * writes it directly.
     */
    String keyword = "";
    /**
     * Runs the debounced search; a Handler built with no looper argument posts to the looper of
     * the thread that creates the activity.
     */
    private Handler instantHandler = new Handler();
    /**
     * Most recently posted debounced search, kept so the next keystroke or clearSuggest can cancel
     * it with removeCallbacks. Once created it is never set back to null.
     */
    private Runnable instantRunnable;
    ImprovedRecyclerView searchResultPreviewRecyclerView;

    /**
     * Each result list is null while its search is pending. An empty list means the search
     * answered with nothing or failed. The combining gate depends on this difference. Each new
     * search, a tap on the input field and the clear button reset these lists to null.
     */
    ArrayList<ArtistContent> artistResult;
    /**
     * Total match count reported by the artist search and shown in the artist header; it can
     * differ from the number of artist rows listed. Set to 0 when that search fails.
     */
    int artistTotalCount;
    ArrayList<AlbumContent> albumResult;
    int albumTotalCount;
    ArrayList<MixContent> mixResult;
    ArrayList<TrackContent> trackResult;
    int trackTotalCount;
    /**
     * Suggested track from the track search, shown as its own section at the top. update() does
     * not clear it and the track error callback leaves it as is, so it keeps the value from the
     * last successful track search.
     */
    TrackContent trendingTrack;
    /**
     * Rows of the preview, headers and items together, in display order. Replaced by a fresh list
     * each time all four results are in, and read by position from the visible-row callback and
     * from updateTracks.
     */
    PreviewItemList resultList;
    /**
     * Adapter of the current preview, or null after the input field or the clear icon reset the
     * screen. updatePlaying records a playing track only while it is non-null.
     */
    SearchPreviewRecyclerAdapter resultListAdapter;
    /**
     * Id of the playing track when it is one of trackResult, otherwise null; the visible-row
     * callback compares each track row's id with it to set the playing mark.
     */
    String nowPlaying;
    /**
     * Action bar shared with every preview adapter; each adapter's listener shows or hides it
     * through updateTrackActionBar.
     */
    TrackListActionBar trackListActionBar;


    /**
     * Opens the screen with a "keyword" extra. onCreate checks only that the key is present, so
     * any such intent runs performSearch at once instead of showing the keyboard.
     */
    public static void startSearchActivity(Context context, String keyword) {
        context.startActivity(new Intent(context, SearchActivity.class).putExtra("keyword", keyword));
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        // The order below matters: views are looked up before the listeners that use them are
        // attached, the footer exists before any SuggestListAdapter is built, and the intent is
        // read last because performSearch needs the input field and the recycler view.
        super.onCreate(savedInstance);
        // Registration lets EventBus call onEventMainThread for play-state events; it is paired
        // with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_search);
        input = (EditText) findViewById(R.id.search_input);
        btnSearch = findViewById(R.id.btn_back);
        clearSearch = (ImageView) findViewById(R.id.search_input_clear);
        // A new gaState is created for each screen and moved to BROWSE and then to QUERY, in that
        // order.
        gaState   = new GAStateMachine();
        gaState.transition(GAValue.STATE.BROWSE);
        gaState.transition(GAValue.STATE.QUERY);
        trackListActionBar = (TrackListActionBar) findViewById(R.id.search_track_list_action_bar);
        trackListActionBar.enableFeatures(7);
        suggestListView = (ListView)findViewById(R.id.search_history);
        // The footer is made in code with a fixed text size, padding, centered text and orange
        // color; clicking it clears the stored history.
        btnClearSuggestList = new TextView(this);
        btnClearSuggestList.setText(getString(R.string.btn_clear_suggest));
        btnClearSuggestList.setTextSize(17);
        btnClearSuggestList.setPadding(0, 20, 0, 20);
        btnClearSuggestList.setGravity(Gravity.CENTER);
        btnClearSuggestList.setTextColor(getResources().getColor(R.color.beat_orange));
        btnClearSuggestList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the stored history is cleared, a new adapter rereads it; its constructor
                // finds no entries and hides the footer, and setting it on the list drops the old
                // rows.
                BeatPreference.clearSearchHistory();
                suggestListAdapter = new SuggestListAdapter();
                suggestListView.setAdapter(suggestListAdapter);
            }
        });

        // The footer is added before any adapter is set on the list, which ListView requires on
        // older platform versions.
        suggestListView.addFooterView(btnClearSuggestList);
        searchResultPreviewRecyclerView = (ImprovedRecyclerView)findViewById(R.id.search_preview_recycler_view);
        // Makes the keyboard show a search action, which the editor-action listener below turns
        // into a search.
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field starts over: the text is cleared, all four result lists go
                // back to null so the combining gate waits for a new search, the preview is hidden
                // and its adapter dropped, and the history list is reloaded and shown. setText
                // inside setKeyword also runs the text watcher.
                setKeyword(null);
                artistResult = null;
                albumResult = null;
                mixResult = null;
                trackResult = null;
                searchResultPreviewRecyclerView.setVisibility(View.GONE);
                resultListAdapter = null;
                suggestListAdapter = new SuggestListAdapter();
                suggestListView.setAdapter(suggestListAdapter);
                makeSuggestView(View.VISIBLE);
            }
        });
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus a new adapter is built to read the history. It is shown only
                // when there is history and the field is blank, for example focus on an empty
                // field with two saved searches; otherwise the list is left as it is and the new
                // adapter is not used.
                if (hasFocus) {
                    suggestListAdapter = new SuggestListAdapter();
                    if(suggestListAdapter.getCount() > 0 && input.getText().toString().trim().length() == 0) {
                        // clearSuggest cancels a pending debounced search and hides the list and
                        // the keyboard; the list is shown again just below, so what remains is the
                        // cancelled search and the hidden keyboard. Before the first keystroke no
                        // runnable exists and it does nothing.
                        clearSuggest();
                        suggestListView.setAdapter(suggestListAdapter);
                        suggestListView.setVisibility(View.VISIBLE);
                    } else {
                        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                    }

                }
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch(actionId) {
                    // Only the keyboard's search action is handled: it saves the text to history,
                    // searches with the text read from the view, hides the keyboard and returns
                    // true so the action counts as consumed. Any other action returns false and
                    // gets the default handling.
                    case EditorInfo.IME_ACTION_SEARCH:
                        BeatPreference.addSearchHistory(SearchActivity.this, v.getText().toString());
                        performSearch(v.getText().toString());
                        BeatUtil.hideKeyboard(v);
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // keyword follows the field on every edit, so the runnable below reads the latest
                // text when it fires.
                keyword = input.getText().toString();
                // Debounce: each edit cancels the search posted by the previous edit. Typing "abc"
                // quickly posts three runnables but the first two are removed, so only one
                // update() runs, 500 ms after the "c". Deleting back to empty cancels without
                // posting a new one.
                if(instantRunnable != null) {
                    instantHandler.removeCallbacks(instantRunnable);
                }
                if(input.getText().toString().length() > 0) {
                    instantRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The runnable reads keyword when it fires, not when it was posted. It
                            // hides the history list before update() so the list does not stay
                            // over the results. Searches started this way are not added to
                            // history.
                            String s = keyword;
                            makeSuggestView(View.GONE);
                            keyword = s;
                            update();
                        }
                    };
                    instantHandler.postDelayed(instantRunnable, 500);
                }

                // This test looks at the resulting text. When the field is empty, the clear icon
                // is hidden and the search button is disabled.
                if(s.length() == 0) {
                    clearSearch.setVisibility(View.GONE);
                    btnSearch.setEnabled(false);
                    btnSearch.setBackgroundResource(R.drawable.rounded_corner_383838);
                } else {
                    clearSearch.setVisibility(View.VISIBLE);
                    btnSearch.setEnabled(true);
                    btnSearch.setBackgroundResource(R.drawable.rounded_corner_ffa633);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the keyboard action, the button uses the keyword field, the copy kept by
                // the text watcher, rather than reading the view; it saves to history, searches
                // and hides the keyboard.
                BeatPreference.addSearchHistory(SearchActivity.this, keyword);
                performSearch(keyword);
                BeatUtil.hideKeyboard(v);
            }
        });
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear icon performs the same reset as tapping the input field: empty text,
                // null result lists, hidden preview, and a reloaded history list shown.
                setKeyword(null);
                artistResult = null;
                albumResult = null;
                mixResult = null;
                trackResult = null;
                searchResultPreviewRecyclerView.setVisibility(View.GONE);
                resultListAdapter = null;
                suggestListAdapter = new SuggestListAdapter();
                suggestListView.setAdapter(suggestListAdapter);
                makeSuggestView(View.VISIBLE);
            }
        });
        if(getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            // Only the key's presence is tested; with a keyword extra the search runs at once,
            // otherwise the keyboard is requested 200 ms later on a new Handler rather than
            // immediately.
            if(extras != null && extras.containsKey("keyword")) {
                performSearch(extras.getString("keyword"));
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BeatUtil.showKeyboard(input);
                    }
                }, 200);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate; without it EventBus would keep a reference to
        // this activity and keep delivering play-state events to it after it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Starts one search with the current keyword. All four lists are set to null first so the gate
     * in each callback waits for this search's answers. Each callback then stores its list, empty
     * on a null answer or an error, and only the one that finds all four set builds the preview.
     * Example: tracks, mixes and albums arrive and each stops at the gate; the artist callback
     * arrives last and builds. Sections always appear in the same order whatever the arrival
     * order.
     */
    void update() {
        artistResult = null;
        albumResult = null;
        mixResult = null;
        trackResult = null;
        // The artist request passes 0 and 3, and the artist header below is given the same 3; the
        // album and track requests pass 10, matching their headers.
        ArtistResolver.i(this).searchArtists(keyword, 0, 3, new BaseResolver.AddRemoveTracksResultHandler<List<ArtistContent>>() {
            @Override
            public void onSuccess(int totalCount, List<ArtistContent> result) {
                // A null answer becomes an empty list, so an answer with nothing still counts as
                // set for the gate.
                artistResult = (ArrayList<ArtistContent>) (null == result ? new ArrayList<ArtistContent>() : result);
                artistTotalCount = totalCount;
                // The gate is true only in the callback that completes the set of four for the
                // current search; the three earlier callbacks store their list and stop here.
                if (artistResult != null && albumResult != null && trackResult != null && mixResult != null) {
                    // A fresh list is built each time, so no rows from an earlier search remain in
                    // it.
                    resultList = new PreviewItemList();
                    // The trending section, when present, is a header row followed by one
                    // TRENDING_TRACK row, and it always comes first.
                    if (trendingTrack != null) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRENDING_TRACK, getString(R.string.trending_track_header))));
                        resultList.add(new SearchPreviewCompat(trendingTrack, SearchPreviewCompat.Type.TRENDING_TRACK));
                    }
                    // Sections follow a fixed order, artists, tracks, albums, mixes; a section
                    // with no results is left out entirely, header included. With 2 artists, 0
                    // tracks, 5 albums and 1 mix the list holds 3 + 6 + 2 = 11 rows, plus 2 more
                    // when there is a trending track.
                    if (artistResult.size() > 0) {
                        // Each header gets the section label, the total count, a per-section
                        // number (3 here, 10 for tracks and albums) and an intent built from the
                        // keyword for the full list of that kind.
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ARTIST, getString(R.string.artist), artistTotalCount, 3, SearchResultActivity.getArtistListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.ARTIST, artistResult);
                    }
                    if (trackResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRACK, getString(R.string.song), trackTotalCount, 10, SearchResultActivity.getTrackListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.TRACK, trackResult);
                    }
                    if (albumResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ALBUM, getString(R.string.album), albumTotalCount, 10, SearchResultActivity.getAlbumListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.ALBUM, albumResult);
                    }
                    if (mixResult.size() > 0) {
                        // The mix search gives no total count, so the header is given the number
                        // of mix rows returned, for example 2 for two mixes.
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.MIX, getString(R.string.mix), mixResult.size(), 3, SearchResultActivity.getMixListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.MIX, mixResult);
                    }
                    // When every section is empty and there is no trending track, nothing below
                    // runs: the recycler view and adapter stay as they were, while resultList
                    // already holds the new empty list, for which PreviewItemList.get returns null
                    // at any index.
                    if (resultList.size() > 0) {
                        // The adapter gets the rows, the keyword, the shared action bar and a
                        // listener whose three methods let it refresh visible rows, swap in
                        // updated tracks, and show or hide the action bar.
                        resultListAdapter = new SearchPreviewRecyclerAdapter(resultList, keyword, SearchActivity.this, trackListActionBar, new SearchPreviewRecyclerAdapter.PreviewTrackActionListener() {

                            @Override
                            public void updateTrackStatus() {
                                if(searchResultPreviewRecyclerView != null) {
                                    searchResultPreviewRecyclerView.updateVisibleChildState();
                                }
                            }

                            @Override
                            public void updateTracks(List<TrackContent> tracks) {
                                if(trackResult != null) {
                                    for(int k = 0; k < resultList.size(); k++) {
                                        SearchPreviewCompat compat = resultList.get(k);
                                        if(SearchPreviewCompat.Type.TRACK == compat.type) {
                                            for(TrackContent t:tracks)  {
                                                if(((TrackContent)compat.data).equals(t)) {
                                                    resultList.set(k, new SearchPreviewCompat<>(t, SearchPreviewCompat.Type.TRACK));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                if(searchResultPreviewRecyclerView != null) {
                                    searchResultPreviewRecyclerView.updateVisibleChildState();
                                }
                            }

                            @Override
                            public void updateTrackActionBar(boolean visible) {
                                if(trackListActionBar != null) {
                                    trackListActionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                                }
                            }
                        });
                        // A new vertical, non-reversed layout manager is set each time a preview
                        // is built.
                        searchResultPreviewRecyclerView.setLayoutManager(new LinearLayoutManager(SearchActivity.this, LinearLayoutManager.VERTICAL, false));

                        // Binding the new adapter replaces the rows of the previous search in the
                        // view.
                        searchResultPreviewRecyclerView.setAdapter(resultListAdapter);

                        // For each child view the recycler view reports as visible, the row is
                        // found in resultList by adapter position. A view with no position gives
                        // -1, for which PreviewItemList.get returns null, so it is skipped. Only
                        // TRACK rows holding TrackContent are updated; trending and other rows are
                        // left alone.
                        searchResultPreviewRecyclerView.setChildViewVisibleCallback(new ImprovedRecyclerView.ChildViewVisibleCallback() {
                            @Override
                            public void onViewVisible(View view) {
                                RecyclerView.ViewHolder viewHolder = searchResultPreviewRecyclerView.getChildViewHolder(view);
                                if (viewHolder != null && viewHolder instanceof TrackItemViewHolder) {
                                    final SearchPreviewCompat previewItem = resultList.get(searchResultPreviewRecyclerView.getChildAdapterPosition(view));
                                    if(previewItem != null && SearchPreviewCompat.Type.TRACK == previewItem.type  ) {
                                        TrackItemViewHolder holder = (TrackItemViewHolder) viewHolder;
                                        if(previewItem.data instanceof TrackContent) {
                                            final TrackContent item = (TrackContent)previewItem.data;

                                            // An empty or null nowPlaying marks the row not
                                            // playing; otherwise the row is playing only when its
                                            // id equals nowPlaying.
                                            if(TextUtils.isEmpty(nowPlaying)) {
                                                holder.updatePlaying(false);
                                            } else {
                                                holder.updatePlaying(item.getId().equals(nowPlaying));
                                            }

                                            // Checked state comes from the adapter and starred
                                            // from the track; both are applied only while an
                                            // adapter exists.
                                            if (resultListAdapter != null) {
                                                holder.updateChecked(resultListAdapter.isChecked(item));
                                                holder.updateStarred(item.isStarred());
                                            }
                                        }
                                    }
                                }
                            }
                        });
                        // The preview becomes visible only after a non-empty build, and the
                        // history list is hidden at the same moment.
                        searchResultPreviewRecyclerView.setVisibility(View.VISIBLE);
                        makeSuggestView(View.GONE);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // A failed artist search is logged and treated as an answer with no artists and a
                // total of 0, so the other three sections can still be shown.
                Log.e("SearchActivity","Error on search artist", throwable);
                artistResult = new ArrayList<>();
                artistTotalCount = 0;
                // From here the preview is built with the same steps as after a successful answer;
                // since artistResult is now empty, the artist section is left out.
                if (artistResult != null && albumResult != null && trackResult != null && mixResult != null) {
                    resultList = new PreviewItemList();
                    if (trendingTrack != null) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRENDING_TRACK, getString(R.string.trending_track_header))));
                        resultList.add(new SearchPreviewCompat(trendingTrack, SearchPreviewCompat.Type.TRENDING_TRACK));
                    }
                    if (artistResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ARTIST, getString(R.string.artist), artistTotalCount, 3, SearchResultActivity.getArtistListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.ARTIST, artistResult);
                    }
                    if (trackResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRACK, getString(R.string.song), trackTotalCount, 10, SearchResultActivity.getTrackListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.TRACK, trackResult);
                    }
                    if (albumResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ALBUM, getString(R.string.album), albumTotalCount, 10, SearchResultActivity.getAlbumListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.ALBUM, albumResult);
                    }
                    if (mixResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.MIX, getString(R.string.mix), mixResult.size(), 3, SearchResultActivity.getMixListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.MIX, mixResult);
                    }
                    // If the other three answers were also empty and no trending track is set, the
                    // screen keeps whatever state it had before this search.
                    if (resultList.size() > 0) {
                        resultListAdapter = new SearchPreviewRecyclerAdapter(resultList, keyword, SearchActivity.this, trackListActionBar, new SearchPreviewRecyclerAdapter.PreviewTrackActionListener() {
                            @Override
                            public void updateTrackStatus() {
                                if(searchResultPreviewRecyclerView != null) {
                                    searchResultPreviewRecyclerView.updateVisibleChildState();
                                }
                            }

                            @Override
                            public void updateTracks(List<TrackContent> tracks) {
                                if(trackResult != null) {
                                    for(int k = 0; k < resultList.size(); k++) {
                                        SearchPreviewCompat compat = resultList.get(k);
                                        if(SearchPreviewCompat.Type.TRACK == compat.type) {
                                            for(TrackContent t:tracks)  {
                                                if(((TrackContent)compat.data).equals(t)) {
                                                    resultList.set(k, new SearchPreviewCompat<>(t, SearchPreviewCompat.Type.TRACK));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                if(searchResultPreviewRecyclerView != null) {
                                    searchResultPreviewRecyclerView.updateVisibleChildState();
                                }
                            }

                            @Override
                            public void updateTrackActionBar(boolean visible) {
                                if(trackListActionBar != null) {
                                    trackListActionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                                }
                            }
                        });
                        searchResultPreviewRecyclerView.setLayoutManager(new LinearLayoutManager(SearchActivity.this, LinearLayoutManager.VERTICAL, false));

                        searchResultPreviewRecyclerView.setAdapter(resultListAdapter);

                        searchResultPreviewRecyclerView.setChildViewVisibleCallback(new ImprovedRecyclerView.ChildViewVisibleCallback() {
                            @Override
                            public void onViewVisible(View view) {
                                RecyclerView.ViewHolder viewHolder = searchResultPreviewRecyclerView.getChildViewHolder(view);
                                if (viewHolder != null && viewHolder instanceof TrackItemViewHolder) {
                                    final SearchPreviewCompat previewItem = resultList.get(searchResultPreviewRecyclerView.getChildAdapterPosition(view));
                                    if(previewItem != null && SearchPreviewCompat.Type.TRACK == previewItem.type  ) {
                                        TrackItemViewHolder holder = (TrackItemViewHolder) viewHolder;
                                        if(previewItem.data instanceof TrackContent) {
                                            final TrackContent item = (TrackContent)previewItem.data;

                                            if(TextUtils.isEmpty(nowPlaying)) {
                                                holder.updatePlaying(false);
                                            } else {
                                                holder.updatePlaying(item.getId().equals(nowPlaying));
                                            }

                                            if (resultListAdapter != null) {
                                                holder.updateChecked(resultListAdapter.isChecked(item));
                                                holder.updateStarred(item.isStarred());
                                            }

                                        }
                                    }
                                }
                            }
                        });
                        searchResultPreviewRecyclerView.setVisibility(View.VISIBLE);
                        makeSuggestView(View.GONE);
                    }
                }
            }
        });
        // The album callbacks mirror the artist ones, filling albumResult and albumTotalCount
        // instead.
        AlbumResolver.i(this).searchAlbums(keyword, 0, 10, new BaseResolver.AddRemoveTracksResultHandler<List<AlbumContent>>() {
            @Override
            public void onSuccess(int totalCount, List<AlbumContent> result) {
                // Albums are stored, or an empty list for a null answer; the total count feeds the
                // album header and can differ from the number of rows listed.
                albumResult = (ArrayList<AlbumContent>) (null == result ? new ArrayList<AlbumContent>() : result);
                albumTotalCount = totalCount;
                // If the album answer arrives third, one list is still null and this callback ends
                // here without building; the fourth answer builds using the albums stored here.
                if (artistResult != null && albumResult != null && trackResult != null && mixResult != null) {
                    resultList = new PreviewItemList();
                    if (trendingTrack != null) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRENDING_TRACK, getString(R.string.trending_track_header))));
                        resultList.add(new SearchPreviewCompat(trendingTrack, SearchPreviewCompat.Type.TRENDING_TRACK));
                    }
                    if (artistResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ARTIST, getString(R.string.artist), artistTotalCount, 3, SearchResultActivity.getArtistListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.ARTIST, artistResult);
                    }
                    if (trackResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRACK, getString(R.string.song), trackTotalCount, 10, SearchResultActivity.getTrackListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.TRACK, trackResult);
                    }
                    // Albums appear after tracks in the preview although they are requested before
                    // them.
                    if (albumResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ALBUM, getString(R.string.album), albumTotalCount, 10, SearchResultActivity.getAlbumListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.ALBUM, albumResult);
                    }
                    if (mixResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.MIX, getString(R.string.mix), mixResult.size(), 3, SearchResultActivity.getMixListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.MIX, mixResult);
                    }
                    if (resultList.size() > 0) {
                        resultListAdapter = new SearchPreviewRecyclerAdapter(resultList, keyword, SearchActivity.this, trackListActionBar, new SearchPreviewRecyclerAdapter.PreviewTrackActionListener() {

                            @Override
                            public void updateTrackStatus() {
                                if(searchResultPreviewRecyclerView != null) {
                                    searchResultPreviewRecyclerView.updateVisibleChildState();
                                }
                            }

                            @Override
                            public void updateTracks(List<TrackContent> tracks) {
                                if(trackResult != null) {
                                    for(int k = 0; k < resultList.size(); k++) {
                                        SearchPreviewCompat compat = resultList.get(k);
                                        if(SearchPreviewCompat.Type.TRACK == compat.type) {
                                            for(TrackContent t:tracks)  {
                                                if(((TrackContent)compat.data).equals(t)) {
                                                    resultList.set(k, new SearchPreviewCompat<>(t, SearchPreviewCompat.Type.TRACK));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                if(searchResultPreviewRecyclerView != null) {
                                    searchResultPreviewRecyclerView.updateVisibleChildState();
                                }
                            }

                            @Override
                            public void updateTrackActionBar(boolean visible) {
                                if(trackListActionBar != null) {
                                    trackListActionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                                }
                            }
                        });
                        searchResultPreviewRecyclerView.setLayoutManager(new LinearLayoutManager(SearchActivity.this, LinearLayoutManager.VERTICAL, false));

                        searchResultPreviewRecyclerView.setAdapter(resultListAdapter);

                        searchResultPreviewRecyclerView.setChildViewVisibleCallback(new ImprovedRecyclerView.ChildViewVisibleCallback() {
                            @Override
                            public void onViewVisible(View view) {
                                RecyclerView.ViewHolder viewHolder = searchResultPreviewRecyclerView.getChildViewHolder(view);
                                if (viewHolder != null && viewHolder instanceof TrackItemViewHolder) {
                                    final SearchPreviewCompat previewItem = resultList.get(searchResultPreviewRecyclerView.getChildAdapterPosition(view));
                                    if(previewItem != null && SearchPreviewCompat.Type.TRACK == previewItem.type  ) {
                                        TrackItemViewHolder holder = (TrackItemViewHolder) viewHolder;
                                        if(previewItem.data instanceof TrackContent) {
                                            final TrackContent item = (TrackContent)previewItem.data;

                                            // nowPlaying is read when the row becomes visible, so
                                            // a later updatePlaying call changes the mark at the
                                            // next refresh of visible rows.
                                            if(TextUtils.isEmpty(nowPlaying)) {
                                                holder.updatePlaying(false);
                                            } else {
                                                holder.updatePlaying(item.getId().equals(nowPlaying));
                                            }

                                            if (resultListAdapter != null) {
                                                holder.updateChecked(resultListAdapter.isChecked(item));
                                                holder.updateStarred(item.isStarred());
                                            }

                                        }
                                    }
                                }
                            }
                        });
                        searchResultPreviewRecyclerView.setVisibility(View.VISIBLE);
                        makeSuggestView(View.GONE);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // A failed album search is logged and counts as an answer with no albums and a
                // total of 0.
                Log.e("SearchActivity","Error on search album", throwable);
                albumResult = new ArrayList<>();
                albumTotalCount = 0;
                if (artistResult != null && albumResult != null && trackResult != null && mixResult != null) {
                    // A failed album search never hides an existing preview; the build still runs
                    // on the other sections' data.
                    resultList = new PreviewItemList();
                    if (trendingTrack != null) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRENDING_TRACK, getString(R.string.trending_track_header))));
                        resultList.add(new SearchPreviewCompat(trendingTrack, SearchPreviewCompat.Type.TRENDING_TRACK));
                    }
                    if (artistResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ARTIST, getString(R.string.artist), artistTotalCount, 3, SearchResultActivity.getArtistListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.ARTIST, artistResult);
                    }
                    if (trackResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRACK, getString(R.string.song), trackTotalCount, 10, SearchResultActivity.getTrackListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.TRACK, trackResult);
                    }
                    if (albumResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ALBUM, getString(R.string.album), albumTotalCount, 10, SearchResultActivity.getAlbumListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.ALBUM, albumResult);
                    }
                    if (mixResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.MIX, getString(R.string.mix), mixResult.size(), 3, SearchResultActivity.getMixListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.MIX, mixResult);
                    }
                    if (resultList.size() > 0) {
                        resultListAdapter = new SearchPreviewRecyclerAdapter(resultList, keyword, SearchActivity.this, trackListActionBar, new SearchPreviewRecyclerAdapter.PreviewTrackActionListener() {

                            @Override
                            public void updateTrackStatus() {
                                if(searchResultPreviewRecyclerView != null) {
                                    searchResultPreviewRecyclerView.updateVisibleChildState();
                                }
                            }

                            @Override
                            public void updateTracks(List<TrackContent> tracks) {
                                if(trackResult != null) {
                                    for(int k = 0; k < resultList.size(); k++) {
                                        SearchPreviewCompat compat = resultList.get(k);
                                        if(SearchPreviewCompat.Type.TRACK == compat.type) {
                                            for(TrackContent t:tracks)  {
                                                if(((TrackContent)compat.data).equals(t)) {
                                                    resultList.set(k, new SearchPreviewCompat<>(t, SearchPreviewCompat.Type.TRACK));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                if(searchResultPreviewRecyclerView != null) {
                                    searchResultPreviewRecyclerView.updateVisibleChildState();
                                }
                            }

                            @Override
                            public void updateTrackActionBar(boolean visible) {
                                if(trackListActionBar != null) {
                                    trackListActionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                                }
                            }
                        });
                        searchResultPreviewRecyclerView.setLayoutManager(new LinearLayoutManager(SearchActivity.this, LinearLayoutManager.VERTICAL, false));

                        searchResultPreviewRecyclerView.setAdapter(resultListAdapter);

                        searchResultPreviewRecyclerView.setChildViewVisibleCallback(new ImprovedRecyclerView.ChildViewVisibleCallback() {
                            @Override
                            public void onViewVisible(View view) {
                                RecyclerView.ViewHolder viewHolder = searchResultPreviewRecyclerView.getChildViewHolder(view);
                                if (viewHolder != null && viewHolder instanceof TrackItemViewHolder) {
                                    final SearchPreviewCompat previewItem = resultList.get(searchResultPreviewRecyclerView.getChildAdapterPosition(view));
                                    if(previewItem != null && SearchPreviewCompat.Type.TRACK == previewItem.type  ) {
                                        TrackItemViewHolder holder = (TrackItemViewHolder) viewHolder;
                                        if(previewItem.data instanceof TrackContent) {
                                            final TrackContent item = (TrackContent)previewItem.data;

                                            if(TextUtils.isEmpty(nowPlaying)) {
                                                holder.updatePlaying(false);
                                            } else {
                                                holder.updatePlaying(item.getId().equals(nowPlaying));
                                            }

                                            if (resultListAdapter != null) {
                                                holder.updateChecked(resultListAdapter.isChecked(item));
                                                holder.updateStarred(item.isStarred());
                                            }

                                        }
                                    }
                                }
                            }
                        });
                        searchResultPreviewRecyclerView.setVisibility(View.VISIBLE);
                        makeSuggestView(View.GONE);
                    }
                }
            }
        });
        // The track handler receives a total count, the tracks and a suggested track, which
        // becomes the trending section.
        TrackResolver.i(this).searchTracks(keyword, 0, 10, new BaseResolver.TrackSearchResultHandler() {
            @Override
            public void onSuccess(int totalCount, List<TrackContent> tracks, TrackContent suggested) {
                // A null track list becomes an empty one so the gate still sees the track search
                // as answered.
                trackResult = (ArrayList<TrackContent>) (null == tracks ? new ArrayList<TrackContent>() : tracks);
                trackTotalCount = totalCount;
                // trendingTrack is replaced by this answer's suggestion even when it is null,
                // which removes the trending section. It is set before the gate, so a build in
                // this callback uses it, and a build in a later callback reads the same field.
                trendingTrack = suggested;
                if (artistResult != null && albumResult != null && trackResult != null && mixResult != null) {
                    resultList = new PreviewItemList();
                    if (trendingTrack != null) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRENDING_TRACK, getString(R.string.trending_track_header))));
                        resultList.add(new SearchPreviewCompat(trendingTrack, SearchPreviewCompat.Type.TRENDING_TRACK));
                    }
                    if (artistResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ARTIST, getString(R.string.artist), artistTotalCount, 3, SearchResultActivity.getArtistListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.ARTIST, artistResult);
                    }
                    if (trackResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRACK, getString(R.string.song), trackTotalCount, 10, SearchResultActivity.getTrackListIntent(SearchActivity.this, keyword))));
                        // Track rows are the only rows the visible-row callback and updateTracks
                        // act on.
                        resultList.addAllResults(SearchPreviewCompat.Type.TRACK, trackResult);
                    }
                    if (albumResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ALBUM, getString(R.string.album), albumTotalCount, 10, SearchResultActivity.getAlbumListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.ALBUM, albumResult);
                    }
                    if (mixResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.MIX, getString(R.string.mix), mixResult.size(), 3, SearchResultActivity.getMixListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.MIX, mixResult);
                    }
                    if (resultList.size() > 0) {
                        resultListAdapter = new SearchPreviewRecyclerAdapter(resultList, keyword, SearchActivity.this, trackListActionBar, new SearchPreviewRecyclerAdapter.PreviewTrackActionListener() {

                            @Override
                            public void updateTrackStatus() {
                                if(searchResultPreviewRecyclerView != null) {
                                    searchResultPreviewRecyclerView.updateVisibleChildState();
                                }
                            }

                            // Called by the adapter with changed tracks; matching uses
                            // TrackContent.equals, so a matched row receives the instance passed
                            // in here.
                            @Override
                            public void updateTracks(List<TrackContent> tracks) {
                                if(trackResult != null) {
                                    for(int k = 0; k < resultList.size(); k++) {
                                        SearchPreviewCompat compat = resultList.get(k);
                                        if(SearchPreviewCompat.Type.TRACK == compat.type) {
                                            for(TrackContent t:tracks)  {
                                                if(((TrackContent)compat.data).equals(t)) {
                                                    resultList.set(k, new SearchPreviewCompat<>(t, SearchPreviewCompat.Type.TRACK));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                if(searchResultPreviewRecyclerView != null) {
                                    searchResultPreviewRecyclerView.updateVisibleChildState();
                                }
                            }

                            @Override
                            public void updateTrackActionBar(boolean visible) {
                                if(trackListActionBar != null) {
                                    trackListActionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                                }
                            }
                        });
                        searchResultPreviewRecyclerView.setLayoutManager(new LinearLayoutManager(SearchActivity.this, LinearLayoutManager.VERTICAL, false));

                        searchResultPreviewRecyclerView.setAdapter(resultListAdapter);

                        searchResultPreviewRecyclerView.setChildViewVisibleCallback(new ImprovedRecyclerView.ChildViewVisibleCallback() {
                            @Override
                            public void onViewVisible(View view) {
                                RecyclerView.ViewHolder viewHolder = searchResultPreviewRecyclerView.getChildViewHolder(view);
                                if (viewHolder != null && viewHolder instanceof TrackItemViewHolder) {
                                    final SearchPreviewCompat previewItem = resultList.get(searchResultPreviewRecyclerView.getChildAdapterPosition(view));
                                    if(previewItem != null && SearchPreviewCompat.Type.TRACK == previewItem.type  ) {
                                        TrackItemViewHolder holder = (TrackItemViewHolder) viewHolder;
                                        if(previewItem.data instanceof TrackContent) {
                                            final TrackContent item = (TrackContent)previewItem.data;

                                            if(TextUtils.isEmpty(nowPlaying)) {
                                                holder.updatePlaying(false);
                                            } else {
                                                holder.updatePlaying(item.getId().equals(nowPlaying));
                                            }

                                            if (resultListAdapter != null) {
                                                holder.updateChecked(resultListAdapter.isChecked(item));
                                                holder.updateStarred(item.isStarred());
                                            }

                                        }
                                    }
                                }
                            }
                        });
                        searchResultPreviewRecyclerView.setVisibility(View.VISIBLE);
                        makeSuggestView(View.GONE);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // A failed track search is logged and leaves an empty trackResult and a total of
                // 0; trendingTrack is not touched, so a suggestion from an earlier successful
                // track search can still appear at the top.
                Log.e("SearchActivity","Error on search track", throwable);
                trackResult = new ArrayList<>();
                trackTotalCount = 0;
                // As in every callback, this one builds only if it is the fourth answer for the
                // current search; an earlier error just leaves an empty trackResult for the last
                // callback to use.
                if (artistResult != null && albumResult != null && trackResult != null && mixResult != null) {
                    resultList = new PreviewItemList();
                    if (trendingTrack != null) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRENDING_TRACK, getString(R.string.trending_track_header))));
                        resultList.add(new SearchPreviewCompat(trendingTrack, SearchPreviewCompat.Type.TRENDING_TRACK));
                    }
                    if (artistResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ARTIST, getString(R.string.artist), artistTotalCount, 3, SearchResultActivity.getArtistListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.ARTIST, artistResult);
                    }
                    if (trackResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRACK, getString(R.string.song), trackTotalCount, 10, SearchResultActivity.getTrackListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.TRACK, trackResult);
                    }
                    if (albumResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ALBUM, getString(R.string.album), albumTotalCount, 10, SearchResultActivity.getAlbumListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.ALBUM, albumResult);
                    }
                    if (mixResult.size() > 0) {
                        resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.MIX, getString(R.string.mix), mixResult.size(), 3, SearchResultActivity.getMixListIntent(SearchActivity.this, keyword))));
                        resultList.addAllResults(SearchPreviewCompat.Type.MIX, mixResult);
                    }
                    if (resultList.size() > 0) {
                        resultListAdapter = new SearchPreviewRecyclerAdapter(resultList, keyword, SearchActivity.this, trackListActionBar, new SearchPreviewRecyclerAdapter.PreviewTrackActionListener() {

                            @Override
                            public void updateTrackStatus() {
                                if(searchResultPreviewRecyclerView != null) {
                                    searchResultPreviewRecyclerView.updateVisibleChildState();
                                }
                            }

                            @Override
                            public void updateTracks(List<TrackContent> tracks) {
                                if(trackResult != null) {
                                    for(int k = 0; k < resultList.size(); k++) {
                                        SearchPreviewCompat compat = resultList.get(k);
                                        if(SearchPreviewCompat.Type.TRACK == compat.type) {
                                            for(TrackContent t:tracks)  {
                                                if(((TrackContent)compat.data).equals(t)) {
                                                    resultList.set(k, new SearchPreviewCompat<>(t, SearchPreviewCompat.Type.TRACK));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                if(searchResultPreviewRecyclerView != null) {
                                    searchResultPreviewRecyclerView.updateVisibleChildState();
                                }
                            }

                            @Override
                            public void updateTrackActionBar(boolean visible) {
                                if(trackListActionBar != null) {
                                    trackListActionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                                }
                            }
                        });
                        searchResultPreviewRecyclerView.setLayoutManager(new LinearLayoutManager(SearchActivity.this, LinearLayoutManager.VERTICAL, false));

                        searchResultPreviewRecyclerView.setAdapter(resultListAdapter);

                        searchResultPreviewRecyclerView.setChildViewVisibleCallback(new ImprovedRecyclerView.ChildViewVisibleCallback() {
                            @Override
                            public void onViewVisible(View view) {
                                RecyclerView.ViewHolder viewHolder = searchResultPreviewRecyclerView.getChildViewHolder(view);
                                if (viewHolder != null && viewHolder instanceof TrackItemViewHolder) {
                                    final SearchPreviewCompat previewItem = resultList.get(searchResultPreviewRecyclerView.getChildAdapterPosition(view));
                                    if(previewItem != null && SearchPreviewCompat.Type.TRACK == previewItem.type  ) {
                                        TrackItemViewHolder holder = (TrackItemViewHolder) viewHolder;
                                        if(previewItem.data instanceof TrackContent) {
                                            final TrackContent item = (TrackContent)previewItem.data;

                                            if(TextUtils.isEmpty(nowPlaying)) {
                                                holder.updatePlaying(false);
                                            } else {
                                                holder.updatePlaying(item.getId().equals(nowPlaying));
                                            }

                                            if (resultListAdapter != null) {
                                                holder.updateChecked(resultListAdapter.isChecked(item));
                                                holder.updateStarred(item.isStarred());
                                            }

                                        }
                                    }
                                }
                            }
                        });
                        searchResultPreviewRecyclerView.setVisibility(View.VISIBLE);
                        makeSuggestView(View.GONE);
                    }
                }
            }
        });
        // The mix request passes the keyword and 3, matching the 3 in the mix header. Its success
        // callback receives an untyped result that is cast to a list of mixes, and no total count.
        MixResolver.i(SearchActivity.this)
            .searchMyMixesByName(keyword, 3, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object result) {
                    List<MixContent> response = (List<MixContent>) result;
                    String.format("Mixes search: %d, %s", null == response ? 0 : response.size(), response);
                    // A null response becomes an empty list; with no total available,
                    // mixResult.size() serves as the header count.
                    mixResult = (ArrayList<MixContent>) (null == response ? new ArrayList<MixContent>() : response);
                    if (artistResult != null && albumResult != null && trackResult != null && mixResult != null) {
                        resultList = new PreviewItemList();
                        if (trendingTrack != null) {
                            resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRENDING_TRACK, getString(R.string.trending_track_header))));
                            resultList.add(new SearchPreviewCompat(trendingTrack, SearchPreviewCompat.Type.TRENDING_TRACK));
                        }
                        if (artistResult.size() > 0) {
                            resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ARTIST, getString(R.string.artist), artistTotalCount, 3, SearchResultActivity.getArtistListIntent(SearchActivity.this, keyword))));
                            resultList.addAllResults(SearchPreviewCompat.Type.ARTIST, artistResult);
                        }
                        // Tracks are placed before albums and mixes here as in every callback, so
                        // the final order is the same whichever request answers last.
                        if (trackResult.size() > 0) {
                            resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRACK, getString(R.string.song), trackTotalCount, 10, SearchResultActivity.getTrackListIntent(SearchActivity.this, keyword))));
                            resultList.addAllResults(SearchPreviewCompat.Type.TRACK, trackResult);
                        }
                        if (albumResult.size() > 0) {
                            resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ALBUM, getString(R.string.album), albumTotalCount, 10, SearchResultActivity.getAlbumListIntent(SearchActivity.this, keyword))));
                            resultList.addAllResults(SearchPreviewCompat.Type.ALBUM, albumResult);
                        }
                        if (mixResult.size() > 0) {
                            resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.MIX, getString(R.string.mix), mixResult.size(), 3, SearchResultActivity.getMixListIntent(SearchActivity.this, keyword))));
                            resultList.addAllResults(SearchPreviewCompat.Type.MIX, mixResult);
                        }
                        if (resultList.size() > 0) {
                            resultListAdapter = new SearchPreviewRecyclerAdapter(resultList, keyword, SearchActivity.this, trackListActionBar, new SearchPreviewRecyclerAdapter.PreviewTrackActionListener() {

                                @Override
                                public void updateTrackStatus() {
                                    if(searchResultPreviewRecyclerView != null) {
                                        searchResultPreviewRecyclerView.updateVisibleChildState();
                                    }
                                }

                                @Override
                                public void updateTracks(List<TrackContent> tracks) {
                                    if(trackResult != null) {
                                        for(int k = 0; k < resultList.size(); k++) {
                                            SearchPreviewCompat compat = resultList.get(k);
                                            if(SearchPreviewCompat.Type.TRACK == compat.type) {
                                                for(TrackContent t:tracks)  {
                                                    if(((TrackContent)compat.data).equals(t)) {
                                                        resultList.set(k, new SearchPreviewCompat<>(t, SearchPreviewCompat.Type.TRACK));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if(searchResultPreviewRecyclerView != null) {
                                        searchResultPreviewRecyclerView.updateVisibleChildState();
                                    }
                                }

                                @Override
                                public void updateTrackActionBar(boolean visible) {
                                    if(trackListActionBar != null) {
                                        trackListActionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                                    }
                                }
                            });
                            searchResultPreviewRecyclerView.setLayoutManager(new LinearLayoutManager(SearchActivity.this, LinearLayoutManager.VERTICAL, false));

                            searchResultPreviewRecyclerView.setAdapter(resultListAdapter);

                            searchResultPreviewRecyclerView.setChildViewVisibleCallback(new ImprovedRecyclerView.ChildViewVisibleCallback() {
                                @Override
                                public void onViewVisible(View view) {
                                    RecyclerView.ViewHolder viewHolder = searchResultPreviewRecyclerView.getChildViewHolder(view);
                                    if (viewHolder != null && viewHolder instanceof TrackItemViewHolder) {
                                        final SearchPreviewCompat previewItem = resultList.get(searchResultPreviewRecyclerView.getChildAdapterPosition(view));
                                        if(previewItem != null && SearchPreviewCompat.Type.TRACK == previewItem.type  ) {
                                            TrackItemViewHolder holder = (TrackItemViewHolder) viewHolder;
                                            if(previewItem.data instanceof TrackContent) {
                                                final TrackContent item = (TrackContent)previewItem.data;

                                                if(TextUtils.isEmpty(nowPlaying)) {
                                                    holder.updatePlaying(false);
                                                } else {
                                                    holder.updatePlaying(item.getId().equals(nowPlaying));
                                                }

                                                if (resultListAdapter != null) {
                                                    holder.updateChecked(resultListAdapter.isChecked(item));
                                                    holder.updateStarred(item.isStarred());
                                                }

                                            }
                                        }
                                    }
                                }
                            });
                            searchResultPreviewRecyclerView.setVisibility(View.VISIBLE);
                            makeSuggestView(View.GONE);
                        }
                    }
                }

                @Override
                public void onError(Throwable t) {
                    // A failed mix search is logged and counts as an answer with no mixes.
                    Log.e("SearchActivity","Error on search mix", t);
                    mixResult = new ArrayList<>();
                    // With an empty mixResult the mix section is left out, while the other three
                    // build normally.
                    if (artistResult != null && albumResult != null && trackResult != null && mixResult != null) {
                        resultList = new PreviewItemList();
                        if (trendingTrack != null) {
                            resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRENDING_TRACK, getString(R.string.trending_track_header))));
                            resultList.add(new SearchPreviewCompat(trendingTrack, SearchPreviewCompat.Type.TRENDING_TRACK));
                        }
                        if (artistResult.size() > 0) {
                            resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ARTIST, getString(R.string.artist), artistTotalCount, 3, SearchResultActivity.getArtistListIntent(SearchActivity.this, keyword))));
                            resultList.addAllResults(SearchPreviewCompat.Type.ARTIST, artistResult);
                        }
                        if (trackResult.size() > 0) {
                            resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.TRACK, getString(R.string.song), trackTotalCount, 10, SearchResultActivity.getTrackListIntent(SearchActivity.this, keyword))));
                            resultList.addAllResults(SearchPreviewCompat.Type.TRACK, trackResult);
                        }
                        if (albumResult.size() > 0) {
                            resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.ALBUM, getString(R.string.album), albumTotalCount, 10, SearchResultActivity.getAlbumListIntent(SearchActivity.this, keyword))));
                            resultList.addAllResults(SearchPreviewCompat.Type.ALBUM, albumResult);
                        }
                        if (mixResult.size() > 0) {
                            resultList.add(new SearchPreviewCompat(new SearchHeader(SearchPreviewCompat.Type.MIX, getString(R.string.mix), mixResult.size(), 3, SearchResultActivity.getMixListIntent(SearchActivity.this, keyword))));
                            resultList.addAllResults(SearchPreviewCompat.Type.MIX, mixResult);
                        }
                        if (resultList.size() > 0) {
                            resultListAdapter = new SearchPreviewRecyclerAdapter(resultList, keyword, SearchActivity.this, trackListActionBar, new SearchPreviewRecyclerAdapter.PreviewTrackActionListener() {

                                @Override
                                public void updateTrackStatus() {
                                    if(searchResultPreviewRecyclerView != null) {
                                        searchResultPreviewRecyclerView.updateVisibleChildState();
                                    }
                                }

                                @Override
                                public void updateTracks(List<TrackContent> tracks) {
                                    // trackResult is checked because the field and clear-icon
                                    // resets set it to null; after such a reset no rows are
                                    // replaced, though visible rows are still refreshed.
                                    if(trackResult != null) {
                                        for(int k = 0; k < resultList.size(); k++) {
                                            SearchPreviewCompat compat = resultList.get(k);
                                            if(SearchPreviewCompat.Type.TRACK == compat.type) {
                                                for(TrackContent t:tracks)  {
                                                    if(((TrackContent)compat.data).equals(t)) {
                                                        resultList.set(k, new SearchPreviewCompat<>(t, SearchPreviewCompat.Type.TRACK));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if(searchResultPreviewRecyclerView != null) {
                                        searchResultPreviewRecyclerView.updateVisibleChildState();
                                    }
                                }

                                @Override
                                public void updateTrackActionBar(boolean visible) {
                                    if(trackListActionBar != null) {
                                        trackListActionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                                    }
                                }
                            });
                            searchResultPreviewRecyclerView.setLayoutManager(new LinearLayoutManager(SearchActivity.this, LinearLayoutManager.VERTICAL, false));

                            searchResultPreviewRecyclerView.setAdapter(resultListAdapter);

                            searchResultPreviewRecyclerView.setChildViewVisibleCallback(new ImprovedRecyclerView.ChildViewVisibleCallback() {
                                @Override
                                public void onViewVisible(View view) {
                                    RecyclerView.ViewHolder viewHolder = searchResultPreviewRecyclerView.getChildViewHolder(view);
                                    if (viewHolder != null && viewHolder instanceof TrackItemViewHolder) {
                                        final SearchPreviewCompat previewItem = resultList.get(searchResultPreviewRecyclerView.getChildAdapterPosition(view));
                                        if(previewItem != null && SearchPreviewCompat.Type.TRACK == previewItem.type  ) {
                                            TrackItemViewHolder holder = (TrackItemViewHolder) viewHolder;
                                            if(previewItem.data instanceof TrackContent) {
                                                final TrackContent item = (TrackContent)previewItem.data;

                                                if(TextUtils.isEmpty(nowPlaying)) {
                                                    holder.updatePlaying(false);
                                                } else {
                                                    holder.updatePlaying(item.getId().equals(nowPlaying));
                                                }

                                                if (resultListAdapter != null) {
                                                    holder.updateChecked(resultListAdapter.isChecked(item));
                                                    holder.updateStarred(item.isStarred());
                                                }

                                            }
                                        }
                                    }
                                }
                            });
                            searchResultPreviewRecyclerView.setVisibility(View.VISIBLE);
                            makeSuggestView(View.GONE);
                        }
                    }
                }
            });
    }

    /**
     * Cancels a pending debounced search, hides the history list and hides the keyboard. It acts
     * only once a debounced search has been created; before the first keystroke instantRunnable is
     * null and the call does nothing, keyboard included.
     */
    public final void clearSuggest() {
        if (instantHandler != null && instantRunnable != null) {
            instantHandler.removeCallbacks(instantRunnable);
            makeSuggestView(View.GONE);
            BeatUtil.hideKeyboard(input);
        }
    }

    /**
     * Sets the history list's visibility to the given value, View.VISIBLE or View.GONE in this
     * class; the null check covers calls made before onCreate finds the list.
     */
    public final void makeSuggestView(int visible) {
        if (suggestListView != null) {
            suggestListView.setVisibility(visible);
        }
    }

    /**
     * Stores keyword and shows it in the field with the caret at its end; null shows an empty
     * field with the caret at 0. setText runs the text watcher, which copies the field text back
     * into keyword and sets the clear icon and search button state.
     */
    private void setKeyword(String keyword) {
        this.keyword = keyword;
        input.setText(keyword == null ? "" : keyword);
        input.setSelection(keyword == null ? 0 : keyword.length());
    }

    /**
     * Shared by the keyboard action, the search button, a history tap and the intent keyword:
     * cancel any pending debounced search, put the keyword into the field, then search at once.
     */
    public final void performSearch(String keyword) {
        clearSuggest();
        setKeyword(keyword);
        update();
    }

    /**
     * EventBus calls this on the main thread for each PlayStateChangeEvent. With a play context
     * and a playing state, the player service is fetched and its current playable's id is passed
     * on; a null event, a null play context or a stopped state clear the playing mark.
     */
    public void onEventMainThread(Events.PlayStateChangeEvent event) {
        if (event != null && event.getPlayContext() != null) {
            if (event.isPlaying()) {
                BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {

                    @Override
                    public void onConnected(IBeatPlayerService playerService) {
                        // A null playable or a null id is logged and leaves nowPlaying unchanged;
                        // any exception from the service is printed and also leaves it unchanged.
                        try {
                            IBeatPlayable currentPlayable = playerService.getCurrentPlayable();
                            if(currentPlayable == null) {
                                Log.e("SearchActivity", "IBeatPlayerService#getCurrentPlayable() is null");
                            } else if(currentPlayable.getPlayableId() == null) {
                                Log.e("SearchActivity", "IBeatPlayerService#getCurrentPlayable().getPlayableId() is null");
                            } else {
                                // The id is passed as a string so updatePlaying can compare it
                                // with TrackContent ids.
                                updatePlaying(currentPlayable.getPlayableId().toString(), true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // Any stopped state clears nowPlaying, whichever track was marked.
                updatePlaying("", false);
            }
        } else {
            updatePlaying("", false);
        }
    }

    /**
     * Records playableId as nowPlaying only when a preview adapter exists, isPlaying is true, the
     * id is non-empty and some track in trackResult has that id. When those conditions hold but no
     * track matches, nowPlaying is not assigned and keeps its earlier value; when any condition
     * fails it becomes null. Visible rows are then refreshed to pick up the value.
     */
    public final void updatePlaying(String playableId, boolean isPlaying) {
        if(resultListAdapter != null && trackResult != null && trackResult.size() >= 0 &&
                isPlaying && !TextUtils.isEmpty(playableId)) {
            for(TrackContent t:trackResult) {
                if(playableId.equals(t.getId())) {
                    nowPlaying = playableId;
                }
            }
        } else {
            nowPlaying = null;
        }
        if(searchResultPreviewRecyclerView != null) {
            searchResultPreviewRecyclerView.updateVisibleChildState();
        }
    }

    /**
     * History list adapter. It reads the stored history once, in its constructor, which is why the
     * activity builds a new adapter whenever the list must be reloaded. The constructor also sets
     * the footer's visibility; no other code in the adapter changes it.
     */
    final class SuggestListAdapter extends BaseAdapter {
        List<String> suggest;

        public SuggestListAdapter() {
            suggest = BeatPreference.getSearchHistory(SearchActivity.this);
            // Null or empty history hides the footer, so the clear row shows only when there are
            // entries to clear.
            if(suggest == null || suggest.size() <= 0) {
                btnClearSuggestList.setVisibility(View.GONE);
            } else {
                btnClearSuggestList.setVisibility(View.VISIBLE);
            }
        }
        @Override
        public int getCount() {
            // A null history counts as zero rows.
            return suggest == null ? 0 : suggest.size();
        }

        @Override
        public String getItem(int position) {
            // Returns null when there is no history list, otherwise the entry at that position.
            return suggest == null ? null : suggest.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they shift when an entry is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            if(convertView == null) {
                view = LayoutInflater.from(SearchActivity.this).inflate(R.layout.widget_history_list_item, null);
            } else {
                view = convertView;
            }

            TextView h = (TextView) view.findViewById(R.id.search_history);
            h.setText(getItem(position));

            final SuggestListAdapter adapter = this;

            View btnRemove = view.findViewById(R.id.btn_remove_history_item);

            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing an entry replaces the adapter's list with the one
                    // removeSearchHistory returns and redraws the rows; the footer's visibility is
                    // not updated here.
                    adapter.suggest = BeatPreference.removeSearchHistory(SearchActivity.this, adapter.getItem(position));
                    adapter.notifyDataSetChanged();
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an entry searches for it without adding it to history again, then
                    // hides the keyboard.
                    String s = adapter.getItem(position);
                    performSearch(s);
                    BeatUtil.hideKeyboard(v);
                }
            });
            return view;
        }
    }

    /**
     * Preview rows list that adds a helper wrapping content items as typed rows and a get that
     * returns null instead of throwing for an index out of range.
     */
    final class PreviewItemList<T extends BaseContent> extends ArrayList<SearchPreviewCompat> {
        /**
         * Appends one row per item in list order, each tagged with type; an empty list adds
         * nothing. Callers use it only after checking the list is non-empty, right after adding
         * the section header.
         */
        public void addAllResults(int type, ArrayList<T> r) {
            for(BaseContent base:r) {
                this.add(new SearchPreviewCompat<>(base, type));
            }
        }

        @Override
        public SearchPreviewCompat get(int index) {
            // With 5 rows, get(5) and get(-1) both return null and get(4) returns the last row. -1
            // is what the recycler view reports for a view with no adapter position, so the
            // visible-row callback relies on this.
            return index < 0 || this.size() <= index ? null : super.get(index);
        }
    }
}
