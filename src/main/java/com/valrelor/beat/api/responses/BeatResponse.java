/*
 * Jackson-bound base for server responses that holds the "meta" object; T only restricts the
 * result type to BeatModel.
 */
package com.valrelor.beat.api.responses;

import com.valrelor.beat.api.model.BeatModel;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BeatResponse<T extends BeatModel> {
    @JsonProperty("meta")
    private BeatResponseMeta meta;

    public BeatResponseMeta getMeta() {
        return meta;
    }

    public void setMeta(BeatResponseMeta meta) {
        this.meta = meta;
    }
}
