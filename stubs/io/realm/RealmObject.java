// Stands in for Realm's Android database (which runs only on devices through its native library): the base of stored objects.
package io.realm;

/**
 * An object that can be kept in a Realm; its fields are what queries match.
 */
public abstract class RealmObject {

    transient Realm realm;

    /**
     * Removes the object from the store that holds it (inside a transaction).
     */
    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("The object is not held by a Realm");
        }
        realm.remove(this);
        realm = null;
    }
}
