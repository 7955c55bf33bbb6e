/*
 * Stand-in for Realm (io.realm), which ships only Android native code and cannot run on the JVM:
 * a query over one class of the in-memory store, matching fields by name.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        try {
            // A dotted path to a linked field fails here, though Realm accepts one.
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            fields.add(field);
            values.add(value);
            return this;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
        }
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        // A snapshot: objects created later never show, while Realm's results stay live and update
        // after commits.
        List<E> matches = new ArrayList<>();
        synchronized (Realm.store) {
            for (RealmObject object : Realm.store.getOrDefault(clazz, new ArrayList<>())) {
                if (matches(object)) {
                    matches.add((E) object);
                }
            }
        }
        return new RealmResults<>(realm, clazz, matches);
    }

    private boolean matches(RealmObject object) {
        try {
            for (int i = 0; i < fields.size(); i++) {
                if (!Objects.equals(fields.get(i).get(object), values.get(i))) {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
