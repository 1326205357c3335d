/*
 * Shows mixes whose names match a keyword from the fragment arguments. onCreateView inflates the
 * list and, for a non-blank keyword, asks MixResolver for up to 100 matching mixes in one request.
 * On success, the title bar shows the keyword and the number of returned mixes, with a back action
 * that finishes the activity, and a new MixListAdapter holding the results is attached. On failure
 * the error is logged and a toast is shown. There is no paging, so results beyond the requested
 * 100 never appear.
 */
package com.valrelor.beat.search;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrelor.beat.R;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.SearchResultTitleView;

import java.util.List;

public final class MixListFragment extends BeatFragment {
    public static MixListFragment newInstance(String keyword){
        MixListFragment f = new MixListFragment();

        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        f.setArguments(args);

        return f;
    }

    String keyword;
    ListView lvMixList;
    MixListAdapter mixListAdapter;
    SearchResultTitleView titleView;
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Bundle b = getArguments();
        if (b != null) {
            keyword = b.getString("keyword");
        }
        View v = inflater.inflate(R.layout.music_search_fragment_mix_list, container, false);
        titleView = (SearchResultTitleView) v.findViewById(R.id.title_bar_view);
        lvMixList = (ListView) v.findViewById(R.id.mix_list);
        lvMixList.setAdapter(mixListAdapter);

        lvMixList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                mixListAdapter.getItem(position);
            }
        });

        if ((keyword != null) && (!keyword.trim().isEmpty())) {
            MixResolver.getInstance(getActivity()).searchMyMixesByName(keyword, 100, new BaseResolver.AlbumListWithTotalCountResultHandler() {

                @Override
                @SuppressWarnings("unchecked")
                public final void onSuccess(final Object result) {
                    // A response that arrives after the fragment is detached is ignored, since
                    // getString and the views need an attached fragment.
                    if (!isAdded()) {
                        return;
                    }
                    // The handler delivers an untyped result, which is cast here to the mix list.
                    // The count in the title is the size of this list, not a server total.
                    final List<MixContent> mixes = (List<MixContent>) result;
                    titleView.setTitleView(MixListFragment.this.keyword, getString(R.string.mix_num, mixes.size()),
                            new View.OnClickListener() {

                                @Override
                                public final void onClick(final View v) {
                                    MixListFragment.this.getActivity().finish();
                                }
                            });

                    // A fresh adapter is built for each response, and the results are assigned to
                    // its field before it is attached.
                    mixListAdapter = new MixListAdapter(MixListFragment.this.getActivity());

                    mixListAdapter.mixes = mixes;
                    lvMixList.setAdapter(mixListAdapter);
                }

                @Override
                public final void onError(final Throwable error) {
                    Log.e(MixListFragment.class.getSimpleName(), "Error on search friend", error);
                    BeatToastDialog.showError(R.string.mix_search_failed);
                }
            });

        }

        return v;
    }
}
