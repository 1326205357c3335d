/*
 * Shows a list of StarTrackFilter choices supplied by the caller and reports the tapped one to
 * listeners. start packs the list and current selection into the Intent, and onCreate unpacks both
 * and hands them to the adapter. A tap posts a StarTrackFilterEvent on the default EventBus and
 * closes the screen; the close button closes it without posting anything.
 */
package com.valrelor.beat.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.adapters.StarTrackFilterAdapter;
import com.valrelor.beat.api.model.StarTrackFilter;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class StarTrackFilterActivity extends BeatActivity {
    StarTrackFilterAdapter adapter;
    StarTrackFilter currentFilter;
    private Button btnClose;
    private ListView lvFilters;
    private List<StarTrackFilter> filters;

    public static void start(Context context, List<StarTrackFilter> filters, StarTrackFilter currentFilter) {
        Intent intent = new Intent(context, StarTrackFilterActivity.class);

        intent.putExtra("current_filter", currentFilter);
        // The raw cast means callers must pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        intent.putParcelableArrayListExtra("filters", (ArrayList) filters);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_star_track_filter);

        Intent i = getIntent();
        if (i.hasExtra("filters")) {
            filters = i.getParcelableArrayListExtra("filters");
        }
        else {
            // Falls back to an empty list so the adapter never receives null when the extra is
            // absent.
            filters = new ArrayList<>();
        }

        if (i.hasExtra("current_filter")) {
            // Without this extra, currentFilter stays null and the adapter is built with null.
            currentFilter = i.getParcelableExtra("current_filter");
        }

        adapter = new StarTrackFilterAdapter(this, filters, currentFilter);

        btnClose = (Button) findViewById(R.id.btn_close);
        lvFilters = (ListView) findViewById(R.id.lv_filters);
        lvFilters.setAdapter(adapter);
        lvFilters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentFilter = adapter.getItem(position);
                adapter.notifyDataSetChanged();

                // Subscribers learn the new selection only through this event.
                EventBus.getDefault().post(new Events.StarTrackFilterEvent(currentFilter));
                finish();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
