package com.valrelor.beat.api.responses;

import com.valrelor.beat.api.model.BeatModel;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A reply whose "result" is a list of models, each typed by its "_type" property.
 */
public class BeatCollectionResponse<T extends BeatModel> extends BeatResponse<T> {
    @JsonProperty("result")
    @BeatResultTypes
    private List<T> result = new ArrayList<T>();

    public List<T> getResult() {
        return result;
    }

    public void setResult(List<T> result) {
        this.result = (result != null) ? result : new ArrayList<T>();
    }
}
