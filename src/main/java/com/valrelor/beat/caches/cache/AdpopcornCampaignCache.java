/*
 * Realm-persisted record pairing a campaign key with a package name, both set by the two-argument
 * constructor and read back through the Realm proxy getters.
 */
package com.valrelor.beat.caches.cache;

import io.realm.AdpopcornCampaignCacheRealmProxyInterface;
import io.realm.RealmObject;

public class AdpopcornCampaignCache extends RealmObject implements AdpopcornCampaignCacheRealmProxyInterface {
    private String campaignKey;
    private String packageName;

    /**
     * Realm needs this no-argument constructor to create instances.
     */
    public AdpopcornCampaignCache() {}

    public AdpopcornCampaignCache(String campaignKey, String packageName) {
        this.campaignKey = campaignKey;
        this.packageName = packageName;
    }

    @Override
    public String realmGet$campaignKey() {
        return campaignKey;
    }

    @Override
    public String realmGet$packageName() {
        return packageName;
    }
}
