/*
 * Gives subclasses a MediaSessionCompat whose transport callbacks call their play and stop, so the
 * notification, Android Auto and other controllers all go through those two methods. Browsers see
 * one level: the root holds a single playable live stream item, and any other parent gets an empty
 * list. Subclasses report state through toggleMediaPlaybackState, which also sets the actions
 * controllers may offer.
 */
package com.quarotor.branded.service;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.R;

import java.util.Collections;
import java.util.List;

/**
 * The media browser service behind the player: holds the media session that the notification and
 * Android Auto control, and offers the live stream as the one playable item.
 */
public abstract class AndroidAutoService extends MediaBrowserServiceCompat {

    private static final String MEDIA_ROOT_ID = "root";
    private static final String LIVE_STREAM_MEDIA_ID = "live";

    protected MediaSessionCompat mSession;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate so the session exists before any callback or subclass uses mSession.
        mSession = new MediaSessionCompat(this, getClass().getSimpleName());
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // The media id is not used; any id just calls play().
                play();
            }

            @Override
            public void onPause() {
                stop();
            }

            @Override
            public void onStop() {
                stop();
            }
        });
        // The token has to be set before browsers connect, hence doing it in onCreate.
        setSessionToken(mSession.getSessionToken());
        // Start stopped and inactive, offering only the play actions.
        toggleMediaPlaybackState(false);
    }

    protected abstract void play();

    protected abstract void stop();

    /**
     * Shows the session as playing (and active) or stopped, with the transport action that fits.
     */
    protected void toggleMediaPlaybackState(boolean playing) {
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(playing ? PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE
                        : PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .build());
        mSession.setActive(playing);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Only the root has children; the live item is playable, not browsable, so a request for
        // it gets an empty list.
        if (!MEDIA_ROOT_ID.equals(parentId)) {
            result.sendResult(Collections.emptyList());
            return;
        }
        MediaDescriptionCompat liveStream = new MediaDescriptionCompat.Builder()
                .setMediaId(LIVE_STREAM_MEDIA_ID)
                .setTitle(getString(R.string.listen_live))
                .setSubtitle(getString(R.string.app_name))
                .build();
        result.sendResult(Collections.singletonList(
                new MediaBrowserCompat.MediaItem(liveStream, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)));
    }
}
