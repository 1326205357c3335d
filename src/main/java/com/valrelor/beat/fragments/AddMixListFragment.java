/*
 * Lists the user's mixes so one can be picked on the track-adding screen. Building the view
 * creates an adapter over the mixList field and hides the list behind a spinner. It then asks
 * MixResolver for the mixes once; on success the rows are appended and the spinner is swapped for
 * the list. Picking a mix writes into the host activity's state, so the fragment must be attached
 * to a TrackAddActivity.
 */
package com.valrelor.beat.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valrelor.beat.R;
import com.valrelor.beat.adapters.MixAddListAdapter;
import com.valrelor.beat.mix.TrackAddActivity;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;

import java.util.ArrayList;
import java.util.List;

public final class AddMixListFragment extends BeatFragment {
	TrackAddActivity activity;

	ListView listView;
	ProgressBar progressBar;

	public MixAddListAdapter adapter;
	List<MixContent> mixList = new ArrayList<MixContent>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException under any other host, and both the check listener and
		// the load below rely on this reference.
		this.activity = (TrackAddActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View lo = inflater.inflate(R.layout.fragment_add_track_list, container, false);
		this.listView = (ListView) lo.findViewById(R.id.track_list);
		this.progressBar = (ProgressBar) lo.findViewById(R.id.progress_bar);

		final AddMixListFragment fragment = this;
		this.adapter = new MixAddListAdapter(getActivity(), this.mixList, new MixAddListAdapter.OnCheckStateChangeListener() {
			@Override
			public void onSetCheckedMixId(String mixId) {
				TrackAddActivity activity = fragment.activity;
				// Choosing a mix takes effect only in mode 1: it records the mix id and empties
				// the checked track ids before the activity refreshes, so tracks checked earlier
				// are dropped.
				if(activity.mode == 1) {
					activity.checkedMixId = mixId;
					activity.checkedTrackIds.clear();
					activity.updateCheckedTrackIds();
				}
			}
		});
		this.listView.setAdapter(this.adapter);

		this.progressBar.setVisibility(View.VISIBLE);
		this.listView.setVisibility(View.GONE);

		if(this.activity != null && this.listView != null) {
			MixResolver.create(this.activity).getMyMixes(true, true, new BaseResolver.AlbumListWithTotalCountResultHandler() {
				@Override
				public void onSuccess(Object object) {
					@SuppressWarnings("unchecked") List<MixContent> mixList = (List<MixContent>) object;
					// Results are appended to mixList, which is never cleared here, so building
					// the view twice on one instance would list each mix twice.
					fragment.mixList.addAll(mixList);
					fragment.adapter.notifyDataSetChanged();
					// The swap runs only while the spinner still shows, so it happens once per
					// built view.
					if (fragment.progressBar.isShown()) {
						fragment.progressBar.setVisibility(View.GONE);
						fragment.listView.setVisibility(View.VISIBLE);
					}
				}
				@Override
				public void onError(Throwable throwable) {
					// Stop the spinner and show the (empty) list so the screen does not hang.
					fragment.progressBar.setVisibility(View.GONE);
					fragment.listView.setVisibility(View.VISIBLE);
				}
			});
		}
		return lo;
	}
}
