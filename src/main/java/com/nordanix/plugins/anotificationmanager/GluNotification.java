/*
 * Turns one pipe-separated feed line into a notification that may be scheduled on this device. The
 * constructor parses the line at once and keeps only a success flag. scheduleNotification then
 * loads the ANDROID_ID and version strings from the Context and checks the version or id filter,
 * the message and the time. Only when all pass does it set the alarm through
 * NotificationScheduler, append the entry to the "LOG" string in the "anm" preferences and start
 * the image download. parse builds a list of these from a whole feed fetched over a URL.
 */
package com.nordanix.plugins.anotificationmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GluNotification {
    private String mNotificationEntry;
    private String mVersionNumber;
    private String mVersionCode;
    private String mInternalFilesPath;
    private String mAid;
    private String mMessage;
    private long mTimeInMillis;
    private String mSource;
    private String mUriString;
    private String mAIDORVersionFilter;
    private boolean mEntryParsingSuccess;
    private SharedPreferences mSprefs;
    private String mImageUrl;


    /**
     * Reads the feed line by line and keeps only entries whose parse succeeded, so commented
     * lines, lines with fewer than two fields and lines whose time will not parse are dropped. An
     * error opening or reading the URL propagates, and no partial list is returned.
     */
    public static List<GluNotification> parse ( String notificationURL, String source ) throws IOException, PackageManager.NameNotFoundException, ParseException {
        List<GluNotification> ret = new ArrayList<GluNotification> ();

        // open, and loop through all lines of data
        String entry = null;
        URL url = new URL ( notificationURL );
        try ( BufferedReader buf = new BufferedReader ( new InputStreamReader ( url.openStream() ) ) ) {
            while ( ( entry = buf.readLine() ) != null ) {
                GluNotification gluNotification = new GluNotification ( entry, source );
                if ( gluNotification.mEntryParsingSuccess ) {
                    ret.add ( gluNotification );
                }
            }
        }
        return ret;
    }
    
    /**
     * Any exception while parsing, such as a ParseException from the time field or a null entry,
     * is logged and leaves mEntryParsingSuccess at its default false. scheduleNotification then
     * does nothing, and fields stored before the failure keep their values.
     */
    public GluNotification (String notificationEntry, String source) {
        log ("GluNotification(" + notificationEntry + "," + source + ")");
        try {
            mNotificationEntry = notificationEntry;
            mSource = source;
            mEntryParsingSuccess = parseNotificationEntry ();
        } catch (Exception e) {
            log ("Error while parsing notification data!", e);
        }
    }
    
    private void log(String msg) {
        ANotificationManager.log("ateam.anotificationmanager.GluNotification", msg);
    }

    private void log(String msg, Exception e) {
        ANotificationManager.log("ateam.anotificationmanager.GluNotification", msg, e);
    }

    /**
     * Images live in the app's files directory under the notification time, so a time of 1234
     * gives "<files dir>/1234.image". mInternalFilesPath is set only by initMemberData.
     */
    private String getAbsolutePathForFileName (String fileName) {
        return new File (mInternalFilesPath, fileName + ".image").getAbsolutePath ();
    }
    
    /**
     * An empty or absent filter passes. Otherwise the filter passes when it equals the ANDROID_ID,
     * when it starts with "v" and equals "v" plus the version name or code, or when it starts with
     * "!v" and matches neither negated form. With version name 2.1 and code 45, "v45" passes,
     * "!v2.1" fails, "!v3.0" passes, and "beta" fails unless the ANDROID_ID is "beta".
     */
    private boolean isNotificationForThisVersion () throws PackageManager.NameNotFoundException {
        boolean passed = true;
        if (TextUtils.isEmpty (mAIDORVersionFilter)) {
            return passed;
        }

        log ("Comparing ANDROID_ID server: " + mAIDORVersionFilter + " device: " + mAid);
        
        // only printed for logging
        if (mAIDORVersionFilter.startsWith ("v") || mAIDORVersionFilter.startsWith ("!v")) {
            log ("Comparing Version Name server: " + mAIDORVersionFilter + " device: " + mVersionNumber);
            log ("Comparing Version Code server: " + mAIDORVersionFilter + " device: " + mVersionCode);
        }
        
        boolean dontFilterCheckPassed = mAIDORVersionFilter.equals ("");
        boolean androidIdCheckPassed = mAIDORVersionFilter.equals (mAid);
        boolean versionMatchCheckPassed = mAIDORVersionFilter.startsWith ("v") && 
                (mAIDORVersionFilter.equals (mVersionNumber) || mAIDORVersionFilter.equals (mVersionCode));
        boolean negatedVersionMatch = mAIDORVersionFilter.startsWith ("!v") &&
                !(mAIDORVersionFilter.equals ("!" + mVersionNumber) || mAIDORVersionFilter.equals ("!" + mVersionCode));

        if (! (dontFilterCheckPassed || androidIdCheckPassed || versionMatchCheckPassed || negatedVersionMatch)) {
            log ("VersionCheck failed! Skipping...", null);
            passed = false;
        }
        return passed;
    }
    
    private boolean isNotificationMessageValid () {
        boolean ret = true;
        // Rejects a whitespace-only message, including the empty string a localized entry can
        // yield. mMessage is always set once parsing succeeded, and this check runs only then.
        if (mMessage.trim().length() == 0) {
            log ("Empty message - skipping", null);
            ret = false;
        }
       return ret;
    }
    
    private boolean isNotificationTimeValid () {
        boolean ret = true;
        // A time equal to the current clock also counts as past.
        if (mTimeInMillis <= System.currentTimeMillis ()) {
            log ("Skipping notification as the time is in the past, server: " + new Date (mTimeInMillis) + " device: " + new Date (System.currentTimeMillis ()), null);
            ret = false;
        }
        return ret;
    }
    
    /**
     * The field holds code;message pairs split on ";". The first code equal to the device
     * language, or to the language plus the lowercased country, wins, and no match keeps the
     * message from the second field. With a French-Canadian locale, "en;Hello;frca;Bonjour" misses
     * at index 0 and matches at index 2, giving "Bonjour". A matching code with no message after
     * it yields "".
     */
    private String getLocalizedMessage(String messageFilter) {
        String message = mMessage;
        String[] localized = messageFilter.split (";");
        String language = Locale.getDefault ().getLanguage ();
        String country = Locale.getDefault ().getCountry ().toLowerCase ();
        
        for (int i = 0; i < localized.length; i += 2) {
            log ("Comparing language: " + language + " and country: " + country + " with: " + localized[i]);
            if (localized[i].equals (language) || localized[i].equals (language + country)) { 
                message = (i + 1 < localized.length) ? localized[i + 1] : "";
                break;
            }
        }
        return message;
    }
    
    private long getNotificationTimeInMillis (String timeFilter) throws ParseException {
        DateFormat df = new SimpleDateFormat ("MM/dd/yyyy:HH:mm:sszzz");
        // The pattern expects a value like "MM/dd/yyyy:HH:mm:ssPST". PDT and PST are rewritten so
        // these two names always map to UTC-7 and UTC-8, and a ParseException here aborts the
        // whole entry.
        Date d = df.parse (timeFilter.replace ("PDT", "GMT-07:00").replace ("PST", "GMT-08:00"));
        Calendar cal =  Calendar.getInstance ();
        cal.setTime (d);
        return cal.getTimeInMillis ();
    }
    
    private boolean parseNotificationEntry () throws PackageManager.NameNotFoundException, ParseException {
        boolean notificationEntryValid = true;
        
        // break this line apart
        String[] notificationFiltersArray = mNotificationEntry.split ("\\|");
        
        // now, before going any further, check two conditions:
        // #1 - Should be at least two items to proceed: Notification Time| Notification Message
       // #2 - Notification entry starts with #, which means that it is commented
        if ((notificationFiltersArray.length < 2) || (mNotificationEntry.startsWith ("#"))) {
            notificationEntryValid =  false;
        } else {
            // The time is parsed first, so a bad time throws before any other field is stored.
            mTimeInMillis = getNotificationTimeInMillis (notificationFiltersArray[0]);
            mMessage = notificationFiltersArray[1];
            
            // Field 2 is the URI, 3 the version or id filter, 4 the localized messages and 5 the
            // image URL, and each is read only when present. String.split drops trailing empty
            // fields, so "time|msg||" yields two. An empty URI field leaves mUriString null.
            if (notificationFiltersArray.length > 2) {
                if (!TextUtils.isEmpty (notificationFiltersArray[2])) {
                    mUriString = notificationFiltersArray[2];
                }
            }
            
            if (notificationFiltersArray.length > 3) {
                mAIDORVersionFilter = notificationFiltersArray[3];
            }

            if (notificationFiltersArray.length > 4) {
                mMessage = getLocalizedMessage (notificationFiltersArray[4]);
            }
            
            if (notificationFiltersArray.length > 5) {
                mImageUrl = notificationFiltersArray[5];
            }
        }
        return notificationEntryValid;
    }
    
    private boolean applyAllFilters () throws PackageManager.NameNotFoundException {
        // Short-circuits in this order, so a failed version check skips the message and time
        // checks.
        return isNotificationForThisVersion () && isNotificationMessageValid () && isNotificationTimeValid ();
    }
    
    /**
     * The "v" prefix lets the version strings compare directly with filters such as "v45", so
     * versionCode 45 becomes "v45". A missing package throws NameNotFoundException out of
     * scheduleNotification.
     */
    private void initMemberData (Context context) throws PackageManager.NameNotFoundException {
        mSprefs = context.getSharedPreferences("anm", Context.MODE_PRIVATE);
        mInternalFilesPath = context.getFilesDir ().getAbsolutePath ();
        mAid = Settings.Secure.getString (context.getContentResolver (), Settings.Secure.ANDROID_ID);
        mVersionNumber = "v" + context.getPackageManager ().getPackageInfo (context.getPackageName (), 0).versionName;
        mVersionCode = "v" + context.getPackageManager ().getPackageInfo (context.getPackageName (), 0).versionCode;
    }
    
    private void setNotificationAlarmAndUpdateLogFile(Context context) {
        // schedule notification
        log ("Scheduling new notification with time: " + mTimeInMillis + ", message: " + mMessage + ", uri: " + mUriString + ", source: " + mSource);
        NotificationScheduler scheduler = new NotificationScheduler(context);
        scheduler.scheduleNotification(mTimeInMillis, mMessage, mUriString, ANotificationManager.defaultChannel, mSource);
        
        // update the log file
        String log = mSprefs.getString ("LOG", "");
        // Each entry is "time|message|uri|source;" appended to the earlier log, and a null URI is
        // written as the text "null". NotificationReceiver reads these entries back after a
        // reboot.
        log = log  +  mTimeInMillis + "|" +  mMessage + "|" +  mUriString + "|" + mSource + ";";
        SharedPreferences.Editor edit = mSprefs.edit ();
        edit.putString ("LOG", log);
        edit.commit ();

        // The download starts only after the alarm is set, so a failed download does not stop the
        // notification.
        if (!TextUtils.isEmpty (mImageUrl)) {
            downloadImage (mImageUrl, getAbsolutePathForFileName (String.valueOf (mTimeInMillis)));
        }
    }

    // Off the main thread, to the file that the notification shows when it is displayed.
    private void downloadImage (final String imageUrl, final String path) {
        new Thread () {
            @Override
            public void run () {
                // Both streams close on exit. An IOException removes the partly written file, so
                // no truncated image is left under that name.
                try (InputStream in = new URL (imageUrl).openStream (); OutputStream out = new FileOutputStream (path)) {
                    byte[] buffer = new byte[8192];
                    for (int len; (len = in.read (buffer)) != -1; ) {
                        out.write (buffer, 0, len);
                    }
                } catch (IOException e) {
                    log ("Failed to download notification image " + imageUrl, e);
                    new File (path).delete ();
                }
            }
        }.start ();
    }
    
    /**
     * Returns quietly when parsing failed. initMemberData must come next, because the filters and
     * the log update read the fields it sets. NameNotFoundException from the package lookup
     * propagates to the caller.
     */
    public void scheduleNotification(Context context) throws PackageManager.NameNotFoundException, ParseException {
        log ("scheduleNotification(" + context + ")");
        
        if (!mEntryParsingSuccess) {
            log ("Parsing notification entry failed! Will not be scheduling notification at this point...", null);
           return;
        }
        
        initMemberData (context);
        
        boolean notificationCanBeScheduled = applyAllFilters ();
        
        if (notificationCanBeScheduled) {
            setNotificationAlarmAndUpdateLogFile (context);
        }
    }

    public String getSource () {
        return mSource;
    }
    
    public String getMessage () {
        return mMessage;
    }
    
    public String getUriString () {
        return mUriString;
    }
    
    public long getTimeInMillis () {
        return mTimeInMillis;
    }

    public void setTimeInMillis (long timeInMillis) {
        mTimeInMillis = timeInMillis;
    }
}
