/*
 * Stand-in for Realm (io.realm), which ships only Android native code and cannot run on the JVM:
 * the base class of the app's stored objects.
 */
package io.realm;

/**
 * Lacks the instance methods of Realm's RealmObject.
 */
public abstract class RealmObject {
}
