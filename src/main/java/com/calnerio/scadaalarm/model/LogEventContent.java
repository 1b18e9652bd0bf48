/*
 * Builds and saves LogEvent records for user actions: login, logout, signup, alarm acks, received
 * alarm notifications, setpoint writes and alarm enable or disable. Each helper starts from
 * getNewLogEvent or getNewTagLogEvent, which stamp the current user and, if given, the tag's ids.
 * It then sets severity and type, formats a description from localized resource strings, and saves
 * through the instance returned by ContentFactory.getLogEventContent(). Two static immutable
 * bimaps translate between localized display names and the integer type and severity codes in both
 * directions; each is built from resources on first use and then reused. The static load helpers
 * forward to that same factory instance.
 */
package com.calnerio.scadaalarm.model;

import android.content.res.Resources;
import android.util.Log;

import com.google.common.collect.ImmutableBiMap;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.calnerio.scadaalarm.exception.SaveException;
import com.calnerio.scadaalarm.filter.LogFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Content for Log Events. Contains helper methods for constructing Log Events.
 */
public abstract class LogEventContent extends AbstractContent<LogEvent> {

    /**
     * Log tag; only userEnabledOrDisabledAlarm writes with it.
     */
    private final static String TAG = "LogEventContent";

    /**
     * Null until first requested, then kept for the life of the class. Keys are localized names
     * and values are LogEvent type codes. Because it is a Guava bimap, build() throws if two
     * resource strings resolve to the same text or two entries share a code.
     */
    private static ImmutableBiMap<String, Integer> mLogEventTypeNameToValueMap;
    private static ImmutableBiMap<String, Integer> mSeverityNameToValueMap;

    /**
     * Helper method to construct a log event object
     * @return LogEvent
     */
    private static LogEvent getNewLogEvent() {
        // The null object id marks an event that has not been saved yet. The LogEvent field
        // initializer stamps the timestamp at this moment. getObjectId is called on the current
        // user directly, so a current user must exist. setUserId stores "" if that id is null.
        LogEvent log = new LogEvent(null);
        User user = ContentFactory.getUserContent().getCurrentUser();
        log.setUserId(user.getObjectId());
        return log;
    }

    /**
     * Helper method to construct a tag log event object
     * @param tag Tag to associate with log event
     * @return LogEvent
     */
    private static LogEvent getNewTagLogEvent(Tagname tag) {
        // With a null tag the tag, datasource and server fields stay null rather than "", because
        // their setters are never called.
        LogEvent log = getNewLogEvent();
        if (tag != null) {
            log.setTagNameId(tag.getObjectId());
            log.setDatasourceId(tag.getDatasourceId());
            log.setServerId(TagnameContent.getServerId(tag));
        }
        return log;
    }

    /**
     * Helper method - user logged in
     * @throws SaveException
     */
    public static void userLoggedIn() throws SaveException {
        // Example description, with resource strings "User" and "logged in" and username op1,
        // first name A and last name B: "User op1 (A B) logged in."
        LogEvent log = getNewLogEvent();
        Resources res = Application.getContext().getResources();
        User user = ContentFactory.getUserContent().getCurrentUser();
        log.setSeverity(LogEvent.LOG_EVENT_LEVEL_INFO);
        log.setLogEventType(LogEvent.LOG_EVENT_TYPE_USER_LOGIN);
        String desc = String.format("%s %s (%s %s) %s.", res.getString(R.string.user),
                user.getUsername(), user.getFirstName(), user.getLastName(),
                res.getString(R.string.logged_in));
        log.setDescription(desc);
        ContentFactory.getLogEventContent().save(log);
    }

    /**
     * Helper method - logs that the user acked the alarms for tags in list
     * @param tagIds
     * @throws SaveException
     */
    public static void userAckedAlarms(List<String> tagIds, Date ackDate) throws SaveException {
        // Every event in the batch gets the same ackDate, and all of them are written in one
        // saveAll call. saveAll still runs when the list ends up empty.
        List<LogEvent> logs = new ArrayList<LogEvent>();
        TagnameContent tc = ContentFactory.getTagnameContent();

        // A null tagIds list throws NullPointerException here. Ids that do not resolve to a tag
        // are skipped without any log entry.
        for (String tagId : tagIds) {
            Tagname tag = tc.getObjectById(tagId);
            if (tag != null) {
                String tagDesc = tag.getTagDesc();
                LogEvent log = getNewTagLogEvent(tag);
                // Resources and the current user are fetched again on each pass through the loop.
                // Their values do not depend on the tag.
                Resources res = Application.getContext().getResources();
                User user = ContentFactory.getUserContent().getCurrentUser();
                log.setSeverity(LogEvent.LOG_EVENT_LEVEL_INFO);
                log.setLogEventType(LogEvent.LOG_EVENT_TYPE_ALARM_ACK);
                // Replaces the creation-time timestamp, so the event records when the ack happened
                // rather than when it was logged.
                log.setTimestamp(ackDate);
                String desc = String.format("%s %s (%s %s) %s [%s].", res.getString(R.string.user),
                        user.getUsername(), user.getFirstName(), user.getLastName(),
                        res.getString(R.string.acked_alarm), tagDesc);
                log.setDescription(desc);
                logs.add(log);
            }
        }
        ContentFactory.getLogEventContent().saveAll(logs);
    }

    /**
     * Helper method - user logged out
     * @throws SaveException
     */
    public static void userLoggedOut() throws SaveException {
        LogEvent log = getNewLogEvent();
        Resources res = Application.getContext().getResources();
        User user = ContentFactory.getUserContent().getCurrentUser();
        log.setSeverity(LogEvent.LOG_EVENT_LEVEL_INFO);
        log.setLogEventType(LogEvent.LOG_EVENT_TYPE_USER_LOGOUT);
        String desc = String.format("%s %s (%s %s) %s.", res.getString(R.string.user),
                user.getUsername(), user.getFirstName(), user.getLastName(),
                res.getString(R.string.logged_out));
        log.setDescription(desc);
        ContentFactory.getLogEventContent().save(log);
    }

    /**
     * Helper method - user signed up
     * @throws SaveException
     */
    public static void userSignUp() throws SaveException {
        LogEvent log = getNewLogEvent();
        Resources res = Application.getContext().getResources();
        User user = ContentFactory.getUserContent().getCurrentUser();
        log.setSeverity(LogEvent.LOG_EVENT_LEVEL_INFO);
        log.setLogEventType(LogEvent.LOG_EVENT_TYPE_USER_SIGNUP);
        String desc = String.format("%s %s (%s %s) %s.", res.getString(R.string.user),
                user.getUsername(), user.getFirstName(), user.getLastName(),
                res.getString(R.string.has_signed_up));
        log.setDescription(desc);
        ContentFactory.getLogEventContent().save(log);
    }

    /**
     * Helper method - User receives a notification
     * @param tagname Tag for which notification was received
     * @param alarmDesc Description of the alarm
     * @throws SaveException
     */
    public static void newAlarmNotificationReceived(Tagname tagname, String alarmDesc) throws SaveException {
        // A null tag saves nothing and throws nothing. Unlike the login messages, the description
        // has no trailing period and ends with alarmDesc as given.
        if (tagname != null) {
            LogEvent log = getNewTagLogEvent(tagname);
            Resources res = Application.getContext().getResources();
            User user = ContentFactory.getUserContent().getCurrentUser();
            log.setSeverity(LogEvent.LOG_EVENT_LEVEL_INFO);
            log.setLogEventType(LogEvent.LOG_EVENT_TYPE_NOTIFICATION_RCVD);
            String desc = String.format("%s %s (%s %s) %s %s", res.getString(R.string.user),
                    user.getUsername(), user.getFirstName(), user.getLastName(),
                    res.getString(R.string.rcvd_notification), alarmDesc);
            log.setDescription(desc);
            ContentFactory.getLogEventContent().save(log);
        }
    }

    /**
     *
     * Helper method - User receives a notification to clear an existing alarm
     * @param tagname Tag for which notification was received
     * @param alarmDesc Description of the alarm
     * @throws SaveException
     */
    public static void clearedAlarmNotificationReceived(Tagname tagname, String alarmDesc) throws SaveException {
        // Same as the new-notification helper except for the event type and the resource string,
        // so both produce the same description layout.
        if (tagname != null) {
            LogEvent log = getNewTagLogEvent(tagname);
            Resources res = Application.getContext().getResources();
            User user = ContentFactory.getUserContent().getCurrentUser();
            log.setSeverity(LogEvent.LOG_EVENT_LEVEL_INFO);
            log.setLogEventType(LogEvent.LOG_EVENT_TYPE_CLEARED_NOTIFICATION_RCVD);
            String desc = String.format("%s %s (%s %s) %s %s", res.getString(R.string.user),
                    user.getUsername(), user.getFirstName(), user.getLastName(),
                    res.getString(R.string.rcvd_notification_cleared), alarmDesc);
            log.setDescription(desc);
            ContentFactory.getLogEventContent().save(log);
        }
    }

    /**
     * Helper method - User wrote to tag input
     * @param tagId ID of the tag written to
     * @param val Value
     * @throws SaveException
     */
    public static void userWroteToTagInput(String tagId, String val) throws SaveException {
        Resources res = Application.getContext().getResources();
        // An unknown tagId leaves tag null, and nothing is logged.
        Tagname tag = ContentFactory.getTagnameContent().getObjectById(tagId);
        if (tag != null) {
            LogEvent log = getNewTagLogEvent(tag);
            User user = ContentFactory.getUserContent().getCurrentUser();
            log.setSeverity(LogEvent.LOG_EVENT_LEVEL_INFO);
            log.setLogEventType(LogEvent.LOG_EVENT_TYPE_SETPOINT_CHANGE);
            // The "from" value is whatever tag.getCurrentValue() returns at call time. If the tag
            // has already taken the new value, both the "from" and "to" parts show it. The "to"
            // part shows val exactly as passed.
            String desc = String.format("%s %s (%s %s) %s [%s (%s)] %s [%s] %s [%s]",
                    res.getString(R.string.user),
                    user.getUsername(), user.getFirstName(), user.getLastName(),
                    res.getString(R.string.requested_setpoint_change),
                    tag.getTagDesc(), tag.getTagName(),
                    res.getString(R.string.from), tag.getCurrentValue(),
                    res.getString(R.string.to), val
            );
            log.setDescription(desc);
            ContentFactory.getLogEventContent().save(log);
        }
    }

    /**
     * Helper method - User has enabled or disabled an alarm
     * @param tagId Tag for which an alarm is being enabled/disabled
     * @param isEnabled True if enabling, false if disabling
     * @throws SaveException
     */
    public static void userEnabledOrDisabledAlarm(String tagId, Boolean isEnabled) throws SaveException {
        // An unknown tagId logs nothing.
        Tagname tag = ContentFactory.getTagnameContent().getObjectById(tagId);
        if (tag != null) {
            LogEvent log = getNewTagLogEvent(tag);
            Resources res = Application.getContext().getResources();
            User user = ContentFactory.getUserContent().getCurrentUser();
            // Uses WARNING severity, while every other helper here uses INFO.
            log.setSeverity(LogEvent.LOG_EVENT_LEVEL_WARNING);
            String enableStatus;
            // isEnabled is a Boolean that gets unboxed here, so passing null throws
            // NullPointerException.
            if (isEnabled) {
                log.setLogEventType(LogEvent.LOG_EVENT_TYPE_ALARM_ENABLED);
                enableStatus = res.getString(R.string.enabled);
            } else {
                log.setLogEventType(LogEvent.LOG_EVENT_TYPE_ALARM_DISABLED);
                enableStatus = res.getString(R.string.disabled);
            }
            String desc = String.format("%s %s (%s %s) %s %s [%s (%s)]",
                    res.getString(R.string.user),
                    user.getUsername(), user.getFirstName(), user.getLastName(),
                    enableStatus, res.getString(R.string.alarm_for), tag.getTagDesc(), tag.getTagName());
            log.setDescription(desc);
            // Writes the full event to the debug log before saving it.
            Log.d(TAG, log.toString());
            ContentFactory.getLogEventContent().save(log);
        }
    }

    /**
     * Loads all the log events
     * @throws QueryFailedException
     */
    public static void loadLogEvents(Content.WhereUpdatedAt updatedAt) throws QueryFailedException {
        // Static entry point that forwards to the factory's LogEventContent instance. Refresh
        // rules depend on updatedAt.
        ContentFactory.getLogEventContent().load(updatedAt);
    }

    /**
     * Loads all the log events, using a filter
     * @param updatedAt
     * @param filter
     * @throws QueryFailedException
     */
    public static void loadLogEvents(Content.WhereUpdatedAt updatedAt, LogFilter filter) throws QueryFailedException {
        // Forwards to the abstract filtered load declared at the end of this class.
        ContentFactory.getLogEventContent().load(updatedAt, filter);
    }

    /**
     * The returned object carries only the object id; no other field is copied across. An event
     * without an id, one not yet saved, yields null. A null argument throws NullPointerException.
     */
    @Override
    public LogEvent createWriteable(LogEvent object) {
        if (object.getObjectId() != null) {
            return new LogEvent(object.getObjectId());
        }
        else {
            return null;
        }
    }

    /**
     * Maps all sixteen LogEvent type constants. Code 2 has no constant, so it has no entry. The
     * null check lets callers invoke this repeatedly while building the map only once.
     */
    private static void buildLogEventTypeBiMap() {
        if (mLogEventTypeNameToValueMap == null) {
            Resources res = Application.getContext().getResources();
            ImmutableBiMap.Builder<String, Integer> builder = new ImmutableBiMap.Builder<String, Integer>();
            builder.put(res.getString(R.string.alarm_acked_by_user), LogEvent.LOG_EVENT_TYPE_ALARM_ACK);
            builder.put(res.getString(R.string.alarm_cleared), LogEvent.LOG_EVENT_TYPE_ALARM_CLEAR);
            builder.put(res.getString(R.string.alarm_disabled_by_user), LogEvent.LOG_EVENT_TYPE_ALARM_DISABLED);
            builder.put(res.getString(R.string.alarm_enabled_by_user), LogEvent.LOG_EVENT_TYPE_ALARM_ENABLED);
            builder.put(res.getString(R.string.new_alarm_event), LogEvent.LOG_EVENT_TYPE_ALARM_NEW);
            builder.put(res.getString(R.string.new_alarm_notification_received), LogEvent.LOG_EVENT_TYPE_NOTIFICATION_RCVD);
            builder.put(res.getString(R.string.cleared_alarm_notification_received), LogEvent.LOG_EVENT_TYPE_CLEARED_NOTIFICATION_RCVD);
            builder.put(res.getString(R.string.alarm_notification_sent), LogEvent.LOG_EVENT_TYPE_NOTIFICATION_SENT);
            builder.put(res.getString(R.string.plc_down), LogEvent.LOG_EVENT_TYPE_PLC_DOWN);
            builder.put(res.getString(R.string.plc_up), LogEvent.LOG_EVENT_TYPE_PLC_UP);
            builder.put(res.getString(R.string.server_down), LogEvent.LOG_EVENT_TYPE_SERVER_DOWN);
            builder.put(res.getString(R.string.server_up), LogEvent.LOG_EVENT_TYPE_SERVER_UP);
            builder.put(res.getString(R.string.setpoint_changed), LogEvent.LOG_EVENT_TYPE_SETPOINT_CHANGE);
            builder.put(res.getString(R.string.user_login), LogEvent.LOG_EVENT_TYPE_USER_LOGIN);
            builder.put(res.getString(R.string.user_logout), LogEvent.LOG_EVENT_TYPE_USER_LOGOUT);
            builder.put(res.getString(R.string.user_signup), LogEvent.LOG_EVENT_TYPE_USER_SIGNUP);
            mLogEventTypeNameToValueMap = builder.build();
        }
    }

    /**
     * Looks the code up in the inverse map. For example, 6 returns the localized "setpoint
     * changed" text. Codes with no entry, such as 2 or null, get a fixed English fallback that is
     * not localized.
     */
    public static CharSequence getLogEventTypeString(Integer logEventType) {
        Map<Integer, String> mapValueToName = LogEventContent.getLogEventTypeValueToName();
        String str = mapValueToName.get(logEventType);
        if (str == null) {str = "Log Event Type Not Defined!";}
        return str;
    }

    /**
     * Requires an exact match on the localized name, so text from another locale or with different
     * case returns -1. No LogEvent type uses -1.
     */
    public static Integer getLogEventTypeInteger(String logEventTypeString) {
        Map<String, Integer> mapNameValue = LogEventContent.getLogEventTypeNameToValue();
        Integer value = mapNameValue.get(logEventTypeString);
        if (value == null) {value = -1;}
        return value;
    }

    /**
     * Returns the bimap's inverse. It holds the same entries with keys and values swapped, so
     * codes can be looked up to get names.
     */
    public static Map<Integer, String> getLogEventTypeValueToName() {
        if (mLogEventTypeNameToValueMap == null) {
            buildLogEventTypeBiMap();
        }
        return mLogEventTypeNameToValueMap.inverse();
    }

    /**
     * Returns the name-to-code map itself. Callers cannot change it because it is immutable.
     */
    public static Map<String, Integer> getLogEventTypeNameToValue() {
        if (mLogEventTypeNameToValueMap == null) {
            buildLogEventTypeBiMap();
        }
        return mLogEventTypeNameToValueMap;
    }

    /**
     * Three entries, one for each LOG_EVENT_LEVEL constant: 0, 1 and 2.
     */
    private static void buildSeverityBiMap() {
        if (mSeverityNameToValueMap == null) {
            Resources res = Application.getContext().getResources();
            ImmutableBiMap.Builder<String, Integer> builder = new ImmutableBiMap.Builder<String, Integer>();
            builder.put(res.getString(R.string.fatal), LogEvent.LOG_EVENT_LEVEL_FATAL);
            builder.put(res.getString(R.string.info), LogEvent.LOG_EVENT_LEVEL_INFO);
            builder.put(res.getString(R.string.warning), LogEvent.LOG_EVENT_LEVEL_WARNING);
            mSeverityNameToValueMap = builder.build();
        }
    }

    /**
     * For example, 1 returns the localized "warning" text, while 5 or null returns the English
     * fallback.
     */
    public static CharSequence getSeverityString(Integer severityInteger) {
        Map<Integer, String> mapValueToName = LogEventContent.getSeverityValueToName();
        String str = mapValueToName.get(severityInteger);
        if (str == null) {str = "Log Event Severity Not Defined!";}
        return str;
    }

    /**
     * Unknown or null names return -1, which no severity level uses.
     */
    public static Integer getSeverityInteger(String severityString) {
        Map<String, Integer> mapNameValue = LogEventContent.getSeverityNameToValue();
        Integer value = mapNameValue.get(severityString);
        if (value == null) {value = -1;}
        return value;
    }

    /**
     * Builds the severity map on first call if needed, then returns its inverse, keyed by level
     * code.
     */
    public static Map<Integer, String> getSeverityValueToName() {
        if (mSeverityNameToValueMap == null) {
            buildSeverityBiMap();
        }
        return mSeverityNameToValueMap.inverse();
    }

    /**
     * Builds the map on first call if needed, then returns the immutable name-to-level map.
     */
    public static Map<String, Integer> getSeverityNameToValue() {
        if (mSeverityNameToValueMap == null) {
            buildSeverityBiMap();
        }
        return mSeverityNameToValueMap;
    }

    /**
     * Loads the log events using the log filter
     * @param updatedAt
     * @param filter
     * @throws QueryFailedException
     */
    abstract void load(Content.WhereUpdatedAt updatedAt, LogFilter filter) throws QueryFailedException;
}
