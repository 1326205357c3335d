/*
 * Lists mixes as AddMixItemView rows that each carry a check button. A row's checked state comes
 * from the checkedMixId field of the hosting context, which must be a TrackAddActivity. Tapping a
 * row's button flips only that row and reports the mix id, or null when unchecked, to the
 * listener. The adapter changes neither other rows nor the activity's field; those follow from the
 * next getView calls.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valrelor.beat.mix.TrackAddActivity;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.widgets.tracks.AddMixItemView;

import java.util.List;

public final class MixAddListAdapter extends BaseAdapter {
  private Context context;
  private List<MixContent> mixList;
  /**
   * Optional; with no listener, taps still flip the row but nothing is reported.
   */
  private OnCheckStateChangeListener listener;

  public interface OnCheckStateChangeListener {
    public void onSetCheckedMixId(final String checkedMixId);
  }

  public MixAddListAdapter(Context context, List<MixContent> mixes, OnCheckStateChangeListener listener) {
    this.context = context;
    this.mixList = mixes;
    this.listener = listener;
  }

  @Override
  public int getCount() {
    return mixList.size();
  }

  @Override
  public Object getItem(int position) {
    return getMix(position);
  }

  private MixContent getMix(int position) {
    return mixList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final MixContent mix = getMix(position);
    final AddMixItemView mixView;

    if (convertView != null && convertView instanceof AddMixItemView) {
      mixView = (AddMixItemView) convertView;
    } else {
      mixView = new AddMixItemView(context);
    }

    mixView.setMix(mix);
    // The context is cast to TrackAddActivity, so any other context throws here; a null mix id
    // also throws on equals.
    mixView.setChecked(mix.getId().equals(((TrackAddActivity) context).checkedMixId));
    mixView.setOnCheckButtonClickListener(new AddMixItemView.OnCheckButtonClickListener() {
      @Override
      public void onCheckButtonClick(AddMixItemView mixView) {
        // The row's state is flipped first, so the branch below reports the new state.
        mixView.setChecked(!mixView.checked);

        if (listener != null) {
          if (mixView.checked) {
            listener.onSetCheckedMixId(mix.getId());
          } else {
            // Null tells the listener that no mix is checked now.
            listener.onSetCheckedMixId(null);
          }
        }
      }
    });

    return mixView;
  }
}
