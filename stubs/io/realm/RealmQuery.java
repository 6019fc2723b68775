// Stands in for Realm's Android database (which runs only on devices through its native library): queries over the kept objects.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the objects of one class whose named fields equal the given values.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Map<String, Object> conditions = new LinkedHashMap<>();
    private String sortField;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Only String values can be matched here, while Realm has equalTo overloads for other field
     * types too.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.put(fieldName, value);
        return this;
    }

    /**
     * Orders the results by the field, ascending.
     */
    public RealmQuery<E> sort(String fieldName) {
        sortField = fieldName;
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        synchronized (realm.objects) {
            for (RealmObject object : realm.objects) {
                if (object.getClass() == clazz && matches(object)) {
                    found.add(clazz.cast(object));
                }
            }
        }
        if (sortField != null) {
            Collections.sort(found, (a, b) -> compare(value(a, sortField), value(b, sortField)));
        }
        // The results are a snapshot taken now, unlike Realm's live results, which update as the
        // store changes.
        return new RealmResults<>(found);
    }

    private boolean matches(RealmObject object) {
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            Object value = value(object, condition.getKey());
            if (value == null ? condition.getValue() != null : !value.equals(condition.getValue())) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : ((Comparable<Object>) a).compareTo(b);
    }

    private static Object value(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
        }
    }
}
