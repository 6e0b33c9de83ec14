/*
 * Bridges GCM broadcasts to NotificationReceiver. A push whose "origin" extra is "helpshift"
 * becomes a DISPLAY_NOTIFICATION broadcast with fixed text and source "helpshift". An ordinary GCM
 * message is forwarded with its "message" extra and source "gpns", and any other message type is
 * ignored.
 */
package com.nordanix.plugins.anotificationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GpnsNotificationReceiver extends BroadcastReceiver {

    private static void log(String msg) {
        ANotificationManager.log("ateam.anotificationmanager.GpnsNotificationReceiver", msg);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log ("GpnsNotificationReceiver");
        if (intent == null) {
            return;
        }
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        String gcmMessage = intent.getStringExtra("message");
        // The origin check comes first, so a helpshift push is shown with the fixed text whatever
        // its message type or payload.
        if (intent.getExtras().getString("origin") != null && intent.getExtras().getString("origin").equals("helpshift")){
            log(intent.getExtras().getString("origin"));
            // The url extra is an empty string here rather than absent.
            Intent i = new Intent(context, NotificationReceiver.class).setAction("com.nordanix.intent.action.DISPLAY_NOTIFICATION")
                    .putExtra("message","Our customer care team has responded to your ticket!").putExtra("source", "helpshift").putExtra("url", "").putExtra("channel", ANotificationManager.defaultChannel);
            context.sendBroadcast(i);
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            // With no action, as NotificationReceiver drops empty, wallet and server-check pushes
            // there before it displays the rest.
            Intent i = new Intent(context, NotificationReceiver.class)
                    .putExtra("message", gcmMessage).putExtra("source", "gpns").putExtra("channel", ANotificationManager.defaultChannel);
            context.sendBroadcast(i);
        }
    }
}
