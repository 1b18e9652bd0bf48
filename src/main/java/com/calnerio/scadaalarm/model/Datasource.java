/*
 * Holds one datasource's fields behind synchronized accessors; the setters turn null strings into
 * "". overallIsUp is derived from the object's own isUp flag and a network flag that the caller
 * passes in. equals and hashCode compare Model's fields plus the five stored fields, leaving
 * overallIsUp out. getTheDatasource lazily builds one shared sample instance with no id.
 */
package com.calnerio.scadaalarm.model;

/**
 * Class representing a datasource (for example a PLC) on a SCADA server
 * 
 */
public class Datasource extends Model {
    /**
     * Values stored by setOverallIsUp, the same as Server's. IS_UNKNOWN is 0, which is also the
     * value before setOverallIsUp is first called.
     */
    public static final int IS_DOWN = 1;
    public static final int IS_UP = 2;
    public static final int IS_UNKNOWN = 0;

    /**
     * This is the sample instance. Its objectId is null, so DatasourceContent.createWriteable
     * returns null for it.
     */
    private static Datasource THE_DATASOURCE;

    private String name;
    private String description;
    private String ipAddress;
    private String serverId;
    /**
     * A Boolean rather than a boolean, so it is null until setIsUp is called.
     */
    private Boolean isUp;
    /**
     * An int field starts at 0, which equals IS_UNKNOWN.
     */
    private int overallIsUp;


    public Datasource(String objectId) {
        super(objectId);

    }

    /**
     * Builds the shared sample datasource on first call. Later calls return that same instance.
     */
    public static Datasource getTheDatasource() {
        if (THE_DATASOURCE == null) {
            THE_DATASOURCE = new Datasource(null);
            THE_DATASOURCE.setName("ExampleDatasource");
            THE_DATASOURCE.setIsUp(true);
        }
        return THE_DATASOURCE;
    }

    @Override
    public synchronized String getName() {
        return name;
    }

    /**
     * After any setter call the value is never null, but before the first call the field is still
     * null.
     */
    public synchronized void setName(String name) {
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        }
    }

    public synchronized String getDescription() {
        return description;
    }

    public synchronized void setDescription(String description) {
        if (description != null) {
            this.description = description;
        } else {
            this.description = "";
        }
    }

    public synchronized String getIpAddress() {
        return ipAddress;
    }

    public synchronized void setIpAddress(String ipAddress) {
        if (ipAddress != null) {
            this.ipAddress = ipAddress;
        } else {
            this.ipAddress = "";
        }
    }

    /**
     * Id of the owning Servers row. Callers call equals on it, so null is stored as "".
     */
    public synchronized String getServerId() {
        return serverId;
    }

    public synchronized void setServerId(String serverId) {
        if (serverId != null) {
            this.serverId = serverId;
        } else {
            this.serverId = "";
        }
    }

    public synchronized Boolean getIsUp() {
        return isUp;
    }

    public synchronized void setIsUp(Boolean isUp) {
        this.isUp = isUp;
    }

    public synchronized int getOverallIsUp() {
        return overallIsUp;
    }

    public synchronized void setOverallIsUp(boolean isNetworkOk) {
        if (isNetworkOk) {
            // getIsUp is unboxed here, so isUp must be set before this runs with the network up.
            // DatasourceParseContent.fromDatabaseObject always sets it.
            if (getIsUp()) {
                this.overallIsUp = IS_UP;
            } else {
                this.overallIsUp = IS_DOWN;
            }
        } else {
            // Offline always gives IS_UNKNOWN (0), whatever isUp is. Online with isUp true gives
            // IS_UP (2), and with isUp false gives IS_DOWN (1).
            this.overallIsUp = IS_UNKNOWN;
        }
    }

    @Override
    public String toString() {
        // Only the five stored fields are printed, with no objectId and no overallIsUp.
        return "Datasource{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", serverId='" + serverId + '\'' +
                ", isUp=" + isUp +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Model.equals runs first, so this object and o must also match on the superclass's
        // fields.
        if (!super.equals(o)) return false;

        Datasource ds = (Datasource) o;

        // overallIsUp is left out, so two datasources that differ only in that derived state are
        // equal.
        return (name != null ? name.equals(ds.name) : ds.name == null) &&
                (description != null ? description.equals(ds.description) : ds.description == null) &&
                (ipAddress != null ? ipAddress.equals(ds.ipAddress) : ds.ipAddress == null) &&
                (serverId != null ? serverId.equals(ds.serverId) : ds.serverId == null) &&
                (isUp != null ? isUp.equals(ds.isUp) : ds.isUp == null);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so any two equal datasources also hash the same.
        int result = super.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (ipAddress != null ? ipAddress.hashCode() : 0);
        result = 31 * result + (serverId != null ? serverId.hashCode() : 0);
        result = 31 * result + (isUp != null ? isUp.hashCode() : 0);
        return result;
    }

}
