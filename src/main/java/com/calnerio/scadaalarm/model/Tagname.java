/*
 * Models one monitored point: its memory location, description, input and current values, range,
 * alarm settings, alarm timestamps and data-quality codes. All of these are nullable wrapper
 * fields behind accessors that lock on the instance. The string setters turn null into an empty
 * string, while the numeric, boolean and date setters store null as given. The derived checks
 * isAnalog, isDigital, canAlarm and isInAlarm read fields through the same locked getters and
 * unbox them, so the fields they touch must be set first. equals, hashCode and toString each walk
 * the same twenty-one fields in declaration order, and getNextTag builds numbered sample tags from
 * a shared static counter.
 */
package com.calnerio.scadaalarm.model;

import java.util.Date;

public class Tagname extends Model {
    // Tag types - What rule is being used.
    public static final int TAG_TYPE_ALARM_HH = 0;
    public static final int TAG_TYPE_ALARM_HI = 1;
    public static final int TAG_TYPE_ALARM_LL = 2;
    public static final int TAG_TYPE_ALARM_LO = 3;
    public static final int TAG_TYPE_ALARM_SH = 4;
    public static final int TAG_TYPE_ALARM_SL = 5;
    public static final int TAG_TYPE_ALARM_INVALID = 6;
    /**
     * canAlarm treats codes 0 through 6 as alarm rules; codes 7 and 8, and any value outside 0 to
     * 8, make it return false.
     */
    public static final int TAG_TYPE_MONITOR = 7;
    public static final int TAG_TYPE_WRITABLE = 8;

    // Alarm levels.
    public static final int ALARM_LEVEL_CRITICAL = 0;
    /**
     * No method in this class reads these levels, and setAlarmLevel stores any Integer, null
     * included, without checking it against them.
     */
    public static final int ALARM_LEVEL_WARNING = 1;

    // Data quality levels.
    public static final int DATA_QUALITY_BAD = 0;
    /**
     * dataQuality and overAllDataQuality are plain Integer fields, and their setters accept any
     * value, null included, without checking it against these codes.
     */
    public static final int DATA_QUALITY_GOOD = 1;
    public static final int DATA_QUALITY_ANY = 2;
    public static final int DATA_QUALITY_SERVER_DOWN = 3;
    public static final int DATA_QUALITY_DATASOURCE_DOWN = 4;
    public static final int DATA_QUALITY_NO_NETWORK = 5;
    public static final int DATA_QUALITY_SERVER_NOT_DEFINED = 6;
    public static final int DATA_QUALITY_DATASOURCE_NOT_DEFINED = 7;

    // Counter used only to generate sample tags in getNextTag().
    private static Long NEXT_ID = 0L;

    // Equal functions and toString() NEED to match.
    private String plcMemoryLocation;
    /**
     * Every field starts as null; a string field becomes non-null only through its setter, which
     * stores an empty string when handed null.
     */
    private String tagDesc;
    private String tagName;
    private Double input;
    private Double currentValue;
    private String datasourceId;
    private String units;
    private String onLabel;
    private String offLabel;
    private Double minRange;
    private Double maxRange;
    private Integer alarmLevel;
    /**
     * canAlarm unboxes this in its switch, so it must be non-null before canAlarm or isInAlarm is
     * called.
     */
    private Integer tagType;
    /**
     * The three alarm dates are kept by reference, so changing a Date object passed to a setter or
     * returned by a getter also changes this tag's state, its equality and its hash.
     */
    private Date newAlarmDate;
    private Date ackAlarmDate;
    private Date clearAlarmDate;
    /**
     * isInAlarm unboxes isAlarmEnabled and isAlarmActive whenever canAlarm is true, so both must
     * be non-null for alarm-type tags.
     */
    private Boolean isAlarmActive;
    private Boolean isAlarmAcked;
    private Boolean isAlarmEnabled;
    private Integer dataQuality;
    private Integer overAllDataQuality;
    // Equal functions and toString() NEED to match.

    public Tagname(String objectId) {
        // getNextTag passes null here and assigns the id afterwards through setObjectId.
        super(objectId);
    }

    /**
     * Builds a sample tag whose id, name, description and memory location all carry the same
     * counter value. For example, the first call gives id "5", name "MyTag5", description "This is
     * a MyTag5 description." and location "0:5". The method is static, so it does not take any
     * tag's lock.
     */
    public static Tagname getNextTag() {
        // The counter is raised before use, so ids go 5, 10, 15 and no tag gets 0.
        NEXT_ID += 5L;
        Tagname t = new Tagname(null);
        t.setObjectId(NEXT_ID.toString());
        t.setTagName("MyTag" + NEXT_ID);
        t.setTagDesc("This is a MyTag" + NEXT_ID + " description.");
        // Links each sample tag to the object id of whatever Datasource.getTheDatasource returns.
        t.setDatasourceId(Datasource.getTheDatasource().getObjectId());
        t.setPlcMemoryLocation("0:" + NEXT_ID);
        return t;
    }

    /**
     * Every accessor locks on this tag, so a value written by one thread's setter is seen by
     * another thread's getter. The derived checks below call these getters while already holding
     * the same lock, which Java allows because the lock is reentrant.
     */
    public synchronized Integer getDataQuality() {
        return dataQuality;
    }

    public synchronized void setDataQuality(Integer dq) {
        this.dataQuality = dq;
    }

    public synchronized Integer getOverAllDataQuality() {
        return overAllDataQuality;
    }

    public synchronized void setOverAllDataQuality(Integer dq) {
        this.overAllDataQuality = dq;
    }

    @Override
    public String toString() {
        // Prints all twenty-one fields in declaration order, but leaves out the superclass part
        // that equals and hashCode take into account.
        return "Tagname{"
                + "plcMemoryLocation='" + plcMemoryLocation + '\''
                + ", tagDesc='" + tagDesc + '\''
                + ", tagName='" + tagName + '\''
                + ", input=" + input
                + ", currentValue=" + currentValue
                + ", datasourceId='" + datasourceId + '\''
                + ", units='" + units + '\''
                + ", onLabel='" + onLabel + '\''
                + ", offLabel='" + offLabel + '\''
                + ", minRange=" + minRange
                + ", maxRange=" + maxRange
                + ", alarmLevel=" + alarmLevel
                + ", tagType=" + tagType
                + ", newAlarmDate=" + newAlarmDate
                + ", ackAlarmDate=" + ackAlarmDate
                + ", clearAlarmDate=" + clearAlarmDate
                + ", isAlarmActive=" + isAlarmActive
                + ", isAlarmAcked=" + isAlarmAcked
                + ", isAlarmEnabled=" + isAlarmEnabled
                + ", dataQuality=" + dataQuality
                + ", overAllDataQuality=" + overAllDataQuality
                + '}';
    }

    /**
     * Two tags are equal only when they have exactly the same runtime class, the superclass check
     * passes and every field matches, with two nulls counting as equal. Because of the class
     * check, a subclass instance never equals a plain Tagname. Double fields use Double.equals, so
     * NaN matches NaN but 0.0 does not match -0.0, and hashCode agrees with that.
     */
    @Override
    public boolean equals(Object o) {
        // Equal functions and toString() NEED to match.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The superclass state is compared first; if it differs, no field of this class is
        // examined.
        if (!super.equals(o)) {
            return false;
        }

        // The cast cannot fail, because the runtime classes were already checked to be identical.
        Tagname tagname = (Tagname) o;
        // Equal functions and toString() NEED to match.
        return (plcMemoryLocation != null
                        ? plcMemoryLocation.equals(tagname.plcMemoryLocation)
                        : tagname.plcMemoryLocation == null)
                && (tagDesc != null ? tagDesc.equals(tagname.tagDesc) : tagname.tagDesc == null)
                && (tagName != null ? tagName.equals(tagname.tagName) : tagname.tagName == null)
                && (input != null ? input.equals(tagname.input) : tagname.input == null)
                && (currentValue != null
                        ? currentValue.equals(tagname.currentValue)
                        : tagname.currentValue == null)
                && (datasourceId != null
                        ? datasourceId.equals(tagname.datasourceId)
                        : tagname.datasourceId == null)
                && (units != null ? units.equals(tagname.units) : tagname.units == null)
                && (onLabel != null ? onLabel.equals(tagname.onLabel) : tagname.onLabel == null)
                && (offLabel != null ? offLabel.equals(tagname.offLabel) : tagname.offLabel == null)
                && (minRange != null ? minRange.equals(tagname.minRange) : tagname.minRange == null)
                && (maxRange != null ? maxRange.equals(tagname.maxRange) : tagname.maxRange == null)
                && (alarmLevel != null
                        ? alarmLevel.equals(tagname.alarmLevel)
                        : tagname.alarmLevel == null)
                && (tagType != null ? tagType.equals(tagname.tagType) : tagname.tagType == null)
                && (newAlarmDate != null
                        ? newAlarmDate.equals(tagname.newAlarmDate)
                        : tagname.newAlarmDate == null)
                && (ackAlarmDate != null
                        ? ackAlarmDate.equals(tagname.ackAlarmDate)
                        : tagname.ackAlarmDate == null)
                && (clearAlarmDate != null
                        ? clearAlarmDate.equals(tagname.clearAlarmDate)
                        : tagname.clearAlarmDate == null)
                && (isAlarmActive != null
                        ? isAlarmActive.equals(tagname.isAlarmActive)
                        : tagname.isAlarmActive == null)
                && (isAlarmAcked != null
                        ? isAlarmAcked.equals(tagname.isAlarmAcked)
                        : tagname.isAlarmAcked == null)
                && (isAlarmEnabled != null
                        ? isAlarmEnabled.equals(tagname.isAlarmEnabled)
                        : tagname.isAlarmEnabled == null)
                && (dataQuality != null
                        ? dataQuality.equals(tagname.dataQuality)
                        : tagname.dataQuality == null)
                && (overAllDataQuality != null
                        ? overAllDataQuality.equals(tagname.overAllDataQuality)
                        : tagname.overAllDataQuality == null);
    }

    @Override
    public int hashCode() {
        // Equal functions and toString() NEED to match.
        int result = super.hashCode();
        // Starts from the superclass hash and folds in each field with multiplier 31, in the same
        // order that equals compares them, with null contributing 0. For a tag whose fields are
        // all null, the result is the superclass hash times 31 to the power 21, with int overflow
        // wrapping silently.
        result =
                31 * result + (plcMemoryLocation != null ? plcMemoryLocation.hashCode() : 0);
        result = 31 * result + (tagDesc != null ? tagDesc.hashCode() : 0);
        result = 31 * result + (tagName != null ? tagName.hashCode() : 0);
        result = 31 * result + (input != null ? input.hashCode() : 0);
        result = 31 * result + (currentValue != null ? currentValue.hashCode() : 0);
        result = 31 * result + (datasourceId != null ? datasourceId.hashCode() : 0);
        result = 31 * result + (units != null ? units.hashCode() : 0);
        result = 31 * result + (onLabel != null ? onLabel.hashCode() : 0);
        result = 31 * result + (offLabel != null ? offLabel.hashCode() : 0);
        result = 31 * result + (minRange != null ? minRange.hashCode() : 0);
        result = 31 * result + (maxRange != null ? maxRange.hashCode() : 0);
        result = 31 * result + (alarmLevel != null ? alarmLevel.hashCode() : 0);
        result = 31 * result + (tagType != null ? tagType.hashCode() : 0);
        result = 31 * result + (newAlarmDate != null ? newAlarmDate.hashCode() : 0);
        result = 31 * result + (ackAlarmDate != null ? ackAlarmDate.hashCode() : 0);
        result = 31 * result + (clearAlarmDate != null ? clearAlarmDate.hashCode() : 0);
        result = 31 * result + (isAlarmActive != null ? isAlarmActive.hashCode() : 0);
        result = 31 * result + (isAlarmAcked != null ? isAlarmAcked.hashCode() : 0);
        result = 31 * result + (isAlarmEnabled != null ? isAlarmEnabled.hashCode() : 0);
        result = 31 * result + (dataQuality != null ? dataQuality.hashCode() : 0);
        result =
                31 * result
                        + (overAllDataQuality != null ? overAllDataQuality.hashCode() : 0);
        return result;
    }

    public synchronized Integer getTagType() {
        return tagType;
    }

    public synchronized void setTagType(Integer tagType) {
        this.tagType = tagType;
    }

    public synchronized Double getInput() {
        return input;
    }

    public synchronized void setInput(Double input) {
        this.input = input;
    }

    public synchronized Boolean getIsAlarmAcked() {
        return isAlarmAcked;
    }

    public synchronized void setIsAlarmAcked(Boolean isAlarmAcked) {
        this.isAlarmAcked = isAlarmAcked;
    }

    public synchronized Boolean getIsAlarmEnabled() {
        return isAlarmEnabled;
    }

    public synchronized void setIsAlarmEnabled(Boolean isAlarmEnabled) {
        this.isAlarmEnabled = isAlarmEnabled;
    }

    public synchronized Boolean getIsAlarmActive() {
        return isAlarmActive;
    }

    public synchronized void setIsAlarmActive(Boolean isAlarmActive) {
        this.isAlarmActive = isAlarmActive;
    }

    public synchronized Double getCurrentValue() {
        return currentValue;
    }

    public synchronized void setCurrentValue(Double currentValue) {
        this.currentValue = currentValue;
    }

    public synchronized Date getNewAlarmDate() {
        return newAlarmDate;
    }

    public synchronized void setNewAlarmDate(Date newAlarmDate) {
        this.newAlarmDate = newAlarmDate;
    }

    public synchronized Date getAckAlarmDate() {
        return ackAlarmDate;
    }

    public synchronized void setAckAlarmDate(Date ackAlarmDate) {
        this.ackAlarmDate = ackAlarmDate;
    }

    public synchronized Date getClearAlarmDate() {
        return clearAlarmDate;
    }

    public synchronized void setClearAlarmDate(Date clearAlarmDate) {
        this.clearAlarmDate = clearAlarmDate;
    }

    public synchronized String getDatasourceId() {
        return datasourceId;
    }

    /**
     * Null is stored as an empty string, so getDatasourceId returns null only while this setter
     * has never been called.
     */
    public synchronized void setDatasourceId(String datasourceId) {
        if (datasourceId != null) {
            this.datasourceId = datasourceId;
        } else {
            this.datasourceId = "";
        }
    }

    public synchronized String getPlcMemoryLocation() {
        return plcMemoryLocation;
    }

    public synchronized void setPlcMemoryLocation(String plcMemoryLocation) {
        if (plcMemoryLocation != null) {
            this.plcMemoryLocation = plcMemoryLocation;
        } else {
            this.plcMemoryLocation = "";
        }
    }

    public synchronized String getTagDesc() {
        return tagDesc;
    }

    public synchronized void setTagDesc(String tagDesc) {
        if (tagDesc != null) {
            this.tagDesc = tagDesc;
        } else {
            this.tagDesc = "";
        }
    }

    public synchronized String getTagName() {
        return tagName;
    }

    /**
     * getName returns this value, so a tag given a null name reports an empty name rather than
     * null.
     */
    public synchronized void setTagName(String tagName) {
        if (tagName != null) {
            this.tagName = tagName;
        } else {
            this.tagName = "";
        }
    }

    /**
     * Gives the tag name as the model's name: null until setTagName is called, and an empty string
     * after setTagName(null).
     */
    @Override
    public synchronized String getName() {
        return getTagName();
    }

    public synchronized String getUnits() {
        return units;
    }

    public synchronized void setUnits(String units) {
        if (units != null) {
            this.units = units;
        } else {
            this.units = "";
        }
    }

    public synchronized String getOnLabel() {
        return onLabel;
    }

    public synchronized void setOnLabel(String onLabel) {
        if (onLabel != null) {
            this.onLabel = onLabel;
        } else {
            this.onLabel = "";
        }
    }

    public synchronized String getOffLabel() {
        return offLabel;
    }

    public synchronized void setOffLabel(String offLabel) {
        if (offLabel != null) {
            this.offLabel = offLabel;
        } else {
            this.offLabel = "";
        }
    }

    public synchronized Double getMinRange() {
        return minRange;
    }

    /**
     * No check keeps minRange below maxRange; isAnalog and isDigital only compare each bound
     * against the pair 0.0 and 1.0.
     */
    public synchronized void setMinRange(Double minRange) {
        this.minRange = minRange;
    }

    public synchronized Double getMaxRange() {
        return maxRange;
    }

    public synchronized void setMaxRange(Double maxRange) {
        this.maxRange = maxRange;
    }

    public synchronized Integer getAlarmLevel() {
        return alarmLevel;
    }

    public synchronized void setAlarmLevel(Integer alarmLevel) {
        this.alarmLevel = alarmLevel;
    }

    /**
     * Returns true unless the range is exactly 0.0 to 1.0; for example, 0.0 to 100.0 gives true
     * and 0.0 to 1.0 gives false. The result is always the opposite of isDigital. A null minRange
     * always throws NullPointerException on unboxing, while a null maxRange throws only when
     * minRange is 0.0, because otherwise the || stops early.
     */
    public synchronized Boolean isAnalog() {
        return (getMinRange().doubleValue() != 0.0)
                || (getMaxRange().doubleValue() != 1.0);
    }

    /**
     * Returns true only for the exact range 0.0 to 1.0. A null minRange throws on unboxing, and a
     * null maxRange throws only when minRange is 0.0, since the && stops as soon as minRange
     * differs.
     */
    public synchronized Boolean isDigital() {
        return (getMinRange().doubleValue() == 0.0)
                && (getMaxRange().doubleValue() == 1.0);
    }

    /**
     * Compute if the current tag type is an alarm type tag (can have status).
     *
     * @return True or False.
     */
    public synchronized Boolean canAlarm() {
        Boolean canAlarm = false;
        // The switch unboxes the Integer tag type, so a null tagType throws NullPointerException
        // instead of reaching default.
        switch (getTagType()) {
            case Tagname.TAG_TYPE_ALARM_HH:
            case Tagname.TAG_TYPE_ALARM_HI:
            case Tagname.TAG_TYPE_ALARM_LL:
            case Tagname.TAG_TYPE_ALARM_LO:
            case Tagname.TAG_TYPE_ALARM_SH:
            case Tagname.TAG_TYPE_ALARM_SL:
            case Tagname.TAG_TYPE_ALARM_INVALID:
                canAlarm = true;
                break;
            case Tagname.TAG_TYPE_MONITOR:
            case Tagname.TAG_TYPE_WRITABLE:
            // Default also covers unknown codes such as 9 or -1, so any value outside the alarm
            // codes 0 to 6 gives false.
            default:
                canAlarm = false;
                break;
        }
        return canAlarm;
    }

    /**
     * Compute if the tag can alarm, has alarming enabled and its alarm is active.
     *
     * @return True or False.
     */
    public synchronized Boolean isInAlarm() {
        // The && stops at the first false: when canAlarm is false, neither flag is read and both
        // may be null, and when enabled is false, active is not read. Otherwise a null flag throws
        // on unboxing. For example, tag type 1 with alarming enabled but not active gives true &&
        // true && false, which is false.
        return canAlarm() && getIsAlarmEnabled() && getIsAlarmActive();
    }
}
