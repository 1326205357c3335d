package com.valrelor.beat.api.responses;

import com.valrelor.beat.api.model.BeatModel;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A reply whose "result" is one model, typed by its "_type" property.
 */
public class BeatSingleResponse<T extends BeatModel> extends BeatResponse<T> {
    @JsonProperty("result")
    @BeatResultTypes
    private T result;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
