/*
 * Shows a debug console that lists stored ad log rows, newest first, and filters them live by ad
 * id as the user types. onCreate reads the whole ad_log table once into allItems and hands it to
 * the adapter. The text watcher then builds a new filtered list from allItems on every edit and
 * swaps it into the adapter. The adapter binds each row's id, time, placement, network and log
 * type through a view holder. Filtering never modifies allItems, so clearing the input brings back
 * the full list.
 */
package com.valrelor.beat.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.AdLogContent;
import com.valrelor.beat.provider.db.tables.AdLogTable;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class AdLogConsoleActivity extends Activity {
    private EditText inputTextView;
    private RecyclerView resultListView;
    /**
     * Shared between onCreate and the text watcher so each edit can replace the list it shows.
     */
    AdLogAdapter adapater;
    /**
     * Full snapshot loaded once in onCreate; every filter pass only reads it, so it stays complete
     * for restoring the unfiltered view.
     */
    List<AdLogContent> allItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_log_console);

        inputTextView = (EditText) findViewById(R.id.activity_ad_log_console_ad_id_input_tv);
        resultListView = (RecyclerView) findViewById(R.id.activity_ad_log_console_ad_list_view);

        adapater = new AdLogAdapter();
        resultListView.setAdapter(adapater);
        resultListView.setLayoutManager(new LinearLayoutManager(AdLogConsoleActivity.this));

        // Every row, newest timestamp first; filtered lists keep this order because they are built
        // by walking allItems in sequence.
        final Cursor cursor = AdLogTable.i().getDB(false).rawQuery(
                "SELECT * FROM " + "ad_log ORDER BY " + "ad_log_timestamp DESC", null);
        allItems = AdLogTable.cursorToLogList(cursor);
        // Closed right after conversion, so rows are only reachable through the list returned
        // above.
        cursor.close();
        adapater.updateItems(allItems);

        inputTextView.addTextChangedListener(new TextUtil.SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // No return follows, so the filter below also runs; every id string contains the
                // empty string, so it yields all items again.
                if (TextUtils.isEmpty(editable.toString())) {
                    adapater.updateItems(allItems);
                }

                try {
                    String inputId = editable.toString();
                    List<AdLogContent> filteredItems = new ArrayList<>();

                    for (AdLogContent allItem : allItems) {
                        // Substring test on the decimal id text, e.g. input 12 matches ids 12, 312
                        // and 1205.
                        String adIdInput = String.valueOf(allItem.getAdId());
                        if (adIdInput.contains(inputId)) {
                            filteredItems.add(allItem);
                        }
                    }
                    adapater.updateItems(filteredItems);
                } catch (Exception e) {
                    // Clearing the input fires this watcher again with empty text, which restores
                    // the full list.
                    editable.clear();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on every resume so the keyboard is up whenever the console returns to the
        // front, ready for id input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Holds whatever list it was last given and rebinds all rows on each update, with no diffing.
     */
    final class AdLogAdapter extends RecyclerView.Adapter {
        private List<AdLogContent> items = new ArrayList<>();

        public final void updateItems(List<AdLogContent> items) {
            // Keeps the caller's list reference rather than a copy, so passing allItems shares
            // that list with the activity.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AdLogViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_ad_log_console_item, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AdLogViewHolder adLogViewHolder = (AdLogViewHolder) holder;
            AdLogContent content = items.get(position);

            // Concatenation forces a CharSequence, so setText cannot read a numeric id as a string
            // resource id.
            adLogViewHolder.adIdTv.setText("" + content.getAdId());
            adLogViewHolder.adTimestampTv.setText(TimeUtil.getHourMinuteSecond(content.getAdTimestamp()));
            adLogViewHolder.adPlacementTv.setText(content.getAdPlacementId());
            adLogViewHolder.adNetworkTv.setText(content.getAdNetwork());
            adLogViewHolder.adLogTypeTv.setText(content.getAdLogType());
        }
    }

    /**
     * Caches the five row TextViews, looked up once per inflated row, so binding does not search
     * the view tree again.
     */
    final class AdLogViewHolder extends RecyclerView.ViewHolder {
        TextView adIdTv;
        TextView adTimestampTv;
        TextView adPlacementTv;
        TextView adNetworkTv;
        TextView adLogTypeTv;

        public AdLogViewHolder(View itemView) {
            super(itemView);
            adIdTv = (TextView) itemView.findViewById(R.id.view_ad_log_console_item_ad_id_tv);
            adTimestampTv = (TextView) itemView.findViewById(R.id.view_ad_log_console_item_ad_timestamp);
            adPlacementTv = (TextView) itemView.findViewById(R.id.view_ad_log_console_item_ad_placement);
            adNetworkTv = (TextView) itemView.findViewById(R.id.view_ad_log_console_item_ad_network);
            adLogTypeTv = (TextView) itemView.findViewById(R.id.view_ad_log_console_item_ad_type);
        }

        @Override
        public final String toString() {
            return super.toString();
        }
    }
}
