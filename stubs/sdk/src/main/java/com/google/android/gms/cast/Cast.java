// Stand-in for Google Play services Cast (the served play-services-cast 18+ does not fit the 8.4.0 line): no
// Cast device can be had, so a client with the Cast API fails to connect ("No Cast device") and launching the
// receiver app ends in a failed status.
package com.google.android.gms.cast;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

public final class Cast {
    public static final CastApi CastApi = new CastApi();

    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API",
            new Api.zza<NoDeviceClient, CastOptions>() {
                @Override
                public NoDeviceClient zza(Context context, Looper looper, zzf settings, CastOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new NoDeviceClient();
                }
            }, new Api.zzc<NoDeviceClient>());

    /** Told about the receiver app's state; with no Cast device nothing is ever told. */
    public static class Listener {
    }

    /** The device to connect to and the listener of its receiver app; with no Cast device, neither is used. */
    public static final class CastOptions implements Api.ApiOptions.HasOptions {
        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder();
        }

        public static final class Builder {
            public CastOptions build() {
                return new CastOptions();
            }
        }
    }

    /** The client of a Cast device that is not there: every connection attempt fails. */
    static final class NoDeviceClient implements Api.zzb {
        @Override public void zza(GoogleApiClient.zza callbacks) {
            callbacks.zza(new ConnectionResult(ConnectionResult.API_UNAVAILABLE, null, "No Cast device"));
        }
        @Override public void disconnect() { }
        @Override public boolean isConnected() { return false; }
        @Override public void zza(zzp accountAccessor, Set<Scope> scopes) { }
        @Override public boolean zzmE() { return false; }
        @Override public boolean zznb() { return false; }
        @Override public Intent zznc() { return null; }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public IBinder zzoT() { return null; }
    }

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
