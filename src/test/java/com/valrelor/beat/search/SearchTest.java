package com.valrelor.beat.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.api.model.SearchPreviewCompat;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Search preview, history and the full result list, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @BeforeClass
    public static void server() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void keywordShowsPreviewKeepsHistoryAndOpensFullTrackList() throws Exception {
        com.valrelor.beat.rights.SignedUser.mina();
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = (EditText) search.findViewById(R.id.search_input);
        input.setText("Evening");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(BeatPreference.getSearchHistory(search).contains("Evening"));

        TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return search.resultList; }
        }, 15000);
        assertNotNull("no search preview", search.resultList);
        List<Integer> types = new ArrayList<>();
        List<String> trackNames = new ArrayList<>();
        for (Object o : search.resultList) {
            SearchPreviewCompat c = (SearchPreviewCompat) o;
            types.add(c.type);
            if (c.type == SearchPreviewCompat.Type.TRACK && c.data instanceof TrackContent) {
                trackNames.add(((TrackContent) c.data).getName());
            }
        }
        assertTrue(types.toString(), types.contains(SearchPreviewCompat.Type.ALBUM));
        assertEquals("[Evening Ferry]", trackNames.toString());

        // The track header's "more" opens the full list, which loads the same search.
        Intent more = SearchResultActivity.getTrackListIntent(search, "Evening");
        final SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, more).setup().get();
        Integer rows = TestApp.waitFor(new Callable<Integer>() {
            @Override public Integer call() {
                ListView list = (ListView) result.findViewById(R.id.track_list);
                return list != null && list.getVisibility() == android.view.View.VISIBLE && list.getAdapter().getCount() > 0 ? list.getAdapter().getCount() : null;
            }
        }, 15000);
        assertNotNull("the full track list stays empty", rows);
        ListView list = (ListView) result.findViewById(R.id.track_list);
        assertEquals("Evening Ferry", ((TrackContent) list.getAdapter().getItem(0)).getName());
    }
}
