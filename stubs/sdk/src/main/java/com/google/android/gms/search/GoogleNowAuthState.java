// Stand-in for Google Play services search auth: the Google Now auth state (auth code zzaNM, revoke code
// zzaNN; shrinker-mangled names, declared as the app reads them).
package com.google.android.gms.search;

public class GoogleNowAuthState {
    public String zzaNM;
    public String zzaNN;
}
