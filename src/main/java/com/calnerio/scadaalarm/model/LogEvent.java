package com.calnerio.scadaalarm.model;

import java.util.Date;

/**
 * Constants and data structure for Log Events.
 */
public class LogEvent extends Model {

    /**
     * Values stored in severity, from FATAL 0 to INFO 2. LogEventContent maps each one to a
     * display name.
     */
    public final static int LOG_EVENT_LEVEL_FATAL            = 0;
    public final static int LOG_EVENT_LEVEL_WARNING          = 1;
    public final static int LOG_EVENT_LEVEL_INFO             = 2;

    /**
     * Values stored in logEventType. No type uses the value 2, so it maps to no name in
     * LogEventContent.
     */
    public final static int LOG_EVENT_TYPE_ALARM_CLEAR       = 0;
    public final static int LOG_EVENT_TYPE_ALARM_NEW         = 1;
    public final static int LOG_EVENT_TYPE_ALARM_ACK         = 3;
    public final static int LOG_EVENT_TYPE_USER_LOGIN        = 4;
    public final static int LOG_EVENT_TYPE_USER_LOGOUT       = 5;
    public final static int LOG_EVENT_TYPE_SETPOINT_CHANGE   = 6;
    public final static int LOG_EVENT_TYPE_NOTIFICATION_SENT = 7;
    public final static int LOG_EVENT_TYPE_NOTIFICATION_RCVD = 8;
    public final static int LOG_EVENT_TYPE_PLC_DOWN          = 9;
    public final static int LOG_EVENT_TYPE_PLC_UP            = 10;
    public final static int LOG_EVENT_TYPE_SERVER_DOWN       = 11;
    public final static int LOG_EVENT_TYPE_SERVER_UP         = 12;
    public final static int LOG_EVENT_TYPE_ALARM_ENABLED     = 13;
    public final static int LOG_EVENT_TYPE_ALARM_DISABLED    = 14;
    public final static int LOG_EVENT_TYPE_USER_SIGNUP       = 15;
    public final static int LOG_EVENT_TYPE_CLEARED_NOTIFICATION_RCVD = 16;

    private String datasourceId;
    private String description;
    private String extra;
    private Integer logEventType;
    private Integer severity;
    private String tagNameId;
    /**
     * Defaults to the time the object is built. setTimestamp can replace it with any value,
     * including null.
     */
    private Date timestamp = new Date();
    private String userId;
    private String serverId;

    public LogEvent(String objectId) {
        super(objectId);
    }

    /**
     * Gets the datasource ID
     * @return The datasource ID
     */
    public synchronized String getDatasourceId() {
        return datasourceId;
    }

    /**
     * Sets the datasource ID
     * @param datasourceId The datasource ID to set
     */
    public synchronized void setDatasourceId(String datasourceId) {
        // Like the other String setters here, null is stored as an empty string, so after a set
        // call the getter never returns null. A field that was never set stays null.
        if (datasourceId != null) {
            this.datasourceId = datasourceId;
        }
        else {
            this.datasourceId = "";
        }
    }

    /**
     * Gets the server ID
     * @return The serverId
     */
    public synchronized String getServerId() {
        return serverId;
    }

    /**
     * Sets the server ID
     * @param serverId The serverId to save
     */
    public synchronized void setServerId(String serverId) {
        if (serverId != null) {
            this.serverId = serverId;
        }
        else {
            this.serverId = "";
        }
    }

    /**
     * Get the log event description
     * @return Log event description
     */
    public synchronized String getDescription() {
        return description;
    }

    /**
     * Sets the log event description
     * @param description Log event description
     */
    public synchronized void setDescription(String description) {
        if (description != null) {
            this.description = description;
        }
        else {this.description = "";}
    }

    /**
     * Get extra info
     * @return extra info
     */
    public synchronized String getExtra() {
        return extra;
    }

    /**
     * Sets any extra data
     * @param extra data
     */
    public synchronized void setExtra(String extra) {
        if (extra != null) {
            this.extra = extra;
        }
        else {this.extra = "";}
    }

    /**
     * Gets the log event type
     * @return log event type
     */
    public synchronized Integer getLogEventType() {
        return logEventType;
    }

    /**
     * Sets the log event type
     * @param logEventType Log event type
     */
    public synchronized void setLogEventType(Integer logEventType) {
        // No range check. A value outside the LOG_EVENT_TYPE constants is kept and shown with
        // LogEventContent's fallback text.
        this.logEventType = logEventType;
    }

    /**
     * Gets the Severity value
     * @return Severity value
     */
    public synchronized Integer getSeverity() {
        return severity;
    }

    /**
     * Sets the severity
     * @param severity Severity to set
     */
    public synchronized void setSeverity(Integer severity) {
        // Not checked against the LOG_EVENT_LEVEL constants. An unknown value shows the fallback
        // severity text.
        this.severity = severity;
    }

    /**
     * Gets the tag name id
     * @return tag name id
     */
    public synchronized String getTagNameId() {
        return tagNameId;
    }

    /**
     * Sets the tagname id
     * @param tagNameId tagname id to be set
     */
    public synchronized void setTagNameId(String tagNameId) {
        if (tagNameId != null) {this.tagNameId = tagNameId;}
        else {this.tagNameId = "";}
    }

    /**
     * Gets timestamp
     * @return timestamp
     */
    public synchronized Date getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the timestamp
     * @param timestamp timestamp to be set
     */
    public synchronized void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Gets user ID
     * @return userId
     */
    public synchronized String getUserId() {
        return userId;
    }

    /**
     * Sets the User ID
     * @param userId user ID to be set
     */
    public synchronized void setUserId(String userId) {
        if (userId != null) {this.userId = userId;}
        else {this.userId = "";}
    }

    @Override
    public String toString() {
        // Lists this class's fields only. Model's state, such as the object ID, is not included.
        return "LogEvent{" +
                "datasourceId='" + datasourceId + '\'' +
                ", description='" + description + '\'' +
                ", extra='" + extra + '\'' +
                ", logEventType=" + logEventType +
                ", severity=" + severity +
                ", tagNameId='" + tagNameId + '\'' +
                ", timestamp=" + timestamp +
                ", userId='" + userId + '\'' +
                ", serverId='" + serverId + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass comparison means an instance of a subclass never equals a plain LogEvent.
        // Model's equality must also hold.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LogEvent logEvent = (LogEvent) o;

        if (datasourceId != null ? !datasourceId.equals(logEvent.datasourceId) : logEvent.datasourceId != null) return false;
        if (description != null ? !description.equals(logEvent.description) : logEvent.description != null) return false;
        if (extra != null ? !extra.equals(logEvent.extra) : logEvent.extra != null) return false;
        if (logEventType != null ? !logEventType.equals(logEvent.logEventType) : logEvent.logEventType != null)
            return false;
        if (severity != null ? !severity.equals(logEvent.severity) : logEvent.severity != null) return false;
        if (tagNameId != null ? !tagNameId.equals(logEvent.tagNameId) : logEvent.tagNameId != null) return false;
        if (timestamp != null ? !timestamp.equals(logEvent.timestamp) : logEvent.timestamp != null) return false;
        if (userId != null ? !userId.equals(logEvent.userId) : logEvent.userId != null) return false;
        return !(serverId != null ? !serverId.equals(logEvent.serverId) : logEvent.serverId != null);

    }

    @Override
    public int hashCode() {
        // Combines Model's hash with every field compared in equals, null counting as 0. Changing
        // a field changes the hash.
        int result = super.hashCode();
        result = 31 * result + (datasourceId != null ? datasourceId.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (extra != null ? extra.hashCode() : 0);
        result = 31 * result + (logEventType != null ? logEventType.hashCode() : 0);
        result = 31 * result + (severity != null ? severity.hashCode() : 0);
        result = 31 * result + (tagNameId != null ? tagNameId.hashCode() : 0);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (serverId != null ? serverId.hashCode() : 0);
        return result;
    }
}
