// Stand-in for Google Play services search auth (play-services-search 8.x is not on Maven Central): the API
// can be added to a GoogleApiClient, but its client never connects and every request fails.
package com.google.android.gms.search;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class SearchAuth {
    public static final SearchAuthApi SearchAuthApi = new SearchAuthApi();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("SearchAuth.API",
            new Api.zza<UnavailableClient, Api.ApiOptions.NoOptions>() {
                @Override
                public UnavailableClient zza(Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new UnavailableClient();
                }
            }, new Api.zzc<UnavailableClient>());

    /** A client of a service that is not on this device: it never connects. */
    static final class UnavailableClient implements Api.zzb {
        @Override public void zza(GoogleApiClient.zza callbacks) { }
        @Override public void disconnect() { }
        @Override public boolean isConnected() { return false; }
        @Override public void zza(zzp accountAccessor, Set<Scope> scopes) { }
        @Override public boolean zzmE() { return false; }
        @Override public boolean zznb() { return false; }
        @Override public Intent zznc() { return null; }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public IBinder zzoT() { return null; }
    }
}
