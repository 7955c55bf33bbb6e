/*
 * Stand-in for Realm (io.realm), which ships only Android native code and cannot run on the JVM:
 * the objects a query found, valid while the Realm they came from is open.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> objects;

    RealmResults(Realm realm, Class<E> clazz, List<E> objects) {
        this.realm = realm;
        this.clazz = clazz;
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        // Still answers after close; Realm throws IllegalStateException once its Realm is closed.
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    public E first() {
        if (objects.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return objects.get(0);
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    public boolean deleteAllFromRealm() {
        synchronized (Realm.store) {
            Realm.checkInTransaction();
            List<RealmObject> stored = Realm.store.get(clazz);
            boolean deleted = stored != null && stored.removeAll(objects);
            objects.clear();
            return deleted;
        }
    }
}
