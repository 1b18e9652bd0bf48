package com.calnerio.scadaalarm.model;

import android.os.Bundle;
import android.util.Log;

import com.calnerio.scadaalarm.service.GcmIntentService;
import com.calnerio.scadaalarm.util.Scheduler;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Some Parse-specific utility methods
 * 
 * 
 */
public class ParseHelper {

    private static final String TAG = "ParseHelper";

    /**
     * Given a set of object ids (all within the same database table) and the
     * table name that contains them, return a <code>Set</code> of
     * <code>ParseObject</code>.
     * 
     * The returned <code>ParseObject</code>s will not have data.
     * 
     * @param tableName
     *            Table that contains the given object ids
     * @param ids
     *            <code>Set</code> of object ids
     * @return <code>Set</code> of {@link com.parse.ParseObject}
     */
    public static Set<ParseObject> toParseSet(final String tableName, final Set<String> ids) {
        Set<ParseObject> parseSet = new HashSet<ParseObject>();
        for (String id : ids) {
            parseSet.add(ParseObject.createWithoutData(tableName, id));
        }

        return parseSet;
    }

    /**
     * Simple method to send a push message using Parse cloud code
     * 
     * @param action
     * @param reloadAll
     */
    public static void sendUpdatePush(String action, boolean reloadAll, String notificationType, String notificationTitle) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, Object> data = new HashMap<String, Object>();
        List<String> channels = new ArrayList<String>();
        // Push the message to the CLIENTS channel
        channels.add(Content.PUSH_CHANNEL_CLIENTS);
        params.put("channels", channels);
        // The data map is stored by reference, so entries added below still reach the payload.
        params.put("data", data);
        data.put("action", action);
        data.put(GcmIntentService.EXTRA_JSON_UPDATE_ACTION_RELOAD_ALL, reloadAll);
        if (notificationType != null) {
            data.put(Scheduler.EXTRA_JSON_NOTIFICATION_TYPE, notificationType);
        }

        if (notificationTitle != null) {
            data.put(Scheduler.EXTRA_JSON_NOTIFICATION_TITLE, notificationTitle);
        }
       
        ParseCloud.callFunctionInBackground("push", params);

    }

    /**
     * Simple method to call the checkServerHealth cloud function
     */
    public static void checkServerHealth() {
        HashMap<String, Object> params = new HashMap<String, Object>();
       
        ParseCloud.callFunctionInBackground("checkServerHealth", params);

    }

    /**
     * Simple method to send a push to reload the app
     * 
     * @param action
     * @param reloadAll
     */
    public static void sendUpdatePush(String action, boolean reloadAll) {
        sendUpdatePush(action, reloadAll, null, null);

    }

    /**
     * Simple utility method to send an object to the Parse REST API using basic
     * Java URL connection.
     * 
     * Must have a valid Parse master key and appID to use this method.
     * 
     * @param parseServerUrl
     *            Base URL of the Parse REST API
     * @param parseClass
     *            String representing the Parse class, for example "Servers"
     * @param objectId
     *            optional String representing objectId (primary key), or null.
     *            Will be added to URL if provided.
     * @param JSONObjectToSave
     *            String-ified JSON object representing data that will be saved.
     * @param parseAppId
     *            Required Parse Application Id
     * @param parseMasterKey
     *            Require Parse Master Key
     * @param parseClientKey
     *            Parse Client Key (not used)
     * @param parseRestApiKey
     *            Parse REST API Key
     * @throws ParseException
     *             If anything goes wrong..an exception will be thrown so the
     *             caller can log it or check the error code
     */
    public static void saveUsingREST(String parseServerUrl, String parseClass, String objectId, String JSONObjectToSave, 
    		String parseAppId, String parseMasterKey, String parseClientKey, String parseRestApiKey) throws ParseException {
        HttpsURLConnection urlConnection = null;
        try {
            // 1. create HttpsURLConnection
            StringBuilder builder = new StringBuilder();
            builder.append(parseServerUrl);
            builder.append(parseClass); 
            if (objectId != null) {
                builder.append("/").append(objectId);
            }
            URL url = new URL(builder.toString());
            Log.d(TAG, url.toString());

            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);

            // No objectId means POST, which creates a row. With an objectId, PUT updates that row.
            if (objectId == null) {
                urlConnection.setRequestMethod("POST");
            } else {
                urlConnection.setRequestMethod("PUT");
            }

            // Request headers must be set before getOutputStream, because the connection is opened
            // there and later header changes are rejected.
            urlConnection.setRequestProperty("X-Parse-Application-Id", parseAppId);
            urlConnection.setRequestProperty("X-Parse-Master-Key", parseMasterKey);
            urlConnection.setRequestProperty("X-Parse-REST-API-Key", parseRestApiKey);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));

            Log.d(TAG, "JSON object toString()=" + JSONObjectToSave);

            bw.write(JSONObjectToSave);
            bw.flush();
            bw.close();

            // Only 200 and 201 count as success. Any other status is turned into an IOException
            // and then rethrown as a ParseException.
            int status = urlConnection.getResponseCode();
            Log.i(TAG, "Response code:" + status);

            // 5. handle non-success error code
            if (status != HttpsURLConnection.HTTP_OK && status != HttpsURLConnection.HTTP_CREATED) {
                throw new IOException("Failed : HTTP error code : "
                        + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ParseException(e);

        } finally {
            // 6. disconnect
            if (urlConnection != null) {
                // Runs on every path, including failures.
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Get an extra value from Parse JSON, which is keyed under one of the extras bundle keys.
     *
     * @param extras
     * @param key
     * @return true if the value is the string "true", otherwise false
     */
    public static boolean extractParseJSONExtraBoolean(Bundle extras, String key) {
        //Bundle[{com.parse.Data={"action":"reloadTagnames","reloadAll":false}, com.parse.Push.Channel=CLIENTS}]
        boolean value = false;
        if (extras != null && extras.containsKey(ParsePushBroadcastReceiver.KEY_PUSH_DATA)) {

            try {
                JSONObject data = new JSONObject(extras.getString(ParsePushBroadcastReceiver.KEY_PUSH_DATA));
                if (data.has(key) && data.getString(key).equals("true"))
                    value = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return value;
    }

    /**
     * Get an extra value from Parse JSON, which is keyed under one of the extras bundle keys.
     *
     * @param extras
     * @param key
     * @return value as string or null
     */
    public static String extractParseJSONExtraString(Bundle extras, String key) {
        //Bundle[{com.parse.Data={"action":"reloadTagnames","reloadAll":false}, com.parse.Push.Channel=CLIENTS}]
        String value = null;
        if (extras != null && extras.containsKey(ParsePushBroadcastReceiver.KEY_PUSH_DATA)) {

            try {
                JSONObject data = new JSONObject(extras.getString(ParsePushBroadcastReceiver.KEY_PUSH_DATA));
                if (data.has(key))
                    value = data.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return value;
    }

}
