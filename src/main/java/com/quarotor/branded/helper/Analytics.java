/*
 * Keeps one lazily made instance wrapping the application context, builds a Bundle of string
 * parameters for each event and logs it through FirebaseAnalytics. The logging methods take their
 * own context for FirebaseAnalytics.getInstance; the stored one serves only the
 * last-known-location lookup.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

/**
 * Logs the app's player and podcast events to Firebase Analytics.
 */
public class Analytics {

    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;
    private final Context context;

    private Analytics(Context context) {
        this.context = context;
    }

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton never holds on to an activity
            // passed in.
            instance = new Analytics(context.getApplicationContext());
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String origin, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        // The podcast must be non-null, since its title is read directly.
        params.putString("podcast", podcast.getTitle());
        // With no origin the key is left out rather than logged empty.
        if (origin != null) {
            params.putString("origin", origin);
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = new Bundle();
        params.putString("source", source);
        params.putString("podcast", podcast.getTitle());
        // The event name is the enum constant lowercased, e.g. AUDIO_PAUSE logs as audio_pause.
        FirebaseAnalytics.getInstance(context).logEvent(event.name().toLowerCase(), params);
    }

    public void trackFirebaseBackgroundEvent(String type, Context context) {
        Bundle params = new Bundle();
        params.putString("type", type);
        FirebaseAnalytics.getInstance(context).logEvent("background_listening", params);
    }

    /**
     * The last location any provider knew, for the ad request; null when none is known or the
     * app may not read it.
     */
    public Location locationTargetingForDFP() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The passive provider returns fixes other providers obtained, without starting
            // location updates itself.
            return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
