// Stands in for Realm's Android database (which runs only on devices through its native library): the results of a query.
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * The objects a query found, in its order.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }
}
