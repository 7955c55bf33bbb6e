/*
 * Maps the lock-screen player broadcasts to PodcastService commands, but only while the
 * application holds a selected podcast; without one, the receiver returns before starting the
 * service or logging. Each handled action logs two analytics events for the selected podcast: a
 * generic podcast event ("pause" or "play") and a player event (AUDIO_PAUSE or AUDIO_PLAYBACK)
 * with "lock screen" as the source.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.wblk937.BROADCAST_PLAYER_STOP")) {

            // The selected podcast is read again for each analytics call below, so this check is
            // what keeps those calls from receiving null.
            if (BrandedApplication.getContext().getSelectedPodcast() == null) {

                return;
            }

            Intent i = new Intent(context, PodcastService.class);
            i.setAction("com.quarotor.wblk937.ACTION_PLAYER_STOP");

            // As with any foreground start on Android 8 and later, PodcastService must call
            // startForeground soon after receiving this intent.
            ContextCompat.startForegroundService(context, i);

            // The pause is logged twice: once as a generic "pause" podcast event with a null third
            // argument, and once as an AUDIO_PAUSE player event.
            Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
            Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
        } else if (intent.getAction().equals("com.quarotor.wblk937.BROADCAST_PLAYER_PLAY")) {

            if (BrandedApplication.getContext().getSelectedPodcast() == null) {

                return;
            }

            Intent i = new Intent(context, PodcastService.class);
            i.setAction("com.quarotor.wblk937.ACTION_PLAYER_PLAY");

            ContextCompat.startForegroundService(context, i);

            Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
            // The play broadcast mirrors the pause path, logging "play" and AUDIO_PLAYBACK.
            Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
        }
    }
}
