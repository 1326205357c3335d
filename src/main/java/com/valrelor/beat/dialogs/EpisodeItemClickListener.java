/*
 * Handles taps in the episode list: maps the tapped position to an episode number through the
 * fragment's adapter, passes it to the selection listener and closes the dialog. With no listener
 * set, a tap does nothing.
 */
package com.valrelor.beat.dialogs;

import android.view.View;
import android.widget.AdapterView;

final class EpisodeItemClickListener implements AdapterView.OnItemClickListener {
    private EpisodesLoadCallback callback;

    EpisodeItemClickListener(EpisodesLoadCallback episodesLoadCallback) {
        callback = episodesLoadCallback;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (callback.fragment.listener != null) {
            callback.fragment.listener.onEpisodeSelect(callback.fragment.adapter.getItem(position).getNo());
            callback.fragment.dismiss();
        }
    }
}
