/*
 * Reads the "news" endpoints: an unread count and paged news lists. Each method builds a URL with
 * getServiceUrl, requests it through getSession(), and chains a function that pulls the wanted
 * value out of the typed response.
 */
package com.valrelor.beat.api.services;

import android.content.Context;

import com.valrelor.beat.api.model.News;
import com.valrelor.beat.api.responses.BeatCollectionResponse;
import com.valrelor.beat.api.model.BeatModel;
import com.valrelor.beat.api.responses.BeatSingleResponse;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.FutureChain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class NewsService extends AbstractService {
    @Override
    protected final String getServiceCategory() {
        return "news";
    }

    public NewsService(Context context) {
        super(context);
    }

    public final Future<Integer> getUnreadNewsCount() {
        String url = getServiceUrl("unread", "count");
        return new FutureChain<>(getSession().getBeatAsSingle(url),
            new ChainFunction<BeatSingleResponse<BeatModel>, Integer>() {
                @Override
                public Integer call(BeatSingleResponse<BeatModel> response) throws ExecutionException {
                    // The count is read from the meta block's count field, not from the result
                    // body, which is left unused.
                    return response.getMeta().getInt("count");
                }
            });
    }

    /**
     * The page is passed through unchanged as a query parameter, together with assoc from withAssoc.
     */
    public final Future<List<News>> getNews(boolean withAssoc, int page) {
        Map<String, Object> params = new HashMap<>();
        // assoc is stored as the string "true" or "false" while page is stored as an Integer, so
        // getServiceUrl receives mixed value types.
        params.put("assoc", withAssoc ? "true" : "false");
        params.put("page", page);
        String url = getServiceUrl("", params);
        return new FutureChain<>(getSession().getBeat(url),
            new ChainFunction<BeatCollectionResponse<News>, List<News>>() {
                @Override
                public List<News> call(BeatCollectionResponse<News> response) throws ExecutionException {
                    // The parsed news list is returned without checking the meta result flag.
                    return response.getResult();
                }
            });
    }
}
