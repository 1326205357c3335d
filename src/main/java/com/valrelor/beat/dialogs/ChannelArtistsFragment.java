/*
 * Shows a dialog where the user edits which artists belong to a radio channel. showDialog puts the
 * session id and channel into the fragment arguments. onCreate reads them and registers on
 * EventBus. onCreateView loads the channel's artists and suggested artists into two field lists
 * that back one adapter; a search swaps in a second adapter over the channel list plus the
 * results. Add and delete events arrive in onEventMainThread, which edits the lists, refreshes
 * both adapters and switches the footer to Save. Save posts ARTIST_SAVED and dismisses.
 */
package com.valrelor.beat.dialogs;


import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.adapters.ChannelArtistsAdapter;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.provider.contents.ArtistContent;
import com.valrelor.beat.provider.resolvers.ArtistResolver;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.utils.ScreenUtil;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public final class ChannelArtistsFragment extends BeatDialogFragment {
  /**
   * Set in onCreate and passed to every adapter and resolver call.
   */
  BeatActivity activity;
  TextView btnClose;
  TextView btnSave;
  /**
   * Read from the arguments; when it is null, onCreateView loads nothing and only wires the
   * buttons.
   */
  private RadioChannel channel;
  int channelId;
  EditText etSearch;
  StickyListHeadersListView lvArtists;
  private FrameLayout lvContainer;
  /**
   * Main adapter, built over references to myArtists and otherArtists, so edits to those lists
   * show after notifyDataSetChanged without a new adapter.
   */
  ChannelArtistsAdapter myAdapter;
  ProgressBar progressBar;
  String radioSessionId;
  /**
   * Rebuilt on every search and null until the first one; onEventMainThread checks it before
   * refreshing.
   */
  ChannelArtistsAdapter searchAdapter;
  private TextView txtMeta;
  private TextView txtTitle;
  public ChannelArtistsFragment() {
  }
  //datas
  List<ArtistContent> myArtists = new ArrayList();
  /**
   * Suggested artists shown below the channel's own; an added artist is taken out of this list.
   */
  List<ArtistContent> otherArtists = new ArrayList();
  List<ArtistContent> searchArtists = new ArrayList();
  /**
   * True while the search adapter is shown; Close and Save both check it to return to the main
   * list instead of doing their usual action.
   */
  boolean searching = false;
  /**
   * Set by the first artist event and never cleared, so leaving a search afterwards shows Save
   * rather than Close.
   */
  boolean edited = false;
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // With STYLE_NO_FRAME the layout supplies the whole dialog chrome.
    setStyle(STYLE_NO_FRAME, android.R.style.Theme_Light_NoTitleBar);
    // With no arguments, channel stays null and channelId stays 0.
    Bundle args = getArguments();
    if(args != null) {
      this.radioSessionId = args.getString("radio_session_id");
      this.channel = args.getParcelable("channel");
      this.channelId = this.channel.getId();
    }
    activity = (BeatActivity) getActivity();
    // Paired with unregister in onDestroy, so the bus stops delivering to this fragment once it is
    // destroyed.
    EventBus.getDefault().register(this);
    return;
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
    return;
  }

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // The no-title request comes before the dialog content is set, and the transparent window
    // background leaves only the inflated layout visible.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    return dialog;
  }

  @Override
  public final void onStart() {
    super.onStart();
    // getDialog can be null when the fragment is not shown as a dialog; the window tweaks are
    // skipped then.
    if(getDialog() != null) {
      Window window = getDialog().getWindow();
      WindowManager.LayoutParams windowParams = window.getAttributes();
      windowParams.dimAmount = 0.5F;
      // The 0.5 dimAmount set above only takes effect with FLAG_DIM_BEHIND.
      windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      window.setAttributes(windowParams);
      window.setWindowAnimations(R.style.PopUpDialogWindowAnimation);
    }
    return;
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_channel_artists, container, true);
    this.txtTitle = (TextView)view.findViewById(R.id.txt_title);
    this.txtMeta = (TextView)view.findViewById(R.id.txt_meta);
    this.btnClose = (TextView)view.findViewById(R.id.btn_close);
    this.btnSave = (TextView)view.findViewById(R.id.btn_save);
    this.etSearch = (EditText)view.findViewById(R.id.et_search);
    this.lvContainer = (FrameLayout)view.findViewById(R.id.lv_container);
    this.lvArtists = (StickyListHeadersListView)view.findViewById(R.id.lv_artists);
    this.progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
    if(this.channel != null) {
      // Minimum height is the display height minus ScreenUtil.toPx(221); if toPx returns 663, a
      // 1920 px display gives 1257 px.
      this.lvContainer.setMinimumHeight(ScreenUtil.getDisplaySize().y - ScreenUtil.toPx(221.0F));
      this.lvArtists.setMinimumHeight(ScreenUtil.getDisplaySize().y - ScreenUtil.toPx(221.0F));
      this.myAdapter = new ChannelArtistsAdapter(activity, this.myArtists, this.otherArtists, this.radioSessionId, this.channelId);
      this.lvArtists.setAdapter(this.myAdapter);
      this.txtTitle.setText(this.channel.getName());
      // The count is written before the clear, then again after each load finishes.
      this.updateArtistsCount(this.myArtists);
      // Both lists are fields that outlive the view, so they are cleared before reloading to avoid
      // duplicates when the view is recreated.
      this.myArtists.clear();
      // This request and the suggestion request run independently and may finish in either order;
      // either one can hide the progress bar.
      ArtistResolver.getInstance(activity).getChannelArtists(this.radioSessionId, this.channelId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
        public final void onSuccess(Object data) {

          List albums = (List)data;

          if(albums != null && albums.size() != 0) {
            ChannelArtistsFragment.this.myArtists.addAll(albums);
            ChannelArtistsFragment.this.myAdapter.notifyDataSetChanged();
            updateArtistsCount(myArtists);
            progressBar.setVisibility(View.GONE);
          }

        }

        public final void onError(Throwable x) {
          progressBar.setVisibility(View.GONE);
        }
      });
      this.otherArtists.clear();
      ArtistResolver.getInstance(activity).getChannelArtistsSuggest(this.radioSessionId, this.channelId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
        public final void onSuccess(Object data) {
          List albums = (List)data;
          if(albums != null) {
            ChannelArtistsFragment.this.otherArtists.addAll(albums);
            ChannelArtistsFragment.this.myAdapter.notifyDataSetChanged();
            // The header count covers only myArtists, so suggestions never change the number.
            updateArtistsCount(myArtists);
            progressBar.setVisibility(View.GONE);
          }
        }

        public final void onError(Throwable x) {
          progressBar.setVisibility(View.GONE);
        }
      });
    }

    // During a search Close only goes back to the main list; otherwise it dismisses without
    // posting a save event.
    this.btnClose.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View view) {
        if(ChannelArtistsFragment.this.searching) {
          ChannelArtistsFragment.this.searching = false;
          if(ChannelArtistsFragment.this.edited) {
            ChannelArtistsFragment.this.btnSave.setVisibility(View.VISIBLE);
            ChannelArtistsFragment.this.btnClose.setVisibility(View.GONE);
          }
          if(ChannelArtistsFragment.this.myAdapter != null) {
            ChannelArtistsFragment.this.etSearch.setText("");
            ChannelArtistsFragment.this.lvArtists.setAdapter(ChannelArtistsFragment.this.myAdapter);
            ChannelArtistsFragment.this.myAdapter.notifyDataSetChanged();
          }
        } else {
          ChannelArtistsFragment.this.dismiss();
        }
      }
    });
    this.etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only IME_ACTION_SEARCH is handled; returning false for other actions lets the editor
        // apply its default behaviour.
        switch(actionId) {
        case EditorInfo.IME_ACTION_SEARCH:
          String keyword = view.getText().toString();
            ChannelArtistsFragment.this.searching = true;
            ChannelArtistsFragment.this.searchArtists.clear();
            // The search adapter receives the live myArtists list as its first list, so the add
            // and delete events handled below also reach it.
            ChannelArtistsFragment.this.searchAdapter = new ChannelArtistsAdapter(activity, myArtists, searchArtists, radioSessionId, channelId, keyword, 20);
            ChannelArtistsFragment.this.lvArtists.setAdapter(ChannelArtistsFragment.this.searchAdapter);
            ChannelArtistsFragment.this.btnClose.setVisibility(View.VISIBLE);
            ChannelArtistsFragment.this.btnSave.setVisibility(View.GONE);
            ChannelArtistsFragment.this.progressBar.setVisibility(View.VISIBLE);
            ChannelArtistsFragment.this.lvArtists.setVisibility(View.GONE);
            // Asks for the first page: offset 0, 20 results; the total match count is stored on
            // the adapter with the results.
            ArtistResolver.getInstance(activity).searchArtists(keyword, 0, 20, new BaseResolver.AddRemoveTracksResultHandler<List<ArtistContent>>() {
              public final void onSuccess(int totalCount, List<ArtistContent> artists) {

                if(artists != null) {
                  lvArtists.setVisibility(View.VISIBLE);
                  progressBar.setVisibility(View.GONE);
                  searchArtists.addAll(artists);
                  searchAdapter.totalCountOnSearch = totalCount;
                  searchAdapter.notifyDataSetChanged();
                }

              }

              public final void onError(Throwable x) {
                lvArtists.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
              }
            });
          ((InputMethodManager)view.getContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
          return true;
        }
        return false;
      }
    });
    this.btnSave.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View view) {
        if(ChannelArtistsFragment.this.searching) {
          ChannelArtistsFragment.this.searching = false;
          if(ChannelArtistsFragment.this.myAdapter != null) {
            ChannelArtistsFragment.this.etSearch.setText("");
            ChannelArtistsFragment.this.lvArtists.setAdapter(ChannelArtistsFragment.this.myAdapter);
            ChannelArtistsFragment.this.myAdapter.notifyDataSetChanged();
          }
        } else {
          // The event carries a null artist, and onEventMainThread here ignores null-artist
          // events, so this post does not change this fragment's own state.
          EventBus.getDefault().post(new Events.ChannelArtistsUpdatedEvent(ChannelArtistsFragment.this.channelId, null, Events.ChannelArtistsUpdatedEvent.ARTIST_SAVED));
          ChannelArtistsFragment.this.dismiss();
        }
      }
    });
    return view;
  }

  /**
   * Does nothing before the view exists, because txtMeta is still null then.
   */
  final void updateArtistsCount(List<ArtistContent> artists) {
    if (this.txtMeta != null) {
      if (artists != null) {
        // For example, a list of 3 gives the text "3 Artists".
        this.txtMeta.setText(String.format("%d %s", new Object[]{artists.size(), "Artists"}));
      }
    }
    return;
  }

  /**
   * EventBus delivers to this method on the main thread because of the onEventMainThread name, so
   * views can be touched directly.
   */
  public final void onEventMainThread(Events.ChannelArtistsUpdatedEvent event) {
    // Any event that carries an artist marks the dialog as edited, even when its type matches
    // neither case.
    if(event.getArtist() != null && this.myArtists != null) {
      this.btnSave.setVisibility(View.VISIBLE);
      this.btnClose.setVisibility(View.GONE);
      this.edited = true;
      ArtistContent artist = event.getArtist();
      switch(event.getType()) {
      case Events.ChannelArtistsUpdatedEvent.ARTIST_ADDED:
        // Inserting at index 0 puts the newest addition at the top of the channel list.
        this.myArtists.add(0, artist);
        if (this.myArtists.contains(artist)) {
          this.otherArtists.remove(artist);
        }
        break;

      case Events.ChannelArtistsUpdatedEvent.ARTIST_DELETED:
        // The removal matches by equals; a deleted artist is not put back into otherArtists.
        this.myArtists.remove(artist);
        break;

      default:
        break;
      }
      if (this.myAdapter != null) {
        this.myAdapter.notifyDataSetChanged();
      }
      if (this.searchAdapter != null) {
        this.searchAdapter.notifyDataSetChanged();
      }
      this.updateArtistsCount(this.myArtists);
    }
    return;
  }

  /**
   * Static entry point that builds the arguments read back in onCreate.
   */
  public static ChannelArtistsFragment showDialog(BeatActivity activity, String radioSessionId, RadioChannel radioChannel) {
    ChannelArtistsFragment dialog = new ChannelArtistsFragment();
    Bundle bundle = new Bundle();
    bundle.putString("radio_session_id", radioSessionId);
    bundle.putParcelable("channel", radioChannel);
    dialog.setArguments(bundle);
    String tag = "artists";
    FragmentManager fm = activity.getSupportFragmentManager();
    FragmentTransaction tx = fm.beginTransaction();
    // An existing "artists" fragment is removed in the same transaction, so the added dialog takes
    // its place under the tag.
    if(fm.findFragmentByTag(tag) != null) {
      tx.remove(fm.findFragmentByTag(tag));
    }
    tx.add(dialog, tag);

    try {
      // commitAllowingStateLoss lets the commit go through after the activity has saved its state;
      // any IllegalStateException is swallowed and the dialog is returned anyway.
      tx.commitAllowingStateLoss();
    }
    catch(IllegalStateException ignore) {
    }

    return dialog;
  }

}
