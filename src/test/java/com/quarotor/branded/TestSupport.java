package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.ArticleSummary;
import com.quarotor.branded.model.HomeButton;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.StreamingPlayer;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * What the tests share: waiting on the main looper, an empty store, and the analytics events the
 * app logs (FirebaseAnalytics.logEvent is recorded by the shadow below).
 */
public final class TestSupport {

    /**
     * Static so the shadow below can reach them; they live for the whole process, and only reset()
     * clears them between tests.
     */
    public static final List<String> events = new ArrayList<>();
    public static final List<Bundle> eventParams = new ArrayList<>();

    @Implements(FirebaseAnalytics.class)
    public static class ShadowFirebaseAnalytics {
        @Implementation
        public void logEvent(String name, Bundle params) {
            events.add(name);
            eventParams.add(params);
        }
    }

    /** Runs the main looper, its clock going with real time, until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is on the wall clock because idleFor moves only the looper's clock. Each
        // turn also sleeps 20 ms of real time, so network and player threads can post their
        // results.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, for work whose end shows nowhere. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Empties the process-wide store and the event log before a test. */
    public static void reset() {
        events.clear();
        eventParams.clear();
        // The default Realm outlives each test. All five stored model classes are emptied in one
        // transaction, so a test sees only the rows it creates itself.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(ArticleSummary.class).findAll().deleteAllFromRealm();
        realm.where(HomeButton.class).findAll().deleteAllFromRealm();
        realm.where(OnAir.class).findAll().deleteAllFromRealm();
        realm.where(Setting.class).findAll().deleteAllFromRealm();
        realm.where(StreamingPlayer.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }
}
