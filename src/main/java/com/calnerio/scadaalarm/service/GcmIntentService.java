/*
 * Reacts to update requests that arrive as intents from push broadcasts, repeating alarms or
 * connectivity changes. It reloads the matching content sets, recomputes derived status, announces
 * changes and drives notifications. onHandleIntent uses the action to pick which handlers run.
 * Each update handler reads the reloadAll flag and the WhereUpdatedAt extra, loads through its
 * content class, and broadcasts ACTION_ON_DATA_CHANGED when the dataset changed. A Scheduler
 * created for each intent is shared with the alarm check; once handling ends it processes
 * notifications, persists, and ACTION_LOAD_FINISHED is sent. scheduleAutoUpdates sets periodic
 * alarms whose actions come back here through GcmBroadcastReceiver.
 */
package com.calnerio.scadaalarm.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.calnerio.scadaalarm.filter.LogFilter;
import com.calnerio.scadaalarm.io.EnumUtil;
import com.calnerio.scadaalarm.model.Content.WhereUpdatedAt;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.ContentManager;
import com.calnerio.scadaalarm.model.CustomerContent;
import com.calnerio.scadaalarm.model.CustomerParseContent;
import com.calnerio.scadaalarm.model.DatasourceContent;
import com.calnerio.scadaalarm.model.LogEventContent;
import com.calnerio.scadaalarm.model.ParseHelper;
import com.calnerio.scadaalarm.model.ServerContent;
import com.calnerio.scadaalarm.model.TagGroupContent;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.TagnameContent;
import com.calnerio.scadaalarm.model.UserContent;
import com.calnerio.scadaalarm.model.UserGroupContent;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;
import com.calnerio.scadaalarm.util.NetworkHelper;
import com.calnerio.scadaalarm.util.Scheduler;
import com.parse.ParsePushBroadcastReceiver;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Being an IntentService, it handles queued intents one at a time on a single worker thread, so
 * the handlers below never run concurrently with each other.
 */
public class GcmIntentService extends IntentService {
    private static final String TAG = "GcmIntentService";

    /**
     * Maps each periodic action to its repeat interval in milliseconds, for example UPDATE_ALARMS
     * at 10 × 1000 = 10000 ms and UPDATE_ALL at 60 × 60000 = 3600000 ms.
     */
    private static final Map<String, Long> AUTO_UPDATES;

    /**
     * Broadcast after a load reports a changed dataset or the connection state is re-evaluated;
     * EXTRA_UPDATE_ACTION names what changed.
     */
    public static final String ACTION_ON_DATA_CHANGED =
            "com.calnerio.scadaalarm.service.ACTION_ON_DATA_CHANGED";
    /**
     * Broadcast once at the end of each handled intent, unless the service returned early because
     * no customer was initialised.
     */
    public static final String ACTION_LOAD_FINISHED =
            "com.calnerio.scadaalarm.service.ACTION_LOAD_FINISHED";
    /**
     * Used as the EXTRA_UPDATE_ACTION value of an ACTION_ON_DATA_CHANGED broadcast, not as an
     * action of its own.
     */
    public static final String INTERNET_CONNECTION_ESTABLISHED =
            "com.calnerio.scadaalarm.service.INTERNET_CONNECTION_ESTABLISHED";
    public static final String INTERNET_CONNECTION_LOST =
            "com.calnerio.scadaalarm.service.INTERNET_CONNECTION_LOST";
    /**
     * Clears the scheduler's notifications; no update handler matches this action, so updates
     * still run only while the initial load is incomplete.
     */
    public static final String ACTION_CLEAR_NOTIFICATIONS =
            "com.calnerio.scadaalarm.service.ACTION_CLEAR_NOTIFICATIONS";
    /**
     * Key looked up in the push JSON payload; when it is true, a handler reloads with
     * WhereUpdatedAt.ALL instead of an incremental query.
     */
    public static final String EXTRA_JSON_UPDATE_ACTION_RELOAD_ALL = "reloadAll";

    /**
     * Extra carrying the action string that was loaded or changed, so receivers can tell which
     * content set to refresh.
     */
    public static final String EXTRA_UPDATE_ACTION = "extra_update_action";
    /**
     * Replaced with a new Scheduler at the start of each handled intent, before any handler runs;
     * handleActionCheckForAlarms depends on it being set.
     */
    private Scheduler mScheduler;

    static {
        // Built as a mutable map and then wrapped, so the table cannot be altered after class
        // initialisation.
        Map<String, Long> buildAutoUpdates = new HashMap<>();
        buildAutoUpdates.put(
                GcmBroadcastReceiver.UPDATE_ALARMS,
                10L * DateUtils.SECOND_IN_MILLIS);
        buildAutoUpdates.put(
                GcmBroadcastReceiver.UPDATE_TAGNAMES,
                10L * DateUtils.SECOND_IN_MILLIS);
        buildAutoUpdates.put(
                GcmBroadcastReceiver.UPDATE_DATASOURCES,
                1L * DateUtils.MINUTE_IN_MILLIS);
        buildAutoUpdates.put(
                GcmBroadcastReceiver.UPDATE_SERVERS,
                1L * DateUtils.MINUTE_IN_MILLIS);
        buildAutoUpdates.put(
                GcmBroadcastReceiver.UPDATE_ALL,
                60L * DateUtils.MINUTE_IN_MILLIS);
        AUTO_UPDATES = Collections.unmodifiableMap(buildAutoUpdates);
    }

    /**
     * The name passed to the superclass names the IntentService worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Sets a repeating alarm for each AUTO_UPDATES action, broadcast to GcmBroadcastReceiver at
     * its interval. Each action has its own PendingIntent, so calling this again replaces the
     * alarms rather than adding more.
     */
    public static void scheduleAutoUpdates(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (Map.Entry<String, Long> entry : AUTO_UPDATES.entrySet()) {
            // The explicit class makes the alarm reach GcmBroadcastReceiver directly, while the
            // action string is what onHandleIntent later compares against.
            Intent intent = new Intent(entry.getKey()).setClass(context, GcmBroadcastReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The first run comes one interval after now on the elapsed-realtime clock and wakes
            // the device. For example, UPDATE_DATASOURCES first fires about 60000 ms after this
            // call. Because the repeat is inexact, the system may shift or batch the deliveries.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + entry.getValue(), entry.getValue(), pendingIntent);
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "onHandleIntent() for action: " + action);
        // Before a validated customer has initialised the database there is nothing to update.
        if (!CustomerParseContent.isInitialized()) {
            // The wakeful intent must be completed here as well, because this return skips the
            // release at the end of the method.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }
        // Created before the try block because the finally block uses it even when a handler
        // throws.
        mScheduler = new Scheduler(this);
        // Once true, every update handler below runs and the finished broadcast reports UPDATE_ALL
        // instead of the incoming action.
        boolean updateAll = false;

        // Clearing does not return, so the rest of the method still runs for this intent.
        if (action.equals(ACTION_CLEAR_NOTIFICATIONS))
            mScheduler.clear();
        // update everything on request or while the initial load is still pending
        if (action.equals(GcmBroadcastReceiver.UPDATE_ALL) ||
            action.equals(GcmBroadcastReceiver.LOAD_FROM_DB_IF_NEEDED) ||
            (ContentManager.hasInitialLoadCompleted() == false)){
            // For example, an UPDATE_USERS intent that arrives before the initial load has
            // completed still reloads customers, servers and every other set.
            updateAll = true;
        }


        // Handlers run in a fixed order: customers, servers, datasources, tagnames, tag groups,
        // users, user groups, then log events. A QueryFailedException from any of them skips every
        // later handler in this pass.
        try {
            if (updateAll || action.equals(GcmBroadcastReceiver.UPDATE_CUSTOMERS)) {
                handleUpdateCustomer(intent);
            }



            if (updateAll || action.equals(GcmBroadcastReceiver.UPDATE_SERVERS)) {
                handleUpdateServers(intent);
                // The server health check runs only alongside a server update, whether on its own
                // action or as part of a full update.
                handleActionCheckForServerHealth();
            }

            if (updateAll || action.equals(GcmBroadcastReceiver.UPDATE_DATASOURCES)) {
                handleUpdateDatasources(intent);
            }
            if (updateAll || action.equals(GcmBroadcastReceiver.UPDATE_TAGNAMES)) {
                handleUpdateTagnames(intent);
            }

            if (updateAll || action.equals(GcmBroadcastReceiver.UPDATE_TAGGROUPS)) {
                handleUpdateTagGroups(intent);
            }

            if (updateAll || action.equals(GcmBroadcastReceiver.UPDATE_USERS)) {
                handleUpdateUsers(intent);
            }
            if (updateAll || action.equals(GcmBroadcastReceiver.UPDATE_USERGROUPS)) {
                handleUpdateUserGroups(intent);
            }
            if (updateAll || action.equals(GcmBroadcastReceiver.UPDATE_LOG_EVENTS)) {
                handleUpdateLogEvents(intent);
            }
            // The alarm check is not part of a full update and reloads nothing; it only reads new
            // alarms from the tagnames already loaded.
            if (action.equals(GcmBroadcastReceiver.UPDATE_ALARMS)) {
                handleActionCheckForAlarms();
            }
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
                    ContentManager.hasInitialLoadCompleted()==false) {
                // Runs on a connectivity broadcast and also on every pass while the initial load
                // is still incomplete.
                handleConnectionStateChange(intent);
            }
        } catch (QueryFailedException e) {
            // Only query failures are caught here and the pass simply ends. Other exceptions
            // propagate, but the finally block still runs first.
            e.printStackTrace();
        } finally {
            // The incoming intent itself is handed to the scheduler so that its push data can
            // produce notifications, whatever the handlers above did.
            mScheduler.handleNotifications(intent);
            mScheduler.persist();

            // When updateAll is set, the finished broadcast reports UPDATE_ALL even if the trigger
            // was, say, UPDATE_USERS or ACTION_CLEAR_NOTIFICATIONS.
            if (updateAll){
                sendBroadcastOnLoadFinished(GcmBroadcastReceiver.UPDATE_ALL);
            }
            else{
                sendBroadcastOnLoadFinished(action);
            }
        }

        // Release WakeLock
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    /**
     * Chooses the established or lost message from NetworkHelper.isOnline, recomputes derived
     * status for tags, datasources and servers, then always broadcasts the message, changed or
     * not.
     */
    private void handleConnectionStateChange(Intent intent) {
        Log.i(TAG, "handleConnectionStateChange()");
        // The empty initial value is always overwritten by one of the two branches below.
        String broadCastconnectionMessage = "";
        if (NetworkHelper.isOnline(this))
            broadCastconnectionMessage = INTERNET_CONNECTION_ESTABLISHED;
        else
            broadCastconnectionMessage = INTERNET_CONNECTION_LOST;
        // Status is recomputed even when nothing was loaded, so the derived fields follow the
        // current connection state.
        TagnameContent.setOverallDataQualityAllTags();
        DatasourceContent.setOverallIsUpAllDatasources();
        ServerContent.setOverallIsUpAllServers();
        sendBroadcastOnDataChanged(broadCastconnectionMessage);
    }


    /**
     * Handle update Servers in a separate handler thread.
     */
    private void handleUpdateServers(Intent intent) throws QueryFailedException {
        Log.i(TAG, "handleUpdateServers() " + intent);

        // Taken from the Parse push JSON in the extras; true overrides whatever WhereUpdatedAt
        // extra was sent.
        boolean reloadAll = ParseHelper.extractParseJSONExtraBoolean(
                intent.getExtras(),
                EXTRA_JSON_UPDATE_ACTION_RELOAD_ALL);
        WhereUpdatedAt whereUpdatedAt = getExtraWhereUpdatedAt(intent);
        if (reloadAll) whereUpdatedAt = WhereUpdatedAt.ALL;

        // A load happens only for an ALL request or when the content reports a pending database
        // load. An incremental LATER_THAN_LATEST request with no pending load does nothing.
        if (whereUpdatedAt.equals(WhereUpdatedAt.ALL)
                || ContentFactory.getServerContent().isDatabaseLoadNeeded()) {

            // default behavior, reload what was updated since the last push notification
            ServerContent.loadServers(whereUpdatedAt);
            // Server data feeds the status of datasources and tags, so all three derived values
            // are refreshed after the load.
            TagnameContent.setOverallDataQualityAllTags();
            DatasourceContent.setOverallIsUpAllDatasources();
            ServerContent.setOverallIsUpAllServers();

            // The flag is reset after broadcasting, so a later pass that loads nothing new sends
            // no repeat broadcast.
            if (ContentFactory.getServerContent().hasDatasetChanged()) {
                sendBroadcastOnDataChanged(GcmBroadcastReceiver.UPDATE_SERVERS);
                ContentFactory.getServerContent().setHasDatasetChanged(false);
            }
        }

    }

    /**
     * Handle update Users in a separate handler thread.
     */
    private void handleUpdateUsers(Intent intent) throws QueryFailedException {
        Log.i(TAG, "handleUpdateUsers() " + intent);

        boolean reloadAll = ParseHelper.extractParseJSONExtraBoolean(
                intent.getExtras(),
                EXTRA_JSON_UPDATE_ACTION_RELOAD_ALL);
        // With no WhereUpdatedAt extra this defaults to LATER_THAN_LATEST, so users are reloaded
        // only when a load is pending or the push asks for reloadAll.
        WhereUpdatedAt whereUpdatedAt = getExtraWhereUpdatedAt(intent);
        if (reloadAll) whereUpdatedAt = WhereUpdatedAt.ALL;

        if (whereUpdatedAt.equals(WhereUpdatedAt.ALL)
                || ContentFactory.getUserContent().isDatabaseLoadNeeded()) {

            // default behavior, reload what was updated since the last push notification
            UserContent.loadUsers(whereUpdatedAt);

            if (ContentFactory.getUserContent().hasDatasetChanged()) {
                sendBroadcastOnDataChanged(GcmBroadcastReceiver.UPDATE_USERS);
                ContentFactory.getUserContent().setHasDatasetChanged(false);
            }
        }

    }

    /**
     * Handle update TagGroups in a separate handler thread.
     */
    private void handleUpdateTagGroups(Intent intent) throws QueryFailedException {
        Log.i(TAG, "handleUpdateTagGroups() " + intent);

        boolean reloadAll = ParseHelper.extractParseJSONExtraBoolean(
                intent.getExtras(),
                EXTRA_JSON_UPDATE_ACTION_RELOAD_ALL);
        WhereUpdatedAt whereUpdatedAt = getExtraWhereUpdatedAt(intent);
        if (reloadAll) whereUpdatedAt = WhereUpdatedAt.ALL;

        // The same gate as the other handlers: ALL, or a load the tag group content still needs;
        // otherwise no query is made.
        if (whereUpdatedAt.equals(WhereUpdatedAt.ALL)
                || ContentFactory.getTagGroupContent().isDatabaseLoadNeeded()) {

            // default behavior, reload what was updated since the last push notification
            TagGroupContent.loadTagGroups(whereUpdatedAt);

            if (ContentFactory.getTagGroupContent().hasDatasetChanged()) {
                sendBroadcastOnDataChanged(GcmBroadcastReceiver.UPDATE_TAGGROUPS);
                ContentFactory.getTagGroupContent().setHasDatasetChanged(false);
            }
        }

    }

    /**
     * Handle update UserGroups in a separate handler thread.
     */
    private void handleUpdateUserGroups(Intent intent) throws QueryFailedException {
        Log.i(TAG, "handleUpdateUserGroups() " + intent);

        boolean reloadAll = ParseHelper.extractParseJSONExtraBoolean(
                intent.getExtras(),
                EXTRA_JSON_UPDATE_ACTION_RELOAD_ALL);
        WhereUpdatedAt whereUpdatedAt = getExtraWhereUpdatedAt(intent);
        if (reloadAll) whereUpdatedAt = WhereUpdatedAt.ALL;

        // A user group reload needs no derived status to be recomputed afterwards, unlike the
        // server, datasource and tagname handlers.
        if (whereUpdatedAt.equals(WhereUpdatedAt.ALL)
                || ContentFactory.getUserGroupContent().isDatabaseLoadNeeded()) {

            // default behavior, reload what was updated since the last push notification
            UserGroupContent.loadUserGroups(whereUpdatedAt);

            if (ContentFactory.getUserGroupContent().hasDatasetChanged()) {
                sendBroadcastOnDataChanged(GcmBroadcastReceiver.UPDATE_USERGROUPS);
                ContentFactory.getUserGroupContent().setHasDatasetChanged(false);
            }
        }

    }

    /**
     * Handle update Tagnames action in a separate handler thread.
     */
    private void handleUpdateTagnames(Intent intent) throws QueryFailedException {
        Log.i(TAG, "handleUpdateTagnames() " + intent);

        boolean reloadAll = ParseHelper.extractParseJSONExtraBoolean(
                intent.getExtras(),
                EXTRA_JSON_UPDATE_ACTION_RELOAD_ALL);
        WhereUpdatedAt whereUpdatedAt = getExtraWhereUpdatedAt(intent);
        if (reloadAll) whereUpdatedAt = WhereUpdatedAt.ALL;

        // The same ALL-or-pending gate as the other handlers decides whether tagnames are queried
        // at all.
        if (whereUpdatedAt.equals(WhereUpdatedAt.ALL)
                || ContentFactory.getTagnameContent().isDatabaseLoadNeeded()) {

            // default behavior, reload what was updated since the last push notification
            TagnameContent.loadTagnames(whereUpdatedAt);
            // Only tag data quality is refreshed after a tagname load; datasource and server
            // status are left unchanged.
            TagnameContent.setOverallDataQualityAllTags();

            if (ContentFactory.getTagnameContent().hasDatasetChanged()) {
                sendBroadcastOnDataChanged(GcmBroadcastReceiver.UPDATE_TAGNAMES);
                ContentFactory.getTagnameContent().setHasDatasetChanged(false);
            }
        }

    }

    /**
     * Handle update LogEvent action in a separate handler thread.
     */
    private void handleUpdateLogEvents(Intent intent) throws QueryFailedException {
        Log.i(TAG, "handleUpdateLogEvents() " + intent);
        Bundle extras = intent.getExtras();
        boolean reloadAll = ParseHelper.extractParseJSONExtraBoolean(
                extras,
                EXTRA_JSON_UPDATE_ACTION_RELOAD_ALL);
        WhereUpdatedAt whereUpdatedAt = getExtraWhereUpdatedAt(intent);
        // The log filter is built from the same extras as the reload flag and passed to the load,
        // so a push can restrict which log events are fetched.
        LogFilter filter =  LogFilter.fromBundle(extras);
        if (reloadAll) whereUpdatedAt = WhereUpdatedAt.ALL;

        if (whereUpdatedAt.equals(WhereUpdatedAt.ALL)
                || ContentFactory.getLogEventContent().isDatabaseLoadNeeded()) {

            // default behavior, reload what was updated since the last push notification
            LogEventContent.loadLogEvents(whereUpdatedAt, filter);

            if (ContentFactory.getLogEventContent().hasDatasetChanged()) {
                sendBroadcastOnDataChanged(GcmBroadcastReceiver.UPDATE_LOG_EVENTS);
                ContentFactory.getLogEventContent().setHasDatasetChanged(false);
            }
        }

    }

    /**
     * Handle update Datasources action in a separate handler thread.
     */
    private void handleUpdateDatasources(Intent intent) throws QueryFailedException {
        Log.i(TAG, "handleUpdateDatasources() " + intent);

        boolean reloadAll = ParseHelper.extractParseJSONExtraBoolean(
                intent.getExtras(),
                EXTRA_JSON_UPDATE_ACTION_RELOAD_ALL);
        WhereUpdatedAt whereUpdatedAt = getExtraWhereUpdatedAt(intent);
        if (reloadAll) whereUpdatedAt = WhereUpdatedAt.ALL;

        if (whereUpdatedAt.equals(WhereUpdatedAt.ALL)
                || ContentFactory.getDatasourceContent().isDatabaseLoadNeeded()) {
            DatasourceContent.loadDatasources(whereUpdatedAt);
            // Datasource status is set before tag quality, the same order used after a server
            // update.
            DatasourceContent.setOverallIsUpAllDatasources();
            TagnameContent.setOverallDataQualityAllTags();

            if (ContentFactory.getDatasourceContent().hasDatasetChanged()) {
                sendBroadcastOnDataChanged(GcmBroadcastReceiver.UPDATE_DATASOURCES);
                ContentFactory.getDatasourceContent().setHasDatasetChanged(false);
            }
        }

    }

    /**
     * Handle the push notification to update Customer in a separate handler thread.
     */
    private void handleUpdateCustomer(Intent intent) throws QueryFailedException {
        Log.i(TAG, "handleUpdateCustomer() " + intent);

        boolean reloadAll = ParseHelper.extractParseJSONExtraBoolean(
                intent.getExtras(),
                EXTRA_JSON_UPDATE_ACTION_RELOAD_ALL);
        WhereUpdatedAt whereUpdatedAt = getExtraWhereUpdatedAt(intent);
        if (reloadAll) whereUpdatedAt = WhereUpdatedAt.ALL;

        // Customers are handled first in onHandleIntent, ahead of every other content set.
        if (whereUpdatedAt.equals(WhereUpdatedAt.ALL)
                || ContentFactory.getCustomerContent().isDatabaseLoadNeeded()) {

            // default behavior, reload what was updated since the last push notification
            CustomerContent.loadCustomer(whereUpdatedAt);

            if (ContentFactory.getCustomerContent().hasDatasetChanged()) {
                sendBroadcastOnDataChanged(GcmBroadcastReceiver.UPDATE_CUSTOMERS);
                ContentFactory.getCustomerContent().setHasDatasetChanged(false);
            }
        }

    }

    /**
     * For each newly alarmed tagname, builds a notification payload, wraps it in a pretend
     * UPDATE_TAGNAMES push intent, and feeds it to the scheduler. An empty list leaves the
     * scheduler untouched.
     */
    private void handleActionCheckForAlarms() {
        List<Tagname> newAlarms = TagnameContent.getNewAlarms();
        for (Tagname alarm : newAlarms) {

            JSONObject data = new JSONObject();
            try {
                data.put(Scheduler.EXTRA_JSON_NOTIFICATION_TITLE, alarm.getTagDesc());
                data.put(Scheduler.EXTRA_JSON_NOTIFICATION_TYPE, Scheduler.NOTIFICATION_TYPE_NEW_ALARM);
                data.put(Scheduler.EXTRA_JSON_TAGNAME_ID,
                        alarm.getObjectId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //simulate a push notification
            Intent pushReceivedBroadcast = new Intent(GcmBroadcastReceiver.UPDATE_TAGNAMES);
            pushReceivedBroadcast.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data.toString());

            mScheduler.handleNotifications(pushReceivedBroadcast);
            // Persisting after each alarm means the scheduler state is saved once per alarm, as
            // well as again in onHandleIntent's finally block.
            mScheduler.persist();
        }

    }

    private void handleActionCheckForServerHealth() {
        // Invoked from onHandleIntent right after each server update.
        ParseHelper.checkServerHealth();
    }

    /**
     * Get the value of the WhereUpdatedAt extra, or WhereUpdatedAt.LATER_THAN_LATEST by default.
     */
    private WhereUpdatedAt getExtraWhereUpdatedAt(Intent intent) {
        // The extra is keyed by the enum's class name and decoded through EnumUtil; when it is
        // absent, only records newer than the latest are requested.
        WhereUpdatedAt whereUpdatedAt =
                intent.hasExtra(WhereUpdatedAt.class.getName()) ?
                        EnumUtil.deserialize(WhereUpdatedAt.class).from(intent) :
                        WhereUpdatedAt.LATER_THAN_LATEST;

        Log.i(TAG, "onHandleIntent : " + intent.getAction() + ":" + whereUpdatedAt);
        return whereUpdatedAt;
    }

    /**
     * Sends a Broadcast indicating that changes persisted to the database have arrived.
     */
    private void sendBroadcastOnDataChanged(String whatChanged) {

        // it might be good to not use an implicit broadcast for this ...
        Intent updateIntent = new Intent();
        updateIntent.setAction(ACTION_ON_DATA_CHANGED);
        // Receivers filter on ACTION_ON_DATA_CHANGED and read EXTRA_UPDATE_ACTION to learn which
        // set changed or which connection message applies.
        updateIntent.putExtra(EXTRA_UPDATE_ACTION, whatChanged);
        sendBroadcast(updateIntent);
    }

    /**
     * Sends a Broadcast indicating that data is loaded when coming from Parse
     * or any other source.
     */
    private void sendBroadcastOnLoadFinished(String whatFinished) {

        // it might be good to not use an implicit broadcast for this ...
        Intent updateIntent = new Intent();
        updateIntent.setAction(ACTION_LOAD_FINISHED);
        // whatFinished is either the incoming action or UPDATE_ALL, as chosen in onHandleIntent's
        // finally block.
        updateIntent.putExtra(EXTRA_UPDATE_ACTION, whatFinished);
        sendBroadcast(updateIntent);
    }

}
