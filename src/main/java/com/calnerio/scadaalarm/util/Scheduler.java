/*
 * Turns push-notification intents into queued holders, kept as a JSON list in shared preferences,
 * and decides for the current user when each one should be shown. handleNotifications drives each
 * pass: addToQueue merges the new holder, shouldNotify drops holders made stale by live tag,
 * server or datasource state, calculateSchedules works out the user's escalation timing, and
 * processNotifications posts Android notifications and arms one AlarmManager wakeup that
 * re-delivers a holder's intent to the GCM intent service. The holder list belongs to one instance
 * and outlives it only through persist. The set of armed alarms and the id counter are static and
 * shared by every instance in the process.
 */
package com.calnerio.scadaalarm.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.exception.SaveException;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.Customer;
import com.calnerio.scadaalarm.model.CustomerContent;
import com.calnerio.scadaalarm.model.Datasource;
import com.calnerio.scadaalarm.model.DatasourceContent;
import com.calnerio.scadaalarm.model.LogEventContent;
import com.calnerio.scadaalarm.model.ParseHelper;
import com.calnerio.scadaalarm.model.Server;
import com.calnerio.scadaalarm.model.ServerContent;
import com.calnerio.scadaalarm.model.TagGroup;
import com.calnerio.scadaalarm.model.TagGroupContent;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.TagnameContent;
import com.calnerio.scadaalarm.model.User;
import com.calnerio.scadaalarm.model.UserContent;
import com.calnerio.scadaalarm.model.UserGroup;
import com.calnerio.scadaalarm.service.GcmIntentService;
import com.calnerio.scadaalarm.ui.StartActivity;
import com.parse.ParsePushBroadcastReceiver;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Scheduler {
	/**
	 * Values of the type field in the push payload. fromIntent maps any other value to new_alarm,
	 * and shouldNotify, getTagGroups, getMillisecsToEscalate and postNotifications all switch on
	 * these strings.
	 */
	public static final String NOTIFICATION_TYPE_NEW_ALARM = "new_alarm";
	public static final String NOTIFICATION_TYPE_CLEARED_ALARM = "cleared_alarm";
	public static final String NOTIFICATION_TYPE_DATASOURCE_DOWN = "datasource_down";
	public static final String NOTIFICATION_TYPE_DATASOURCE_UP = "datasource_up";
	public static final String NOTIFICATION_TYPE_SERVER_DOWN = "server_down";
	public static final String NOTIFICATION_TYPE_SERVER_UP = "server_up";
	public static final String NOTIFICATION_TYPE_GENERIC = "generic";
    /**
     * Keys read from the push JSON through ParseHelper. The private keys below are instead plain
     * Bundle extras that toIntent writes and fromIntent reads back when an alarm re-delivers a
     * holder.
     */
    public static final String EXTRA_JSON_NOTIFICATION_TYPE = "notification_type";
    public static final String EXTRA_JSON_NOTIFICATION_TITLE = "notification_title";
    public static final String EXTRA_JSON_SERVER_ID = "Servers_objectId";
    public static final String EXTRA_JSON_TAGNAME_ID = "Tagnames_objectId";
    public static final String EXTRA_JSON_DATASOURCE_ID = "Datasources_objectId";
    /**
     * These string values must stay distinct and unchanged, because an intent written by toIntent
     * is read back under the same keys.
     */
    private static final String EXTRA_LAST_NOTIFICATION_TIME = "extra_alarm_manager_trigger_time";
    private static final String EXTRA_NEW_ALARM_DATE = "extra_new_alarm_date";
    private static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
    private static final String EXTRA_ALARM_MANAGER_TRIGGER = "extra_alarm_manager_trigger";
	
	private static final String TAG = "Scheduler";
	/**
	 * One fixed id for the summary notification, so each post replaces the previous summary
	 * instead of adding another.
	 */
	private static final int NOTIFICATION_INBOX_ID = 11111;
	/**
	 * Fallback escalation interval in minutes, used for generic holders or when no customer or tag
	 * is found; getMillisecsToEscalate turns it into 600,000 ms.
	 */
	private static final long TIME_ESCALATION_MIN = 10;
	/**
	 * A repeat rate meaning the user is not re-notified on a cycle; processNotifications also uses
	 * it as the "no lowest time yet" start value.
	 */
	private static final long DO_NOT_REPEAT = 0;
	private static final long HAS_NOT_BEEN_NOTIFIED = 0; // Value of NotificationHolder.lastNotificationTime before the first notification
	private static final String PREF_KEY_ALL_NOTIFICATIONS_JSON = "pref_key_all_notifications_json";
	/**
	 * Supplies a notification id when the intent carries none; it starts at zero and lasts only as
	 * long as the process.
	 */
	private static int mNotificationId;
	private static final int MAX_NOTIFICATIONS_TO_SHOW = 5;
	/**
	 * Puts notifyNow entries first, then orders by ascending nextNotificationTime; two entries
	 * with the same notifyNow need non-null times, since Calendar.compareTo is called on them.
	 */
	private static final Comparator<UserNotification> SORT_NOTIFY_NOW_THEN_TIME = new Comparator<UserNotification>() {
		@Override
		public int compare(UserNotification lhs, UserNotification rhs) {
			return (lhs.notifyNow == rhs.notifyNow) ? lhs.nextNotificationTime.compareTo(rhs.nextNotificationTime) : (lhs.notifyNow ? -1 : 1);
		}
	};
	/**
	 * Orders by newAlarmTime, newest first: for times 500 and 900 compare returns -1 when the left
	 * side is 900, so the 900 entry sorts ahead.
	 */
	private static final Comparator<UserNotification> SORT_NEW_ALARM_TIME = new Comparator<UserNotification>() {
		@Override
		public int compare(UserNotification lhs, UserNotification rhs) {
			return lhs.nh.newAlarmTime == rhs.nh.newAlarmTime ? 0 : lhs.nh.newAlarmTime > rhs.nh.newAlarmTime ? -1 : 1;
		}
	};
    /**
     * Day name, month-day-year and 12-hour time to the minute. Besides logging, it forms the alarm
     * keys, so two trigger times within the same minute give the same key.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("E M-dd-yyyy hh:mm a");
    /**
     * Gson needs this reflected generic type to rebuild the list with NotificationHolder elements
     * rather than untyped maps.
     */
    private static final Type NOTIFICATION_LIST_TYPE = new TypeToken<ArrayList<NotificationHolder>>(){}.getType();
    /**
     * Alarms already handed to AlarmManager, keyed by tag id plus formatted trigger time. Being
     * static, it stops separate Scheduler instances in one process from arming the same alarm
     * twice; removeExpiredAlarms prunes it, and it is not saved.
     */
    private static Map<String, Calendar> mCurrentSetAlarms = new HashMap<String, Calendar>();

	private final Context mContext;
	/**
	 * Every queued holder, newest first; holders leave it through clear or when shouldNotify
	 * returns false.
	 */
	private ArrayList<NotificationHolder> mNotifications;
    /**
     * The current user's schedule for each holder that has a next notification time; rebuilt on
     * every handleNotifications pass and reordered in place by sendNotificationInBoxStyle.
     */
    private ArrayList<UserNotification> mUserNotifications;

	/**
	 * Restores the queue saved by persist, with an empty list as the fallback; the user list stays
	 * empty until handleNotifications rebuilds it.
	 */
	public Scheduler(Context context) {
		mContext = context;
		mUserNotifications = new ArrayList<Scheduler.UserNotification>();
		mNotifications = (ArrayList<NotificationHolder>) GSONPersister.fromSharedPreferences(PREF_KEY_ALL_NOTIFICATIONS_JSON, new ArrayList<NotificationHolder>(), NOTIFICATION_LIST_TYPE);
	}

	/**
	 * Writes the whole queue, lastNotificationTime stamps included, so the next Scheduler can tell
	 * which holders were already shown; queue changes made since construction are lost without
	 * this call.
	 */
	public void persist() {
		GSONPersister.toSharedPreferences(PREF_KEY_ALL_NOTIFICATIONS_JSON, mNotifications, NOTIFICATION_LIST_TYPE);
	}

	/**
	 * Only holders already stamped as notified are checked. new_alarm holders take the default
	 * branch and stay, so shouldNotify keeps re-evaluating them on later passes, and unseen
	 * holders of any type also stay.
	 */
	public void clear() {
		// Remove notifications that have already been shown, except new alarms.
        Iterator<NotificationHolder> i = mNotifications.iterator();
        while (i.hasNext()) {
            NotificationHolder nh = i.next();
			if (nh.lastNotificationTime != HAS_NOT_BEEN_NOTIFIED) {
				switch(nh.notificationType) {
					case NOTIFICATION_TYPE_CLEARED_ALARM:
					case NOTIFICATION_TYPE_DATASOURCE_UP:
					case NOTIFICATION_TYPE_DATASOURCE_DOWN:
					case NOTIFICATION_TYPE_SERVER_DOWN:
					case NOTIFICATION_TYPE_SERVER_UP:
					case NOTIFICATION_TYPE_GENERIC:
						// These have been shown once and do not repeat.
						i.remove();
						break;
					default:
						break;
				}
			}
        }
	}

	/**
	 * Merges one incoming intent into the queue and ignores intents fromIntent cannot parse. A
	 * holder equal to a queued one (same type, action and three ids) replaces it rather than
	 * adding a duplicate.
	 */
	public void addToQueue(Intent intent) {
		NotificationHolder nh = NotificationHolder.fromIntent(mContext, intent);
        if (nh != null) {
            // We need to check if there is already a notification in the list
            int old_one = mNotifications.indexOf(nh);
            if (old_one != -1) {
                // Remove the old one
                NotificationHolder old_nh = mNotifications.get(old_one);
                // Keep the last notification time of the old one.
                nh.lastNotificationTime = old_nh.lastNotificationTime;
                mNotifications.remove(old_nh);
            }
            // Inserting at the front keeps the newest or most recently refreshed holder first.
            mNotifications.add(0, nh);
        }
	}

    /**
     * Posts notifications when anything is due, then arms at most one AlarmManager wakeup for the
     * next escalation. Afterwards only the primary entry's holder keeps isAlarmManagerTrigger set.
     */
    private void processNotifications() {
        if (!mUserNotifications.isEmpty()) {
            // 1st we look for any current notifications that need to be sent.  Group them together and send them
            boolean notifyNow = false;
            long lowestRepeatRate = DO_NOT_REPEAT;
            // Epoch ms of the earliest next time seen so far; zero means none seen yet.
            long lowestTime = 0;
            // Entry whose holder gets the wakeup; stays null when no entry qualifies.
            UserNotification primaryUserNotification = null;

			// Notify now if any notification is marked notifyNow and the user
			// has not yet been notified about it.
			for (UserNotification un : mUserNotifications) {
				if (un.notifyNow) {
					// A never-notified holder makes the pass post at once; holders already stamped
					// can only trigger posting through the primary entry below.
					if (un.nextNotificationTime != null && un.nh.lastNotificationTime == HAS_NOT_BEEN_NOTIFIED) {
						notifyNow = true;
					}
				}
			}

            for (UserNotification un : mUserNotifications) {
                // Find the lowest non-zero repeat rate.
                if ( (un.repeatRate != DO_NOT_REPEAT && un.repeatRate <= lowestRepeatRate) || (lowestRepeatRate == DO_NOT_REPEAT)) {
                    lowestRepeatRate = un.repeatRate;
                }
            }

			// Pick the notification that drives the next alarm manager trigger.
            if (lowestRepeatRate != DO_NOT_REPEAT) {
                for (UserNotification un : mUserNotifications) {
                    // If there are multiple notifications with the same repeatRate,
                    // prefer the one already targeted by the alarm manager, otherwise the last one.
                    if (un.repeatRate.equals(lowestRepeatRate)) {
						if (un.nh.isAlarmManagerTrigger) {
							primaryUserNotification = un;
							break;
						} else {
							primaryUserNotification = un;
						}
                    }
                }
            } else {
                // Find the lowest notification time among all the notifications for this user.
                for (UserNotification un : mUserNotifications) {
                    // Used only when no entry repeats. For next times 9000 and 7000 ms, 9000 is
                    // taken first because lowestTime is still zero, then 7000 replaces it.
                    if (un.nextNotificationTime != null &&
                            (lowestTime == DO_NOT_REPEAT || un.nextNotificationTime.getTimeInMillis() < lowestTime)) {
                        lowestTime = un.nextNotificationTime.getTimeInMillis();
                        primaryUserNotification = un;
                    }
                }
            }

			// Turn off this flag, we only want to target 1 notification
			for (UserNotification un : mUserNotifications) {
				// Cleared on every entry so that, once the primary is flagged below, at most one
				// holder in this user's list carries the flag into toIntent.
				un.nh.isAlarmManagerTrigger = false;
			}

            // We either have some notifications that need to go out now or we have some that will go out in the future.
            if (notifyNow || (primaryUserNotification != null && primaryUserNotification.notifyNow)) {
                // This will set the time associated with each notification.
                postNotifications();
            }

            // The wakeup re-delivers the primary holder's intent to the GCM intent service at that
            // entry's next notification time.
            if (primaryUserNotification != null) {
                // Now let's schedule the pending intent if we have nextNotificationTime is not null
                // it means that there are more escalations that need to be scheduled.
                Calendar time = primaryUserNotification.nextNotificationTime;
                if (time != null) {
                    NotificationHolder nh = primaryUserNotification.nh;

                    Log.d(TAG, "processNotifications for tag " + nh.tagId +
                            " Last alarm trigger time: " + DATE_FORMAT.format(new Date(nh.lastNotificationTime).getTime()) +
                            " Next alarm trigger time : " + DATE_FORMAT.format(time.getTime()));

					// This flag marks this notification as targeted by alarm manager.
					nh.isAlarmManagerTrigger = true;

                    // Built only after the flag is set, so the flag travels in the extras.
                    Intent intent = nh.toIntent();

                    AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                    // Request code 0 with FLAG_UPDATE_CURRENT: intents that differ only in extras
                    // map to one PendingIntent whose extras get replaced, and AlarmManager.set
                    // with an equal PendingIntent replaces the earlier alarm, so for one action a
                    // single wakeup is pending at a time.
                    PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
                    String key = nh.tagId + "." + DATE_FORMAT.format(time.getTime());
                    // If this tag at this minute was already armed in this process, set is
                    // skipped; the getService call above has still refreshed the pending extras.
                    if (!mCurrentSetAlarms.containsKey(key)) {
                        alarmMgr.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
                        mCurrentSetAlarms.put(key,time);
                    }
                }
            }
        }
    }

	/**
	 * Drops keys whose trigger time has passed, so a later alarm with the same key can be armed
	 * again. It runs after processNotifications, so this pass still checks against keys that have
	 * just expired.
	 */
	private void removeExpiredAlarms() {
        Calendar now = GregorianCalendar.getInstance();
        Iterator<Map.Entry<String, Calendar>> it = mCurrentSetAlarms.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Calendar> entry = it.next();
            if (entry.getValue().compareTo(now) < 0 ) {
                // The alarm has already gone off and we no longer need to keep track of it.
                it.remove();
            }
        }
	}

    /**
     * Each holder is scheduled for the current user's object id. A holder with no next time for
     * that user, such as an off-call user with no next on-call time or a user absent from the
     * computed maps, is left out; null queue entries are skipped.
     */
    private void buildNotificationsForCurrentUser() {
        mUserNotifications.clear();
        User user = ContentFactory.getUserContent().getCurrentUser();
        for (NotificationHolder nh : mNotifications) {
            if (nh != null) {
                UserNotification un = calculateSchedules(user.getObjectId(), nh);
                if (un.nextNotificationTime != null) {
                    mUserNotifications.add(un);
                }
            }
        }
    }

	/**
	 * Entry point for each received or re-delivered intent. Filtering follows addToQueue so the
	 * new holder is checked too, and schedules are rebuilt from the filtered queue before
	 * processNotifications reads them. Nothing here persists; call persist afterwards to keep the
	 * queue and its stamps.
	 */
	public void handleNotifications(Intent intent) {
		// Any GCM/Parse messages are added to the queue
		addToQueue(intent);
        // Trim out of the queue any notifications that should no longer be shown.
        Iterator<NotificationHolder> i = mNotifications.iterator();
        while (i.hasNext()) {
            NotificationHolder nh = i.next();
            if (!shouldNotify(nh)) {
                i.remove();
            }
        }
        // Need to determine the current user and see what is in the queue for this user
        buildNotificationsForCurrentUser();
        processNotifications();
        removeExpiredAlarms();
	}

    /**
     * Returns false for a stale holder. Up and down events drop once shown or once live state
     * contradicts them; a missing server or datasource does not on its own drop an unseen one. A
     * new alarm stays, even after being shown, while its tag exists, is in alarm and is
     * unacknowledged, which is what lets escalations repeat.
     */
    private boolean shouldNotify(NotificationHolder nh) {
        boolean shouldNotify = true;
        switch (nh.notificationType) {
            case NOTIFICATION_TYPE_DATASOURCE_DOWN: {
                Datasource ds = ContentFactory.getDatasourceContent().getObjectById(nh.datasourceId);
                if (ds != null) {
                    if (ds.getIsUp()) {
                        shouldNotify = false;
                    }
                }
                if (nh.lastNotificationTime != HAS_NOT_BEEN_NOTIFIED) {
                    // This alarm has been seen by the user
                    shouldNotify = false;
                }
            }
                break;
            case NOTIFICATION_TYPE_DATASOURCE_UP: {
                Datasource ds = ContentFactory.getDatasourceContent().getObjectById(nh.datasourceId);
                if (ds != null) {
                    if (!ds.getIsUp()) {
                        shouldNotify = false;
                    }
                }
                if (nh.lastNotificationTime != HAS_NOT_BEEN_NOTIFIED) {
                    // This alarm has been seen by the user
                    shouldNotify = false;
                }
            }
                break;
            case NOTIFICATION_TYPE_SERVER_DOWN: {
                Server server = ContentFactory.getServerContent().getObjectById(nh.serverId);
                if (server != null) {
                    if (server.getIsUp()) {
                        shouldNotify = false;
                    }
                }

                if (nh.lastNotificationTime != HAS_NOT_BEEN_NOTIFIED) {
                    // This alarm has been seen by the user
                    shouldNotify = false;
                }
            }
                break;
            case NOTIFICATION_TYPE_SERVER_UP: {
                Server server = ContentFactory.getServerContent().getObjectById(nh.serverId);
                if (server != null) {
                    if (!server.getIsUp()) {
                        shouldNotify = false;
                    }
                }
                if (nh.lastNotificationTime != HAS_NOT_BEEN_NOTIFIED) {
                    // This alarm has been seen by the user
                    shouldNotify = false;
                }
            }
                break;
            case NOTIFICATION_TYPE_NEW_ALARM: {
                Tagname tagname = ContentFactory.getTagnameContent().getObjectById(nh.tagId);
                if (tagname != null) {
                    if (tagname.getIsAlarmAcked()) {
                        // This alarm has been acked so the user does not need to be notified again.
                        shouldNotify = false;
                    } else if (!tagname.isInAlarm()) {
                        // The tag is no longer in alarm.
                        shouldNotify = false;
                    }
                }
                // With the tag missing, an unseen new alarm is still shown once and is dropped on
                // a later pass.
                if (tagname == null && nh.lastNotificationTime != HAS_NOT_BEEN_NOTIFIED) {
                    // The tagname is gone and this alarm has already been seen by the user
                    // No need to notify again
                    shouldNotify = false;
                }
            }
                break;
            case NOTIFICATION_TYPE_GENERIC: {
                if (nh.lastNotificationTime != HAS_NOT_BEEN_NOTIFIED) {
                    // This alarm has been seen by the user
                    shouldNotify = false;
                }
            }
                break;
            case NOTIFICATION_TYPE_CLEARED_ALARM: {
                Tagname tagname = ContentFactory.getTagnameContent().getObjectById(nh.tagId);
                if (tagname != null) {
                    if (tagname.isInAlarm()) {
                        // The tag is back in alarm so the cleared notification is no longer relevant.
                        shouldNotify = false;
                    }
                }
                if (nh.lastNotificationTime != HAS_NOT_BEEN_NOTIFIED) {
                    // This alarm has been seen by the user
                    shouldNotify = false;
                }
            }
                break;
        }
        return shouldNotify;
    }

    // Works out when and whether the given user should be notified about this notification.
	public UserNotification calculateSchedules(String user_id, NotificationHolder nh) {
		Map<String, Calendar> mapUserIdToNotifyTime = new HashMap<String, Calendar>();
		Map<String, Boolean> mapUserIdToNotifyNow	= new HashMap<String, Boolean>();
		Map<String, Long>  mapUserIdToRepeatRate = new HashMap<String, Long>();

		boolean isSomeoneOnCall = false;
		// newAlarmTime is in epoch ms, taken from the tag's new alarm date or from the push
		// arrival time (see fromIntent).
		Date alarmTime = new Date(nh.newAlarmTime); // New alarm date

		// 0. Get tagGroupMembership;
		Set<TagGroup> tagGroups = getTagGroups(nh);
		// 1. Get userGroupMembership(tag_group_set);
		// 2. Get responsibleUsers = user_set.union(all of its userGroups) ;
		Set<User> users = getResponsibleUsers(tagGroups);
		// 3. Get levels of escalation map:Map<UserId, Level>
		Map<String, Integer>  userEscalationLevels = buildEscalationLevels(users);
		// 4. Count total levels of escalation
		long escalationLevelCount = getEscalationLevelCount(userEscalationLevels);
		// 5. count Escalations since new_alarm_time
		Calendar now = GregorianCalendar.getInstance();
		// With a 10-minute interval, an alarm raised 25 minutes ago gives 1,500,000 / 600,000 = 2
		// whole intervals; integer division drops the partial one.
		long milliSecSinceNewAlarm = now.getTimeInMillis() - alarmTime.getTime();
		long escalationCountSinceNewAlarm = (milliSecSinceNewAlarm / getMillisecsToEscalate(nh));

		// 6. For all users in set find the ones who are on call,
		//  6.1 figure out how many Escalations since the new_alarm_time
		//  6.2 map userEscalationLevel[user]
		//  6.3 notifyNow = last user notification time >timeEscalationTime &&
		//               (userEscalationLevel = number of intervals % user escalationLevels);
		//  6.4 Map last notification time;
		for (User user : users) {
			if (user.isOnCall()) {
				isSomeoneOnCall = true;
				// On-call users always have a level, because buildEscalationLevels maps every
				// on-call user in this set.
				int userEscalationLevel = userEscalationLevels.get(user.getObjectId());
				// Levels take turns: with 3 levels and 2 intervals passed the current level is 2;
				// after 3 intervals it is back to 0.
				long currentEscLevel = escalationCountSinceNewAlarm % escalationLevelCount;
				// One full cycle through all levels, e.g. 3 levels of 10 minutes give 1,800,000 ms
				// between a user's notifications.
				long repeatRate = (escalationLevelCount * getMillisecsToEscalate(nh));
				mapUserIdToRepeatRate.put(user.getObjectId(), repeatRate);
				// For a never-notified holder this is the whole time since epoch, so the check
				// below passes and only the level match decides.
				Long delta_last = now.getTimeInMillis() - nh.lastNotificationTime;
				boolean notifyNow = false;
				if (delta_last >= repeatRate) {
					// We have exceeded 1 loop iteration of escalation levels that we should alert again
					if (userEscalationLevel == currentEscLevel) {
						// If this user is in the current escalation level it means they should
						// get their notification now.
						notifyNow = true;
					}
				}
				mapUserIdToNotifyNow.put(user.getObjectId(), notifyNow);

				// If the user's escalation level is not above the current one we have to wrap around!
				long totalEscal = (userEscalationLevel - currentEscLevel);
				// Intervals until this user's next turn. With 3 levels and current level 2: level
				// 0 gives -2, wrapped to 1; level 1 gives -1, wrapped to 2; level 2 gives 0,
				// wrapped to 3, so a user whose turn is now is scheduled one full cycle later.
				if (totalEscal <= 0) {
					totalEscal = escalationLevelCount + totalEscal;
				}

				Calendar time = GregorianCalendar.getInstance();
				// Measured from the alarm, not from now: with 2 intervals passed and totalEscal 1
				// the time is alarm time plus 3 × 600,000 ms, i.e. 30 minutes after the alarm.
				time.setTimeInMillis(alarmTime.getTime() + ((escalationCountSinceNewAlarm + totalEscal) * getMillisecsToEscalate(nh)));
				mapUserIdToNotifyTime.put(user.getObjectId(), time);
			} else {
			// 6.5 Else notify when the user's next on-call period starts
				Calendar time = user.getNextOnCallTime();
				mapUserIdToNotifyTime.put(user.getObjectId(), time);
				mapUserIdToNotifyNow.put(user.getObjectId(), false);
				mapUserIdToRepeatRate.put(user.getObjectId(), DO_NOT_REPEAT);
			}
		}

		// 7. If !isSomeoneOnCall set everyone to notify now with a repeat rate
		if (!isSomeoneOnCall) {
			// Runs only when no user in the responsible set is on call, and then overwrites every
			// user's entry with notify now and a repeat of one escalation interval. All users
			// share the one Calendar instance built here.
			List<User> allUsers = ContentFactory.getUserContent().toList();
			Calendar time = GregorianCalendar.getInstance();
			long recurrence = getMillisecsToEscalate(nh);
			// The next reminder is one interval from now, e.g. now plus 600,000 ms with the
			// default.
			time.setTimeInMillis(time.getTimeInMillis() + recurrence);
			for (User user : allUsers) {
				mapUserIdToNotifyTime.put(user.getObjectId(), time);
				mapUserIdToNotifyNow.put(user.getObjectId(), true);
				mapUserIdToRepeatRate.put(user.getObjectId(), recurrence); // Identify that we want to repeat after this long.
			}
		}

        UserNotification un = new UserNotification();
        un.nh = nh;
        if (mapUserIdToNotifyNow.containsKey(user_id)) {
            un.notifyNow = mapUserIdToNotifyNow.get(user_id);
        } else {
            un.notifyNow = false;
        }
        // Both values may be null when user_id was not in the maps.
        un.nextNotificationTime = mapUserIdToNotifyTime.get(user_id);
        un.repeatRate = mapUserIdToRepeatRate.get(user_id);
		return un;
	}

	/**
	 * Tag groups of the object the holder refers to. Generic holders and holders whose object is
	 * not found get an empty set, which makes getResponsibleUsers fall back to all users.
	 */
	private Set<TagGroup> getTagGroups(NotificationHolder nh) {
		Set<TagGroup> tagGroups = new HashSet<TagGroup>();
		switch(nh.notificationType) {
			case NOTIFICATION_TYPE_DATASOURCE_DOWN:
			case NOTIFICATION_TYPE_DATASOURCE_UP: {
                Datasource ds = ContentFactory.getDatasourceContent().getObjectById(nh.datasourceId);
                if (ds != null) {
                    tagGroups = DatasourceContent.getTagGroupMembership(ds);
                }
            }
				break;
			case NOTIFICATION_TYPE_SERVER_DOWN:
			case NOTIFICATION_TYPE_SERVER_UP: {
                Server server = ContentFactory.getServerContent().getObjectById(nh.serverId);
                if (server != null) {
                    tagGroups = ServerContent.getTagGroupMembership(server);
                }
            }
				break;
			case NOTIFICATION_TYPE_NEW_ALARM:
			case NOTIFICATION_TYPE_CLEARED_ALARM: {
                Tagname tag = ContentFactory.getTagnameContent().getObjectById(nh.tagId);
                if (tag != null) {
                    tagGroups = TagnameContent.getTagGroupMembership(tag);
                }
            }
				break;
		}
		return tagGroups;
	}

    /**
     * Union of the user groups of all given tag groups; an empty input gives an empty set.
     */
    public Set<UserGroup> getUserGroupMembership(Set<TagGroup> tagGroups) {
        Set<UserGroup> userGroupSet = new HashSet<UserGroup>();
        for (TagGroup tg : tagGroups) {
            userGroupSet.addAll(TagGroupContent.getUserGroupMembership(tg));
        }
        return userGroupSet;
    }

	// This returns a set of all the users from the user groups of the tag groups passed in
	private Set<User> getResponsibleUsers(Set<TagGroup> tagGroups) {
		Set<User> responsibleUsers = new HashSet<User>();
		// Get UserGroups associated with the tag groups passed in.
		Set<UserGroup> userGroups = getUserGroupMembership(tagGroups);
		// Tracks whether any member of these groups is on call; the break ends only the inner
		// scan, and every user of the group is still added.
		boolean isSomeoneOnCall = false;
		if (!userGroups.isEmpty()) {
			for (UserGroup ug : userGroups) {
				List<User> users = ug.getUserListSortedByPriority();
				for (User user : users) {
					if (user.isOnCall()) {
						// Someone is oncall!!
						isSomeoneOnCall = true;
						break;
					}
				}
				responsibleUsers.addAll(users);
			}
		}

        // This supports the case where no one is on call: we just want to notify everyone on an interval.
        if (!isSomeoneOnCall) {
            List<User> list = ContentFactory.getUserContent().toList();
            // Since we use a set the uniqueness of all these get preserved.
            responsibleUsers.addAll(list);
        }
		return responsibleUsers;
	}

	/**
	 * Escalation interval in ms: the customer's escalation minutes for the critical level (server
	 * and datasource events) or for the tag's alarm level (alarm events), times 60,000, so 5
	 * minutes gives 300,000. calculateSchedules divides by this value, so it has to be above zero.
	 */
	private long getMillisecsToEscalate(NotificationHolder nh) {
		long escalationTime = TIME_ESCALATION_MIN * 60 * 1000; // TIME_ESCALATION_MIN in millis
        Customer customer = CustomerContent.getCustomer();
        switch(nh.notificationType) {
			case NOTIFICATION_TYPE_DATASOURCE_DOWN:
			case NOTIFICATION_TYPE_DATASOURCE_UP:
			case NOTIFICATION_TYPE_SERVER_DOWN:
			case NOTIFICATION_TYPE_SERVER_UP:
                if (customer != null) {
                    escalationTime = customer.getEscalationTime(Tagname.ALARM_LEVEL_CRITICAL) * 1000 * 60;
                }
				break;
			case NOTIFICATION_TYPE_NEW_ALARM:
			case NOTIFICATION_TYPE_CLEARED_ALARM: {
                Tagname tag = ContentFactory.getTagnameContent().getObjectById(nh.tagId);
                if (tag != null && customer != null) {
                    escalationTime = customer.getEscalationTime(tag.getAlarmLevel()) * 1000 * 60;
                }
            }
				break;
		}
		return escalationTime;
	}

	// Counts the distinct levels; buildEscalationLevels numbers them 0..n without gaps.
	private int getEscalationLevelCount(Map<String, Integer> userEscalationLevels) {
		// For levels 0,0,1,2 this is 3, the number of intervals in one cycle.
		return new HashSet<Integer>(userEscalationLevels.values()).size();
	}

	/**
	 * Assigns levels in list order after UserContent.sortByPriority: the level goes up by one
	 * whenever a user's priority is higher than the previous one, so priorities 1,1,2,5 in that
	 * order give 0,0,1,2. While anyone is on call only on-call users get a level; otherwise every
	 * user does.
	 */
	private Map<String, Integer> buildEscalationLevels(Set<User> users) {
		Map<String, Integer>  map = new HashMap<String, Integer>();
		if (users != null) {
			List<User> usersSortedByPriority = new ArrayList<User>(users);
			UserContent.sortByPriority(usersSortedByPriority);
			// Starting at -1 with lastPriority 0 gives level 0 to the first user whose priority is
			// above 0; a first priority of 0 or less leaves that user at -1.
			int numWaits = -1;
			int lastPriority = 0;
            // Looks if anyone is on call
            boolean isAnyoneOnCall = false;
            for (User user : usersSortedByPriority) {
                if (user.isOnCall()) {
                    isAnyoneOnCall = true;
                    break;
                }
            }

			for (User user : usersSortedByPriority) {
				int userPriority = user.getPriority();
                // OnCall Users get the next Level.
                if (user.isOnCall() || !isAnyoneOnCall) {
                    // if !isAnyoneOnCall every one needs to be notified.
                    if (userPriority > lastPriority) {
                        numWaits++;
                    }
                    lastPriority = userPriority;
                    map.put(user.getObjectId(), numWaits);
                }
            }
		}
		return map;
	}

	/**
	 * Handles every entry in the current user's list, not only those due now. Unseen down events
	 * get their own notification, unseen up events cancel the matching down one, alarm and generic
	 * events are logged, and each entry is then stamped with the current time. The summary
	 * notification lists them all afterwards.
	 */
	private void postNotifications() {
		Calendar now = GregorianCalendar.getInstance();
		for (UserNotification un : mUserNotifications) {
			NotificationHolder notification_item = un.nh;
            try {
                switch (notification_item.notificationType) {
                    case NOTIFICATION_TYPE_NEW_ALARM:
                    // These types get no notification of their own; they appear only in the
                    // summary.
                    case NOTIFICATION_TYPE_GENERIC: {
                        if (notification_item.lastNotificationTime == HAS_NOT_BEEN_NOTIFIED) {
                            Tagname tag = ContentFactory.getTagnameContent().getObjectById(notification_item.tagId);
                            LogEventContent.newAlarmNotificationReceived(tag, notification_item.notificationTitle);
                        }
                    }
                    break;
                    case NOTIFICATION_TYPE_CLEARED_ALARM: {
                        if (notification_item.lastNotificationTime == HAS_NOT_BEEN_NOTIFIED) {
                            Tagname tag = ContentFactory.getTagnameContent().getObjectById(notification_item.tagId);
                            LogEventContent.clearedAlarmNotificationReceived(tag, notification_item.notificationTitle);
                        }
                    }
                    break;
                    case NOTIFICATION_TYPE_SERVER_DOWN: {
                        Server server = ContentFactory.getServerContent().getObjectById(notification_item.serverId);
                        // If the server is not found nothing is shown, but the holder is still
                        // stamped below, so shouldNotify drops it on the next pass.
                        if (server != null) {
                            if (notification_item.lastNotificationTime == HAS_NOT_BEEN_NOTIFIED) {
                                String desc = mContext.getString(R.string.no_alarms_for_you);
                                sendNotification(notification_item.notificationTitle, desc, notification_item.notificationId);
                            }
                        }
                    }
                    break;
                    case NOTIFICATION_TYPE_SERVER_UP: {
                        Server server = ContentFactory.getServerContent().getObjectById(notification_item.serverId);
                        if (server != null) {
                            if (notification_item.lastNotificationTime == HAS_NOT_BEEN_NOTIFIED) {
                                // Cancels this server's down notification. Its holder has left the
                                // queue once shown, but it shares this holder's id (see fromIntent).
                                NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                nm.cancel(notification_item.notificationId);
                            }
                        }
                    }
                    break;
                    case NOTIFICATION_TYPE_DATASOURCE_DOWN: {
                        Datasource ds = ContentFactory.getDatasourceContent().getObjectById(notification_item.datasourceId);
                        if (ds != null) {
                            if (notification_item.lastNotificationTime == HAS_NOT_BEEN_NOTIFIED) {
                                String desc = mContext.getString(R.string.tag_values_unknown);
                                sendNotification(notification_item.notificationTitle, desc, notification_item.notificationId);
                            }
                        }
                    }
                    break;
                    case NOTIFICATION_TYPE_DATASOURCE_UP: {
                        Datasource ds = ContentFactory.getDatasourceContent().getObjectById(notification_item.datasourceId);
                        if (ds != null) {
                            if (notification_item.lastNotificationTime == HAS_NOT_BEEN_NOTIFIED) {
                                // Cancels this datasource's down notification, which shares this
                                // holder's id (see fromIntent).
                                NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                nm.cancel(notification_item.notificationId);
                            }
                        }
                    }
                    break;
                }
                // This stamp is what shouldNotify and clear test later; it also makes a later pass
                // skip the logging and notification steps above for this holder.
                notification_item.lastNotificationTime = now.getTimeInMillis();
            } catch (SaveException e) {
                // Logging the notification event failed; lastNotificationTime is not updated for this item.
                e.printStackTrace();
            }
		}

        // The list is never empty here, because processNotifications does nothing with an empty
        // one.
        sendNotificationInBoxStyle(mUserNotifications);
	}

	/**
	 * Shows one standalone notification; posting with an id already in use replaces that
	 * notification. Tapping it opens StartActivity and dismisses it. The vibration pattern waits 0
	 * ms and then alternates 500 ms on and off, giving three pulses.
	 */
	private void sendNotification(String title, String desc, int notificationId) {
        Log.i(TAG, "sendNotification: " + title + " desc:" + desc);

		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, StartActivity.class), 0);

		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(mContext)
						.setSmallIcon(R.drawable.ic_action_bell_notification)
						.setContentTitle(title)
						.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(desc))
						.setContentText(desc)
						.setVibrate(new long[] {0, 500, 500, 500, 500, 500})
						.setAutoCancel(true)
						.setTicker(desc)
						.setSound(uri)
						.setContentIntent(contentIntent);
		notificationManager.notify(notificationId, mBuilder.build());
	}

	/**
	 * Sorts the list in place, newest alarm first, so the collapsed text shows the latest title,
	 * and strikes through cleared alarms. With 8 entries the title counts 8, five lines are shown
	 * and the summary reads "+3 more". get(0) means the list must not be empty.
	 */
	private void sendNotificationInBoxStyle(ArrayList<UserNotification> notifications) {
		long [] pattern = {0, 500, 500, 500, 500, 500};
		Collections.sort(notifications, SORT_NEW_ALARM_TIME);
		String contentTitle = notifications.size() + " New ScadaPush Events";
		NotificationHolder latest_nh = notifications.get(0).nh;
		SpannableString latest_notification_title = new SpannableString(latest_nh.notificationTitle);
		if (latest_nh.notificationType.equals(Scheduler.NOTIFICATION_TYPE_CLEARED_ALARM)) {
			// The span runs from 0 to the title's length, covering the whole title.
			latest_notification_title.setSpan(new StrikethroughSpan(), 0, latest_nh.notificationTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		Notification.InboxStyle inbox = new Notification.InboxStyle();
		inbox.setBigContentTitle(contentTitle);
		// Add summary text and only show at most MAX alarms in the list
		if (notifications.size() > MAX_NOTIFICATIONS_TO_SHOW) {
			int more = notifications.size() - MAX_NOTIFICATIONS_TO_SHOW;
			inbox.setSummaryText("+" + more + " more");
		}
		for (int i = 0; i < notifications.size() && i < MAX_NOTIFICATIONS_TO_SHOW; i++) {
			NotificationHolder nh = notifications.get(i).nh;
			SpannableString spannableDesc = new SpannableString(nh.notificationTitle);
			if (nh.notificationType.equals(Scheduler.NOTIFICATION_TYPE_CLEARED_ALARM)) {
				spannableDesc.setSpan(new StrikethroughSpan(), 0, nh.notificationTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			inbox.addLine(spannableDesc);
		}

		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(mContext, StartActivity.class);
		// Action handled when the notification is clicked
		intent.setAction(GcmIntentService.ACTION_CLEAR_NOTIFICATIONS);

		// Request code 0 and no flags, so a matching PendingIntent that already exists is reused
		// as it is.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);

		Notification noti = new Notification.Builder(mContext)
				.setContentIntent(contentIntent)
				.setContentTitle(contentTitle)
				.setContentText(latest_notification_title)
				.setSmallIcon(R.drawable.ic_action_bell_notification)
				.setLargeIcon(bitmap)
				.setVibrate(pattern)
				.setAutoCancel(true)
				.setTicker(latest_notification_title)
				.setSound(uri)
				.setStyle(inbox).build();
		notificationManager.notify(NOTIFICATION_INBOX_ID, noti);
	}

    /**
     * A queued push event plus its scheduling stamps; Gson stores its fields in shared preferences
     * and toIntent carries them through AlarmManager. For merging in the queue, only type, action
     * and the three ids make two holders equal.
     */
    static class NotificationHolder {
        private String notificationType;
        private String notificationTitle;
        private String intentAction;
        private String serverId;
        private String tagId;
        private String datasourceId;
		/**
		 * Epoch ms when the alarm or event started; escalation intervals are counted from here.
		 */
		private long newAlarmTime;
		/**
		 * Set by postNotifications; every "has it been seen" check compares it with
		 * HAS_NOT_BEEN_NOTIFIED.
		 */
		private long lastNotificationTime;
		/**
		 * True only on the holder whose intent the pending alarm will deliver;
		 * processNotifications clears and reassigns it on each pass.
		 */
		private boolean isAlarmManagerTrigger;
        /**
         * Raw push payload, written back under the push-data key by toIntent.
         */
        private String JSONextras;
        /**
         * Id for the standalone notification; server and datasource events derive it from their
         * object id.
         */
        private int notificationId;

        // This can be null if the json is bad.
		public static NotificationHolder fromIntent(Context context, Intent intent) {
            // Stays null, and no field is read, when the type extra is absent.
            NotificationHolder nh = null;
            String extra = ParseHelper.extractParseJSONExtraString(intent.getExtras(), EXTRA_JSON_NOTIFICATION_TYPE);
            if (extra != null) {
                Bundle extras = intent.getExtras();
                nh = new NotificationHolder();
                nh.intentAction = intent.getAction();
                nh.notificationType = ParseHelper.extractParseJSONExtraString(extras, EXTRA_JSON_NOTIFICATION_TYPE);
                nh.notificationTitle = ParseHelper.extractParseJSONExtraString(extras, EXTRA_JSON_NOTIFICATION_TITLE);
                nh.serverId = ParseHelper.extractParseJSONExtraString(extras, EXTRA_JSON_SERVER_ID);
                nh.tagId = ParseHelper.extractParseJSONExtraString(extras, EXTRA_JSON_TAGNAME_ID);
                nh.datasourceId = ParseHelper.extractParseJSONExtraString(extras, EXTRA_JSON_DATASOURCE_ID);
                // Defaults to now for a fresh push; alarm types replace it below with the tag's
                // own new alarm date when the tag exists.
                nh.newAlarmTime = extras.getLong(EXTRA_NEW_ALARM_DATE, GregorianCalendar.getInstance().getTimeInMillis());
                // Present only on intents built by toIntent, so a fresh push starts unseen.
                nh.lastNotificationTime = extras.getLong(EXTRA_LAST_NOTIFICATION_TIME, HAS_NOT_BEEN_NOTIFIED);
				nh.isAlarmManagerTrigger = extras.getBoolean(EXTRA_ALARM_MANAGER_TRIGGER, false);
                // The default argument is evaluated on every call, so the counter advances even
                // when the intent carries an id: with the counter at 4 and an id extra present,
                // the extra's id is used and the counter becomes 5.
                nh.notificationId = extras.getInt(EXTRA_NOTIFICATION_ID, mNotificationId++);
                nh.JSONextras = extras.getString(ParsePushBroadcastReceiver.KEY_PUSH_DATA);

                // A server's or datasource's down and up events share one notification id, made
                // from its object id, so the up event can cancel the down notification.
                if (nh.notificationType.equals(NOTIFICATION_TYPE_SERVER_DOWN) ||
                        nh.notificationType.equals(NOTIFICATION_TYPE_SERVER_UP)) {
                    // String.hashCode is fixed by the Java specification, so the same server id
                    // gives the same notification id in every process run.
                    nh.notificationId = ("server" + nh.serverId).hashCode();
                } else if (nh.notificationType.equals(NOTIFICATION_TYPE_DATASOURCE_DOWN) ||
                        nh.notificationType.equals(NOTIFICATION_TYPE_DATASOURCE_UP)) {
                    nh.notificationId = ("datasource" + nh.datasourceId).hashCode();
                }

                // Each lookup refines the holder; when the object is missing, the values from the
                // intent are kept.
                switch (nh.notificationType) {
                    case NOTIFICATION_TYPE_NEW_ALARM:
                    case NOTIFICATION_TYPE_CLEARED_ALARM: {
                        Tagname tag = ContentFactory.getTagnameContent().getObjectById(nh.tagId);
                        if (tag != null) { // Otherwise the timestamp from the intent is kept.
                            nh.newAlarmTime = tag.getNewAlarmDate().getTime();
                        }
                    }
                    break;
                    case NOTIFICATION_TYPE_SERVER_DOWN: {
                        Server server = ContentFactory.getServerContent().getObjectById(nh.serverId);
                        if (server != null) {
                            nh.notificationTitle = String.format(context.getString(R.string.scadapush_server_is_down), server.getHostName());
                        }
                    }
                    break;
                    case NOTIFICATION_TYPE_SERVER_UP: {
                        Server server = ContentFactory.getServerContent().getObjectById(nh.serverId);
                        if (server != null) {
                            nh.notificationTitle = String.format(context.getString(R.string.scadapush_server_is_up), server.getHostName());
                        }
                    }
                    break;
                    case NOTIFICATION_TYPE_DATASOURCE_DOWN: {
                        Datasource ds = ContentFactory.getDatasourceContent().getObjectById(nh.datasourceId);
                        if (ds != null) {
                            nh.notificationTitle = String.format(context.getString(R.string.datasource_is_down), ds.getName());
                        }
                    }
                    break;
                    case NOTIFICATION_TYPE_DATASOURCE_UP: {
                        Datasource ds = ContentFactory.getDatasourceContent().getObjectById(nh.datasourceId);
                        if (ds != null) {
                            nh.notificationTitle = String.format(context.getString(R.string.datasource_is_up), ds.getName());
                        }
                    }
                    break;
                }

                // For known types, a missing or unknown object id replaces the title with a
                // message naming the JSON key, so the problem shows up in the notification text.
                if (nh.notificationType != null && (nh.notificationType.equals(NOTIFICATION_TYPE_CLEARED_ALARM) ||
                        nh.notificationType.equals(NOTIFICATION_TYPE_NEW_ALARM) ||
                        nh.notificationType.equals(NOTIFICATION_TYPE_SERVER_UP) ||
                        nh.notificationType.equals(NOTIFICATION_TYPE_SERVER_DOWN) ||
                        nh.notificationType.equals(NOTIFICATION_TYPE_DATASOURCE_DOWN) ||
                        nh.notificationType.equals(NOTIFICATION_TYPE_DATASOURCE_UP) ||
                        nh.notificationType.equals(NOTIFICATION_TYPE_GENERIC))) {
                    if (nh.notificationType.equals(NOTIFICATION_TYPE_CLEARED_ALARM) || nh.notificationType.equals(NOTIFICATION_TYPE_NEW_ALARM)) {
                        if (nh.tagId == null) {
                            nh.notificationTitle = EXTRA_JSON_TAGNAME_ID + " cannot be null";
                        } else {
                            Tagname tag = ContentFactory.getTagnameContent().getObjectById(nh.tagId);
                            if (tag == null) {
                                nh.notificationTitle = EXTRA_JSON_TAGNAME_ID + "=" + nh.tagId + " not found.";
                            }
                        }
                    } else if (nh.notificationType.equals(NOTIFICATION_TYPE_SERVER_DOWN) ||
                            nh.notificationType.equals(NOTIFICATION_TYPE_SERVER_UP)) {
                        if (nh.serverId == null) {
                            nh.notificationTitle = EXTRA_JSON_SERVER_ID + " cannot be null";
                        } else {
                            Server server = ContentFactory.getServerContent().getObjectById(nh.serverId);
                            if (server == null) {
                                nh.notificationTitle = EXTRA_JSON_SERVER_ID + "=" + nh.serverId + " not found.";
                            }
                        }
                    } else if (nh.notificationType.equals(NOTIFICATION_TYPE_DATASOURCE_DOWN) ||
                            nh.notificationType.equals(NOTIFICATION_TYPE_DATASOURCE_UP)) {
                        if (nh.datasourceId == null) {
                            nh.notificationTitle = EXTRA_JSON_DATASOURCE_ID + " cannot be null";
                        } else {
                            Datasource ds = ContentFactory.getDatasourceContent().getObjectById(nh.datasourceId);
                            if (ds == null) {
                                nh.notificationTitle = EXTRA_JSON_DATASOURCE_ID + "=" + nh.datasourceId + " not found.";
                            }
                        }
                    }
                } else {
                    // Unknown payload type: show it as a new alarm.
                    nh.notificationType = NOTIFICATION_TYPE_NEW_ALARM;
                    nh.notificationTitle = "Unknown " + EXTRA_JSON_NOTIFICATION_TYPE;
                }
            }
			return nh;
		}

        /**
         * Builds the intent an alarm re-delivers: the original action and payload plus the stamps
         * fromIntent reads back, addressed explicitly to GcmIntentService in this app's package.
         */
        public Intent toIntent() {
            Intent intent = new Intent();
            intent.setAction(this.intentAction);
            intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, this.JSONextras);
            intent.putExtra(EXTRA_NEW_ALARM_DATE, newAlarmTime);
            intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
            intent.putExtra(EXTRA_LAST_NOTIFICATION_TIME, lastNotificationTime);
			intent.putExtra(EXTRA_ALARM_MANAGER_TRIGGER, isAlarmManagerTrigger);
            // Deliver the intent to the GCM intent service
            ComponentName comp = new ComponentName(Application.getContext().getPackageName(), GcmIntentService.class.getName());
            intent.setComponent(comp);
            return intent;
        }

        @Override
        public boolean equals(Object o) {
            // Title, times, trigger flag and notification id are ignored, so a re-delivered copy
            // of the same event matches the queued one in addToQueue.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NotificationHolder that = (NotificationHolder) o;

            if (notificationType != null ? !notificationType.equals(that.notificationType) : that.notificationType != null)
                return false;
            if (intentAction != null ? !intentAction.equals(that.intentAction) : that.intentAction != null)
                return false;
            if (serverId != null ? !serverId.equals(that.serverId) : that.serverId != null)
                return false;
            if (tagId != null ? !tagId.equals(that.tagId) : that.tagId != null) return false;
            if (datasourceId != null ? !datasourceId.equals(that.datasourceId) : that.datasourceId != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same five fields that equals compares, keeping the two consistent.
            int result = notificationType != null ? notificationType.hashCode() : 0;
            result = 31 * result + (intentAction != null ? intentAction.hashCode() : 0);
            result = 31 * result + (serverId != null ? serverId.hashCode() : 0);
            result = 31 * result + (tagId != null ? tagId.hashCode() : 0);
            result = 31 * result + (datasourceId != null ? datasourceId.hashCode() : 0);
            return result;
        }
    }

	/**
	 * One holder's schedule for one user, as returned by calculateSchedules; repeatRate is 0 for
	 * no cycle and null when the user was absent from the computed maps.
	 */
	static class UserNotification {
		private NotificationHolder nh;
		private boolean notifyNow;          // If true we will use an immediate notification otherwise it is a scheduled one using AlarmsManager
		/**
		 * Null means nothing is scheduled for this user; such entries never enter
		 * mUserNotifications.
		 */
		private Calendar nextNotificationTime;
		private Long repeatRate;

        @Override
        public boolean equals(Object o) {
            // repeatRate is left out, so two entries differing only in rate compare equal.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            UserNotification that = (UserNotification) o;

            if (notifyNow != that.notifyNow) return false;
            if (nh != null ? !nh.equals(that.nh) : that.nh != null) return false;
            if (nextNotificationTime != null ? !nextNotificationTime.equals(that.nextNotificationTime) : that.nextNotificationTime != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares.
            int result = nh != null ? nh.hashCode() : 0;
            result = 31 * result + (nextNotificationTime != null ? nextNotificationTime.hashCode() : 0);
            result = 31 * result + (notifyNow ? 1 : 0);
            return result;
        }
    }
}
