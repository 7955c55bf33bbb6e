/*
 * Maps the lock-screen player broadcasts to StreamService commands: BROADCAST_PLAYER_STOP sends
 * ACTION_PLAYER_STOP and BROADCAST_PLAYER_PLAY sends ACTION_PLAYER_PLAY. Each is then logged as a
 * "pause" or "play" streaming player event with "lock screen" as the source, and other actions are
 * ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (context == null || intent == null) {

            return;
        }

        if (intent.getAction().equals("com.quarotor.wblk937.BROADCAST_PLAYER_STOP")) {

            Intent i = new Intent(context, StreamService.class);
            i.setAction("com.quarotor.wblk937.ACTION_PLAYER_STOP");

            // On Android 8 and later a service started this way must call startForeground within a
            // few seconds, or the system stops it with an error.
            ContextCompat.startForegroundService(context, i);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        } else if (intent.getAction().equals("com.quarotor.wblk937.BROADCAST_PLAYER_PLAY")) {

            Intent i = new Intent(context, StreamService.class);
            i.setAction("com.quarotor.wblk937.ACTION_PLAYER_PLAY");

            ContextCompat.startForegroundService(context, i);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
