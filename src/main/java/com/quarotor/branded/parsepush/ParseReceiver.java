/*
 * Turns Parse push broadcasts into app behaviour, reading each payload from the JSON string in the
 * "com.parse.Data" extra. A tap logs Firebase Analytics events and opens MainActivity with the
 * push extras. A chat push that arrives while the chat screen is showing becomes an in-app
 * broadcast. Any other push with an alert becomes a system notification, built either at once or
 * after its picture loads asynchronously. generateNotification shares one group key between a
 * summary with a fixed id and a child with a random id, and picks the sound from the payload and a
 * stored preference.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {

    /**
     * Shared by the summary and every child notification so the system bundles them.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.wblk937.NOTIFICATION_GROUP";
    /**
     * Fixed id of the group summary, so each new push replaces the single summary; child ids fall
     * in 1000 to 9998 and so never clash with it.
     */
    public static final int NOTIFICATION_ID = 888888;

    /**
     * Action of the broadcast sent instead of a notification when a chat push arrives during the
     * chat screen.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";


    /**
     * Runs when the user taps a push; a tap whose intent lacks the Parse data string does nothing
     * at all.
     */
    @Override
    protected void onPushOpen(Context context, Intent intent) {

        //The Intent passed into the method will have a set of data stored. We can get this data out via the "com.parse.Data"
        if (intent == null || intent.getExtras() == null || intent.getStringExtra("com.parse.Data") == null) {

            return;
        }

        // Extract the data in a JSON format
        JSONObject json;
        try {

            json = new JSONObject(intent.getStringExtra("com.parse.Data"));
            // optString gives an empty string for a missing key, so an absent url or alert still
            // reaches the tap event below as an empty value.
            String url = json.optString("url");
            String message = json.optString("alert");
            String pushStatusId = json.optString("pushStatusId");

            if (url != null && message != null) {

                Bundle params = new Bundle();
                params.putString("message", Utility.truncate(message, 97));
                params.putString("url", Utility.truncate(url, 97));
                params.putString("source", "push_notification");

                // The alert_id parameter is left out entirely when the payload has no
                // pushStatusId.
                if (pushStatusId != null && !pushStatusId.isEmpty()) {

                    params.putString("alert_id", pushStatusId);
                }
                FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", params);

                // Chat deep links also count as a live-chat entry, with "message push" as the
                // origin.
                if (url.startsWith("app://chat")) {

                    Bundle chatParams = new Bundle();
                    chatParams.putString("action", "entry");
                    chatParams.putString("origin", "message push");

                    FirebaseAnalytics.getInstance(context).logEvent("live_chat", chatParams);
                }
            }

            System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");

            // All original extras, including the Parse data string, are handed to MainActivity.
            // NEW_TASK is required to start an activity from a receiver context, and CLEAR_TOP
            // reuses an existing MainActivity by clearing anything stacked above it.
            Intent i = new Intent(context, MainActivity.class);
            if (intent.getExtras() != null) {
                i.putExtras(intent.getExtras());
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);

        } catch (JSONException e) {
            // A payload that is not valid JSON throws on the constructor, so neither the analytics
            // events nor MainActivity run.
            e.printStackTrace();
        }
    }

    /**
     * Either routes a chat push to the open chat screen as a broadcast or posts a notification,
     * and posts nothing when the payload has no alert.
     */
    @Override
    protected void onPushReceive(Context context, Intent intent) {

        //The Intent passed into the method will have a set of data stored. We can get this data out via the "com.parse.Data"
        if (intent == null || intent.getExtras() == null || intent.getStringExtra("com.parse.Data") == null) {
            return;
        }

        // Extract the data in a JSON format
        JSONObject json;
        try {
            json = new JSONObject(intent.getStringExtra("com.parse.Data"));
            System.out.println("PUSH RECEIVED");

            //Check to see if we are on the chat screen and if so, don't display a push
            BrandedApplication application = BrandedApplication.getContext();
            boolean isOnChatScreen = application.isOnChatScreen();

            String url = json.optString("url");
            if (url != null && url.startsWith("app://chat") && isOnChatScreen) {

                Intent deepLinkIntent = new Intent();
                deepLinkIntent.setAction(ACTION_RESP_MESSAGE);
                deepLinkIntent.addCategory(Intent.CATEGORY_DEFAULT);
                String[] deepLink = url.split("app://");
                if (deepLink.length > 1) {

                    String[] chatItems = deepLink[1].split("/");
                    if (chatItems.length > 1 && !chatItems[1].isEmpty()) {
                        try {

                            // URLDecoder also turns "+" into a space. UTF-8 is a charset every
                            // Java platform must support, so the catch below is not reached in
                            // practice.
                            deepLinkIntent.putExtra("deepLinkShowName", URLDecoder.decode(chatItems[1], "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                }
                // The broadcast goes out even when no show name could be extracted.
                context.sendBroadcast(deepLinkIntent);
            } else {

                // getString is called only after has(), so a missing title or alert becomes null;
                // a null title later falls back to the app name, and a null alert suppresses the
                // notification on every path below.
                String title = json.has("title") ? json.getString("title") : null;
                String message = json.has("alert") ? json.getString("alert") : null;
                boolean customSoundEnabled = json.has("sound");
                // customSoundEnabled means the payload names any sound at all;
                // defaultSoundFromFirebase is true unless that sound is exactly "push-sound.wav".
                boolean defaultSoundFromFirebase = !customSoundEnabled || !json.getString("sound").equals("push-sound.wav");

                if (json.has("media-url")) {

                    // Full-colour bitmaps, cached on disk so that a repeated media URL is not
                    // downloaded again.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .bitmapConfig(Bitmap.Config.ARGB_8888)
                            .cacheOnDisk(true)
                            .build();

                    String imageUrl = json.getString("media-url");

                    // Universal Image Loader must have been initialised with a configuration
                    // before loadImage is called, or the call throws.
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    // Loading is asynchronous, so the notification is posted from these callbacks.
                    // If the image fails, it is posted with the default logo.
                    imageLoader.loadImage(imageUrl, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            // A loaded picture is attached; a null bitmap falls through to the
                            // text-only branch, and a null alert posts nothing in either case.
                            if (loadedImage != null && message != null) {

                                generateNotification(context, intent, title, message, loadedImage, customSoundEnabled, defaultSoundFromFirebase);
                            } else if (message != null) {

                                //Use default logo if we couldn't load the image
                                generateNotification(context, intent, title, message, null, customSoundEnabled, defaultSoundFromFirebase);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Passing a null bitmap to the completion handler keeps the alert
                            // check and the fallback in one place.
                            onLoadingComplete(imageUri, view, null);
                        }
                    });
                } else if (message != null) {

                    // Without a media URL the text notification is posted immediately, with no
                    // network work.
                    generateNotification(context, intent, title, message, null, customSoundEnabled, defaultSoundFromFirebase);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a group summary and a child notification with the same title, text, style, tap action
     * and sound, then posts them under different ids.
     */
    private void generateNotification(Context context, Intent intent, String title, String message, Bitmap image, boolean customSoundEnabled, boolean defaultSoundFromFirebase) {
        Random notificationIdGenerator = new Random();

        // Set up an intent so that when the user taps the notification in their
        // notification bar, they're taken back to the notification view activity
        Intent i = new Intent(context, NotificationActivity.class);
        // The tapped notification opens NotificationActivity with every push extra; setPackage
        // keeps the intent inside this app.
        if (intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
        }
        i.setPackage(context.getPackageName());

        //Generate an integer between 999 and 9997
        int notificationId = notificationIdGenerator.nextInt(8999) + 999;

        PendingIntent pIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older releases get FLAG_UPDATE_CURRENT on its
        // own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pIntent = PendingIntent.getActivity(context, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(context, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String notificationTitle;
        if (title == null) {

            notificationTitle = context.getResources().getString(R.string.app_name);
        } else {
            notificationTitle = title;
        }

        //Groups only matter for android 7+
        NotificationCompat.Builder groupNotification = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(notificationTitle)
                .setContentText(message)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(pIntent)
                .setAutoCancel(true);

        // The child carries the same content as the summary but is not marked as the group
        // summary; both builders use the channel id "branded_notification_channel".
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(notificationTitle)
                .setContentText(message)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);

        // With a picture, BigPictureStyle shows it when expanded, and bigLargeIcon(null) hides the
        // large icon in that view. Otherwise BigTextStyle lets a long alert show in full.
        if (image != null) {

            groupNotification.setLargeIcon(image);
            groupNotification.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(null));

            notificationBuilder.setLargeIcon(image);
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(null));
        } else {

            groupNotification.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        //Push sounds are enabled unless the user turned them off
        SharedPreferences preferences = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        // Because contains() is checked first, the false default of getBoolean never applies;
        // sounds are off only when the stored value is false.
        boolean pushSoundsEnabled = !preferences.contains("PushSounds") || preferences.getBoolean("PushSounds", false);

        if (pushSoundsEnabled) {

            // Cases: "push-sound.wav" plays the bundled raw sound; any other named sound uses all
            // system defaults (sound, vibration, lights); no sound field gives vibration only.
            if (customSoundEnabled && !defaultSoundFromFirebase) {

                //Non-default sound uploaded to backbone
                groupNotification.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
                notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
            } else if (customSoundEnabled && defaultSoundFromFirebase) {

                //Default sound uploaded to backbone
                groupNotification.setDefaults(android.app.Notification.DEFAULT_ALL);
                notificationBuilder.setDefaults(android.app.Notification.DEFAULT_ALL);
            } else {

                //No sound uploaded to backbone
                groupNotification.setDefaults(android.app.Notification.DEFAULT_VIBRATE);
                notificationBuilder.setDefaults(android.app.Notification.DEFAULT_VIBRATE);
            }
        } else {

            // With push sounds switched off, every push only vibrates, whatever its sound field
            // says.
            groupNotification.setDefaults(android.app.Notification.DEFAULT_VIBRATE);
            notificationBuilder.setDefaults(android.app.Notification.DEFAULT_VIBRATE);
        }

        //Generate a unique id for each push. If we don't, we'll just have one push notification.
        notificationId = notificationIdGenerator.nextInt(8999) + 1000;

        // The summary is posted only on Android 7 (API 24) and later; older releases show just the
        // child below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            notificationManager.notify(NOTIFICATION_ID, groupNotification.build());
        }
        // The child id is drawn again here, 1000 to 9998, independently of the request code, so
        // each push normally gets its own entry.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

}
