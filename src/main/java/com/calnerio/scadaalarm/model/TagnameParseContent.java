/*
 * Maps Tagname objects to and from rows of the "Tagnames" class in the Parse backend, and caches
 * them through the inherited TagnameContent methods. load runs a query, turns each returned row
 * into a Tagname with fromDatabaseObject and passes it to update, then clears the load-needed
 * flag. save and saveAll go the other way through toDatabaseObject, write to Parse, and then
 * announce the change with a push and a local intent, both tagged UPDATE_TAGNAMES. A single
 * instance is shared through getInstance.
 */
package com.calnerio.scadaalarm.model;

import android.util.Log;

import com.calnerio.scadaalarm.exception.PushSendFailedException;
import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.calnerio.scadaalarm.exception.SaveException;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;
import com.calnerio.scadaalarm.util.Scheduler;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class TagnameParseContent extends TagnameContent {
    private static final String TAG = "TagnameParseContent";

    /**
     * Created on the first getInstance call and reused afterwards; the constructor is private so
     * no other instance can be made.
     */
    private static TagnameParseContent INSTANCE = null;

    private TagnameParseContent() {}

    public static TagnameParseContent getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TagnameParseContent();
        }
        return INSTANCE;
    }

    @Override
    public void load(Content.WhereUpdatedAt whereUpdatedAt) throws QueryFailedException {
        Log.w(TAG, "PARSE DATABASE HIT load called.");
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Tagnames");
        // ALL empties the cache before the fetch, so afterwards it holds only the rows this query
        // returns. LATER_THAN_LATEST fetches only rows whose updatedAt is strictly after the
        // newest cached one, or every row when the cache has no date yet. Any other value adds no
        // filter and keeps the cache, so fetched tags are merged in.
        switch (whereUpdatedAt) {
            case ALL:
                removeAll();
                break;
            case LATER_THAN_LATEST:
                if (getLatestUpdatedAt() != null) {
                    query.whereGreaterThan("updatedAt", getLatestUpdatedAt());
                }
                break;
            default:
                break;
        }

        // Loads the linked Datasources object in the same query, so fromDatabaseObject can read it
        // from the row without another fetch.
        query.include("datasource");
        // A single load reads at most 1000 rows; rows beyond that are not returned by this call.
        query.setLimit(1000);
        try {
            // find() is a synchronous network call, so load blocks until the server answers.
            List<ParseObject> tagnameList = query.find();
            for (ParseObject currentTag : tagnameList) {
                Tagname tag = fromDatabaseObject(currentTag);
                Log.d(TAG, "Updating tag from load():" + tag.getTagName());
                update(tag);
            }
        } catch (ParseException e) {
            // On failure the exception propagates before setDatabaseLoadNeeded(false), so the
            // load-needed flag keeps its previous value.
            throw new QueryFailedException(e);
        }
        setDatabaseLoadNeeded(false);
    }

    @Override
    public Tagname fromDatabaseObject(Object object) {
        // The argument must be a ParseObject from the "Tagnames" class; any other type fails on
        // this cast.
        ParseObject currentTag = (ParseObject) object;
        ParseObject parseDatasource = currentTag.getParseObject("datasource");

        Tagname tag = new Tagname(currentTag.getObjectId());
        // A row with no datasource pointer gives a Tagname with a null datasource id instead of
        // failing.
        tag.setDatasourceId(parseDatasource == null ? null : parseDatasource.getObjectId());
        tag.setCurrentValue(currentTag.getDouble("currentValue"));
        tag.setMinRange(currentTag.getDouble("minRange"));
        tag.setMaxRange(currentTag.getDouble("maxRange"));
        tag.setPlcMemoryLocation(currentTag.getString("plcMemoryLocation"));
        tag.setTagDesc(currentTag.getString("tagDesc"));
        tag.setTagName(currentTag.getString("tagName"));
        tag.setUnits(currentTag.getString("units"));
        tag.setOnLabel(currentTag.getString("onLabel"));
        tag.setOffLabel(currentTag.getString("offLabel"));
        tag.setAlarmLevel(currentTag.getInt("alarmLevel"));
        tag.setTagType(currentTag.getInt("tagType"));
        tag.setNewAlarmDate(currentTag.getDate("newAlarmDate"));
        tag.setAckAlarmDate(currentTag.getDate("ackAlarmDate"));
        tag.setClearAlarmDate(currentTag.getDate("clearAlarmDate"));
        tag.setIsAlarmAcked(currentTag.getBoolean("isAlarmAcked"));
        tag.setIsAlarmEnabled(currentTag.getBoolean("isAlarmEnabled"));
        tag.setIsAlarmActive(currentTag.getBoolean("isAlarmActive"));
        tag.setUpdatedAt(currentTag.getUpdatedAt());
        tag.setDataQuality(currentTag.getInt("dataQuality"));

        return tag;
    }

    @Override
    public Object toDatabaseObject(Tagname tag) {
        ParseObject currentTag;

        // With no objectId a new row is created, and saving it inserts. Otherwise
        // createWithoutData refers to the existing row, so a save sends only the fields put below.
        if (tag.getObjectId() == null) {
            currentTag = new ParseObject("Tagnames");
        } else {
            currentTag = ParseObject.createWithoutData("Tagnames", tag.getObjectId());
        }


        // Each field is written only when it is non-null, so a null in the Tagname leaves the
        // stored value as it is. currentValue, newAlarmDate, clearAlarmDate, isAlarmActive and
        // dataQuality are read in fromDatabaseObject but not written here, and "input" is written
        // but not read there.
        if (tag.getDatasourceId() != null) {
            currentTag.put("datasource", ParseObject.createWithoutData("Datasources", tag.getDatasourceId()));
        }
        if (tag.getMinRange() != null) {
            currentTag.put("minRange", tag.getMinRange());
        }
        if (tag.getMaxRange() != null) {
            currentTag.put("maxRange", tag.getMaxRange());
        }
        if (tag.getPlcMemoryLocation() != null) {
            currentTag.put("plcMemoryLocation", tag.getPlcMemoryLocation());
        }
        if (tag.getTagDesc() != null) {
            currentTag.put("tagDesc", tag.getTagDesc());
        }
        if (tag.getTagName() != null) {
            currentTag.put("tagName", tag.getTagName());
        }
        if (tag.getUnits() != null) {
            currentTag.put("units", tag.getUnits());
        }
        if (tag.getOnLabel() != null) {
            currentTag.put("onLabel", tag.getOnLabel());
        }
        if (tag.getOffLabel() != null) {
            currentTag.put("offLabel", tag.getOffLabel());
        }
        if (tag.getAlarmLevel() != null) {
            currentTag.put("alarmLevel", tag.getAlarmLevel());
        }
        if (tag.getTagType() != null) {
            currentTag.put("tagType", tag.getTagType());
        }
        if (tag.getIsAlarmEnabled() != null) {
            currentTag.put("isAlarmEnabled", tag.getIsAlarmEnabled());
        }
        if (tag.getIsAlarmAcked() != null) {
            currentTag.put("isAlarmAcked", tag.getIsAlarmAcked());
        }
        if (tag.getInput() != null) {
            currentTag.put("input", tag.getInput());
        }
        if (tag.getAckAlarmDate() != null) {
            currentTag.put("ackAlarmDate", tag.getAckAlarmDate());
        }

        return currentTag;
    }


    @Override
    public void save(Tagname tag) throws SaveException {
        ParseObject parseTag = (ParseObject) toDatabaseObject(tag);

        try {
            // The push and the intent are sent only after save() returns, so a failed save
            // announces nothing.
            parseTag.save();
            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_TAGNAMES, false);
            sendUpdateIntent(GcmBroadcastReceiver.UPDATE_TAGNAMES, false);
        } catch (ParseException pe) {
            pe.printStackTrace();
            throw new SaveException(pe);
        }
    }

    @Override
    public void saveAll(List<Tagname> tagnameList) throws SaveException {
        try {
            List<ParseObject> parseTagnames = new ArrayList<ParseObject>();
            for (Tagname tag : tagnameList) {
                // Every tag is converted first and then written in one saveAll call, which leads
                // to a single push and intent for the whole batch.
                parseTagnames.add((ParseObject) toDatabaseObject(tag));
            }
            ParseObject.saveAll(parseTagnames);
            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_TAGNAMES, false);
            sendUpdateIntent(GcmBroadcastReceiver.UPDATE_TAGNAMES, false);
        } catch (ParseException pe) {
            throw new SaveException(pe);
        }
    }

    @Override
    public void sendTestAlarmPush(String message) throws PushSendFailedException {
        // Sends a generic-type notification with the given message under UPDATE_TAGNAMES, without
        // saving anything.
        ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_TAGNAMES, false, Scheduler.NOTIFICATION_TYPE_GENERIC, message);
    }
}
