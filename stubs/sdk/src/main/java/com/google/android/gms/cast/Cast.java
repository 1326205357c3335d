// Stand-in for Google Play services Cast (the served play-services-cast 18+ does not fit the 8.4.0 line): no
// Cast device can be had, so launching the receiver app ends in a failed status.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
    public static final CastApi CastApi = new CastApi();

    public interface ApplicationConnectionResult extends Result {
        String getSessionId();
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(String namespace, String message);
    }

    public static class CastApi {
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning) {
            final Status status = new Status(CommonStatusCodes.API_NOT_CONNECTED, "No Cast device");
            return PendingResults.immediatePendingResult((ApplicationConnectionResult) new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public String getSessionId() {
                    return null;
                }
            });
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callback) throws IOException {
            throw new IOException("No Cast device");
        }
    }
}
