/*
 * Receives update broadcasts, flags the affected in-memory content caches for a database reload,
 * then forwards the same intent to GcmIntentService. setDatabaseLoadNeeded runs before the service
 * is started, so the flags are already set when the service sees the action. The action also
 * decides whether the forward holds a wake lock.
 */
package com.calnerio.scadaalarm.rcvr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.service.GcmIntentService;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	private final static String TAG = "GcmBroadcastReceiver";

	/**
	 * Action strings compared in onReceive and setDatabaseLoadNeeded. Each UPDATE_ action flags
	 * exactly one content cache, except three: UPDATE_ALL flags all eight, and UPDATE_HISTORY and
	 * UPDATE_ALARMS flag none.
	 */
	public final static String UPDATE_TAGNAMES = "com.calnerio.scadaalarm.rcvr.UPDATE_TAGNAMES";
	public final static String UPDATE_USERS = "com.calnerio.scadaalarm.rcvr.UPDATE_USERS";
	public final static String UPDATE_CUSTOMERS = "com.calnerio.scadaalarm.rcvr.UPDATE_CUSTOMERS";
	public final static String UPDATE_DATASOURCES = "com.calnerio.scadaalarm.rcvr.UPDATE_DATASOURCES";
	public final static String UPDATE_LOG_EVENTS = "com.calnerio.scadaalarm.rcvr.UPDATE_LOG_EVENTS";
	public final static String UPDATE_HISTORY = "com.calnerio.scadaalarm.rcvr.UPDATE_HISTORY";
	public final static String UPDATE_TAGGROUPS = "com.calnerio.scadaalarm.rcvr.UPDATE_TAGGROUPS";
	public final static String UPDATE_USERGROUPS = "com.calnerio.scadaalarm.rcvr.UPDATE_USERGROUPS";
	public final static String UPDATE_ALARMS = "com.calnerio.scadaalarm.rcvr.UPDATE_ALARMS";
	public final static String UPDATE_SERVERS = "com.calnerio.scadaalarm.rcvr.UPDATE_SERVERS";
	public final static String UPDATE_ALL = "com.calnerio.scadaalarm.rcvr.UPDATE_ALL";
	
	public final static String LOAD_FROM_DB_IF_NEEDED = "com.calnerio.scadaalarm.rcvr.LOAD_FROM_DB_IF_NEEDED";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "onReceive:" + action);
		
		// Mark the matching content as needing a reload from the database.
		setDatabaseLoadNeeded(action);

		// The incoming intent itself is retargeted rather than a new one built, so the service
		// receives the original action and extras unchanged.
		ComponentName comp = new ComponentName(context.getPackageName(), 
	            GcmIntentService.class.getName());

		intent.setComponent(comp);
		// Only these four actions go through startWakefulService. Every other action, UPDATE_ALL
		// included, is started as a plain service with no wake lock.
		if (action.equals(UPDATE_TAGNAMES) 
				|| action.equals(UPDATE_SERVERS)
				|| action.equals(UPDATE_DATASOURCES)
				|| action.equals(UPDATE_ALARMS)) {
			
			// hold a wake lock while the service handles these updates
	        startWakefulService(context, intent);
			
		} else {
			context.startService(intent);
		}
	}
	
	/**
	 * Only ever sets flags to true, never clears them. UPDATE_ALL sets loadAll, so all eight
	 * branches fire, while UPDATE_USERS reaches only the user content branch. An action with no
	 * branch, such as UPDATE_HISTORY, sets nothing.
	 */
	private void setDatabaseLoadNeeded(String action) {
		boolean loadAll = false;
		if (UPDATE_ALL.equals(action)) {
			loadAll = true;
		}
		if (loadAll || UPDATE_TAGNAMES.equals(action)) {
			ContentFactory.getTagnameContent().setDatabaseLoadNeeded(true);
		}
		if (loadAll || UPDATE_CUSTOMERS.equals(action)) {
			ContentFactory.getCustomerContent().setDatabaseLoadNeeded(true);
		}
		if (loadAll || UPDATE_DATASOURCES.equals(action)) {
			ContentFactory.getDatasourceContent().setDatabaseLoadNeeded(true);
		}
		if (loadAll || UPDATE_USERS.equals(action)) {
			ContentFactory.getUserContent().setDatabaseLoadNeeded(true);
		}
		if (loadAll || UPDATE_LOG_EVENTS.equals(action)) {
			ContentFactory.getLogEventContent().setDatabaseLoadNeeded(true);
		}
		if (loadAll || UPDATE_SERVERS.equals(action)) {
			ContentFactory.getServerContent().setDatabaseLoadNeeded(true);
		}
		if (loadAll || UPDATE_TAGGROUPS.equals(action)) {
			ContentFactory.getTagGroupContent().setDatabaseLoadNeeded(true);
		}
		if (loadAll || UPDATE_USERGROUPS.equals(action)) {
			ContentFactory.getUserGroupContent().setDatabaseLoadNeeded(true);
		}
	}


}
