/*
 * Keeps up to two copies of the same action bar in step: each change made through a setter is
 * applied to this bar and to one paired partner. Listener, button text and visibility changes are
 * also stored in maps keyed by view id. setReplica replays those maps, along with the selection
 * mode and the selected count, onto a new partner. getReplicas gives the set of bars to touch, and
 * findViewsById turns an id into one view per bar, which most setters then loop over. Partners are
 * held through weak references, so pairing does not keep the other bar alive.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MixViewActionBar extends LinearLayout {
    /**
     * Holds the last listener set for each id through setOnButtonClickListener; setReplica replays
     * these.
     */
    private Map<Integer, View.OnClickListener> onButtonClickListeners;
    /**
     * Holds the ids whose text was last set from a string resource. An id is in at most one of
     * this map and buttonTextCharSequences, since each setButtonText removes it from the other.
     */
    private Map<Integer, Integer> buttonTextResIds;
    private Map<Integer, CharSequence> buttonTextCharSequences;
    /**
     * Read by setReplica to replay visibility: true gives VISIBLE and false gives GONE.
     */
    private Map<Integer, Boolean> buttonAvailabilities;
    /**
     * While true, setLikeMixButtonSelected shows the locked image whatever its argument.
     */
    private boolean likeLocked = true;
    private boolean selectionMode;
    /**
     * Kept so that setReplica can copy it to a partner while selection mode is on.
     */
    private int selectedTracksNumber;
    private WeakReference<MixViewActionBar> replica;
    /**
     * This caches the set holding only this bar, while it has no live replica. It is cleared when
     * a new pairing is made.
     */
    private HashSet<MixViewActionBar> replicasCache;

    public MixViewActionBar(Context context, AttributeSet attribs, int defaultStyle) {
        super(context, attribs, defaultStyle);

        inflate(context, R.layout.layout_mix_view_action_bar, this);
        setBackgroundResource(R.drawable.white);

        replica = null;
        replicasCache = null;

        selectionMode = false;

        onButtonClickListeners = new HashMap<Integer, OnClickListener>();
        buttonTextResIds = new HashMap<Integer, Integer>();
        buttonTextCharSequences = new HashMap<Integer, CharSequence>();
        buttonAvailabilities = new HashMap<Integer, Boolean>();
    }

    public MixViewActionBar(Context context) {
        this(context, null, 0);
    }

    public MixViewActionBar(Context context, AttributeSet attribs) {
        this(context, attribs, 0);
    }

    /*
     * MixViewActionBar does not ensure, by itself, that all used action bars
     * are the same. If exactly two distinct MixViewActionBars have to be
     * present at a time, they can be forced to synchronize using this method.
     */
    public void setReplica(MixViewActionBar replica) {
        // Both links are made so either bar reaches the other. Both caches are cleared because a
        // cached one-bar set would otherwise keep hiding the new partner.
        this.replica = new WeakReference<MixViewActionBar>(replica);
        replica.replica = new WeakReference<MixViewActionBar>(this);
        replica.replicasCache = null;
        replicasCache = null;

        // The partner's getReplicas now includes this bar as well, so this call restyles both bars
        // to this bar's mode.
        replica.setSelectionMode(selectionMode);
        if (selectionMode)
            replica.setSelectedTracksNumber(selectedTracksNumber);

        // Only this bar's maps are replayed; the partner's own maps are neither read nor changed.
        // Views missing from the partner's layout are skipped.
        for (Map.Entry<Integer, View.OnClickListener> pair : onButtonClickListeners.entrySet()) {
            View foundView = replica.findViewById(pair.getKey());
            if (foundView != null)
                foundView.setOnClickListener(pair.getValue());
        }

        // Text from resource ids and text from char sequences cannot clash for one id, so the
        // order of these two loops does not matter.
        for (Map.Entry<Integer, Integer> pair : buttonTextResIds.entrySet()) {
            View foundView = replica.findViewById(pair.getKey());
            if (foundView != null && foundView instanceof Button)
                ((Button) foundView).setText(pair.getValue());
        }

        for (Map.Entry<Integer, CharSequence> pair : buttonTextCharSequences.entrySet()) {
            View foundView = replica.findViewById(pair.getKey());
            if (foundView != null && foundView instanceof Button)
                ((Button) foundView).setText(pair.getValue());
        }

        for (Map.Entry<Integer, Boolean> pair : buttonAvailabilities.entrySet()) {
            View foundView = replica.findViewById(pair.getKey());
            if (foundView != null)
                foundView.setVisibility(pair.getValue() ? View.VISIBLE : View.GONE);
        }
    }

    private Set<MixViewActionBar> getReplicas() {
        if (replicasCache != null)
            return replicasCache;

        // A null reference and a collected partner both count as no partner.
        MixViewActionBar partner = replica == null ? null : replica.get();
        HashSet<MixViewActionBar> replicas = new HashSet<MixViewActionBar>(partner == null ? 1 : 2);
        replicas.add(this);
        // A set that includes a partner is rebuilt on each call rather than cached, so a partner
        // that is later collected drops out on the next call. For example, with a live partner
        // this returns two bars, and after collection it returns one.
        if (partner != null)
            replicas.add(partner);
        else
            replicasCache = replicas;

        return replicas;
    }

    private <T extends View> Set<T> findViewsById(int id) {
        Set<MixViewActionBar> replicas = getReplicas();

        HashSet<T> foundViews = new HashSet<T>(replicas.size());
        // The cast to T is unchecked, so a wrong type only fails, with ClassCastException, where
        // the caller's loop assigns the element.
        for (MixViewActionBar replica : replicas)
            foundViews.add((T) replica.findViewById(id));

        return foundViews;
    }

    /** BUTTON PRESSED CALLBACK SETTERS **/

    private void setOnButtonClickListener(int id, View.OnClickListener listener) {
        // Recorded before it is applied, so a bar paired later through setReplica receives the
        // same listener; a later call for the same id replaces it.
        onButtonClickListeners.put(id, listener);

        Set<View> foundViews = findViewsById(id);
        for (View foundView : foundViews)
            foundView.setOnClickListener(listener);
    }

    public void setOnLikeMixButtonClickListener(View.OnClickListener onClickListener) {
        setOnButtonClickListener(R.id.mix_like_button, onClickListener);
    }

    public void setOnBuyMixButtonClickListener(View.OnClickListener onClickListener) {
        setOnButtonClickListener(R.id.btn_mix_buy, onClickListener);
    }

    public void setOnDownloadMixButtonClickListener(View.OnClickListener onClickListener) {
        setOnButtonClickListener(R.id.btn_mix_download, onClickListener);
    }

    public void setOnSendMixButtonClickListener(View.OnClickListener onClickListener) {
        setOnButtonClickListener(R.id.btn_mix_send, onClickListener);
    }

    public void setOnImportMixButtonClickListener(View.OnClickListener onClickListener) {
        setOnButtonClickListener(R.id.btn_mix_import, onClickListener);
    }

    public void setOnCheckboxClickListener(View.OnClickListener onClickListener) {
        setOnButtonClickListener(R.id.mix_list_checkbox, onClickListener);
    }

    public void setOnSaveTrackToMixButtonClickListener(View.OnClickListener onClickListener) {
        setOnButtonClickListener(R.id.btn_track_save_to_mix, onClickListener);
    }

    public void setOnStarTrackButtonClickListener(View.OnClickListener onClickListener) {
        setOnButtonClickListener(R.id.btn_track_star, onClickListener);
    }

    public void setOnBuyTrackButtonClickListener(View.OnClickListener onClickListener) {
        setOnButtonClickListener(R.id.btn_track_buy, onClickListener);
    }

    public void setOnDeleteTrackButtonClickListener(View.OnClickListener onClickListener) {
        setOnButtonClickListener(R.id.btn_track_delete, onClickListener);
    }

    public void setOnStartSyncPlayButtonClickListener(View.OnClickListener onClickListener) {
        setOnButtonClickListener(R.id.btn_start_syncplay, onClickListener);
    }

    public void setOnStopSyncPlayButtonClickListener(View.OnClickListener onClickListener) {
        setOnButtonClickListener(R.id.btn_syncplay_exit, onClickListener);
    }

    /** ENABLE/DISABLE SELECTION MODE **/

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;

        // Selection mode swaps which of two layouts shows: true hides mix_buttons_layout and shows
        // track_buttons_layout, and false does the reverse.
        int mixButtonsVisibility = selectionMode ? View.GONE : View.VISIBLE;
        int checkboxVisibility = selectionMode ? View.VISIBLE : View.GONE;

        Set<MixViewActionBar> replicas = getReplicas();
        for (MixViewActionBar replica : replicas)
            replica.setBackgroundResource(selectionMode ? R.color.mix_detail_selection_mode_header_background : R.drawable.white);

        Set<View> mixButtonsLayouts = findViewsById(R.id.mix_buttons_layout);
        for (View mixButtonsLayout : mixButtonsLayouts)
            mixButtonsLayout.setVisibility(mixButtonsVisibility);

        Set<View> checkboxLayouts = findViewsById(R.id.track_buttons_layout);
        for (View checkboxLayout : checkboxLayouts)
            checkboxLayout.setVisibility(checkboxVisibility);
    }

    /** TRACK SELECTION STATE WIDGET **/

    public void setSelectedTracksNumber(int number) {
        // Stored even outside selection mode, but setReplica copies it only while selection mode
        // is on.
        selectedTracksNumber = number;
        String text = Integer.toString(number);

        Set<Button> checkboxes = findViewsById(R.id.mix_list_checkbox);
        for (Button checkbox : checkboxes)
            checkbox.setText(text);
    }

    /** BUTTON TEXT **/

    private void setButtonText(int id, int resId) {
        // Removing the other kind of text first means setReplica replays only the most recent text
        // for this id.
        buttonTextCharSequences.remove(id);
        buttonTextResIds.put(id, resId);

        Set<Button> buttons = findViewsById(id);
        for (Button button : buttons)
            button.setText(resId);
    }

    private void setButtonText(int id, CharSequence text) {
        buttonTextResIds.remove(id);
        buttonTextCharSequences.put(id, text);

        Set<Button> buttons = findViewsById(id);
        for (Button button : buttons)
            button.setText(text);
    }

    /** OTHER **/

    public void setLikeMixButtonSelected(boolean selected) {
        int resid;
        // A locked like takes priority over selected, which takes priority over the plain image.
        // The choice is not stored, so a partner paired later keeps its own image.
        if (likeLocked)
            resid = R.drawable.btn_etcinfo_like_locked;
        else if (selected)
            resid = R.drawable.btn_etcinfo_liked;
        else
            resid = R.drawable.btn_etcinfo_like;

        Set<ImageButton> imageButtons = findViewsById(R.id.mix_like_button);
        for (ImageButton imageButton : imageButtons)
            imageButton.setImageResource(resid);
    }

    public void setLikeMixButtonNumber(int likeNumber) {
        // Like setLikeMixButtonSelected, this method and setLikeNumberClickListener are not
        // recorded for setReplica to replay.
        String text = Integer.toString(likeNumber);

        Set<TextView> textViews = findViewsById(R.id.mix_like_number);
        for (TextView textView : textViews)
            textView.setText(text);
    }

    public void setLikeNumberClickListener(View.OnClickListener listener) {
        Set<TextView> textViews = findViewsById(R.id.mix_like_number);
        for (TextView textView : textViews)
            textView.setOnClickListener(listener);
    }

    public void setBuyMixButtonText(int resId) {
        setButtonText(R.id.btn_mix_buy, resId);
    }

    public void setBuyMixButtonText(CharSequence text) {
        setButtonText(R.id.btn_mix_buy, text);
    }

    public void setDownloadMixButtonText(int resId) {
        setButtonText(R.id.btn_mix_download, resId);
    }

    public void setDownloadMixButtonText(CharSequence text) {
        setButtonText(R.id.btn_mix_download, text);
    }

    public void setSendMixButtonText(int resId) {
        setButtonText(R.id.btn_mix_send, resId);
    }

    public void setSendMixButtonText(CharSequence text) {
        setButtonText(R.id.btn_mix_send, text);
    }

    public void setSyncPlayPointText(int point) {
        // For example, 150 becomes "150P"; the number is formatted with the default locale.
        String pointText = String.format("%dP", point);
        Set<TextView> txtViews = findViewsById(R.id.txt_syncplay_point);
        for (TextView txt : txtViews) {
            txt.setText(pointText);
        }
    }

    public void setOnSyncPlayInviteListenerButtonClick(View.OnClickListener onClickListener) {
        // Goes through setOnButtonClickListener, so unlike the like-number listener it is replayed
        // to a later partner.
        setOnButtonClickListener(R.id.btn_syncplay_invite, onClickListener);
    }

    public void setOnSyncPlayPointTextButtonClick(View.OnClickListener onClickListener) {
        setOnButtonClickListener(R.id.btn_syncplay_point, onClickListener);
    }
}
