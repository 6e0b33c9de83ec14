/*
 * Static facade for local notifications, and init must run first because most methods use the
 * stored application context and scheduler. Game notifications are scheduled through
 * NotificationScheduler and also appended to a ';'-separated log in the "anm" preferences, which
 * lets clearScheduledNotifications cancel them by epoch and source tag. When a scheduled
 * notification fires, displayNotification drops it if it is too old, suppressed in the foreground
 * or inside a 20 second window. Otherwise it posts it with an optional downloaded image and
 * removes its log entry. An ENABLED preference gates scheduling and server checks, and GCM
 * registration runs on background threads.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.nordanix.plugins.anotificationmanager.util.Common;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ANotificationManager
{
   private static final Logger sLog =
         LoggerFactory.getLogger("com.nordanix.plugins.anotificationmanager.ANotificationManager");

   /** Channel id of the first created channel, used as the default. **/
   public static String defaultChannel;

   /**
    * Source tags end each log entry, and clearScheduledNotifications matches on them by suffix.
    */
   public static final String NOTIFICATION_SOURCE_GAME = "game";
   public static final String NOTIFICATION_SOURCE_S3 = "s3";

   public static final String NOTIFICATIONS_ROOT_URL =
      "https://pushhost.example/PushNotifications2.0/";

   /**
    * A notification's image file is named after its epoch timeout plus this extension in the files
    * directory; doDisplayNotification loads it and deletes it after use.
    */
   public static final String NOTIFICATION_IMAGE_EXTENSION = ".image";

   public static final String SHAREDPREF_NAME = "anm";

   /**
    * Read with a default of true, so notifications count as enabled until setEnabled(false) stores
    * otherwise.
    */
   public static final String SHAREDPREF_KEY_ENABLED = "ENABLED";

   public static final String SHAREDPREF_KEY_DEBUG = "DEBUG";

   public static final String SHAREDPREF_KEY_BUILD_TYPE = "BUILD_TYPE";

   /**
    * Each entry is "epoch|message|uri|source;", for example "5000|Hi|null|game;", and a null uri
    * is concatenated as the text "null".
    */
   public static final String SHAREDPREF_KEY_LOG = "LOG";

   /**
    * Splits the log into its entries: a ';' ends one only where the next entry's epoch and '|'
    * follow, or at the end, so a message may hold a ';'.
    */
   static final String LOG_ENTRY_SEPARATOR = ";(?=\\d+\\||$)";

   /**
    * Stores the '|'-separated sources that displayNotification suppresses while the app is in the
    * foreground.
    */
   public static final String SHAREDPREF_KEY_SOURCES_IGNORE_IN_FOREGROUND = "sources-ignore-in-foreground";

   public interface Callbacks
   {
      void onRegisteredWithGcm(String token);
   }

   /**
    * Minimum gap in milliseconds between two posted notifications; anything arriving within it is
    * dropped, not delayed.
    */
   private static final long IGNORE_NOTIFICATION_TIMEOUT_MS = 20000L;

   private static Context sApplicationContext;
   private static Callbacks sCallbacks;
   private static boolean sDevelopmentBuild;
   private static NotificationScheduler sScheduler;
   /**
    * Set true by init and onResume and false by onPause, and consulted only together with the
    * foreground ignore list.
    */
   private static boolean sInForeground;
   /**
    * Monotonic millisecond time of the last posted notification, starting at 0 and advanced only
    * when a notification is actually shown.
    */
   private static long sLastNotificationTimestamp;
   private static String sPgsAppId;

   // logging

   public static void log(String tag, String message)
   {
      if (isLoggingEnabled())
         Log.d(tag, message);
   }

   public static void log(String tag, String message, Exception e)
   {
      if (isLoggingEnabled())
         Log.w(tag, message, e);
   }

   public static boolean isDebugMode(boolean developmentBuild)
   {
      // The marker file is checked on every call, so creating or removing it toggles logging
      // without a restart.
      return developmentBuild || new File(Environment.getExternalStorageDirectory(), ".gludebug").exists();
   }

   private static void log(String message)
   {
      log("ateam.anotificationmanager.ANotificationManager", message);
   }

   private static void log(String message, Exception e)
   {
      log("ateam.anotificationmanager.ANotificationManager", message, e);
   }

   private static boolean isLoggingEnabled()
   {
      return isDebugMode(sDevelopmentBuild);
   }

   public static void init(
         Context context,
         boolean developmentBuild,
         Map<String, String> properties,
         Callbacks callbacks
   )
   {
      sLog.trace("init({}, {}, {}, {})", context, developmentBuild, properties, callbacks);
      sLog.info("ANotificationManager Version: {}", "2.3.0");
      sLog.debug("ANDROID_ID: {}", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

      sCallbacks = callbacks;
      sDevelopmentBuild = developmentBuild;
      // The application context is stored rather than the one passed in, so the static field never
      // holds on to an Activity.
      sApplicationContext = context.getApplicationContext();
      sScheduler = new NotificationScheduler(context);
      sInForeground = true;
      sPgsAppId = Common.get(properties, "PLAYGAMES_APPID");
      // When the property is absent, only the source "gpns" is ignored in the foreground.
      String ignoreInForeground = Common.get(
            properties,
            "ANOTIFICATIONMANAGER_SOURCES_IGNORE_IN_FOREGROUND",
            Common.stringJoin('|', new String[] { "gpns" })
      );

      SharedPreferences.Editor editor = getSharedPreferences().edit();

      // DEBUG is removed rather than set to false, so a non-development init erases a flag left by
      // an earlier development run.
      if (sDevelopmentBuild)
         editor.putBoolean(SHAREDPREF_KEY_DEBUG, sDevelopmentBuild);
      else
         editor.remove(SHAREDPREF_KEY_DEBUG);

      editor.putString(SHAREDPREF_KEY_BUILD_TYPE, Common.get(properties, "BUILD_TYPE"));
      editor.putString(SHAREDPREF_KEY_SOURCES_IGNORE_IN_FOREGROUND, ignoreInForeground);
      editor.apply();

      // Every init clears the notifications currently shown.
      clearActiveNotifications();

      // Server checks follow the stored enabled flag, while legacy checks are cancelled on every
      // init.
      if (isEnabled())
         sScheduler.scheduleServerChecks(isLoggingEnabled());
      else
         sScheduler.cancelServerChecks();

      sScheduler.cancelLegacyChecks();
   }

   public static void registerWithGcm()
   {
      sLog.trace("registerWithGcm()");

      final String projectId = sPgsAppId;
      // Without a PLAYGAMES_APPID nothing is started and no token callback happens.
      if (! TextUtils.isEmpty(projectId))
      {
         new Thread()
         {
            @Override
            public void run()
            {
               GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(sApplicationContext);
               try
               {
                  // register blocks on the network, which is why it runs on its own thread; the
                  // token reaches sCallbacks on that same thread.
                  String gcmToken = gcm.register(projectId);
                  onRegisteredWithGcm(gcmToken);
               }
               catch (IOException e)
               {
                  log("Failed to register with GCM", e);
               }
            }
         }.start();
      }
   }

   public static void unregisterWithGcm()
   {
      sLog.trace("unregisterWithGcm()");

      final String projectId = sPgsAppId;
      if (! TextUtils.isEmpty(projectId))
      {
         new Thread()
         {
            @Override
            public void run()
            {
               GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(sApplicationContext);
               try
               {
                  gcm.unregister();
               }
               catch (IOException e)
               {
                  log("Failed to unregister with GCM", e);
               }
            }
         }.start();
      }
   }

   public static String getNotificationFileURL(
         String packageName,
         String buildType,
         String notificationId,
         Boolean debug
   )
   {
      // For example, package "com.a.b", build type "release", id "7" and debug true give the root
      // URL followed by "com.a.b-release/7-debug.txt". A null debug throws when it is unboxed.
      return NOTIFICATIONS_ROOT_URL + packageName +
            "-" + buildType + "/" + notificationId + (debug ? "-debug" : "") + ".txt";
   }

   public static SharedPreferences getSharedPreferences(Context context)
   {
      return context.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
   }

   public static String getAbsolutePathForFileName(Context context, String fileName)
   {
      // For example, file name "5000" gives "5000.image" under the app's internal files directory.
      return new File(context.getFilesDir().getAbsolutePath(), fileName + NOTIFICATION_IMAGE_EXTENSION).getAbsolutePath();
   }

   public static void scheduleNotificationSecFromNow(
         int delay,
         String message,
         String uri,
         String notificationChannel
   )
   {
      sLog.trace("scheduleNotificationSecFromNow({}, {}, {}, {})", delay, message, uri, notificationChannel);
      // The long literal makes the multiplication long, so large delays do not overflow int; a
      // delay of 60 gives now plus 60000 ms.
      long timeout = System.currentTimeMillis() + delay * 1000L;
      scheduleNotificationMillisFromEpoch(timeout, message, uri, notificationChannel);
   }

   public static void scheduleNotificationMillisFromEpoch(
         long epochTimeout,
         String message,
         String uri,
         String notificationChannel
   )
   {
      sLog.trace("scheduleNotificationMillisFromEpoch({}, {}, {} {})", epochTimeout, message, uri, notificationChannel);
      // When notifications are disabled, the call neither schedules anything nor writes a log
      // entry.
      if (isEnabled())
      {
         sScheduler.scheduleNotification(epochTimeout, message, uri, notificationChannel, NOTIFICATION_SOURCE_GAME);

         String log = getSharedPreferences().getString(SHAREDPREF_KEY_LOG, "");
         log += epochTimeout + "|" + message + "|" + uri + "|" + NOTIFICATION_SOURCE_GAME + ";";
         getSharedPreferences().edit().putString(SHAREDPREF_KEY_LOG, log).apply();
      }
   }

   public static void CreateChannel(String name, String id)
   {
      // Channels exist only from Android O on; older systems skip creation but still record the
      // default id.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         sLog.trace("CreateChannel({}, {})", name, id);
         NotificationManager notificationManager =
               (NotificationManager) sApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
         NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
         notificationManager.createNotificationChannel(channel);
      }

      // The first id created becomes the default and is kept until the field is cleared.
      if (defaultChannel == null || defaultChannel.isEmpty())
         defaultChannel = id;
   }

   public static void clearActiveNotifications()
   {
      sLog.trace("clearActiveNotifications()");

      try
      {
         NotificationManagerCompat.from(sApplicationContext).cancelAll();
      }
      catch (Exception e)
      {
         // Failures are logged and swallowed, so init continues even if cancelling fails.
         sLog.error("Failed to clear active notifications", e);
      }
   }

   public static void clearScheduledNotifications()
   {
      clearScheduledNotifications(NOTIFICATION_SOURCE_GAME);
   }

   public static void clearScheduledNotifications(String source)
   {
      clearScheduledNotifications(sApplicationContext, source);
   }

   /** Through the given context, for a receiver's process where init never ran. */
   static void clearScheduledNotifications(Context context, String source)
   {
      sLog.trace("clearScheduledNotifications({})", source);
      try
      {
         SharedPreferences prefs = getSharedPreferences(context);
         String log = prefs.getString(SHAREDPREF_KEY_LOG, null);
         if (log != null)
         {
            // When notifications are disabled, every logged entry is cancelled whatever its
            // source.
            boolean enabled = prefs.getBoolean(SHAREDPREF_KEY_ENABLED, true);
            NotificationScheduler scheduler = new NotificationScheduler(context);
            String newLog = "";
            String[] aLog = log.split(LOG_ENTRY_SEPARATOR);
            for (int i = 0; i < aLog.length; i++)
            {
               int firstPipe = aLog[i].indexOf("|");
               // The epoch before the first '|' is the key passed to cancelNotification. A
               // malformed entry throws, and the outer catch then skips the rewrite of the log.
               long eTime = Long.parseLong(aLog[i].substring(0, firstPipe));
               // endsWith compares against the trailing source tag, so "5000|Hi|null|game" with
               // source "game" is cancelled and dropped, while the same entry with source "s3" is
               // kept.
               if (enabled && ! aLog[i].endsWith(source))
                  newLog += aLog[i] + ";";
               else
                  scheduler.cancelNotification(eTime);
            }

            SharedPreferences.Editor editor = prefs.edit();
            // An empty result removes the key instead of storing an empty string.
            if (newLog.equals(""))
               editor.remove(SHAREDPREF_KEY_LOG);
            else
               editor.putString(SHAREDPREF_KEY_LOG, newLog);

            editor.apply();
         }
      }
      catch (Exception e)
      {
         sLog.error("Failed to clear scheduled notifications", e);
      }
   }

   public static boolean isEnabled()
   {
      return getSharedPreferences().getBoolean(SHAREDPREF_KEY_ENABLED, true);
   }

   public static void setEnabled(boolean enabled)
   {
      sLog.trace("setEnabled({})", enabled);
      // The XOR is true only when the value actually changes, so repeating setEnabled(true) does
      // not reschedule server checks.
      boolean changed = (isEnabled() ^ enabled);

      getSharedPreferences().edit().putBoolean(SHAREDPREF_KEY_ENABLED, enabled).apply();

      if (changed)
      {
         if (enabled)
            sScheduler.scheduleServerChecks(isLoggingEnabled());
         else
         {
            sScheduler.cancelServerChecks();
            // apply has already updated the in-memory value, so the call sees enabled as false and
            // cancels every logged entry, not only game ones.
            clearScheduledNotifications(NOTIFICATION_SOURCE_GAME);
         }
      }
   }

   private static SharedPreferences getSharedPreferences()
   {
      return sApplicationContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
   }

   /**
    * Works through the given context's preferences, but the foreground flag and the rate-limit
    * timestamp come from static fields of this process.
    */
   public static void displayNotification(
         final Context context,
         long timeout,
         String message,
         String targetURL,
         String channel,
         String source
   )
   {
      log("displayNotification(" + timeout + ", " + message + ", " + targetURL + ", " + source + ", " + channel + ")");
      SharedPreferences prefs = getSharedPreferences(context);

      String ignoreInForeground = prefs.getString(SHAREDPREF_KEY_SOURCES_IGNORE_IN_FOREGROUND, null);

      Collection<String> ignoreInForegroundCol;
      if (TextUtils.isEmpty(ignoreInForeground))
      {
         ignoreInForegroundCol = new ArrayList<String>();
      }
      else
      {
         // The stored list is split on '|'; a missing or empty preference ignores no source.
         ignoreInForegroundCol = Arrays.asList(ignoreInForeground.split("\\|"));
      }

      // 1000*60*60*12 is 43,200,000 ms, which fits in int. Only s3 notifications whose timeout is
      // more than 12 hours in the past are dropped.
      if (TextUtils.equals(source, NOTIFICATION_SOURCE_S3) && timeout < (System.currentTimeMillis() - 1000*60*60*12)) // 12 hours ago.
      {
         log("Skipping old server notification");
      }
      else if (ignoreInForegroundCol.contains(source) && sInForeground)
      {
         log(String.format("Ignoring '%s' notification, while app is in foreground", source));
      }
      else
      {
         // nanoTime gives a monotonic clock, so wall-clock changes do not affect the window. For
         // example, with the last post at 100000, a timestamp of 115000 is dropped and one of
         // 121000 is shown.
         long timestamp = System.nanoTime() / 1000000;
         if (timestamp >= sLastNotificationTimestamp && timestamp <= sLastNotificationTimestamp + IGNORE_NOTIFICATION_TIMEOUT_MS)
         {
            log(
                  String.format(
                        "Ignoring notification because of a timeout: %.1fs/%.0fs",
                        (timestamp - sLastNotificationTimestamp) * 0.001,
                        IGNORE_NOTIFICATION_TIMEOUT_MS * 0.001
                  )
            );
         }
         else
         {
            doDisplayNotification(context, timeout, message, targetURL, channel);
            sLastNotificationTimestamp = timestamp;
         }
      }

      // The fired entry is removed from the log whether it was shown or skipped.
      String log = prefs.getString(SHAREDPREF_KEY_LOG, null);
      if (log != null)
      {
         String newLog = "";
         String[] aLog = log.split(LOG_ENTRY_SEPARATOR);
         for (int i = 0; i < aLog.length; i++)
         {
            // Entries are matched by the text of their epoch as a prefix.
            if (!aLog[i].startsWith(String.valueOf(timeout)))
               newLog += aLog[i] + ";";
         }

         SharedPreferences.Editor editor = getSharedPreferences(context).edit();
         if (newLog.equals(""))
            editor.remove(SHAREDPREF_KEY_LOG);
         else
            editor.putString(SHAREDPREF_KEY_LOG, newLog);

         editor.apply();
      }
   }

   private static void doDisplayNotification(
         Context context,
         long timeout,
         String message,
         String targetURL,
         String channel
   )
   {
      int smallIconID = 0;
      try
      {
         // getIdentifier returns 0 when the drawable is missing.
         smallIconID = context.getResources().getIdentifier("notif_icon", "drawable", context.getPackageName());
      }
      catch (Exception e)
      {
         log("Error parsing smallIcon!", e);
      }

      Bitmap largeIcon = null;
      try
      {
         int id = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
         // Only a non-null decoded bitmap is set as the large icon below.
         largeIcon = BitmapFactory.decodeResource(context.getResources(), id);
      }
      catch (Exception e)
      {
         log("Error parsing LargeIcon!", e);
      }

      String appName = "";
      try
      {
         int stringId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
         appName = context.getString(stringId);
      }
      catch (Exception e)
      {
         log("Error parsing app_name!", e);
      }

      Intent intent;
      if (TextUtils.isEmpty(targetURL))
      {
         // With no target URL, tapping opens the app's launch activity; otherwise it views the
         // URL.
         intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      }
      else
      {
         intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURL));
      }

      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

      Bitmap displayImage = null;

      NotificationCompat.Style notificationStyle = null;
      // The image is looked up by the same timeout used to name it when it was downloaded.
      File imageFile = new File(ANotificationManager.getAbsolutePathForFileName(context, Long.toString(timeout)));
      if (imageFile.exists())
      {
         try
         {
            log("imageURL png was downloaded. Setting up Style");
            displayImage = BitmapFactory.decodeFile(imageFile.getPath());
            log("imageURL setting notification to bigPicture");
            notificationStyle = new NotificationCompat.BigPictureStyle()
                  .bigPicture(displayImage)
                  .setSummaryText(message);
            // The file is deleted after decoding, so an image is shown at most once.
            imageFile.delete();
         }
         catch (Exception e)
         {
            log("Error parsing image!", e);
            displayImage = null;
         }
      }
      else
      {
         log("imageURL cannot find file");
      }

      // decodeFile returns null for an unreadable file, so this also replaces a big-picture style
      // that holds no image with big text.
      if (displayImage == null)
      {
         notificationStyle = new NotificationCompat.BigTextStyle().bigText(message);
      }

      NotificationCompat.Builder nb = new NotificationCompat.Builder(context, channel)
            .setSmallIcon(smallIconID)
            .setContentTitle(appName)
            .setTicker(message)
            .setContentText(message)
            .setWhen(timeout)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .setStyle(notificationStyle)
            .setContentIntent(contentIntent);

      if (largeIcon != null)
      {
         nb.setLargeIcon(largeIcon);
      }

      NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      // The id is the timeout cut down to an int, so a second notification with the same timeout
      // replaces the first.
      notificationManager.notify((int)timeout, nb.build());
   }

   public static void onPause()
   {
      log("onPause()");
      // In the background, sources on the ignore list are no longer suppressed.
      sInForeground = false;
   }

   public static void onResume()
   {
      log("onResume()");
      sInForeground = true;
   }

   private static void onRegisteredWithGcm(String gcmToken)
   {
      // Copying to a local variable makes the null check and the call use the same value even if
      // another thread changes sCallbacks.
      final Callbacks callbacks = sCallbacks;
      if (callbacks != null)
         callbacks.onRegisteredWithGcm(gcmToken);
   }
}
