/*
 * Stand-in for Realm (io.realm), which ships only Android native code and cannot run on the JVM:
 * an in-memory store shared by every instance in the process, with just the members the app calls.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    /**
     * Shared by all instances and threads: a second thread's beginTransaction throws here, where
     * Realm makes it wait for the first to commit.
     */
    private static boolean inTransaction = false;
    private boolean closed = false;

    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        synchronized (store) {
            if (inTransaction) {
                throw new IllegalStateException("The Realm is already in a write transaction");
            }
            inTransaction = true;
        }
    }

    public void commitTransaction() {
        synchronized (store) {
            checkInTransaction();
            inTransaction = false;
        }
    }

    /**
     * Works after close, unlike Realm, which then throws IllegalStateException.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        synchronized (store) {
            checkInTransaction();
            try {
                E object = clazz.getDeclaredConstructor().newInstance();
                store.computeIfAbsent(clazz, c -> new ArrayList<>()).add(object);
                return object;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(clazz + " can't be created", e);
            }
        }
    }

    public void close() {
        closed = true;
    }

    boolean isClosed() {
        return closed;
    }

    static void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }
}
