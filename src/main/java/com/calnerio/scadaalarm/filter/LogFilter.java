/*
 * Holds criteria for narrowing log events: sets of datasource ids, server ids, event-type codes
 * and severity codes, plus a trimmed description substring. Callers fill the sets through add
 * methods that ignore null, then test candidate values with the is...Enabled checks and
 * isLogEventLike. The whole object is written into a Bundle under one key through GSONPersister,
 * and copy() is built on that same round trip. toString assembles a readable summary by turning
 * codes into names through LogEventContent and ids into names through ContentFactory lookups.
 */
package com.calnerio.scadaalarm.filter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.Datasource;
import com.calnerio.scadaalarm.model.LogEvent;
import com.calnerio.scadaalarm.model.LogEventContent;
import com.calnerio.scadaalarm.model.Server;
import com.calnerio.scadaalarm.util.GSONPersister;
import com.calnerio.scadaalarm.util.StringHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Used to know what to filter when querying for LogEvent
 */
public class LogFilter {
	
	private static final String TAG = "LogFilter";
    /**
     * Bundle key for the serialised filter; fromBundle reads only when this key is present.
     */
    private static final String KEY_LOG_FILTER = "com.calnerio.scadaalarm.filter.LogFilter";
    private static final String DOT = " \u00B7 ";
    
    /**
     * Each set stores plain ids or codes, so adding a duplicate leaves it unchanged and membership
     * tests use equals.
     */
    private Set<String> mDatasources = new HashSet<String>();
    private Set<String> mServers = new HashSet<String>();
    private Set<Integer> mLogEventTypes = new HashSet<Integer>();
    private Set<Integer> mSeverity = new HashSet<Integer>();

    /**
     * Never null: setLogEventLike stores a trimmed string, and empty means the description is not
     * constrained.
     */
    private String mLogEventLike = "";

    /*
     * Static constructors
     */
    public static LogFilter copy(LogFilter orig) {
    	// Copies by writing orig into a fresh Bundle and reading it back with fromBundle.
    	Bundle bundle = new Bundle();
    	orig.toBundle(bundle);
    	return LogFilter.fromBundle(bundle);
    }

    public static LogFilter fromBundle(Bundle data) {
    	// Starts from an empty filter, so a null Bundle or one without the key yields a filter
    	// with no criteria.
    	LogFilter filter = new LogFilter();
    	if (data != null && data.containsKey(KEY_LOG_FILTER)) {
            filter = (LogFilter) GSONPersister.fromBundle(data, KEY_LOG_FILTER, filter);
    	}
        return filter;
    }
    
    /**
     * Returns the filter to the same empty state a new instance has.
     */
    public void clear() {
    	mSeverity.clear();
    	mServers.clear();
    	mDatasources.clear();
    	mLogEventTypes.clear();
    	mLogEventLike = "";
    }
    
    public void toBundle(Bundle data) {
        if (data != null) {
        	GSONPersister.toBundle(data, KEY_LOG_FILTER, this);
        }
    }

    /*
     * Filter By: Datasource
     */
    public void addDatasource(Datasource datasource) {
    	if (datasource != null) {
    		// Only the object id is kept, which lets the filter be serialised without holding
    		// Datasource objects.
    		addDatasourceId(datasource.getObjectId());
    	}
    }
    
    public void addDatasourceId(String datasourceId) {
    	if (datasourceId != null) {
    		mDatasources.add(datasourceId);
    	}
    }
    
    /*
     * Filter By: Servers
     */
    public void addServer(Server server) {
    	if (server != null) {
    		addServerId(server.getObjectId());
    	}
    }

    public void addServerId(String serverId) {
    	if (serverId != null) {
    		mServers.add(serverId);
    	}
    }
    
    /*
     * Filter By: LogEventType
     */
    public void addLogEventType(Integer logEventType) {
    	if (logEventType != null) {
    		mLogEventTypes.add(logEventType);
    	}
    }
    
    /*
     * Filter By: Severity Level
     */
    public void addSeverity(Integer severity) {
    	if (severity != null) {
    		mSeverity.add(severity);
    	}
    }

    /*
     * Is Filter Enabled??
     */
	public Boolean isDatasourceIdEnabled(String datasourceId) {
		// The add methods never store null, so a null id gives false here.
		return mDatasources.contains(datasourceId);
	}
	
	public Boolean isServerIdEnabled(String serverId) {
		return mServers.contains(serverId);
	}
	
	@SuppressLint("DefaultLocale")
	public Boolean isLogEventLike(LogEvent logEvent) {
		// Case-insensitive substring test of the event description against the stored pattern.
		return isStringLike(logEvent.getDescription(), mLogEventLike);
	}
	
	@SuppressLint("DefaultLocale")
	private Boolean isStringLike(String lhs, String rhs) {
		// Defaults to true, so a null or empty pattern matches any description; lowercasing uses
		// the device default locale. Example: description "Pump Fault", pattern "fault" gives
		// "pump fault" containing "fault", which is true.
		Boolean isMatch = true;
		if (rhs != null && !rhs.isEmpty() ) {
			isMatch = lhs.toLowerCase().contains(rhs.toLowerCase());
		}
		return isMatch;
	}
	
    public Boolean isLogEventTypeEnabled(String name) {
    	// The set holds integer codes rather than names, so the name is first translated through
    	// LogEventContent.
    	Integer value = LogEventContent.getLogEventTypeInteger(name);
    	return isLogEventTypeEnabled(value);
    }
    
    public Boolean isLogEventTypeEnabled(Integer logEventType) {
    	return mLogEventTypes.contains(logEventType);
    }
	
    public Boolean isSeverityEnabled(Integer severity) {
    	return mSeverity.contains(severity);
    }

    /*
     * LogEvent Description Like
     */
    public String getLogEventLike() {
    	return mLogEventLike;
    }
    
    public void setLogEventLike(String str) {
    	if (str == null) {
    		str = "";
    	}
    	// Null becomes empty and surrounding spaces are dropped, so "  pump " filters as "pump".
    	mLogEventLike = str.trim();
    }
    
	@Override
    public String toString() {
    	// Sections go in a fixed order (description, type, severity, servers, datasources);
    	// criteria that are not used contribute empty strings.
    	List<String> list = new ArrayList<String>();
    	list.add(getDescFilterStr());
    	list.add(getLogEventTypeFilterStr());
    	list.add(getSeverityFilterStr());
    	list.add(getServersFilterStr());
    	list.add(getDatasourceFilterStr());

        String str = "Filter = ";
        return StringHelper.toFilterString(str, list);
    }
	
	private String getSeverityFilterStr() {
		StringBuilder sb = new StringBuilder();
		// Codes are mapped to names through the value-to-name table and joined with ", ", and the
		// bracketed section is added only when that text is not empty.
		String sev = StringHelper.joinIntTypes(mSeverity, LogEventContent.getSeverityValueToName(), ", ");
		if (!sev.isEmpty()) {
			sb.append(Application.getContext().getString(R.string.bracket_severity_equals)).append(sev).append("]");
		}
		
		Log.d(TAG, sb.toString());

		return sb.toString();
	}
	
	private String getLogEventTypeFilterStr() {
		StringBuilder sb = new StringBuilder();
		String typ = StringHelper.joinIntTypes(mLogEventTypes, LogEventContent.getLogEventTypeValueToName(), ", ");
		if (!typ.isEmpty()) {
			sb.append(Application.getContext().getString(R.string.bracket_type_equals)).append(typ).append("]");
		}
		
		Log.d(TAG, sb.toString());

		return sb.toString();
	}
		
	private String getDatasourceFilterStr() {
		String s = "";
		// Builds "<prefix>name1, name2]": the first id writes the localised prefix and later ids a
		// separator. The closing bracket is added only if something was written, and names follow
		// HashSet iteration order.
		for (Iterator<String> it = mDatasources.iterator(); it.hasNext(); ) {
			String id = it.next();
			if (s.isEmpty()) {
				s = Application.getContext().getString(R.string.bracket_datasource_equals);
			}
			else {
				s += ", ";
			}
			Datasource datasource = ContentFactory.getDatasourceContent().getObjectById(id);
			s += datasource.getName();
		}
		if (!s.isEmpty()) {
			s += "]";
		}
		
		Log.d(TAG, s);
		return s;
	}	
	
	private String getServersFilterStr() {
		String s = "";
		for (Iterator<String> it = mServers.iterator(); it.hasNext(); ) {
			String id = it.next();
			if (s.isEmpty()) {
				s = Application.getContext().getString(R.string.bracket_server_equals);
			}
			else {
				s += ", ";
			}
			// Server ids are resolved through ContentFactory and shown by host name rather than by
			// id.
			Server server = ContentFactory.getServerContent().getObjectById(id);
			s += server.getHostName();
		}
		if (!s.isEmpty()) {
			s += "]";
		}
		
		Log.d(TAG, s);
		return s;
	}
	
	private String getDescFilterStr() {
		// An empty pattern yields an empty section; otherwise the pattern is wrapped in the
		// localised prefix and a closing bracket.
		String s = mLogEventLike;
		if (!s.isEmpty()) {
			s = Application.getContext().getString(R.string.bracket_desc_equals) + s + "]";
		}
		
		return s;
	}

	/**
	 * These getters return the live sets, so changes made through them alter this filter directly.
	 */
	public Set<Integer> getLogEventTypes() {
		return mLogEventTypes;
	}

	public Set<Integer> getLogEventSeverities() {
		return mSeverity;
	}

	public Set<String> getLogEventServers() {
		return mServers;
	}

	public Set<String> getLogEventDatasources() {
		return mDatasources;
	}
}
