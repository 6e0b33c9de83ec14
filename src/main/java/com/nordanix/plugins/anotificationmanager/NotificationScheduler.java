/*
 * Wraps AlarmManager for the notification manager. Every alarm targets NotificationReceiver and is
 * told apart by its PendingIntent request code: 1 for the repeating server check, and the time
 * cast to int for each notification. FLAG_UPDATE_CURRENT makes a repeat call with the same code
 * and action replace the existing PendingIntent's extras, so rescheduling replaces an alarm rather
 * than adding one.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

class NotificationScheduler {
	private final Context mContext;
	
	private static final int INDEX_S3 = 1;
	
	private static final long S3_CHECK_FREQUENCY =             60*60 * 1000L;  // every hour
	
	// for debugging only
	private static final long DEBUG_S3_CHECK_FREQUENCY =        1*60 * 1000L;  // this is for debugging only! every minute
	
	public NotificationScheduler(Context context) {
		// Keeps the application context, which outlives the receiver context passed in.
		mContext   = context.getApplicationContext();
	}
	
	public void scheduleServerChecks(boolean isDebug) {
		PendingIntent pintS3CheckIntent = PendingIntent.getBroadcast (mContext, INDEX_S3, s3CheckIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		
		long S3R_TIME_OFFSET = 1000L * 1;    // start the check after 1 second from the scheduling time
		
		// Inexact repeating lets the system batch wakeups. The first check is due about one second
		// after scheduling, then hourly, or every minute in debug.
		getAlarmManager().setInexactRepeating( AlarmManager.RTC_WAKEUP, System.currentTimeMillis () + S3R_TIME_OFFSET,
				(isDebug ? DEBUG_S3_CHECK_FREQUENCY  : S3_CHECK_FREQUENCY),
				pintS3CheckIntent);
	}
	
	public void cancelServerChecks() {
		PendingIntent pintS3CheckIntent = PendingIntent.getBroadcast(mContext, INDEX_S3, s3CheckIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		getAlarmManager().cancel(pintS3CheckIntent);
	}
	
	/**
	 * Cancels action-less alarms on request codes 0 through 3.
	 */
	public void cancelLegacyChecks() {
		final int INDEX_NULL = 0;
		for (int n = INDEX_NULL; n <= 3; n++) {
			PendingIntent pi = PendingIntent.getBroadcast(mContext, n, noActionIntent(), PendingIntent.FLAG_UPDATE_CURRENT); 
			getAlarmManager().cancel(pi); 
		}
	}
	
	public void scheduleNotification(long time, String message, String url, String notificationChannel, String source) {
		Intent          intent = displayNotificationIntent().putExtra("time", time).putExtra("message", message).putExtra("url", url).putExtra("channel", notificationChannel).putExtra("source", source);
		// The cast keeps only the low 32 bits of the time, so times 1 and 4294967297 both give
		// code 1, and the later call replaces the earlier alarm.
		PendingIntent pintDisplayIntent = PendingIntent.getBroadcast (mContext, (int)time, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		getAlarmManager().set( AlarmManager.RTC_WAKEUP, time, pintDisplayIntent);
	}
	
	public void cancelNotification(long time) {
		// Cancelling matches on request code and intent action, not extras. That is why both the
		// action-less and the display form for this time are cancelled.
		getAlarmManager().cancel(             PendingIntent.getBroadcast (mContext, (int)time, noActionIntent(),              PendingIntent.FLAG_UPDATE_CURRENT) );
		getAlarmManager().cancel(             PendingIntent.getBroadcast (mContext, (int)time, displayNotificationIntent(),   PendingIntent.FLAG_UPDATE_CURRENT) );
	}

	
	private AlarmManager getAlarmManager() { return (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE); }

	private Intent noActionIntent() {              
		return new Intent(mContext, NotificationReceiver.class);
	}
	private Intent s3CheckIntent() {              
		return new Intent(mContext, NotificationReceiver.class).setAction("com.nordanix.intent.action.S3_CHECK");
	}
	private Intent displayNotificationIntent() { 
		return new Intent(mContext, NotificationReceiver.class).setAction("com.nordanix.intent.action.DISPLAY_NOTIFICATION");
	}	
}
