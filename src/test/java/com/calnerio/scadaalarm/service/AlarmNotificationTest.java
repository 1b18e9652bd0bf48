/*
 * Robolectric tests that seed a backend through plant and then deliver pushes through Host.push.
 * Each test then inspects what the app left behind: the notification with id INBOX_ID, the titles
 * of every posted notification, the RTC_WAKEUP alarms, the queue stored in default shared
 * preferences, and LogEvents rows. Each test calls plant first, because it fills server, ds, tag
 * and alarmAt. The push arguments, the expected trigger times and the logEvents query all read
 * those fields. Where the app starts work of its own, the test calls Host.runServices before it
 * asserts anything.
 */
package com.calnerio.scadaalarm.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Host;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.model.Customer;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;
import com.calnerio.scadaalarm.ui.StartActivity;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alarm notifications: a push with a notification_type reaches util.Scheduler through
 * GcmIntentService, which notifies the logged-in user when it is their turn.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {
    /**
     * Id of the single notification that inbox reads back from the shadow NotificationManager; its
     * title counts the events and its text shows the latest one.
     */
    private static final int INBOX_ID = 11111;
    /**
     * One minute in milliseconds, so escalation minutes convert to the units of alarm trigger
     * times.
     */
    private static final long MINUTE = 60000;

    /**
     * Object ids written by plant and reused by pushes and backend queries; alarmAt is the epoch
     * time in ms stored as the tag's newAlarmDate.
     */
    private String server;
    private String ds;
    private String tag;
    private long alarmAt;

    @Test
    public void newAlarmNotifiesTheOnCallUserAndSetsTheEscalation() throws Exception {
        // Escalation time 3 minutes, alarm 30 s old, one user of priority 1, and that user is the
        // one logged in.
        plant(3, 30000, 1);

        push(GcmBroadcastReceiver.UPDATE_TAGNAMES, "new_alarm", "Tagnames_objectId", tag, "PUMP1 high level");

        assertEquals("1 New ScadaPush Events", inbox().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("PUMP1 high level", text(inbox()));
        // With one priority level every step is this user's turn. At 30 s old the alarm is still
        // in step 0, so the single re-check falls at alarmAt + 3 * 60000 ms.
        assertEquals(Collections.singletonList(alarmAt + 3 * MINUTE), escalationAlarms());
        // logEvents filters by type and by a pointer to this tag, so rows for other tags never add
        // to the count.
        assertEquals(1, logEvents(8));
    }

    @Test
    public void clearedAlarmReplacesTheNewAlarmAndIsLogged() throws Exception {
        plant(3, 30000, 1);
        push(GcmBroadcastReceiver.UPDATE_TAGNAMES, "new_alarm", "Tagnames_objectId", tag, "PUMP1 high level");
        // Marks the tag inactive on the backend before the cleared push, so the stored tag agrees
        // with the event the push announces.
        Backend.request("PUT", "classes/Tagnames/" + tag, new JSONObject().put("isAlarmActive", false));

        push(GcmBroadcastReceiver.UPDATE_TAGNAMES, "cleared_alarm", "Tagnames_objectId", tag, "PUMP1 normal");

        assertEquals("1 New ScadaPush Events", inbox().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("PUMP1 normal", text(inbox()));
        // Only cleared_alarm is left: the earlier new_alarm entry for the same tag is replaced
        // rather than kept next to it.
        assertEquals(Collections.singletonList("cleared_alarm"), storedQueue());
        assertEquals(1, logEvents(16));
    }

    @Test
    public void serverDatasourceAndGenericEventsArePosted() throws Exception {
        plant(3, 30000, 1);

        // Each down or up push is preceded by setUp writing the matching isUp, so the stored row
        // agrees with the event.
        setUp("Servers", server, false);
        push(GcmBroadcastReceiver.UPDATE_SERVERS, "server_down", "Servers_objectId", server, null);
        assertTrue(titles().contains("Server scada1 is down"));
        setUp("Datasources", ds, false);
        push(GcmBroadcastReceiver.UPDATE_DATASOURCES, "datasource_down", "Datasources_objectId", ds, null);
        assertTrue(titles().contains("Datasource Plant A is down"));

        setUp("Servers", server, true);
        push(GcmBroadcastReceiver.UPDATE_SERVERS, "server_up", "Servers_objectId", server, null);
        assertEquals("Server scada1 is up", text(inbox()));
        // The up event takes the earlier down notification away, so its title is no longer among
        // the posted ones.
        assertFalse(titles().contains("Server scada1 is down"));
        setUp("Datasources", ds, true);
        push(GcmBroadcastReceiver.UPDATE_DATASOURCES, "datasource_up", "Datasources_objectId", ds, null);
        assertEquals("Datasource Plant A is up", text(inbox()));
        assertFalse(titles().contains("Datasource Plant A is down"));
        // The generic push passes a null id, which push leaves out of the payload entirely.
        push(GcmBroadcastReceiver.UPDATE_TAGNAMES, "generic", "Tagnames_objectId", null, "Test message");
        assertEquals("Test message", text(inbox()));
    }

    @Test
    public void twoPriorityLevelsMakeATwoStepEscalationCycle() throws Exception {
        // Priorities 1, 1, 2 are levels 0, 0, 1. The alarm is 2.5 escalation times old, so in a
        // two-level cycle it is level 0's turn (step 2), and level 0's next turn is step 4.
        plant(1, 150000, 1, 1, 2);

        push(GcmBroadcastReceiver.UPDATE_TAGNAMES, "new_alarm", "Tagnames_objectId", tag, "PUMP1 high level");

        assertEquals("PUMP1 high level", text(inbox()));
        // With an escalation time of 1 minute, step 4 triggers at alarmAt + 4 * 60000 ms.
        assertEquals(Collections.singletonList(alarmAt + 4 * MINUTE), escalationAlarms());
    }

    @Test
    public void tappingTheNotificationClearsTheShownEvents() throws Exception {
        plant(3, 30000, 1);
        push(GcmBroadcastReceiver.UPDATE_TAGNAMES, "new_alarm", "Tagnames_objectId", tag, "PUMP1 high level");
        push(GcmBroadcastReceiver.UPDATE_TAGNAMES, "generic", "Tagnames_objectId", null, "Test message");
        // The queue lists the most recent push first: generic arrived second but is at index 0.
        assertEquals(Arrays.asList("generic", "new_alarm"), storedQueue());

        // The intent saved in the notification's content PendingIntent is what a tap would launch,
        // so starting StartActivity with it and running services stands in for the tap.
        Intent tap = shadowOf(inbox().contentIntent).getSavedIntent();
        Robolectric.buildActivity(StartActivity.class, tap).setup();
        Host.runServices();

        // The new alarm stays queued: it repeats until it is acked or cleared.
        assertEquals(Collections.singletonList("new_alarm"), storedQueue());
        // Only the latest ACTION_LOAD_FINISHED entry Host recorded is checked, so earlier loads
        // during the test do not matter.
        List<String> finished = Host.broadcasts(GcmIntentService.ACTION_LOAD_FINISHED);
        assertEquals(GcmIntentService.ACTION_CLEAR_NOTIFICATIONS, finished.get(finished.size() - 1));
    }

    @Test
    public void periodicAlarmCheckNotifiesNewAlarms() throws Exception {
        plant(3, 30000, 1);
        // Calling onCreate again makes the application schedule its repeating alarms, which the
        // loop below reads from the shadow AlarmManager.
        RuntimeEnvironment.getApplication().onCreate();

        Map<String, Long> intervals = new HashMap<>();
        ScheduledAlarm check = null;
        // Every scheduled alarm must target GcmBroadcastReceiver; intervals are keyed by action,
        // so a second alarm with the same action would overwrite the first.
        for (ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(GcmBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
            intervals.put(intent.getAction(), alarm.interval);
            if (GcmBroadcastReceiver.UPDATE_ALARMS.equals(intent.getAction())) {
                check = alarm;
            }
        }
        Map<String, Long> expected = new HashMap<>();
        expected.put(GcmBroadcastReceiver.UPDATE_ALARMS, 10000L);
        expected.put(GcmBroadcastReceiver.UPDATE_TAGNAMES, 10000L);
        expected.put(GcmBroadcastReceiver.UPDATE_DATASOURCES, MINUTE);
        expected.put(GcmBroadcastReceiver.UPDATE_SERVERS, MINUTE);
        expected.put(GcmBroadcastReceiver.UPDATE_ALL, 60 * MINUTE);
        // Exactly these five actions: 10 s for alarms and tags, one minute for datasources and
        // servers, 60 minutes for the full update.
        assertEquals(expected, intervals);

        // Fires the UPDATE_ALARMS check directly; no push carries a title here, so the text
        // expected below is the tag's tagDesc.
        check.operation.send();
        Host.runServices();

        assertEquals("Pump 1 high", text(inbox()));
        assertEquals(1, logEvents(8));
    }

    /**
     * Escalation minutes for critical alarms on the customer; a server, datasource and a critical
     * tag in alarm since alarmAgo ms; a tag group with the tag; users of the given priorities in a
     * user group with the tag group. The users have no schedules, so they are on call all day
     * (User.setDefaultSchedules). The first user is logged in.
     */
    private void plant(int escalationMinutes, long alarmAgo, int... priorities) throws Exception {
        // Escalation times are keyed by "0", matching the alarmLevel 0 given to the tag below.
        Customer customer = Backend.begin();
        Backend.request("PUT", "classes/Customers/" + customer.getObjectId(), new JSONObject()
                .put("alarmEscalationTimes", new JSONObject().put("0", escalationMinutes)));
        server = Backend.create("Servers", new JSONObject().put("hostName", "scada1").put("isUp", true));
        ds = Backend.create("Datasources", new JSONObject().put("name", "Plant A").put("isUp", true)
                .put("server", Backend.pointer("Servers", server)));
        // Taken from the current time, so the alarm is about alarmAgo ms old when the test's push
        // or check runs.
        alarmAt = System.currentTimeMillis() - alarmAgo;
        // Formats in UTC with a literal Z, so the stored date names the same instant as alarmAt
        // whatever the JVM's zone.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        tag = Backend.create("Tagnames", new JSONObject().put("tagName", "PUMP1").put("tagDesc", "Pump 1 high")
                .put("tagType", 0).put("alarmLevel", 0).put("dataQuality", 1)
                .put("isAlarmEnabled", true).put("isAlarmActive", true).put("isAlarmAcked", false)
                .put("newAlarmDate", Backend.date(iso.format(new Date(alarmAt))))
                .put("datasource", Backend.pointer("Datasources", ds)));
        String tagGroup = Backend.create("TagGroups", new JSONObject().put("groupName", "Pumps")
                .put("tags", new JSONArray().put(tag)));
        JSONArray users = new JSONArray();
        // User i is named "op" + i with password pw; index 0 is the one logged in below.
        for (int i = 0; i < priorities.length; i++) {
            users.put(Backend.create("_User", new JSONObject().put("username", "op" + i).put("password", "pw")
                    .put("email", "op" + i + "@example.com").put("priority", priorities[i])));
        }
        Backend.create("UserGroups", new JSONObject().put("groupName", "Operators").put("users", users)
                .put("tagGroups", new JSONArray().put(tagGroup)));
        ParseUser.logIn("op0", "pw");
    }

    private static void push(String action, String type, String idKey, String id, String title)
            throws Exception {
        // org.json's put with a null value removes the key, so a null id or title leaves that
        // field out of the push.
        Host.push(new JSONObject().put("action", action).put("notification_type", type)
                .put(idKey, id).put("notification_title", title));
    }

    /**
     * Writes only isUp on the given Servers or Datasources row.
     */
    private static void setUp(String cls, String id, boolean isUp) throws Exception {
        Backend.request("PUT", "classes/" + cls + "/" + id, new JSONObject().put("isUp", isUp));
    }

    private static Notification inbox() {
        NotificationManager nm = (NotificationManager) Application.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(INBOX_ID);
    }

    /**
     * String.valueOf turns a missing text into the string "null" instead of throwing.
     */
    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Titles of all notifications currently posted, used to check whether a given event is still
     * shown.
     */
    private static List<String> titles() {
        NotificationManager nm = (NotificationManager) Application.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    private static org.robolectric.shadows.ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) Application.getContext().getSystemService(Context.ALARM_SERVICE));
    }

    /** Trigger times of the escalation re-checks, which Scheduler sets with RTC_WAKEUP. */
    private static List<Long> escalationAlarms() {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            // Alarms of any other type are skipped.
            if (alarm.type == AlarmManager.RTC_WAKEUP) {
                times.add(alarm.triggerAtTime);
            }
        }
        return times;
    }

    /** The notification types in Scheduler's stored queue. */
    private static List<String> storedQueue() throws Exception {
        // When nothing is stored the default "[]" yields an empty list.
        JSONArray queue = new JSONArray(PreferenceManager.getDefaultSharedPreferences(Application.getContext())
                .getString("pref_key_all_notifications_json", "[]"));
        List<String> types = new ArrayList<>();
        for (int i = 0; i < queue.length(); i++) {
            types.add(queue.getJSONObject(i).getString("notificationType"));
        }
        return types;
    }

    /**
     * Counts LogEvents rows of the given type that point at the tag created by plant.
     */
    private int logEvents(int type) throws Exception {
        return Backend.find("LogEvents", new JSONObject().put("logEventType", type)
                .put("tagName", Backend.pointer("Tagnames", tag))).length();
    }
}
