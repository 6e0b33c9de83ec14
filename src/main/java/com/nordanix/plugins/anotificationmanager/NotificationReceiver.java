/*
 * Handles every alarm and push for the notification manager. Each call reads the "anm" preferences
 * and returns at once when "ENABLED" is false. Otherwise it routes by action: scheduling a single
 * feed line, rebuilding alarms from the "LOG" entries after boot, displaying a notification, or
 * fetching the server feed. An intent without an action is a forwarded push, shown unless its
 * message is filtered out.
 */
package com.nordanix.plugins.anotificationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.List;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Set at the start of each onReceive. processIntentActions and scheduleAllAlarms read it, so
     * they must run only after that.
     */
    private SharedPreferences mSprefs;

    private static void log(String msg, Exception e) {
        ANotificationManager.log("ateam.anotificationmanager.NotificationReceiver", msg, e);
    }

    /**
     * Reads only "url", "source", "message" and "time". The channel is always the default one, a
     * missing time means now, and a missing source becomes "game".
     */
    private static void displayNotification(Bundle bundle, Context context){
        String uri = bundle.getString("url");
        String source = bundle.getString("source");
        String message = bundle.getString("message");
        String channel = ANotificationManager.defaultChannel;
        long time = bundle.getLong("time", System.currentTimeMillis());
        if(source == null){
            source = "game";
        }

        // clear previously shown notifications before showing the new one
        try {
            // A failure to cancel is ignored, so the new notification is still shown.
            NotificationManagerCompat.from(context).cancelAll();
        } catch ( Exception e )  {
        }

        ANotificationManager.displayNotification(context, time, message, uri, channel, source);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        mSprefs = context.getSharedPreferences("anm", Context.MODE_PRIVATE);
        if (!mSprefs.getBoolean ("ENABLED", true)) {
            return;
        }

        // The DEBUG flag is passed on to choose the server feed URL and the server check interval.
        boolean debug = mSprefs.getBoolean ("DEBUG", false);

        if (intent.getAction() != null) {
            try {
                processIntentActions (context, intent, debug);
            } catch (PackageManager.NameNotFoundException e) {
                log ("Packagename want not found.", e);
            } catch (ParseException e) {
                log ("Error while parsing notification file.", e);
            }
        // Display push notification
        } else {
            // Don't display these push notifications
            String msg = intent.getStringExtra("message");
            // TextUtils.isEmpty also covers a missing message, so a push with no text never
            // reaches displayNotification.
            if (TextUtils.isEmpty(msg) ||
                    msg.startsWith("gwallet") ||
                    msg.equals("servercheck") ||
                    msg.equals("s3check")) {
                return;
            }

            displayNotification(intent.getExtras(), context);
        }
    }

    private void processIntentActions (Context context, Intent intent, boolean debug)
    throws PackageManager.NameNotFoundException, ParseException {
        if (TextUtils.equals(intent.getAction(), "com.nordanix.intent.action.SCHEDULE_NOTIFICATION")) {
            String source = intent.getStringExtra("source");
            
            // clear any scheduled notifications that may be of the same source
            ANotificationManager.clearScheduledNotifications (source);

            // The "message" extra is a raw feed line in the same pipe format as the server file.
            // If it fails to parse, scheduleNotification only logs.
            GluNotification gluNotification = new GluNotification (intent.getStringExtra("message"), source);

            gluNotification.scheduleNotification (context);

        // Reboot
        } else if (TextUtils.equals(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            // AlarmManager alarms do not survive a reboot, so they are rebuilt here from the log.
            scheduleAllAlarms(context, debug);

        // Display a message from the local notification manager
        } else if (TextUtils.equals(intent.getAction(), "com.nordanix.intent.action.DISPLAY_NOTIFICATION")) {
            displayNotification(intent.getExtras(), context);

        // Hourly check for the server's notification file
        } else if (TextUtils.equals(intent.getAction(), "com.nordanix.intent.action.S3_CHECK")) {
            // The version code goes into the URL as a plain number, without the "v" prefix
            // GluNotification adds for filtering.
            String versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            checkServerNotifications(context, ANotificationManager.getNotificationFileURL(context.getPackageName(),
                    mSprefs.getString(ANotificationManager.SHAREDPREF_KEY_BUILD_TYPE, null), versionCode, ANotificationManager.isDebugMode(debug)));
        }

    }

    /**
     * Off the main thread: the file's entries replace the scheduled server notifications.
     */
    void checkServerNotifications(final Context context, final String url) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The feed is fetched and parsed before the old server notifications are
                    // cleared, so a failed download leaves the previous ones scheduled. An
                    // exception while scheduling stops the remaining entries.
                    List<GluNotification> notifications = GluNotification.parse(url, ANotificationManager.NOTIFICATION_SOURCE_S3);
                    ANotificationManager.clearScheduledNotifications(context, ANotificationManager.NOTIFICATION_SOURCE_S3);
                    for (GluNotification notification : notifications) {
                        notification.scheduleNotification(context);
                    }
                } catch (Exception e) {
                    log("Failed to check server notifications from " + url, e);
                }
            }
        }.start();
    }
    
    private void scheduleAllAlarms(Context context, boolean debug) {
        // reschedule whatever is in the log file
        String log = mSprefs.getString ("LOG", null);

        NotificationScheduler scheduler = new NotificationScheduler (context);

        if (null != log) {
            // Each entry is "time|message|uri|source" as GluNotification writes it. The message
            // ends at the second pipe, the uri at the third, and the source takes the rest.
            // "1|Hi|null|s3" gives time 1, message "Hi", the uri text "null" and source "s3". A
            // source of "true" or "false" becomes "s3" or "game". An entry with a missing or
            // non-numeric time throws and ends the loop.
            String[ ] aLog = log.split (ANotificationManager.LOG_ENTRY_SEPARATOR);
            for (int i = 0; i < aLog.length; i++) {
                int firstpipe = aLog[i].indexOf ("|");
                int secondpipe = aLog[i].indexOf ("|", firstpipe + 1);
                int thirdpipe = aLog[i].indexOf ("|", secondpipe + 1);
                long time = Long.parseLong (aLog[i].substring (0, firstpipe));
                String source = aLog[i].substring (thirdpipe + 1);
                if (source.equals("true")) {
                    source = "s3";
                } else if (source.equals("false")) {
                    source = "game";
                }

                scheduler.scheduleNotification (time, aLog[i].substring (firstpipe + 1, secondpipe), aLog[i].substring (secondpipe + 1, thirdpipe), ANotificationManager.defaultChannel, source);
            }
        }
        
        // Schedule regular server checks
        scheduler.scheduleServerChecks (ANotificationManager.isDebugMode (debug));
    }
}
