/*
 * Drives StreamService directly through a Robolectric ServiceController. setUp empties the store,
 * starts a StationServer, clears the service's static metadata fields and stores FEED_STREAM as
 * the one StreamingPlayer row. start builds the service and waits for the app-wide player, command
 * sends later intents to that same instance, and the rest read the foreground notification or the
 * player's current item. Together they cover stream URL choice, wifi lock, metadata from the
 * stream, audio focus, headphone unplug, task removal and media session commands.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.wifi.WifiManager;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.station.StationServer;

import io.realm.Realm;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {

    /**
     * The URL setUp stores; a session-started play uses it exactly as stored.
     */
    static final String FEED_STREAM = "http://stream.station.example/manifest/aac-hlsc3.m3u8?source=TS-brandedApp";
    /** A stream the stand-in does not serve: no song comes, so the notification stays as the test sets it. */
    static final String SILENT_STREAM = "http://stream.station.example/offline/aac-hlsc3.m3u8?source=TS-brandedApp";
    /**
     * Entries are "artist - track" as the notification shows them; public so MainActivityTest can
     * check the same songs.
     */
    public static final List<String> CATALOG_SONGS = Arrays.asList("The Examples - Sample Song", "Placeholder Band - Test Pattern");

    private StationServer station;
    private BrandedApplication app;
    private ServiceController<StreamService> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        station = StationServer.start();
        app = BrandedApplication.getContext();
        // These fields are static and outlive any one service instance, so earlier tests' song or
        // ad data is cleared first.
        StreamService.artistName = "";
        StreamService.trackName = "";
        StreamService.companionAdURL = "";
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.createObject(StreamingPlayer.class).setHlsUrl(FEED_STREAM);
        realm.commitTransaction();
        realm.close();
    }

    @After
    public void tearDown() {
        if (app.getmPlayer() != null) {
            app.getmPlayer().release();
        }
        station.stop();
    }

    static String playing() {
        return BrandedApplication.getContext().getmPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    static Notification notification(StreamService service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    public static String text(StreamService service) {
        // String.valueOf turns a missing text into "null" rather than throwing, so waitFor can
        // keep polling until text appears.
        return String.valueOf(notification(service).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static int actionIcon(StreamService service) {
        return notification(service).actions[0].getIcon().getResId();
    }

    private StreamService start(String action) throws InterruptedException {
        // The controller is kept so command() reaches this same instance with a later startId.
        controller = Robolectric.buildService(StreamService.class, new Intent(action)).create().startCommand(0, 1);
        TestSupport.waitFor(() -> app.getmPlayer() != null);
        return controller.get();
    }

    private void command(String action) throws InterruptedException {
        controller.withIntent(new Intent(action)).startCommand(0, 2);
        // A command may post its work to the main looper, which runs for 100 ms before the test
        // looks.
        TestSupport.idle(100);
    }

    private Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    private void storeStream(String url) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // setUp stored exactly one StreamingPlayer row, which first() changes in place.
        realm.where(StreamingPlayer.class).findAll().first().setHlsUrl(url);
        realm.commitTransaction();
        realm.close();
    }

    @Test
    public void playStartsTheStoredStreamWithTheOnAirNotification() throws Exception {
        storeStream(SILENT_STREAM);
        StreamService service = start(StreamService.ACTION_PLAYER_PLAY);
        ExoPlayer player = app.getmPlayer();
        // Outside car mode and with ads shown, the stored URL is played unchanged and starts at
        // once.
        assertEquals(SILENT_STREAM, playing());
        assertEquals(true, player.getPlayWhenReady());

        // The On Air text arrives after the notification is first posted, so it is awaited.
        TestSupport.waitFor(() -> text(service).startsWith("On Air: "));
        assertEquals("On Air: Morning Show with Dee & Jay", text(service));
        assertEquals(R.drawable.notification_pause, actionIcon(service));

        command(StreamService.ACTION_PLAYER_PLAY);
        // A second PLAY reuses the running player instead of building a new one.
        assertSame(player, app.getmPlayer());
    }

    @Test
    public void streamUrlIsRewrittenForCarModeAndAdFreeAndOverriddenByAnExternalUrl() throws Exception {
        ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        // Trace with car mode on and ads hidden: the manifest aac-hlsc3 becomes adfreeaac-hlsc3,
        // and the source parameter gains the -AndroidAuto suffix.
        app.setAdsHidden(true);
        StreamService service = start(StreamService.ACTION_PLAYER_PLAY);
        assertEquals("http://stream.station.example/manifest/adfreeaac-hlsc3.m3u8?source=TS-brandedApp-AndroidAuto", playing());
        // Playing holds a WifiLock kept in the service's wifiLock field.
        WifiManager.WifiLock firstLock = service.wifiLock;
        assertTrue(firstLock.isHeld());

        String external = "http://stream.station.example/manifest/christmasaac-hlsc3.m3u8?source=TS-brandedApp";
        // The external URL is played as given, without the car-mode or ad-free rewrite. Playing
        // again releases the first lock and holds a new one.
        app.setExternalStreamURL(external);
        command(StreamService.ACTION_PLAYER_PLAY);
        assertEquals(external, playing());
        assertFalse(firstLock.isHeld());
        assertTrue(service.wifiLock.isHeld());
    }

    private List<Intent> metaBroadcasts() {
        // Only metadata broadcasts are kept from everything the app sent.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> StreamService.BROADCAST_PLAYER_META.equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void theStreamsOwnMetadataNamesTheSongFetchesAlbumArtAndMarksBreaks() throws Exception {
        StreamService service = start(StreamService.ACTION_PLAYER_PLAY);

        TestSupport.waitFor(() -> CATALOG_SONGS.contains(text(service)));
        String song = text(service);
        // Some metadata broadcast's artist and track, joined by " - ", must equal the song shown
        // in the notification.
        assertTrue(metaBroadcasts().stream().anyMatch(meta -> song.equals(meta.getStringExtra("artistName") + " - " + meta.getStringExtra("trackName"))));
        // the album art the search found on the station stand-in becomes the large icon
        TestSupport.waitFor(() -> notification(service).getLargeIcon().getBitmap().getPixel(0, 0) == Color.rgb(0x8E, 0x24, 0xAA));

        // A commercial break changes only the notification text; playback stays in STATE_READY.
        TestSupport.waitFor(() -> text(service).equals("Commercial Break"));
        assertEquals(Player.STATE_READY, app.getmPlayer().getPlaybackState());
    }

    @Test
    public void stopFocusHeadphonesAndTaskRemoval() throws Exception {
        storeStream(SILENT_STREAM);
        StreamService service = start(StreamService.ACTION_PLAYER_PLAY);
        ExoPlayer player = app.getmPlayer();

        // A duckable loss lowers the volume to 0.05 and a gain restores 1.0, while a full loss
        // asks for ACTION_PLAYER_STOP through a service start rather than stopping in place.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.05f, player.getVolume(), 0.001f);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, player.getVolume(), 0.001f);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(StreamService.ACTION_PLAYER_STOP, nextStartedService().getAction());

        // The headphone-unplug broadcast reaches the service's receiver once the looper runs, and
        // it too asks for a stop.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        TestSupport.idle(100);
        assertEquals(StreamService.ACTION_PLAYER_STOP, nextStartedService().getAction());

        // STOP releases the player and switches the button to play, yet the notification stays
        // posted under NOTIFICATION_ID until task removal cancels it.
        command(StreamService.ACTION_PLAYER_STOP);
        assertNull(app.getmPlayer());
        assertEquals(R.drawable.notification_play, actionIcon(service));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(StreamService.NOTIFICATION_ID));
        service.onTaskRemoved(null);
        assertNull(shadowOf(notifications).getNotification(StreamService.NOTIFICATION_ID));
    }

    /** What the session's binder does when a controller such as Android Auto sends a command. */
    private static void sendToSession(StreamService service, String command) throws Exception {
        // The MediaSession dispatch method is found by name with a RemoteUserInfo parameter and
        // made accessible, so it can be called as a remote controller's command would be.
        Method dispatch = MediaSession.class.getDeclaredMethod(command, MediaSessionManager.RemoteUserInfo.class);
        dispatch.setAccessible(true);
        dispatch.invoke(service.mSession.getMediaSession(), new MediaSessionManager.RemoteUserInfo("com.android.car", 1, 1000));
    }

    @Test
    public void mediaSessionPlayAndStopReachTheService() throws Exception {
        // The service is only created with no start command, so playback can start only through
        // the session.
        StreamService service = Robolectric.buildService(StreamService.class).create().get();

        sendToSession(service, "dispatchPlay");
        TestSupport.waitFor(() -> app.getmPlayer() != null);
        assertEquals(FEED_STREAM, playing());
        // After dispatchPlay the session reports PLAYING, and after dispatchStop it reports
        // STOPPED once the player is gone.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.mSession.getController().getPlaybackState().getState());

        sendToSession(service, "dispatchStop");
        TestSupport.waitFor(() -> app.getmPlayer() == null);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, service.mSession.getController().getPlaybackState().getState());
    }
}
