// Stand-in for Realm (io.realm; the served 10.x needs native code and its build transformer): base class
// of the stored model classes.
package io.realm;

public abstract class RealmObject {
}
