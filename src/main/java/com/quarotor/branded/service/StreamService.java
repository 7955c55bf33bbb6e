/*
 * Plays the station's live HLS stream through one ExoPlayer kept on the application object, and
 * keeps a media-style foreground notification and the media session's metadata in step with it.
 * Play and stop requests arrive as intents in onStartCommand. play resolves the stream URL from
 * the stored StreamingPlayer row or an external override, rebuilds the player, takes a Wi-Fi lock
 * and audio focus, and fetches on-air info. ID3 frames in the stream update the static track,
 * artist and companion-ad fields; a change sends a broadcast, starts an artwork lookup whose
 * answer returns through a package-local broadcast, and refreshes the notification. Audio focus
 * changes and headphone unplugging stop, restart or duck playback, mostly by sending intents back
 * to this same service.
 */
package com.quarotor.branded.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.text.Html;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on AndroidAutoService, whose inherited mSession supplies the notification's session token
 * and receives the metadata; the class also listens to the player and to audio focus changes.
 */
public class StreamService extends AndroidAutoService implements Player.Listener, AudioManager.OnAudioFocusChangeListener {

    private static String LOG_TAG = "StreamService";

    /**
     * Broadcast actions: ALBUM is both sent by downloadAlbumArtURL and received in onCreate, PLAY
     * and STOP go on the notification button intent for NotificationPlayerBroadcastReceiver, META
     * is sent from onMetadata and STATE from onPlaybackStateChanged.
     */
    public static final String BROADCAST_PLAYER_ALBUM = "com.quarotor.wblk937.BROADCAST_PLAYER_ALBUM";
    public static final String BROADCAST_PLAYER_PLAY = "com.quarotor.wblk937.BROADCAST_PLAYER_PLAY";
    public static final String BROADCAST_PLAYER_STOP = "com.quarotor.wblk937.BROADCAST_PLAYER_STOP";
    public static final String BROADCAST_PLAYER_META = "com.quarotor.wblk937.BROADCAST_PLAYER_META";
    public static final String BROADCAST_PLAYER_PROGRESS = "com.quarotor.wblk937.BROADCAST_PLAYER_PROGRESS";
    public static final String BROADCAST_PLAYER_STATE = "com.quarotor.wblk937.BROADCAST_PLAYER_STATE";

    /**
     * Intent actions that onStartCommand dispatches on; the focus handler and the noisy-audio
     * receiver send them back to this service, and play sends the stop action to PodcastService.
     */
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.wblk937.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.wblk937.ACTION_PLAYER_STOP";
    private DisplayImageOptions options;

    /**
     * Every startForeground call and the cancel in onTaskRemoved use this one ID, so each rebuild
     * replaces the single stream notification rather than adding another.
     */
    public static final int NOTIFICATION_ID = 999999;

    private BroadcastReceiver playerAlbumReceiver;

    /**
     * Default title that breakLabel returns during an ad break; adFreeBreakString replaces it only
     * when ads are hidden and no single label setting row exists.
     */
    public static final String commercialBreakString = "Commercial Break";
    public static final String adFreeBreakString = "Ad-free content";

    /**
     * A new lock is made for each player in createPlayer; play acquires it, and stop and
     * createPlayer release it only if held.
     */
    protected WifiManager.WifiLock wifiLock;
    /**
     * URL of the stream last set up; play compares the newly resolved URL against it to avoid
     * restarting the stream that is already playing.
     */
    protected String streamURL;
    /**
     * Set when focus is lost or ducked while the live stream plays. stop keeps audio focus while
     * it is true, and a later focus gain uses it to restart or un-duck playback.
     */
    private boolean audioInterrupted = false;

    /**
     * Standard ID3 frame IDs, matched against TextInformationFrame.id in onMetadata to pick the
     * artist and the title.
     */
    private static final String ARTIST_META_KEY = "TPE1";
    private static final String SONG_TITLE_META_KEY = "TIT2";

    /**
     * Query fragments of the stored stream URL; play swaps the first for the second in car UI
     * mode. String.replace leaves the URL unchanged if the fragment is absent.
     */
    protected static final String streamSource = "source=TS-brandedApp";
    protected static final String androidAutoStreamSource = "source=TS-brandedApp-AndroidAuto";

    /**
     * Path fragment of the stored stream URL that play swaps for the ad-free variant when ads are
     * hidden.
     */
    protected static final String streamFormat = "aac-hlsc3";
    protected static final String adFreeStreamFormat = "adfreeaac-hlsc3";

    public static final String xmasStreamURL = "https://stream.example/manifest/christmasaac-hlsc3.m3u8?source=TS-brandedApp";

    //album art
    private Bitmap albumBitmap = null;

    //Headphone listener
    protected IntentFilter headphonesUnpluggedIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Registered in play only when a stream is really (re)started, and unregistered in stop, where
     * the IllegalArgumentException catch covers a receiver that was never registered.
     */
    protected NoisyAudioStreamReceiver noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();

    /**
     * Static so other classes can read the current values; onMetadata compares fresh values
     * against them to decide whether anything changed.
     */
    public static String companionAdURL = "";

    public static String trackName = "";
    public static String artistName = "";

    @Override
    public void onCreate() {
        super.onCreate();

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).build();

        // Consumes the answer of downloadAlbumArtURL. Intents marked "failed", or carrying no
        // artworkURL, are ignored, so albumBitmap stays as onMetadata left it (null after a track
        // change) and the notification keeps the logo.
        playerAlbumReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.hasExtra("failed")) {
                    if (intent.hasExtra("artworkURL")) {
                        String urlToLoad = intent.getStringExtra("artworkURL");
                        ImageLoader.getInstance().loadImage(urlToLoad, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {
                                // The bitmap is stored before the notification is rebuilt so the
                                // new art is used as the large icon; a stopped stream keeps its
                                // stopped notification.
                                albumBitmap = loadedImage;
                                if (BrandedApplication.getContext().isPlaying()) sendNotification(true);
                            }
                        });
                    }
                }
            }
        };

        // Registered as not exported, so only broadcasts from inside the app reach it;
        // downloadAlbumArtURL sets the app's own package on its intent so it is delivered here.
        ContextCompat.registerReceiver(this, playerAlbumReceiver,
                new IntentFilter(BROADCAST_PLAYER_ALBUM), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        // Actions other than play and stop fall through and do nothing.
        String action = intent.getAction();

        if (action.equals(ACTION_PLAYER_PLAY)) {
            play();
        } else if (action.equals(ACTION_PLAYER_STOP)) {
            stop();
        }

        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it; playback only resumes through a new play intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // stop ends up in releasePlayer, which leaves a stopped notification on screen through
        // stopForeground(false); the cancel below removes it when the app's task is swiped away.
        stop();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Releasing first keeps only one ExoPlayer on the application object at a time; createPlayer
     * reads streamURL, so it must be set before this is called.
     */
    protected void setupMediaPlayer() {
        releasePlayer();
        createPlayer();
    }

    /**
     * Synchronized with stop. The real start runs in a Runnable posted to a Handler, so it happens
     * after play returns: at once when nothing else plays, or 1000 ms later when a podcast is
     * stopped first, giving PodcastService time to let go of playback.
     */
    protected synchronized void play() {
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);

        int timeHack = 0;
        //if podcast is playing, stop it
        if (BrandedApplication.getContext().isPlaying() && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent i = new Intent(this, PodcastService.class);
            i.setAction(ACTION_PLAYER_STOP);
            ContextCompat.startForegroundService(this, i);
            //delay starting the stream while the podcast player stops
            timeHack = 1000;
            // Clearing the external URL here means that after a podcast the stored station URL is
            // always the one played.
            BrandedApplication.getContext().setExternalStreamURL(null);

            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                //tracking
                Analytics.getInstance(this).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "listen live player", BrandedApplication.getContext().getSelectedPodcast(), this);
            }
        }
        // Cleared at once, even though the podcast service stops asynchronously, so later
        // isPodcastPlaying checks treat the live stream as the active player.
        BrandedApplication.getContext().setPodcastPlaying(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Realm instance is opened and closed inside the Runnable, on the thread that
                // runs it, and only the resolved string leaves it.
                Realm realm = Realm.getDefaultInstance();
                RealmResults<StreamingPlayer> realmResults = realm.where(StreamingPlayer.class).findAll();
                String tempStreamURL = "";


                if (realmResults != null) {
                    if (realmResults.size() > 0) {
                        // Only the first StreamingPlayer row is used. Example: a stored
                        // ".../aac-hlsc3.m3u8?source=TS-brandedApp" in car mode with ads hidden
                        // becomes ".../adfreeaac-hlsc3.m3u8?source=TS-brandedApp-AndroidAuto".
                        StreamingPlayer streamingPlayer = realmResults.first();
                        if (streamingPlayer != null) {
                            tempStreamURL = streamingPlayer.getHlsUrl();
                        }
                        if (Utility.isCarUiMode(StreamService.this)) {
                            tempStreamURL = tempStreamURL.replace(streamSource, androidAutoStreamSource);
                        }
                        if (BrandedApplication.getContext().isAdsHidden()) {
                            tempStreamURL = tempStreamURL.replace(streamFormat, adFreeStreamFormat);
                        }
                    }
                }
                realm.close();

                //an external stream URL, if set, overrides the stored one
                if (BrandedApplication.getContext().getExternalStreamURL() != null && !BrandedApplication.getContext().getExternalStreamURL().isEmpty()) {
                    tempStreamURL = BrandedApplication.getContext().getExternalStreamURL();
                }

                //prevent from playing the same stream twice
                if (tempStreamURL != null && !tempStreamURL.isEmpty() &&
                        (!tempStreamURL.equals(streamURL) || !BrandedApplication.getContext().isPlaying())) {
                    streamURL = tempStreamURL;
                    System.out.println("STREAM SERVICE PLAYING: " + streamURL);
                    setupMediaPlayer();
                    // Reset so that a later stop gives up audio focus, unless a new focus loss
                    // sets the flag again.
                    audioInterrupted = false;
                    // Acquires the lock that createPlayer has just created for this stream.
                    if (wifiLock != null) wifiLock.acquire();

                    // Asynchronous; the reply replaces the OnAir row and rebuilds the notification
                    // with the new DJ name if the stream is still playing.
                    downloadOnAirInfo();

                    // Paired with toggleMediaPlaybackState(false) in stop.
                    toggleMediaPlaybackState(true);

                    if (noisyAudioStreamReceiver != null && headphonesUnpluggedIntentFilter != null) {
                        registerReceiver(noisyAudioStreamReceiver, headphonesUnpluggedIntentFilter);
                    }
                }
                // Runs whether or not a new stream was started, so a repeated play request still
                // brings back the playing notification.
                sendNotification(true);
            }
        }, timeHack);
    }

    /**
     * The cleanup only runs while something plays, but releasePlayer always runs, so a stop while
     * idle still posts the stopped notification and leaves the foreground state.
     */
    protected synchronized void stop() {
        //release media player
        if (BrandedApplication.getContext().isPlaying()) {
            BrandedApplication.getContext().getmPlayer().stop();
            // Checked with isHeld because releasing a lock that is not held throws.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();

            toggleMediaPlaybackState(false);

            if (noisyAudioStreamReceiver != null) {
                try {
                    unregisterReceiver(noisyAudioStreamReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            // Blanking the names makes the stopped notification generic and makes onMetadata treat
            // the first title after a restart as a change.
            artistName = "";
            trackName = "";

            // Focus is kept after a loss, so a gain can restart the stream; else it is given up.
            if (!audioInterrupted) ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

        }
        releasePlayer();
    }

    /**
     * Builds a new player, stores it on the application object and feeds it an HLS source for
     * streamURL, fetched with a default HTTP data source. Audio focus is requested for music on
     * every creation, and playWhenReady makes playback begin as soon as enough is buffered.
     */
    protected void createPlayer() {
        BrandedApplication.getContext().setmPlayer(
                new ExoPlayer.Builder(this).build());

        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();

        HlsMediaSource mediaSource =
                new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(streamURL)));

        //keep wifi on while streaming; the lock of a stream played before is let go first
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock is only created here; play acquires it once setup returns.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        //audio focus
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // The listener is attached before prepare so that state changes and timed metadata from
        // the first buffering reach onPlaybackStateChanged and onMetadata.
        BrandedApplication.getContext().getmPlayer().addListener(this);
        BrandedApplication.getContext().getmPlayer().setMediaSource(mediaSource);
        BrandedApplication.getContext().getmPlayer().prepare();
        BrandedApplication.getContext().getmPlayer().setPlayWhenReady(true);

    }

    /**
     * Releases the shared player if any, then posts the stopped notification through
     * startForeground and leaves the foreground state while keeping that notification visible.
     * Because setupMediaPlayer calls this too, each stream start briefly shows the stopped form
     * before play posts the playing one.
     */
    protected void releasePlayer() {
        if (BrandedApplication.getContext().getmPlayer() != null) {
            BrandedApplication.getContext().getmPlayer().release();
            BrandedApplication.getContext().setmPlayer(null);
        }
        sendNotification(false);
        stopForeground(false);
    }

    /**
     * Rebuilds the single stream notification in its playing or stopped form and pushes the same
     * track data to the media session. The text falls back from artist and title to the on-air DJ
     * line, and the large icon from album art to the app logo.
     */
    protected void sendNotification(boolean isPlaying) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //  get main activity pending intent for user initiated launch action
            PendingIntent pendingIntent = null;
            // FLAG_IMMUTABLE exists only from Android M on, so older versions get
            // FLAG_UPDATE_CURRENT alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Decoded on each call; it is the large icon whenever no album art has been loaded and
            // always in the stopped form.
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_logo);

            //get name of onair DJ
            String djString = "On Air";
            final Realm realm = Realm.getDefaultInstance();

            RealmResults<OnAir> realmResults = realm.where(OnAir.class).findAll();
            if (realmResults != null) {
                if (realmResults.size() > 0) {
                    OnAir onAir = realmResults.first();
                    // Only the first OnAir row is read; downloadOnAirInfo keeps at most one.
                    // Example: a row named "Morning Show" gives "On Air: Morning Show".
                    djString = "On Air: " + onAir.getName();
                }
            }
            realm.close();

            String tickerText = "";
            String notificationText = djString;

            //Notification Action Intent's
            Intent playerIntent = new Intent(this, NotificationPlayerBroadcastReceiver.class);

            // Text choice: artist "A" with track "B" gives "A - B"; a track alone, such as a break
            // label, gives just the track; neither leaves the DJ line. The stopped form has empty
            // text and a button intent carrying PLAY instead of STOP.
            if (isPlaying) {

                //check for artist and song title
                if (!StreamService.artistName.isEmpty() && !StreamService.trackName.isEmpty()) {
                    tickerText = StreamService.artistName + " - " + StreamService.trackName;
                    notificationText = StreamService.artistName + " - " + StreamService.trackName;
                } else if (!StreamService.trackName.isEmpty()) {
                    tickerText = StreamService.trackName;
                    notificationText = tickerText;
                }
                playerIntent.setAction(BROADCAST_PLAYER_STOP);
            } else {
                playerIntent.setAction(BROADCAST_PLAYER_PLAY);
                notificationText = "";
            }


            PendingIntent pendingPlayerIntent = null;
            // Android 12 (API 31) and later require a mutability flag on PendingIntents, so
            // FLAG_IMMUTABLE is set only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingPlayerIntent = PendingIntent.getBroadcast(this, 0, playerIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingPlayerIntent = PendingIntent.getBroadcast(this, 0, playerIntent, 0);
            }

            // MediaStyle shows action 0 in the compact view, which is the single button each
            // branch below adds, and links the notification to the inherited session token so the
            // system media controls follow the session.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "branded_stream_notification_channel")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(tickerText)
                    .setContentText(notificationText)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pendingIntent)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0)
                            .setMediaSession(mSession.getSessionToken()))
                    .setShowWhen(false);

            if (isPlaying) {
                if (albumBitmap != null) {
                    builder.setLargeIcon(albumBitmap);
                } else if (icon != null) {
                    builder.setLargeIcon(icon);
                }
                builder.addAction(R.drawable.notification_pause, "", pendingPlayerIntent);
                // Ongoing only while playing, so the stopped notification can be swiped away.
                builder.setOngoing(true);
                try {
                    // Both forms go through startForeground; any exception it throws is printed
                    // and swallowed, so the session metadata below is still updated.
                    startForeground(NOTIFICATION_ID, builder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (icon != null) {
                    builder.setLargeIcon(icon);
                }
                builder.addAction(R.drawable.notification_play, "", pendingPlayerIntent);
                try {
                    startForeground(NOTIFICATION_ID, builder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Working as a music service as well, so update the music metadata
            updateMediaMetaData(StreamService.trackName, StreamService.artistName, albumBitmap);
        }
    }


    /**
     * Fills in blanks before publishing. Example: title "" and artist "" with OnAir named "Drive
     * Time" and no art gives title "Drive Time", the app name as artist and the station image;
     * with no OnAir row the title stays "".
     */
    private void updateMediaMetaData(String title, String artistName, Bitmap albumArt) {
        if (artistName.isEmpty()) {
            artistName = getString(R.string.app_name);
        }

        String songTitle = title;
        if (songTitle.isEmpty()) {
            final Realm realm = Realm.getDefaultInstance();

            RealmResults<OnAir> realmResults = realm.where(OnAir.class).findAll();
            if (realmResults != null) {
                if (realmResults.size() > 0) {
                    OnAir onAir = realmResults.first();
                    songTitle = onAir.getName();
                }
            }
            realm.close();
        }

        Bitmap bmp = albumArt;

        if (bmp == null) {
            // fall back to the station image
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.station_image);
        }
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle);
        builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmp);
        mSession.setMetadata(builder.build());
    }

    // Listeners //

    @Override
    public void onMetadata(Metadata metadata) {
        // Values are gathered over every entry of this batch; a later frame of the same kind
        // overwrites an earlier one, and a break label set from a PrivFrame can be overwritten by
        // a TIT2 frame that comes after it.
        String artistName = "";
        String songTitle = "";
        String companion_url = "";

        for (int i = 0; i < metadata.length(); i++) {

            Metadata.Entry meta = metadata.get(i);

            if (meta instanceof TextInformationFrame) {
                TextInformationFrame textFrame = (TextInformationFrame) meta;
                if (textFrame.id.equals(ARTIST_META_KEY)) {
                    // Html.fromHtml turns markup and entities into plain text, so "Tom &amp;
                    // Jerry" becomes "Tom & Jerry".
                    artistName = Html.fromHtml(textFrame.value).toString();
                } else if (textFrame.id.equals(SONG_TITLE_META_KEY)) {
                    songTitle = Html.fromHtml(textFrame.value).toString();
                }
            } else if (meta instanceof PrivFrame) {
                PrivFrame privFrame = (PrivFrame) meta;
                try {
                    // The private data is read as UTF-8 JSON; a payload that is not JSON throws
                    // JSONException, which is printed, and only that frame is skipped.
                    String privateMetaData = new String(privFrame.privateData, "UTF-8");
                    JSONObject jsonObject = new JSONObject(privateMetaData);
                    if (jsonObject.has("in_break")) {
                        Boolean in_break = jsonObject.getBoolean("in_break");
                        if (in_break) {
                            //since we don't have song name
                            songTitle = breakLabel();
                            //check companion url if commercial
                            if (jsonObject.has("companion_url")) {
                                companion_url = jsonObject.getString("companion_url");
                                System.out.println("COMPANION AD URL: " + companion_url);
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only the title and the companion URL are compared, so a new artist with an unchanged
        // title and ad URL is not published. Example: title "X" and no ad URL, same as stored,
        // ends here without a broadcast or notification.
        if (!songTitle.equals(StreamService.trackName) || !companion_url.equals(companionAdURL)) {
            StreamService.artistName = artistName;
            StreamService.trackName = songTitle;
            companionAdURL = companion_url;
            //clear album art on change
            albumBitmap = null;
            System.out.println("ARTIST: " + StreamService.artistName);
            System.out.println("SONG: " + StreamService.trackName);

            //Send broadcast of track info
            Intent i = new Intent(BROADCAST_PLAYER_META);
            i.putExtra("trackName", StreamService.trackName);
            i.putExtra("artistName", StreamService.artistName);

            sendBroadcast(i);

            // Artwork is looked up only when both names are present; a break, which sets only a
            // title, keeps the logo.
            if (!StreamService.trackName.isEmpty() && !StreamService.artistName.isEmpty()) {
                downloadAlbumArtURL(StreamService.artistName, StreamService.trackName, this);
            }

            // Rebuilt at once with the logo, because albumBitmap was just cleared; the artwork
            // broadcast rebuilds it again if art loads.
            sendNotification(true);

            //tracking
            if (BrandedApplication.getContext().isInBackground()) {
                Analytics.getInstance(this).trackFirebaseBackgroundEvent("radio", this);
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Every state change is broadcast as the ExoPlayer STATE_* integer under "state", before
        // the switch below logs it.
        Intent i = new Intent(BROADCAST_PLAYER_STATE);
        i.putExtra("state", playbackState);
        sendBroadcast(i);

        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                System.out.println("PLAYER BUFFERING");
                break;
            case ExoPlayer.STATE_ENDED:
                System.out.println("PLAYER ENDED");
                break;
            case ExoPlayer.STATE_IDLE:
                System.out.println("PLAYER IDLE");
                break;
            case ExoPlayer.STATE_READY:
                System.out.println("PLAYER READY");
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(PlaybackException e) {
        // Errors are only printed; the player is neither released nor retried here.
        System.out.println("PLAYER ERROR: " + e);
    }

    // On Audio Focus Change Listener //
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                //A gain of audio focus.
                System.out.println("AUDIO FOCUS GAIN");
                // Restart only applies after an interruption and outside car mode. Example: a call
                // causes a transient loss, the stop intent releases the player while focus is
                // kept, and this gain finds the player null and sends a play intent. After a duck
                // the player still exists, so only the volume is restored below.
                if (audioInterrupted) {
                    if (!Utility.isCarUiMode(this)) {
                        audioInterrupted = false;

                        if (BrandedApplication.getContext().getmPlayer() == null) {
                            try {
                                Intent i = new Intent(this, StreamService.class);
                                i.setAction(StreamService.ACTION_PLAYER_PLAY);
                                ContextCompat.startForegroundService(this, i);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Undoes the 5% volume set by a duck or by a car-mode loss.
                if (BrandedApplication.getContext().getmPlayer() != null) {
                    System.out.println("ANDROID AUTO SHOULD RAISE VOLUME");
                    BrandedApplication.getContext().getmPlayer().setVolume(1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                //A short lived loss of audio focus during which you're allowed to duck, or turn down the volume on the audio you're outputting temporarily.
                if (BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying()) {
                    System.out.println("AUDIO FOCUS LOSS DUCK");
                    System.out.println("ANDROID AUTO SHOULD LOWER VOLUME");
                    // Ducks to 5% instead of stopping; the flag lets the next gain clear the
                    // interruption and restore full volume.
                    audioInterrupted = true;
                    BrandedApplication.getContext().getmPlayer().setVolume(0.05f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                //A short-lived loss of audio focus during which you must not be outputting audio on the AudioManager.STREAM_MUSIC stream.
                System.out.println("AUDIO FOCUS LOSS");
                // Ignored while a podcast plays or nothing plays. Outside car mode the stream is
                // stopped through an intent to this service, which runs stop via onStartCommand
                // with the flag already set, so focus is kept for a later gain. In car mode the
                // stream is ducked instead.
                if (BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying()) {
                    audioInterrupted = true;
                    if (!Utility.isCarUiMode(this)) {
                        try {
                            Intent i = new Intent(this, StreamService.class);
                            i.setAction(StreamService.ACTION_PLAYER_STOP);
                            ContextCompat.startForegroundService(this, i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        System.out.println("ANDROID AUTO SHOULD LOWER VOLUME");
                        BrandedApplication.getContext().getmPlayer().setVolume(0.05f);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                //A loss of audio focus of unknown duration.
                System.out.println("AUDIO FOCUS LOSS");
                // A permanent loss is handled the same way as a transient one: the flag is set,
                // focus is kept, and a later gain can restart the stream.
                if (BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying()) {
                    audioInterrupted = true;
                    if (!Utility.isCarUiMode(this)) {
                        try {
                            Intent i = new Intent(this, StreamService.class);
                            i.setAction(StreamService.ACTION_PLAYER_STOP);
                            ContextCompat.startForegroundService(this, i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        System.out.println("ANDROID AUTO SHOULD LOWER VOLUME");
                        BrandedApplication.getContext().getmPlayer().setVolume(0.05f);
                    }
                }
                break;
        }
    }

    /**
     * Looks up artwork for a song with a public song-search query and answers with a
     * BROADCAST_PLAYER_ALBUM intent. Example: artist "Foo Bar" and track "Baz" are URL-encoded and
     * joined as term=Foo+Bar+Baz, asking for one song result.
     */
    public static void downloadAlbumArtURL(String artistName, String trackName, final Context context) {

        String url;
        //build http get
        try {
            url = "http://ax.itunes.apple.com/WebObjects/MZStoreServices.woa/wa/wsSearch?term=" + URLEncoder.encode(artistName, "utf-8") + "+" + URLEncoder.encode(trackName, "utf-8") + "&limit=1&entity=song";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            url = null;
        }

        BrandedJsonObjectRequest jsonObjReq = new BrandedJsonObjectRequest(context, Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    Intent i = new Intent(BROADCAST_PLAYER_ALBUM);

                    // The first result needs artistName, trackName and artworkUrl100; the size
                    // token is swapped for a larger one, so ".../100x100bb.jpg" becomes
                    // ".../360x360bb.jpg". An artworkUrl100 that is present but empty adds neither
                    // extra, and the receiver ignores the intent all the same.
                    if (response.has("results")) {
                        JSONArray resultsArray = response.getJSONArray("results");
                        if (resultsArray.length() > 0) {
                            JSONObject resultsObject = resultsArray.getJSONObject(0);
                            if (resultsObject.has("artistName") && resultsObject.has("trackName")) {
                                if (resultsObject.has("artworkUrl100")) {
                                    String artworkUrl = resultsObject.getString("artworkUrl100");
                                    System.out.println(artworkUrl);
                                    if (!artworkUrl.isEmpty()) {
                                        i.putExtra("artworkURL", artworkUrl.replace("100x100", "360x360"));
                                    }
                                } else {
                                    albumArtFailed(i);
                                }

                            } else {
                                albumArtFailed(i);
                            }
                        } else {
                            albumArtFailed(i);
                        }

                    } else {
                        albumArtFailed(i);
                    }
                    // Sent for successes and failures alike, limited to this app's package so the
                    // not-exported receiver in onCreate gets it; a JSONException sends nothing.
                    if (context != null) {
                        i.setPackage(context.getPackageName());
                        context.sendBroadcast(i);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            // Network errors send no broadcast, so the art already shown stays.
            @Override

            public void onErrorResponse(VolleyError error) {
            }
        });

        // The request is only queued when a context is given.
        if (context != null) {
            VolleySingleton.getInstance(context).addToRequestQueue(jsonObjReq);
        }
    }

    /**
     * Marks the reply so the album receiver in onCreate drops it.
     */
    private static void albumArtFailed(Intent i) {
        i.putExtra("failed", true);
    }

    /**
     * Fetches the homepage JSON and takes requiredSections.widget_onair.articles[0] as the current
     * on-air entry. The OnAir table is emptied in one transaction and refilled with one row in a
     * second: the HTML-decoded title as name and on_air.phone when present. Missing sections leave
     * the table as it is.
     */
    protected void downloadOnAirInfo() {
        BrandedJsonObjectRequest jsonObjReq = new BrandedJsonObjectRequest(getApplicationContext(), Request.Method.GET, Utility.buildBaseUrl(this) + "/app-homepage/", null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                final Realm realm = Realm.getDefaultInstance();

                if (realm != null) {
                    JSONArray resultsArray = null;
                    try {

                        if (response.has("requiredSections")) {
                            JSONObject requiredSections = response.getJSONObject("requiredSections");
                            if (requiredSections.has("widget_onair")) {
                                JSONObject widgetONAIR = requiredSections.getJSONObject("widget_onair");

                                if (widgetONAIR.has("articles")) {
                                    resultsArray = widgetONAIR.getJSONArray("articles");
                                    // Read before the table is emptied, so a reply with no
                                    // articles keeps the on-air row there is.
                                    JSONObject resultsObject = resultsArray.getJSONObject(0);

                                    // Emptying first keeps at most one OnAir row, which
                                    // sendNotification and updateMediaMetaData read with first().
                                    realm.beginTransaction();
                                    realm.where(OnAir.class).findAll().deleteAllFromRealm();
                                    realm.commitTransaction();

                                    realm.beginTransaction();
                                    //set onair

                                    OnAir anOnAir = realm.createObject(OnAir.class);

                                    if (resultsObject.has("title")) {
                                        anOnAir.setName(Html.fromHtml(resultsObject.getString("title")).toString());
                                    }

                                    if (resultsObject.has("on_air")) {
                                        JSONObject onAirObject = resultsObject.getJSONObject("on_air");

                                        if (onAirObject.has("phone")) {
                                            anOnAir.setPhone(onAirObject.getString("phone"));
                                        }
                                    }

                                    realm.commitTransaction();

                                    System.out.println(realm.where(OnAir.class).findAll());

                                    // The notification is rebuilt so the new DJ name appears in
                                    // it, unless the stream was stopped meanwhile.
                                    if (BrandedApplication.getContext().isPlaying()) sendNotification(true);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    realm.close();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the stored on-air row stays as it was.
                VolleyLog.e("Error: ", error.getMessage());
                System.out.println(error);
            }
        });
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjReq);
    }

    /**
     * Returns the title shown during an ad break. The ad-free label is used only when the API key
     * string resource is non-empty and ads are hidden. Example: exactly one adFreeFillLabel
     * setting row gives its value; zero rows or several give adFreeBreakString.
     */
    private String breakLabel() {
        String breakString = commercialBreakString;
        if (!getString(R.string.revenuecat_api_key).isEmpty() && BrandedApplication.getContext().isAdsHidden()) {
            // The finally block closes the Realm instance even when the query throws.
            Realm realm = Realm.getDefaultInstance();
            try {
                RealmResults<Setting> realmResults = realm.where(Setting.class).equalTo("settingName", "adFreeFillLabel").findAll();
                if (realmResults.size() == 1) {
                    Setting aSetting = realmResults.first();
                    breakString = aSetting.getSettingValue();
                } else {
                    //fallback when the label setting is missing
                    breakString = adFreeBreakString;
                }
            } finally {
                realm.close();
            }
        }
        return breakString;
    }

    /**
     * Handles the system's becoming-noisy broadcast, such as headphones being unplugged, by
     * sending a stop intent to the service instead of calling stop directly, and only while
     * something plays.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                //stop audio on ACTION_AUDIO_BECOMING_NOISY
                if (BrandedApplication.getContext().isPlaying()) {
                    Intent stopIntent = new Intent(context, StreamService.class);
                    stopIntent.setAction(StreamService.ACTION_PLAYER_STOP);
                    ContextCompat.startForegroundService(context, stopIntent);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        //service is stopped on device
        System.out.println("SERVICE STOPPED");
        // Releases the player directly rather than through releasePlayer, so no stopped
        // notification is posted, and stopForeground(true) removes the notification that is
        // showing.
        if (BrandedApplication.getContext().getmPlayer() != null) {
            BrandedApplication.getContext().getmPlayer().release();
            BrandedApplication.getContext().setmPlayer(null);
        }
        stopForeground(true);
        if (mSession != null) {
            mSession.release();
        }
        // The album receiver registered in onCreate is unregistered so the destroyed service no
        // longer gets artwork broadcasts.
        if (playerAlbumReceiver != null) {
            unregisterReceiver(playerAlbumReceiver);
        }
    }
}
