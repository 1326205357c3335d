// Stand-in for Realm (io.realm; the served 10.x needs native code and its build transformer): accessors
// of the AdpopcornCampaignCache model, as the Realm processor would name them.
package io.realm;

public interface AdpopcornCampaignCacheRealmProxyInterface {
    String realmGet$campaignKey();

    String realmGet$packageName();
}
