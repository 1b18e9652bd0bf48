package com.calnerio.scadaalarm.model;

import java.util.Date;

/**
 * Represents the History table
 */
public class History extends Model {

    private Integer dataQuality;
    private String tagNameId;
    private Date timestamp;
    private Double value;

    public History(String objectId) {
        super(objectId);
    }

    /**
     * Retrieve synchronized tagnameId
     * @return Tagname ID
     */
    public synchronized String getTagNameId() {
        return tagNameId;
    }

    /**
     * Sets the tagname ID
     * @param tagNameId The ID to save
     */
    public synchronized void setTagNameId(String tagNameId) {
        // Null is stored as an empty string, so getTagNameId returns null only before the first
        // set call.
        if (tagNameId != null) {this.tagNameId = tagNameId;}
        else {this.tagNameId = "";}
    }

    /**
     * Retrieve timestamp value of the history record
     * @return Timestamp value
     */
    public synchronized Date getTimestamp() {
        return timestamp;
    }

    /**
     * Set the timestamp value
     * @param timestamp The current timestamp
     */
    public synchronized void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Return data quality record
     * @return Data quality record
     */
    public synchronized Integer getDataQuality() {
        return dataQuality;
    }

    /**
     * Set the data quality record
     * @param dataQuality Data quality record
     */
    public synchronized void setDataQuality(Integer dataQuality) {
        this.dataQuality = dataQuality;
    }

    /**
     * Retrieve value recorded
     * @return Recorded value
     */
    public synchronized Double getValue() {
        return value;
    }

    /**
     * Sets the value to be recorded
     * @param value Recorded value
     */
    public synchronized void setValue(Double value) {
        this.value = value;
    }

    /**
     * The hash folds in the mutable fields, so changing any of them after the object is put in a
     * hash-based collection leaves it under the old hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from Model's hash; each field adds to it, with null counting as 0, matching the
        // fields that equals compares.
        int result = super.hashCode();
        result = prime * result + ((dataQuality == null) ? 0 : dataQuality.hashCode());
        result = prime * result + ((tagNameId == null) ? 0 : tagNameId.hashCode());
        result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Model's equality must hold first, so two records with identical fields but different
        // Model state are unequal.
        if (!super.equals(obj))
            return false;
        // instanceof accepts subclasses of History, unlike the getClass check in LogEvent.
        if (!(obj instanceof History))
            return false;
        History other = (History) obj;

        if (dataQuality == null) {
            if (other.dataQuality != null)
                return false;
        } else if (!dataQuality.equals(other.dataQuality))
            return false;

        if (tagNameId == null) {
            if (other.tagNameId != null)
                return false;
        } else if (!tagNameId.equals(other.tagNameId))
            return false;

        if (timestamp == null) {
            if (other.timestamp != null)
                return false;
        } else if (!timestamp.equals(other.timestamp))
            return false;

        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;

        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("History [tagNameId=");
        builder.append(tagNameId);
        builder.append(", timestamp=");
        builder.append(timestamp);
        builder.append(", dataQuality=");
        builder.append(dataQuality);
        builder.append(", value=");
        builder.append(value);
        builder.append("]");
        return builder.toString();
    }
}
