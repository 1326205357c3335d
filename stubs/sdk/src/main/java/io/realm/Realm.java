// Stand-in for Realm (io.realm; the served 10.x needs native code and its build transformer): an in-memory
// store for the process. Objects are kept as inserted (no primary keys, so insertOrUpdate adds), queries
// read fields through the realmGet$ accessors, and transactions run one at a time on a worker thread.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Realm defaultInstance = new Realm();

    final List<RealmObject> objects = new ArrayList<RealmObject>();
    private final ExecutorService transactionExecutor = Executors.newSingleThreadExecutor();

    public static Realm getDefaultInstance() {
        return defaultInstance;
    }

    public void executeTransactionAsync(final Transaction transaction) {
        transactionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (objects) {
                    transaction.execute(Realm.this);
                }
            }
        });
    }

    // The stand-in holds no native resources, so there is nothing to release.
    public void close() {
    }

    public void insertOrUpdate(RealmObject object) {
        synchronized (objects) {
            if (!objects.contains(object)) objects.add(object);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(this, clazz);
    }

    void delete(List<? extends RealmObject> toDelete) {
        synchronized (objects) {
            for (RealmObject object : toDelete) {
                for (int i = objects.size() - 1; i >= 0; i--) {
                    if (objects.get(i) == object) objects.remove(i);
                }
            }
        }
    }
}
