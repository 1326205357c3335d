/*
 * Single-method contract that each cache expiry policy implements to report staleness.
 */
package com.valrelor.beat.caches.expire;

public interface Expire {
    boolean isExpire();
}
