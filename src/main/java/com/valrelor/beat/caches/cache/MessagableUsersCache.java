/*
 * Cacheable holding a list of users, with a lookup that tells whether a given user id appears in
 * that cached list.
 */
package com.valrelor.beat.caches.cache;

import com.valrelor.beat.api.model.User;
import com.valrelor.beat.caches.Cacheable;
import com.valrelor.beat.caches.expire.Expire;

import java.util.List;

public final class MessagableUsersCache extends Cacheable<List<User>> {
    public MessagableUsersCache() {
    }

    public MessagableUsersCache(List<User> object, Expire expire) {
        super(object, expire);
    }

    public final boolean isMessagable(final String userId) {
        final List<User> messagableUsers = getCachedObject();
        // A missing cached list gives false, and the scan stops at the first user whose id equals
        // userId.
        if (messagableUsers != null) {
            for (final User user : messagableUsers) {
                if (user.getId().equals(userId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
