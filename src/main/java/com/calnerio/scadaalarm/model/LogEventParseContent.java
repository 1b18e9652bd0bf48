/*
 * Maps LogEvent objects to and from rows of the Parse "LogEvents" class, and fills the shared
 * local LogEvent content from Parse queries. Both load methods build a query from the
 * WhereUpdatedAt mode and run it synchronously. Each returned row is turned into a LogEvent by
 * fromDatabaseObject and passed to update. The filtered load also adds text, type, severity,
 * server and datasource constraints before the query runs. save and saveAll go the other way,
 * through toDatabaseObject, and one instance from getInstance serves every caller.
 */
package com.calnerio.scadaalarm.model;

import android.util.Log;

import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.calnerio.scadaalarm.exception.SaveException;
import com.calnerio.scadaalarm.filter.LogFilter;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Utility class to retrieve the local list of <code>LogEvent</code> from Parse and save <code>LogEvent</code> to Parse
 *
 */
public class LogEventParseContent extends LogEventContent {
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static LogEventParseContent INSTANCE;
    private static final String TAG = "LogEventParseContent";

    private LogEventParseContent() {
        super();

    }

    /**
     * Creates the instance lazily on the first call, so all callers share one object and the
     * content it has loaded.
     */
    public static LogEventParseContent getInstance() {

        if (null == INSTANCE) {
            INSTANCE = new LogEventParseContent();
        }

        return INSTANCE;
    }

    @Override
    public LogEvent fromDatabaseObject(Object databaseObject) {
        // Each pointer field is read only for its objectId. A missing pointer gives null, so the
        // matching id on the LogEvent stays null instead of failing.
        ParseObject o = (ParseObject) databaseObject;
        ParseObject user = o.getParseObject("user");
        ParseObject tag = o.getParseObject("tagName");
        ParseObject datasource = o.getParseObject("datasource");
        ParseObject server = o.getParseObject("server");
        LogEvent log = new LogEvent(o.getObjectId());
        log.setDatasourceId(datasource == null ? null : datasource.getObjectId());
        log.setServerId(server == null ? null : server.getObjectId());
        log.setUserId(user == null ? null : user.getObjectId());
        log.setTagNameId(tag == null ? null : tag.getObjectId());
        log.setLogEventType(o.getInt("logEventType"));
        log.setDescription(o.getString("description"));
        log.setExtra(o.getString("extra"));
        log.setSeverity(o.getInt("severity"));
        log.setTimestamp(o.getDate("timestamp"));
        // updatedAt is the field that the load modes compare with whereGreaterThan and
        // whereLessThan, so it has to be copied onto every LogEvent.
        log.setUpdatedAt(o.getUpdatedAt());
        return log;

    }

    @Override
    public Object toDatabaseObject(LogEvent log) {
        // The new row has no objectId, so saving it creates a new LogEvents row instead of
        // updating an existing one. Only non-null fields are put, so unset fields are left out of
        // the row rather than written as null.
        ParseObject o = new ParseObject("LogEvents");
        if (log.getServerId() != null) {
            // Pointers are built from the stored ids with createWithoutData, so the referenced
            // Servers, Datasources, _User and Tagnames rows are neither fetched nor changed.
            o.put("server", ParseObject.createWithoutData("Servers", log.getServerId()));
        }

        if (log.getDatasourceId() != null) {
            o.put("datasource", ParseObject.createWithoutData("Datasources", log.getDatasourceId()));
        }

        if (log.getUserId() != null) {
            o.put("user", ParseObject.createWithoutData("_User", log.getUserId()));
        }

        if (log.getTagNameId() != null) {
            o.put("tagName", ParseObject.createWithoutData("Tagnames", log.getTagNameId()));
        }

        if (log.getDescription() != null) {
            o.put("description", log.getDescription());
        }

        if (log.getExtra() != null) {
            o.put("extra", log.getExtra());
        }

        if (log.getSeverity() != null) {
            o.put("severity", log.getSeverity());
        }

        if (log.getTimestamp() != null) {
            o.put("timestamp", log.getTimestamp());
        }

        if (log.getLogEventType() != null) {
            o.put("logEventType", log.getLogEventType());
        }

        return o;

    }

    @Override
    public void save(final LogEvent log) throws SaveException {
        ParseObject parseLog = (ParseObject) toDatabaseObject(log);
        try {
            // Blocks until Parse answers. On failure the stack trace is printed and the
            // ParseException is wrapped in a SaveException.
            parseLog.save();
        } catch (ParseException e) {
            e.printStackTrace();
            throw new SaveException(e);
        }

    }

    @Override
    public void saveAll(final List<LogEvent> logs) throws SaveException {
        try {
            List<ParseObject> list = new ArrayList<ParseObject>();
            for (LogEvent log : logs) {
                list.add((ParseObject) toDatabaseObject(log));
            }

            // Every log is converted first and then sent in a single batch request. A failure here
            // becomes a SaveException without a printed stack trace.
            ParseObject.saveAll(list);
        } catch (ParseException e) {
            throw new SaveException(e);
        }

    }

    @Override
    public void load(WhereUpdatedAt updatedAt) throws QueryFailedException {
        // Load local LogEvents from Parse

        Log.w(TAG, "PARSE DATABASE HIT load called.");

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("LogEvents");
        // Descending order makes every limit of 20 keep the newest rows, and makes paging
        // backwards by the earliest date line up. An incremental load has no limit and pages
        // forwards, so it orders ascending instead.
        query.orderByDescending("updatedAt");

        switch (updatedAt) {

            case ALL:
                // ALL clears local content before it queries. If the query then fails,
                // QueryFailedException is thrown before setDatabaseLoadNeeded(false) runs, so the
                // local list stays empty and the flag keeps its earlier value.
                removeAll();
                query.setLimit(20);

                break;

            case LATER_THAN_LATEST:
                // No limit is set here, so an incremental load brings in every newer row up to the
                // server's default result limit. Those are the oldest newer rows, so the next
                // incremental load goes on from them and no row in between is skipped.
                if (getLatestUpdatedAt() != null) {
                    query.whereGreaterThan("updatedAt", getLatestUpdatedAt());
                    query.orderByAscending("updatedAt");
                } else {
                    // With no latest date known, this fetches the newest 20 rows like ALL does,
                    // but keeps the current local content.
                    query.setLimit(20);
                }

                break;

            case EARLIER_THAN_EARLIEST:
                // Pages backwards. With descending order this returns the 20 rows just older than
                // the earliest loaded row, newest first. With no earliest date known, it returns
                // the newest 20 rows.
                query.setLimit(20);
                if (getEarliestUpdatedAt() != null) {
                    query.whereLessThan("updatedAt", getEarliestUpdatedAt());
                }

                break;
        }

        // include all related objects

        query.include("datasource");
        // include returns the datasource, user and tagName data with each row, but
        // fromDatabaseObject reads only their objectIds. The server pointer is not included and is
        // still read by id.
        query.include("user");
        query.include("tagName");

        try {
            // find runs on the calling thread. Rows are converted and passed to update in the
            // order the query returned them.
            List<ParseObject> list = query.find();
            for (ParseObject o : list) {
                LogEvent log = fromDatabaseObject(o);
                update(log);
            }
        } catch (ParseException e) {
            throw new QueryFailedException(e);
        }

        // Reached only when the query succeeded.
        setDatabaseLoadNeeded(false);
    }

    // Filtered Load

    @Override
    public void load(final WhereUpdatedAt updatedAt, LogFilter filter) throws QueryFailedException {
        // Load local LogEvents from Parse

        Log.w(TAG, "PARSE DATABASE HIT load with filter called.");

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("LogEvents");
        // The paging modes match the unfiltered load. The filter constraints below are added to
        // them, so each limited page holds up to 20 matching rows.
        query.orderByDescending("updatedAt");

        switch (updatedAt) {

            case ALL:
                removeAll();
                query.setLimit(20);

                break;

            case LATER_THAN_LATEST:
                if (getLatestUpdatedAt() != null) {
                    query.whereGreaterThan("updatedAt", getLatestUpdatedAt());
                    query.orderByAscending("updatedAt");
                } else {
                    query.setLimit(20);
                }

                break;

            case EARLIER_THAN_EARLIEST:
                query.setLimit(20);
                if (getEarliestUpdatedAt() != null) {
                    query.whereLessThan("updatedAt", getEarliestUpdatedAt());
                }

                break;
        }

        // include all related objects

        query.include("datasource");
        query.include("user");
        query.include("tagName");

        // match any substring of description, insensitive

        query.whereMatches("description", "(?i)"
                + Pattern.quote(String.valueOf(filter.getLogEventLike())));

        // add message type constraints if needed

        if (!filter.getLogEventTypes().isEmpty()) {
            // Because the description constraint above quotes the filter text, it matches a
            // literal, case-insensitive substring: "pump." matches "Pump.3" but not "Pump 3". Each
            // set constraint is added only when its set is non-empty, so an empty set leaves that
            // field unrestricted.
            query.whereContainedIn("logEventType", filter.getLogEventTypes());
        }

        // add severity constraints if needed

        if (!filter.getLogEventSeverities().isEmpty()) {
            query.whereContainedIn("severity", filter.getLogEventSeverities());
        }

        // add server constraints if needed

        if (!filter.getLogEventServers().isEmpty()) {
            // Ids become data-less pointers through ParseHelper.toParseSet, so the server and
            // datasource fields are matched by objectId.
            final Set<ParseObject> parseSet = ParseHelper.toParseSet("Servers", filter.getLogEventServers());
            query.whereContainedIn("server", parseSet);
        }

        // add datasource constraints if needed

        if (!filter.getLogEventDatasources().isEmpty()) {
            final Set<ParseObject> parseSet = ParseHelper.toParseSet("Datasources", filter.getLogEventDatasources());
            query.whereContainedIn("datasource", parseSet);
        }

        try {

            List<ParseObject> list = query.find();
            for (ParseObject o : list) {
                LogEvent log = fromDatabaseObject(o);
                // Rows go to the same update as in the unfiltered load.
                update(log);
            }

        } catch (ParseException e) {
            throw new QueryFailedException(e);
        }

        // Set only after the query and every update have succeeded.
        setDatabaseLoadNeeded(false);

    }

}
