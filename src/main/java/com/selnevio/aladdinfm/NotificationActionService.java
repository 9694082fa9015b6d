package com.selnevio.aladdinfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification's play/pause action and hands it on to BackgroundService's receiver.
 */
public class NotificationActionService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Both the action "TRACKS_TRACKS" and the extra key "actionname" must match what
        // BackgroundService's receiver expects.
        context.sendBroadcast(new Intent("TRACKS_TRACKS").putExtra("actionname", intent.getAction()));

    }

}
