// Stand-in for Google Play services search auth: asking for a Google Now auth code always ends in a failed
// status with no auth state, as the service cannot be had.
package com.google.android.gms.search;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class SearchAuthApi {
    public interface GoogleNowAuthResult extends Result {
        GoogleNowAuthState getGoogleNowAuthState();
    }

    public PendingResult<GoogleNowAuthResult> getGoogleNowAuth(GoogleApiClient client, String webAppClientId) {
        final Status status = new Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Now auth is not available");
        return PendingResults.immediatePendingResult((GoogleNowAuthResult) new GoogleNowAuthResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public GoogleNowAuthState getGoogleNowAuthState() {
                return null;
            }
        });
    }
}
