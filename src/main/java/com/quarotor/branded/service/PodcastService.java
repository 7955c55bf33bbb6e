/*
 * Overrides StreamService's player hooks so its play and stop actions drive a podcast instead of
 * the live stream. play takes the podcast selected in BrandedApplication, marks the shared player
 * as a podcast, points streamURL at its audio and starts playback; stop clears the podcast flag
 * after the base stop.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/**
 * Plays the selected podcast with the app's one player. It takes StreamService's play and stop
 * actions and its stopping of the player; the player and the notification are its own.
 */
public class PodcastService extends StreamService {

    @Override
    protected synchronized void play() {
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        if (podcast == null) {
            // With nothing selected the call does nothing: no player, no notification.
            return;
        }
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCAST);
        BrandedApplication.getContext().setPodcastPlaying(true);
        // Set before setupMediaPlayer, because createPlayer builds its media item from streamURL.
        streamURL = podcast.getAudioUrl();
        setupMediaPlayer();
        toggleMediaPlaybackState(true);
        sendNotification(true);
    }

    @Override
    protected synchronized void stop() {
        // The base stop runs first; the podcast flag is cleared only after it returns.
        super.stop();
        BrandedApplication.getContext().setPodcastPlaying(false);
    }

    @Override
    protected void createPlayer() {
        ExoPlayer player = new ExoPlayer.Builder(this).build();
        // Stored in the application so isPlaying and the screens see this player.
        BrandedApplication.getContext().setmPlayer(player);
        player.setMediaItem(MediaItem.fromUri(streamURL));
        player.prepare();
        // Playback starts by itself once prepare has buffered enough.
        player.setPlayWhenReady(true);
    }

    @Override
    protected void sendNotification(boolean isPlaying) {
        Intent playerIntent = new Intent(this, NotificationPodcastPlayerBroadcastReceiver.class);
        // The button sends the opposite of the current state: stop while playing, play while
        // stopped.
        playerIntent.setAction(isPlaying ? BROADCAST_PLAYER_STOP : BROADCAST_PLAYER_PLAY);
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "branded_stream_notification_channel")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(podcast != null ? podcast.getTitle() : "")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0)
                        .setMediaSession(mSession.getSessionToken()))
                .addAction(isPlaying ? R.drawable.notification_pause : R.drawable.notification_play, "",
                        PendingIntent.getBroadcast(this, 0, playerIntent, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(isPlaying)
                .setShowWhen(false);
        // Same id every time, so each call replaces the one notification and keeps the service in
        // the foreground.
        startForeground(NOTIFICATION_ID, builder.build());
    }
}
