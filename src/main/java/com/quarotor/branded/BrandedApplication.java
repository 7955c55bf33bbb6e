/*
 * Runs once per process before any activity or service, keeps itself in a static field for
 * getContext, and starts Realm, the image loader and Parse with the id and server from string
 * resources. On Android 8.0 and later it creates the two notification channels whose ids
 * notifications must reuse. The rest is shared mutable state: the one ExoPlayer, which kind of
 * audio owns it, and flags that screens and services read and set.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.google.android.exoplayer2.ExoPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * The app: sets up storage, images, push and the notification channels, and holds the state of
 * the one player shared by the live stream and podcasts.
 */
public class BrandedApplication extends Application {

    public enum PlayerType { LISTENLIVE, PODCAST }

    /**
     * Set in onCreate; it is null until the framework has created the application, so getContext
     * must not be called earlier.
     */
    private static BrandedApplication instance;

    private ExoPlayer mPlayer;
    private PlayerType currentPlayer;
    /**
     * Set true by PodcastService.play and false by its stop; MainActivity reads it to tell a
     * podcast from the live stream, since both use the same player.
     */
    private boolean podcastPlaying = false;
    private String externalStreamURL;
    private Podcast selectedPodcast;
    private boolean adsHidden = false;
    /**
     * Starts true and is flipped by MainActivity's onStart and onStop.
     */
    private boolean inBackground = true;
    private boolean onChatScreen = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Realm.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .build());

        // Channels exist only from API 26; on earlier versions notifications post without one and
        // the channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Low importance, so playback notifications make no sound; PodcastService posts on
            // this id.
            notificationManager.createNotificationChannel(new NotificationChannel("branded_stream_notification_channel",
                    getString(R.string.stream_notification_channel), NotificationManager.IMPORTANCE_LOW));
            notificationManager.createNotificationChannel(new NotificationChannel("branded_notification_channel",
                    getString(R.string.notification_channel), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public static BrandedApplication getContext() {
        return instance;
    }

    public ExoPlayer getmPlayer() {
        return mPlayer;
    }

    public void setmPlayer(ExoPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    /**
     * True while a player exists that was told to play, live stream or podcast.
     */
    public boolean isPlaying() {
        // getPlayWhenReady is the requested state, so this is also true while the player is still
        // buffering.
        return mPlayer != null && mPlayer.getPlayWhenReady();
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public String getExternalStreamURL() {
        return externalStreamURL;
    }

    public void setExternalStreamURL(String externalStreamURL) {
        this.externalStreamURL = externalStreamURL;
    }

    public Podcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public void setSelectedPodcast(Podcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }

    /**
     * True once ad-free listening was bought; nothing in this app sells it, so it stays false.
     */
    public boolean isAdsHidden() {
        return adsHidden;
    }

    public void setAdsHidden(boolean adsHidden) {
        this.adsHidden = adsHidden;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }
}
