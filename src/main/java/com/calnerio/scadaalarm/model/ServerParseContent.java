/*
 * Fills the shared local Server content from the Parse "Servers" class, with one lazily created
 * instance serving every caller. load picks the query constraint from the WhereUpdatedAt mode and
 * runs the query synchronously. It converts each row with fromDatabaseObject and hands it to
 * update.
 */
package com.calnerio.scadaalarm.model;

import android.util.Log;

import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

/**
 * Utility class to retrieve the local list of <code>Server</code> from Parse
 * 
 */
public class ServerParseContent extends ServerContent {
    private static ServerParseContent INSTANCE;
    private static final String TAG = "ServerParseContent";

    private ServerParseContent() {
        super();
    }

    public static ServerParseContent getInstance() {

        // Created on the first call; later calls return the same instance and its loaded content.
        if (null == INSTANCE) {
            INSTANCE = new ServerParseContent();
        }

        return INSTANCE;
    }

    @Override
    public void load(WhereUpdatedAt updatedAt) throws QueryFailedException {

        // Load local Servers from Parse

        Log.w(TAG, "PARSE DATABASE HIT load called.");

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Servers");

        // No limit or order is set, so every mode receives rows in the server's default order, up
        // to its default result limit.
        switch (updatedAt) {

        case ALL:
            removeAll();
            break;

        case LATER_THAN_LATEST:
            if (getLatestUpdatedAt() != null) {
                query.whereGreaterThan("updatedAt", getLatestUpdatedAt());
            }

            break;

        // Servers have no backward paging. This mode runs the query with no constraint and merges
        // all returned rows without clearing local content first.
        case EARLIER_THAN_EARLIEST:
            break;
        }

        try {

            List<ParseObject> list = query.find();
            for (ParseObject o : list) {
                Server server = fromDatabaseObject(o);
                update(server);
            }

        } catch (ParseException e) {
            // On failure the flag below is not reached, so its earlier value stays. After an ALL
            // load, local content is then left empty.
            throw new QueryFailedException(e);
        }

        setDatabaseLoadNeeded(false);

    }

    @Override
    public Server fromDatabaseObject(Object object) {
        ParseObject o = (ParseObject) object;
        final String objectId = o.getObjectId();
        Server server = new Server(objectId);
        server.setUpdatedAt(o.getUpdatedAt());
        server.setIsUp(o.getBoolean("isUp"));
        server.setIsPinging(o.getBoolean("isPinging"));
        server.setRetryPush(o.getBoolean("retryPush"));
        // String fields pass through Server's setters, which store an empty string wherever the
        // row yields null.
        server.setHostName(o.getString("hostName"));
        server.setIpAddress(o.getString("ipAddress"));
        server.setServerCodeVersion(o.getString("serverCodeVersion"));

        return server;

    }

}
