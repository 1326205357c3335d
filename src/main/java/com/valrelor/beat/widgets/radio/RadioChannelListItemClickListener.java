/*
 * Receives list-item taps: one method for a radio channel with its curation reason, one for a
 * situation recommendation channel.
 */
package com.valrelor.beat.widgets.radio;

import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.SituationRecoChannel;

public interface RadioChannelListItemClickListener {
    void onChannelItemClickListener(RadioChannel radioChannel, String curationReason);
    void onSituationChannelItemClickListener(SituationRecoChannel situationRecoChannel);
}
