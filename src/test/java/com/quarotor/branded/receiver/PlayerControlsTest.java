/*
 * Checks the notification player buttons and PodcastService. NotificationPlayerBroadcastReceiver
 * and NotificationPodcastPlayerBroadcastReceiver turn the BROADCAST_PLAYER_STOP and
 * BROADCAST_PLAYER_PLAY actions into ACTION_PLAYER_STOP and ACTION_PLAYER_PLAY service starts and
 * log analytics; the podcast receiver acts only once a podcast is selected on BrandedApplication.
 * Robolectric only records started services, so tests build the services themselves. Both services
 * share the app-wide player, which tearDown releases, and starting the live stream first stops a
 * playing podcast.
 */
package com.quarotor.branded.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.google.android.exoplayer2.Player;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;
import com.quarotor.branded.station.StationServer;

import io.realm.Realm;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowFirebaseAnalytics.class)
public class PlayerControlsTest {

    /**
     * The episode the tests select; its media loads to STATE_READY when played.
     */
    private static final String EPISODE = "http://www.station.example/podcasts/episode-12.mp3";

    private StationServer station;
    private BrandedApplication app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        station = StationServer.start();
        app = BrandedApplication.getContext();
    }

    @After
    public void tearDown() {
        if (app.getmPlayer() != null) {
            app.getmPlayer().release();
        }
        station.stop();
    }

    private Intent nextStartedService() {
        // Returns null once no recorded service start is left, which is how the podcast test shows
        // that nothing was started.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void liveNotificationButtonSendsStopAndPlayToTheStream() {
        NotificationPlayerBroadcastReceiver receiver = new NotificationPlayerBroadcastReceiver();

        // STOP from the live notification becomes ACTION_PLAYER_STOP for StreamService, and PLAY
        // becomes ACTION_PLAYER_PLAY.
        receiver.onReceive(app, new Intent(StreamService.BROADCAST_PLAYER_STOP));
        Intent stop = nextStartedService();
        assertEquals(StreamService.class.getName(), stop.getComponent().getClassName());
        assertEquals(StreamService.ACTION_PLAYER_STOP, stop.getAction());

        receiver.onReceive(app, new Intent(StreamService.BROADCAST_PLAYER_PLAY));
        assertEquals(StreamService.ACTION_PLAYER_PLAY, nextStartedService().getAction());
        // Each press logs streaming_player: the stop with action "pause", and the play with source
        // "lock screen".
        assertEquals(Arrays.asList("streaming_player", "streaming_player"), TestSupport.events);
        assertEquals("pause", TestSupport.eventParams.get(0).getString("action"));
        assertEquals("lock screen", TestSupport.eventParams.get(1).getString("source"));
    }

    @Test
    public void podcastNotificationButtonActsOnlyWithAPodcastSelected() {
        NotificationPodcastPlayerBroadcastReceiver receiver = new NotificationPodcastPlayerBroadcastReceiver();
        receiver.onReceive(app, new Intent(StreamService.BROADCAST_PLAYER_STOP));
        // With no podcast selected, the podcast receiver starts no service and logs no event.
        assertNull(nextStartedService());
        assertTrue(TestSupport.events.isEmpty());

        app.setSelectedPodcast(new Podcast("Episode 12", EPISODE));
        receiver.onReceive(app, new Intent(StreamService.BROADCAST_PLAYER_STOP));
        Intent stop = nextStartedService();
        assertEquals(PodcastService.class.getName(), stop.getComponent().getClassName());
        assertEquals(StreamService.ACTION_PLAYER_STOP, stop.getAction());
        receiver.onReceive(app, new Intent(StreamService.BROADCAST_PLAYER_PLAY));
        assertEquals(StreamService.ACTION_PLAYER_PLAY, nextStartedService().getAction());
        // Each press logs two events, "podcast" and then audio_pause or audio_playback; index 3 is
        // the playback event, which carries the episode title.
        assertEquals(Arrays.asList("podcast", "audio_pause", "podcast", "audio_playback"), TestSupport.events);
        assertEquals("Episode 12", TestSupport.eventParams.get(3).getString("podcast"));
    }

    private static Intent buttonIntent(Notification notification) {
        // The first notification action's PendingIntent is what the play or pause button sends.
        return shadowOf(notification.actions[0].actionIntent).getSavedIntent();
    }

    @Test
    public void podcastServicePlaysAndStopsTheSelectedPodcast() throws Exception {
        app.setSelectedPodcast(new Podcast("Episode 12", EPISODE));
        PodcastService service = Robolectric.buildService(PodcastService.class,
                new Intent(StreamService.ACTION_PLAYER_PLAY)).create().startCommand(0, 1).get();

        // The first ACTION_PLAYER_PLAY loads the selected episode's URL into the app-wide player.
        assertEquals(EPISODE, app.getmPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        // the episode the stand-in serves loads and plays
        TestSupport.waitFor(() -> app.getmPlayer().getPlaybackState() == Player.STATE_READY);
        assertTrue(app.getmPlayer().isPlaying() && app.getmPlayer().getPlayerError() == null);
        // The app's flags and current player type follow the podcast service while it plays.
        assertTrue(app.isPlaying() && app.isPodcastPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCAST, app.getCurrentPlayer());
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Episode 12", playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // While playing, the button shows pause and sends STOP to the podcast receiver; after the
        // stop it shows play and sends PLAY, so one button toggles.
        assertEquals(R.drawable.notification_pause, playing.actions[0].getIcon().getResId());
        assertEquals(NotificationPodcastPlayerBroadcastReceiver.class.getName(), buttonIntent(playing).getComponent().getClassName());
        assertEquals(StreamService.BROADCAST_PLAYER_STOP, buttonIntent(playing).getAction());

        // The stop goes to the same service instance; the app's player reference is cleared and
        // the notification stays in the foreground.
        service.onStartCommand(new Intent(StreamService.ACTION_PLAYER_STOP), 0, 2);
        assertNull(app.getmPlayer());
        assertFalse(app.isPodcastPlaying());
        Notification stopped = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.notification_play, stopped.actions[0].getIcon().getResId());
        assertEquals(StreamService.BROADCAST_PLAYER_PLAY, buttonIntent(stopped).getAction());
    }

    @Test
    public void liveStreamStopsAPlayingPodcastFirst() throws Exception {
        // A stored stream URL gives StreamService something to play once the podcast is stopped.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.createObject(StreamingPlayer.class).setHlsUrl("http://stream.station.example/manifest/aac-hlsc3.m3u8?source=TS-brandedApp");
        realm.commitTransaction();
        realm.close();
        app.setSelectedPodcast(new Podcast("Episode 12", EPISODE));
        Robolectric.buildService(PodcastService.class, new Intent(StreamService.ACTION_PLAYER_PLAY)).create().startCommand(0, 1);
        // An external URL is set alongside the playing podcast; starting the live stream clears it
        // again.
        app.setExternalStreamURL(EPISODE);

        // Starting the stream while the podcast plays first sends ACTION_PLAYER_STOP to
        // PodcastService and logs audio_pause.
        Robolectric.buildService(StreamService.class, new Intent(StreamService.ACTION_PLAYER_PLAY)).create().startCommand(0, 1);
        Intent stopPodcast = nextStartedService();
        assertEquals(PodcastService.class.getName(), stopPodcast.getComponent().getClassName());
        assertEquals(StreamService.ACTION_PLAYER_STOP, stopPodcast.getAction());
        assertNull(app.getExternalStreamURL());
        assertEquals("audio_pause", TestSupport.events.get(0));

        // The switch is awaited: the podcast flag clears and the player's item becomes the stored
        // aac-hlsc3 stream, after which the current player is LISTENLIVE.
        TestSupport.waitFor(() -> !app.isPodcastPlaying() && app.getmPlayer() != null
                && app.getmPlayer().getCurrentMediaItem().localConfiguration.uri.toString().contains("aac-hlsc3"));
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app.getCurrentPlayer());
    }
}
