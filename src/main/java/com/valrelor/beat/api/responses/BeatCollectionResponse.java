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
    /** Extra items some replies send along for preview (e.g. preview ads). */
    @JsonProperty("preview")
    @BeatResultTypes
    private List<T> preview;

    public List<T> getResult() {
        return result;
    }

    public List<T> getPreview() {
        return preview;
    }

    public void setResult(List<T> result) {
        this.result = (result != null) ? result : new ArrayList<T>();
    }
}
