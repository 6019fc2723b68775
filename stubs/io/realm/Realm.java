// Stands in for Realm's Android database (which runs only on devices through its native library): objects are kept in memory.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An object store, one for each app files folder, holding the objects copied into it. Writes are
 * made inside a transaction.
 */
public class Realm {

    private static final Map<String, Realm> STORES = new HashMap<>();
    private static String defaultName;

    final List<RealmObject> objects = new ArrayList<>();
    private boolean inTransaction;

    /**
     * The default store becomes the one of the app's files folder.
     */
    public static synchronized void init(Context context) {
        defaultName = context.getFilesDir().getAbsolutePath();
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultName == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        Realm realm = STORES.get(defaultName);
        if (realm == null) {
            realm = new Realm();
            STORES.put(defaultName, realm);
        }
        return realm;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Runs the writes as one transaction: when it throws, the store holds the objects it held
     * before.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (objects) {
            List<RealmObject> before = new ArrayList<>(objects);
            inTransaction = true;
            try {
                transaction.execute(this);
            } catch (RuntimeException e) {
                objects.clear();
                for (RealmObject object : before) {
                    object.realm = this;
                    objects.add(object);
                }
                throw e;
            } finally {
                inTransaction = false;
            }
        }
    }

    /**
     * Adds the object to the store and gives it back, now held by the store.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        object.realm = this;
        objects.add(object);
        return object;
    }

    void remove(RealmObject object) {
        checkInTransaction();
        objects.remove(object);
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing the store is only allowed inside a transaction");
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
