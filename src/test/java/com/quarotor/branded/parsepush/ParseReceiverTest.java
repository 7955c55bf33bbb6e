/*
 * Drives ParseReceiver by calling onReceive directly with the intent Parse broadcasts, its JSON
 * payload in the com.parse.Data extra. RECEIVE intents post a push notification plus a group
 * summary, read back through Robolectric's notification manager shadow; OPEN intents log analytics
 * and start MainActivity with the payload. A chat link arriving while the chat screen is open is
 * turned into a broadcast. One test follows a tapped notification through NotificationActivity to
 * MainActivity and the link it opens, and another captures requested sounds through a builder
 * shadow.
 */
package com.quarotor.branded.parsepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.station.StationServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowFirebaseAnalytics.class)
public class ParseReceiverTest {

    /**
     * Push payloads with a media-url fetch their picture from this server; a path it lacks gives
     * the text-only case.
     */
    private StationServer station;
    private BrandedApplication app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        station = StationServer.start();
        app = BrandedApplication.getContext();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    /** The broadcast Parse sends for a push. */
    private void push(String action, String data) {
        // Each push uses a new receiver, with the payload under the com.parse.Data key.
        new ParseReceiver().onReceive(app, new Intent(action).putExtra("com.parse.Data", data));
    }

    private List<Notification> posted() {
        return shadowOf(notifications).getAllNotifications();
    }

    /** The push's own notification; the group summary is the other one. */
    private Notification pushNotification() {
        // Each shown push yields exactly two posted notifications, its own and the summary under
        // ParseReceiver.NOTIFICATION_ID; any other count fails here.
        assertEquals(2, posted().size());
        Notification summary = shadowOf(notifications).getNotification(ParseReceiver.NOTIFICATION_ID);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // The summary is recognised by its id and FLAG_GROUP_SUMMARY, and the push's own
        // notification is whichever of the two is not it.
        return posted().get(0) == summary ? posted().get(1) : posted().get(0);
    }

    @Test
    public void receivedPushPostsANotificationWithItsGroupSummary() throws Exception {
        push("com.parse.push.intent.RECEIVE", "{\"alert\":\"Tickets on sale now\"}");
        Notification notification = pushNotification();
        // With no title in the payload, the title is "Station Radio", and the alert becomes both
        // the text and the big text.
        assertEquals("Station Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tickets on sale now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Tickets on sale now", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(ParseReceiver.NOTIFICATION_GROUP_KEY, notification.getGroup());

        // Clearing the posted notifications lets the next push's count start from zero.
        notifications.cancelAll();
        push("com.parse.push.intent.RECEIVE", "{\"title\":\"Concert\",\"alert\":\"Doors at 7\","
                + "\"media-url\":\"http://www.station.example/images/tile-red.png\"}");
        // A picture push posts only after its image fetch finishes, so the count is awaited,
        // unlike the plain push above, which was checked at once.
        TestSupport.waitFor(() -> posted().size() == 2);
        notification = pushNotification();
        assertEquals("Concert", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));

        // a picture that can't be had leaves the text notification
        notifications.cancelAll();
        push("com.parse.push.intent.RECEIVE", "{\"alert\":\"Doors at 8\",\"media-url\":\"http://www.station.example/images/gone.png\"}");
        TestSupport.waitFor(() -> posted().size() == 2);
        // A failed image fetch still posts the push, with the big-text style instead of a big
        // picture.
        assertEquals(Notification.BigTextStyle.class.getName(), pushNotification().extras.getString(Notification.EXTRA_TEMPLATE));

        notifications.cancelAll();
        push("com.parse.push.intent.RECEIVE", "{\"title\":\"No alert\"}");
        // A payload with no alert posts nothing, neither the notification nor the summary.
        assertTrue(posted().isEmpty());
    }

    /**
     * From Android 8 a notification's sound comes from its channel, and NotificationCompat drops
     * the builder's sound and defaults: what the rules ask for is recorded here instead.
     */
    @Implements(NotificationCompat.Builder.class)
    public static class ShadowNotificationBuilder {
        /**
         * Static, so every builder the receiver creates records into the same list that the test
         * reads.
         */
        static final List<String> sounds = new ArrayList<>();
        /**
         * The real builder under the shadow is returned from each call so the receiver's call
         * chain keeps working.
         */
        @RealObject
        NotificationCompat.Builder builder;

        @Implementation
        protected NotificationCompat.Builder setSound(Uri sound) {
            // The requested sound URI is recorded as a string instead of being applied.
            sounds.add(sound.toString());
            return builder;
        }

        @Implementation
        protected NotificationCompat.Builder setDefaults(int defaults) {
            // Only DEFAULT_ALL and DEFAULT_VIBRATE get names; any other flag value is recorded as
            // "?" and so breaks the expected list.
            sounds.add(defaults == Notification.DEFAULT_ALL ? "default" : defaults == Notification.DEFAULT_VIBRATE ? "vibrate" : "?");
            return builder;
        }
    }

    @Test
    @Config(shadows = ShadowNotificationBuilder.class)
    public void soundRules() {
        List<String> sounds = ShadowNotificationBuilder.sounds;
        // The URI form of the bundled raw push sound, which a push-sound.wav request should map
        // to.
        String pushSound = "android.resource://" + app.getPackageName() + "/" + R.raw.push_sound;
        // each push sets its sound on the summary and on its own notification
        push("com.parse.push.intent.RECEIVE", "{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}");
        push("com.parse.push.intent.RECEIVE", "{\"alert\":\"a\",\"sound\":\"default\"}");
        push("com.parse.push.intent.RECEIVE", "{\"alert\":\"a\"}");
        // commit writes the PushSounds preference at once, so the push right after it already sees
        // sounds turned off.
        app.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit().putBoolean("PushSounds", false).commit();
        push("com.parse.push.intent.RECEIVE", "{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}");
        // Trace, two entries per push for summary and own notification: push-sound.wav gives the
        // raw URI twice, "default" gives default twice, no sound gives vibrate twice, and with
        // PushSounds off even push-sound.wav gives vibrate twice.
        assertEquals(Arrays.asList(pushSound, pushSound, "default", "default", "vibrate", "vibrate", "vibrate", "vibrate"), sounds);
    }

    @Test
    public void chatPushWhileOnTheChatScreenIsBroadcastInstead() {
        // With the chat screen marked open, a chat link push is not shown as a notification.
        app.setOnChatScreen(true);
        push("com.parse.push.intent.RECEIVE", "{\"alert\":\"New message\",\"url\":\"app://chat/Morning%20Show\"}");
        assertTrue(posted().isEmpty());
        // The show name comes from the chat link's path, percent-decoded: "Morning%20Show" becomes
        // "Morning Show".
        Intent message = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> ParseReceiver.ACTION_RESP_MESSAGE.equals(i.getAction())).findFirst().get();
        assertEquals("Morning Show", message.getStringExtra("deepLinkShowName"));
    }

    @Test
    public void openedPushIsLoggedAndOpensTheApp() {
        // The alert is longer than 97 characters, so the logged message parameter must be cut to
        // its first 97.
        String alert = "Join the chat with the morning show, where today's guests take your questions about the new album, the tour and more";
        String data = "{\"alert\":\"" + alert + "\",\"url\":\"app://chat/Morning%20Show\",\"pushStatusId\":\"p1\"}";
        push("com.parse.push.intent.OPEN", data);
        // A tapped push logs push_notification_tap first, then live_chat because its link is a
        // chat link.
        assertEquals(Arrays.asList("push_notification_tap", "live_chat"), TestSupport.events);
        assertEquals("p1", TestSupport.eventParams.get(0).getString("alert_id"));
        assertEquals(alert.substring(0, 97), TestSupport.eventParams.get(0).getString("message"));
        assertEquals("app://chat/Morning%20Show", TestSupport.eventParams.get(0).getString("url"));

        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity gets the payload string unchanged, to act on its link itself.
        assertEquals(data, main.getStringExtra("com.parse.Data"));
        // this program holds no chat screen: the app:// link opens nothing
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertNull(shadowOf(mainActivity).getNextStartedActivity());
    }

    @Test
    public void tappedNotificationOpensThePushLinkThroughMainActivity() {
        String data = "{\"alert\":\"Read more\",\"url\":\"http://www.station.example/news/a1/\"}";
        push("com.parse.push.intent.RECEIVE", data);
        // The notification's content intent targets NotificationActivity, not MainActivity.
        Intent tap = shadowOf(pushNotification().contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());

        NotificationActivity notificationActivity = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        // NotificationActivity forwards the payload to MainActivity and finishes during setup.
        assertTrue(notificationActivity.isFinishing());
        Intent main = shadowOf(notificationActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(data, main.getStringExtra("com.parse.Data"));

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // MainActivity reads the forwarded payload and opens its http link with ACTION_VIEW.
        Intent link = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.station.example/news/a1/", link.getDataString());
    }
}
