/*
 * Loads each content type from the backend and checks how rows are turned into model objects.
 * Pointers become ids, list columns become memberships, and the customer's escalation map becomes
 * indexed times. Every test starts from Backend.begin, creates rows, calls the static load methods
 * and then reads the cached objects through ContentFactory. The WhereUpdatedAt argument chooses
 * between a full load and an incremental one; the incremental tests check that cached objects are
 * kept and that no rows are lost.
 */
package com.calnerio.scadaalarm.model;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.filter.LogFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.calnerio.scadaalarm.model.Content.WhereUpdatedAt.ALL;
import static com.calnerio.scadaalarm.model.Content.WhereUpdatedAt.LATER_THAN_LATEST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContentLoadTest {

    @Test
    public void plantContentLoadsWithTheTagsDatasourceAndGroup() throws Exception {
        Backend.begin();
        String server = Backend.create("Servers", new JSONObject().put("hostName", "scada1")
                .put("ipAddress", "10.0.0.5").put("isUp", true));
        String ds = Backend.create("Datasources", new JSONObject().put("name", "Plant A")
                .put("isUp", true).put("server", Backend.pointer("Servers", server)));
        String tag = Backend.create("Tagnames", new JSONObject().put("tagName", "PUMP1")
                .put("tagDesc", "Pump 1 flow").put("units", "l/s").put("currentValue", 3.5)
                .put("tagType", Tagname.TAG_TYPE_ALARM_HI).put("isAlarmEnabled", true)
                .put("datasource", Backend.pointer("Datasources", ds)));
        String group = Backend.create("TagGroups", new JSONObject().put("groupName", "Pumps")
                .put("tags", new JSONArray().put(tag).put("gone")));

        // Loaded one class at a time; the assertions then read the pointers back as plain ids
        // through getServerId and getDatasourceId.
        ServerContent.loadServers(ALL);
        DatasourceContent.loadDatasources(ALL);
        TagnameContent.loadTagnames(ALL);
        TagGroupContent.loadTagGroups(ALL);

        assertEquals("10.0.0.5", ContentFactory.getServerContent().getObjectById(server).getIpAddress());
        Datasource datasource = ContentFactory.getDatasourceContent().getObjectById(ds);
        assertEquals("Plant A", datasource.getName());
        assertEquals(server, datasource.getServerId());
        Tagname loaded = ContentFactory.getTagnameContent().getObjectById(tag);
        assertEquals("Pump 1 flow", loaded.getTagDesc());
        assertEquals(3.5, loaded.getCurrentValue(), 0.0);
        assertEquals(Tagname.TAG_TYPE_ALARM_HI, (int) loaded.getTagType());
        assertEquals(ds, loaded.getDatasourceId());
        TagGroup tagGroup = ContentFactory.getTagGroupContent().getObjectById(group);
        assertEquals("Pumps", tagGroup.getGroupName());
        // The count is 1, not 2: only the id of an existing tag is counted, so "gone" drops out.
        assertEquals(1, (int) tagGroup.getNumTagsInGroup());
        assertTrue(tagGroup.isGroupMember(tag));
    }

    @Test
    public void usersGroupsAndCustomerLoad() throws Exception {
        // begin returns the stored customer, whose id is used to update its row.
        Customer customer = Backend.begin();
        // Escalation times are stored as a map keyed by the level as a string, so
        // getEscalationTime(0) gives 5 and getEscalationTime(1) gives 20.
        Backend.request("PUT", "classes/Customers/" + customer.getObjectId(), new JSONObject()
                .put("alarmEscalationTimes", new JSONObject().put("0", 5).put("1", 20)));
        String user = Backend.create("_User", new JSONObject().put("username", "ann").put("password", "pw")
                .put("firstName", "Ann").put("lastName", "Lee").put("permission", User.USER_PERMISSION_ADMIN)
                .put("priority", 2));
        String group = Backend.create("UserGroups", new JSONObject().put("groupName", "Night shift")
                .put("users", new JSONArray().put(user)).put("tagGroups", new JSONArray().put("tg1")));

        UserContent.loadUsers(ALL);
        UserGroupContent.loadUserGroups(ALL);
        CustomerContent.loadCustomer(ALL);

        User ann = ContentFactory.getUserContent().getObjectById(user);
        assertEquals("ann", ann.getUsername());
        assertEquals("Ann", ann.getFirstName());
        assertEquals(User.USER_PERMISSION_ADMIN, ann.getPermission());
        assertEquals(2, (int) ann.getPriority());
        // No schedule was stored for this user, yet the loaded user has seven schedule entries.
        assertEquals(7, ann.getScheduleList().size());
        UserGroup userGroup = ContentFactory.getUserGroupContent().getObjectById(group);
        assertEquals("Night shift", userGroup.getGroupName());
        assertTrue(userGroup.isUserMember(user));
        assertTrue(userGroup.isTagGroupMember("tg1"));
        Customer loaded = CustomerContent.getCustomer();
        assertEquals("Acme Water", loaded.getName());
        // The customer's server URL is expected to equal the URL the test backend runs on.
        assertEquals(Backend.URL, loaded.getParseServerUrl());
        assertEquals(5, (int) loaded.getEscalationTime(0));
        assertEquals(20, (int) loaded.getEscalationTime(1));
    }

    @Test
    public void laterThanLatestFetchesOnlyNewerRows() throws Exception {
        Backend.begin();
        String first = Backend.create("Tagnames", new JSONObject().put("tagName", "PUMP1"));
        TagnameContent content = ContentFactory.getTagnameContent();
        TagnameContent.loadTagnames(ALL);
        // The object is kept so that assertSame can prove the incremental load did not replace it.
        Tagname cached = content.getObjectById(first);
        String second = Backend.create("Tagnames", new JSONObject().put("tagName", "PUMP2"));

        TagnameContent.loadTagnames(LATER_THAN_LATEST);

        // The same instance, not just an equal one: rows already cached are kept, and only the
        // newer row is added, giving 2 in all.
        assertSame(cached, content.getObjectById(first));
        assertEquals("PUMP2", content.getObjectById(second).getTagName());
        assertEquals(2, content.toList().size());
    }

    @Test
    public void laterThanLatestLogEventsPastTheServersLimitLeaveNoGap() throws Exception {
        Backend.begin();
        String server = Backend.create("Servers", new JSONObject().put("hostName", "scada1"));
        String user = Backend.create("_User", new JSONObject().put("username", "ann").put("password", "pw"));
        LogFilter filter = new LogFilter();
        logEvent("Event 0", LogEvent.LOG_EVENT_TYPE_USER_LOGIN, server, user);
        LogEventContent.loadLogEvents(ALL, filter);
        // More new rows than the server's default limit of 100, e.g. after a long time offline.
        for (int i = 1; i <= 110; i++) {
            logEvent("Event " + i, LogEvent.LOG_EVENT_TYPE_USER_LOGIN, server, user);
        }

        // Whether the first incremental load gets all 110 new rows or stops at the limit of 100,
        // after the second load the content must hold 1 + 110 = 111 with none missing.
        LogEventContent.loadLogEvents(LATER_THAN_LATEST, filter);
        LogEventContent.loadLogEvents(LATER_THAN_LATEST, filter);

        assertEquals(111, ContentFactory.getLogEventContent().toList().size());
    }

    @Test
    public void logEventsLoadThroughAFilter() throws Exception {
        Backend.begin();
        String s1 = Backend.create("Servers", new JSONObject().put("hostName", "scada1"));
        String s2 = Backend.create("Servers", new JSONObject().put("hostName", "scada2"));
        String user = Backend.create("_User", new JSONObject().put("username", "ann").put("password", "pw"));
        String match = logEvent("Pump 1 (P-1) started", LogEvent.LOG_EVENT_TYPE_USER_LOGIN, s1, user);
        logEvent("Valve opened", LogEvent.LOG_EVENT_TYPE_USER_LOGIN, s1, user);
        logEvent("Pump 1 (P-1) stopped", LogEvent.LOG_EVENT_TYPE_USER_LOGOUT, s1, user);
        logEvent("PUMP 1 (P-1) started", LogEvent.LOG_EVENT_TYPE_USER_LOGIN, s2, user);
        LogFilter filter = new LogFilter();
        // The text is lower case while the stored descriptions are not, and it contains
        // parentheses and a hyphen, so the match must ignore case and take these characters
        // literally.
        filter.setLogEventLike("pump 1 (p-1)");
        filter.addLogEventType(LogEvent.LOG_EVENT_TYPE_USER_LOGIN);
        filter.addSeverity(LogEvent.LOG_EVENT_LEVEL_INFO);
        filter.addServerId(s1);

        LogEventContent.loadLogEvents(ALL, filter);

        LogEventContent content = ContentFactory.getLogEventContent();
        // Only one row passes: "Valve opened" fails the text, "stopped" is a logout, and the
        // upper-case "PUMP 1" row matches text and type but belongs to server s2.
        assertEquals(1, content.toList().size());
        LogEvent loaded = content.getObjectById(match);
        assertEquals(s1, loaded.getServerId());
        assertEquals(user, loaded.getUserId());
        // This is the value in epoch milliseconds of the timestamp that logEvent stores.
        assertEquals(1714557600000L, loaded.getTimestamp().getTime());
    }

    private static String logEvent(String description, int type, String server, String user) throws Exception {
        // Every event gets the same timestamp and INFO severity, so in the filter test only text,
        // type and server tell the events apart.
        return Backend.create("LogEvents", new JSONObject().put("description", description)
                .put("logEventType", type).put("severity", LogEvent.LOG_EVENT_LEVEL_INFO)
                .put("server", Backend.pointer("Servers", server)).put("user", Backend.pointer("_User", user))
                .put("timestamp", Backend.date("2024-05-01T10:00:00.000Z")));
    }
}
