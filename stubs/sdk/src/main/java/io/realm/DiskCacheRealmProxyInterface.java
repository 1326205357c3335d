// Stand-in for Realm (io.realm; the served 10.x needs native code and its build transformer): accessors of
// the DiskCache model, as the Realm processor would name them.
package io.realm;

public interface DiskCacheRealmProxyInterface {
    String realmGet$key();

    String realmGet$value();
}
