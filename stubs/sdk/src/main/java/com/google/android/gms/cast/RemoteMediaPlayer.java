// Stand-in for Google Play services Cast: the remote media channel. With no Cast device, status requests fail.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public interface MediaChannelResult extends Result {
    }

    public String getNamespace() {
        return "urn:x-cast:com.google.cast.media";
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        final Status status = new Status(CommonStatusCodes.API_NOT_CONNECTED, "No Cast device");
        return PendingResults.immediatePendingResult((MediaChannelResult) new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    @Override
    public void onMessageReceived(String namespace, String message) {
    }
}
