/*
 * Passes the crew membership calls of CrewService through Bundle-in, Bundle-out methods, each of
 * which blocks on the service's future until the reply arrives. An interrupted or failed request,
 * or an absent reply, comes back as "result" false rather than as an exception.
 */
package com.valrelor.beat.provider.providers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.api.model.BeatCrew;
import com.valrelor.beat.api.services.CrewService;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class CrewProvider extends BaseProvider {
    private static final String TAG = "CrewProvider";

    public static CrewProvider i(final Context context) {
        return new CrewProvider(context);
    }

    public CrewProvider(final Context context) {
        super();
        setContext(context);
    }

    /**
     * The params Bundle is not read. A null pair from subscribeTrial() gives "result" false with
     * no "result_code"; otherwise both parts of the pair are copied into the reply.
     */
    public Bundle subscribeTrial(Bundle params) {
        final Bundle bundle = new Bundle();

        final Pair<Boolean, String> resultPair = subscribeTrial();
        if (resultPair == null) {
            bundle.putBoolean("result", false);
        } else {
            bundle.putBoolean("result", resultPair.first);
            bundle.putString("result_code", resultPair.second);
        }
        return bundle;
    }

    /**
     * Blocks on the trial request and returns null when it is interrupted or fails, which the
     * Bundle variant treats as failure.
     */
    public Pair<Boolean, String> subscribeTrial() {
        Pair<Boolean, String> resultPair = null;

        try {
            resultPair = new CrewService(context).subscribeTrial().get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on CrewProvider#subscribeTrial()", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on CrewProvider#subscribeTrial()", e);
        }

        return resultPair;
    }

    /**
     * A null list, from a failed request or a null reply, gives "result" false; an empty list
     * still gives true.
     */
    public Bundle getMembershipStatus(Bundle params) {
        final String userId = params.getString("user_id");

        ArrayList<BeatCrew> crewList = null;
        final Bundle bundle = new Bundle();

        try {
            crewList = new CrewService(context).getMembershipStatus(userId).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        if (crewList == null) {
            bundle.putBoolean("result", false);
        } else {
            bundle.putBoolean("result", true);
            bundle.putParcelableArrayList("beat_crew_list", crewList);
        }
        return bundle;
    }

    public Bundle isApplicable(Bundle params){
        final Bundle bundle = new Bundle();

        // A missing "year" or "month" reads as 0.
        final int year = params.getInt("year");
        final int month = params.getInt("month");
        Boolean result = null;

        try {
            final Map<String, Object> map = new CrewService(context).isApplicable(year, month).get();
            // result stays null, which becomes "result" false below, when the request fails, when
            // the map is null (the NullPointerException is caught), or when the map has no
            // "result" entry.
            result = (Boolean) map.get("result");
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        if (result == null) {
            bundle.putBoolean("result", false);
        } else {
            bundle.putBoolean("result", result);
        }
        return bundle;
    }
}
