package com.calnerio.scadaalarm.model;

import android.util.Log;

import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

/**
 * Utility class to retrieve the local list of <code>Datasource</code> from Parse
 * 
 */
public class DatasourceParseContent extends DatasourceContent {
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static DatasourceParseContent INSTANCE;
    private static final String TAG = "DatasourceParseContent";

    private DatasourceParseContent() {
        super();
    }

    public static DatasourceParseContent getInstance() {

        if (null == INSTANCE) {
            INSTANCE = new DatasourceParseContent();
        }

        return INSTANCE;
    }

    /**
     * ALL clears local content first. LATER_THAN_LATEST fetches only rows newer than the newest
     * cached one. EARLIER_THAN_EARLIEST adds no constraint and does not clear.
     */
    @Override
    public void load(WhereUpdatedAt updatedAt) throws QueryFailedException {

        // Load local Datasources from Parse

        Log.w(TAG, "PARSE DATABASE HIT load called.");

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Datasources");

        switch (updatedAt) {

        case ALL:
            removeAll();
            break;

        case LATER_THAN_LATEST:
            if (getLatestUpdatedAt() != null) {
                query.whereGreaterThan("updatedAt", getLatestUpdatedAt());
            }

            break;

        case EARLIER_THAN_EARLIEST:
            break;
        }

        try {

            List<ParseObject> list = query.find();
            for (ParseObject o : list) {
                Datasource datasource = fromDatabaseObject(o);
                update(datasource);
            }

        } catch (ParseException e) {
            throw new QueryFailedException(e);
        }

        setDatabaseLoadNeeded(false);

    }

    /**
     * getBoolean returns false for a missing field, so isUp is never null on this path. Missing
     * strings and a missing server pointer become "" through the setters.
     */
    @Override
    public Datasource fromDatabaseObject(Object object) {
        ParseObject o = (ParseObject) object;
        Datasource datasource = new Datasource(o.getObjectId());
        datasource.setUpdatedAt(o.getUpdatedAt());
        datasource.setName(o.getString("name"));
        datasource.setDescription(o.getString("description"));
        datasource.setIpAddress(o.getString("ipAddress"));
        datasource.setIsUp(o.getBoolean("isUp"));
        ParseObject server = o.getParseObject("server");
        datasource.setServerId(server == null ? null : server.getObjectId());

        return datasource;

    }

}
