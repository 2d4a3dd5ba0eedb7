/*
 * Finds the family entry whose picture date comes first and posts a notification asking for a new
 * picture once that date arrives, repeating every hour until the service is restarted. onStart
 * scans all rows and keeps the earliest date, along with that row's id and name, in fields. It
 * then schedules a Timer task. update reads those fields on the timer's thread to build a
 * notification that opens NewPicture for that row.
 */
package com.allerex.familysafe;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class PicAlerterService extends Service {
    private Timer timer = new Timer();
	private FamilySafeDbHelper mDbHelper;
	private NotificationManager mNotificationManager;
	private Long mRowId;
	private String mName;

	@Override
	public void onCreate() {
		super.onCreate();
		
	    Log.i(getClass().getSimpleName(), "Service started");
		mDbHelper = new FamilySafeDbHelper(this);
		mDbHelper.open();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A new start replaces the reminder that an earlier start scheduled.
		timer.cancel();
		// A cancelled Timer cannot schedule again, so a new one is created after each cancel.
		timer = new Timer();
		Cursor familyEntries = mDbHelper.fetchAllFamily();
		if (familyEntries == null || !(familyEntries.getCount() > 0)) {
			if (familyEntries != null) familyEntries.close();
			super.onStart(intent, startId);
			return;
		}
		
		Calendar nextPicDate = null;
		while (familyEntries.moveToNext()) {
			int picMonth = familyEntries.getInt(familyEntries.getColumnIndexOrThrow("picmonth"));
			int picDay = familyEntries.getInt(familyEntries.getColumnIndexOrThrow("picday"));
			int picYear = familyEntries.getInt(familyEntries.getColumnIndexOrThrow("picyear"));
			Calendar picDate = Calendar.getInstance();
			// Each date is set to noon. Calendar months are zero-based, which is why the log line
			// below adds 1 to the month.
			picDate.set(picYear, picMonth, picDay, 12, 0);
			if (nextPicDate == null) {
				nextPicDate = picDate;
				mRowId = familyEntries.getLong(familyEntries.getColumnIndexOrThrow("_id"));
				mName = familyEntries.getString(familyEntries.getColumnIndexOrThrow("name"));
			}
			else if (picDate.before(nextPicDate)) {
				nextPicDate = picDate;
				mRowId = familyEntries.getLong(familyEntries.getColumnIndexOrThrow("_id"));
				mName = familyEntries.getString(familyEntries.getColumnIndexOrThrow("name"));
			}
		}
		familyEntries.close();
		if (nextPicDate != null) {
			Calendar now = Calendar.getInstance();
			long timerTime = nextPicDate.getTimeInMillis() - now.getTimeInMillis();
			// A date already past gives a zero delay, so the first reminder fires at once.
			if (timerTime < 0) timerTime = 0;
		    Log.i("PicAlerterService", "Next pic date = " + (nextPicDate.get(Calendar.MONTH) + 1) + "/" + nextPicDate.get(Calendar.DAY_OF_MONTH) + "/" + nextPicDate.get(Calendar.YEAR) + ", now = " + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH) + "/" + now.get(Calendar.YEAR) + ", timer = " + timerTime);
			// 3600000 ms is one hour, the interval between repeated reminders.
			timer.scheduleAtFixedRate(new TimerTask() { public void run() { update(); }}, timerTime, 3600000);
			Log.i(getClass().getSimpleName(), "Timer started for " + Long.toString(timerTime));
		}
		super.onStart(intent, startId);
	}

	protected void update() {
		Log.i(getClass().getSimpleName(), "Service updated");
    	Intent intent = new Intent(this, NewPicture.class);
    	intent.putExtra("_id", mRowId);
    	intent.putExtra("name", mName);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the extras always carry the
		// current row id and name.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notification = new Notification(R.drawable.icon, "New FamilySafe picture needed", System.currentTimeMillis());
		notification.setLatestEventInfo(this, "FamilySafe: " + mName, "New picture needed", contentIntent);
		// R.string.app_name is the id NewPicture cancels, and each post replaces the previous
		// reminder instead of stacking a new one.
		mNotificationManager.notify(R.string.app_name, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	    Log.i(getClass().getSimpleName(), "Service destroyed");
		timer.cancel();
		mDbHelper.close();
	}
}
