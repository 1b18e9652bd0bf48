/*
 * Holds one SCADA server's state as read from the backend, plus a derived overallIsUp code that
 * combines the server's isUp flag with the device's network state. Every accessor is synchronized
 * on the instance, and each string setter stores an empty string instead of null. overallIsUp
 * changes only through setOverallIsUp and is left out of equals, hashCode and toString. So two
 * Servers with the same stored fields compare equal whatever their derived status.
 */
package com.calnerio.scadaalarm.model;

/**
 * Class representing a SCADA server
 * 
 */
public class Server extends Model {
    /**
     * Codes stored in overallIsUp. IS_UNKNOWN is also the value before setOverallIsUp is first
     * called, since the int field starts at 0.
     */
    public static final int IS_DOWN = 1;
    public static final int IS_UP = 2;
    public static final int IS_UNKNOWN = 0;

    /**
     * These Boolean wrappers stay null until set. equals and hashCode treat null as a value in its
     * own right.
     */
    private Boolean isPinging;
    private Boolean isUp;
    private Boolean retryPush;
    private String hostName;
    private String ipAddress;
    private String serverCodeVersion;
    private int overallIsUp;


    public Server(String objectId) {
        super(objectId);

    }

    @Override
    public synchronized String getName() {

        // Shows the host name in place of the objectId. It returns null before setHostName is
        // called, and the empty string after setHostName(null).
        return getHostName();
    }

    public synchronized String getHostName() {
        return hostName;
    }

    public synchronized void setHostName(String hostName) {
        if (hostName != null) {
            this.hostName = hostName;
        } else {
            this.hostName = "";  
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

    public synchronized String getServerCodeVersion() {
        return serverCodeVersion;
    }

    public synchronized void setServerCodeVersion(String serverCodeVersion) {
        if (serverCodeVersion != null) {
            this.serverCodeVersion = serverCodeVersion;
        } else {
            this.serverCodeVersion = "";  
        }
    }

    public synchronized Boolean getIsPinging() {
        return isPinging;
    }

    public synchronized void setIsPinging(Boolean isPinging) {
        this.isPinging = isPinging;
    }


    @Override
    public String toString() {
        return "Server{" +
                "isPinging=" + isPinging +
                ", isUp=" + isUp +
                ", retryPush=" + retryPush +
                ", hostName='" + hostName + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", serverCodeVersion='" + serverCodeVersion + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses an exact class check, then Model's comparison of objectId and updatedAt, then
        // compares each stored field in turn.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Server server = (Server) o;

        return (isPinging != null ? isPinging.equals(server.isPinging) : server.isPinging == null) &&
                (isUp != null ? isUp.equals(server.isUp) : server.isUp == null) &&
                (retryPush != null ? retryPush.equals(server.retryPush) : server.retryPush == null) &&
                (hostName != null ? hostName.equals(server.hostName) : server.hostName == null) &&
                (ipAddress != null ? ipAddress.equals(server.ipAddress) : server.ipAddress == null) &&
                (serverCodeVersion != null ? serverCodeVersion.equals(server.serverCodeVersion) : server.serverCodeVersion == null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (isPinging != null ? isPinging.hashCode() : 0);
        result = 31 * result + (isUp != null ? isUp.hashCode() : 0);
        result = 31 * result + (retryPush != null ? retryPush.hashCode() : 0);
        result = 31 * result + (hostName != null ? hostName.hashCode() : 0);
        result = 31 * result + (ipAddress != null ? ipAddress.hashCode() : 0);
        result = 31 * result + (serverCodeVersion != null ? serverCodeVersion.hashCode() : 0);
        return result;
    }

    public synchronized Boolean getIsUp() {
        return isUp;
    }

    public synchronized void setIsUp(Boolean isUp) {
        this.isUp = isUp;
    }

    public synchronized Boolean getRetryPush() {
        return retryPush;
    }

    public synchronized void setRetryPush(Boolean retryPush) {
        this.retryPush = retryPush;
    }

    public synchronized int getOverallIsUp() {
        return overallIsUp;
    }


    public synchronized void setOverallIsUp(boolean isNetworkOk) {
        // With the network down the result is IS_UNKNOWN whatever isUp holds; otherwise isUp
        // chooses IS_UP or IS_DOWN. isUp is unboxed here, so it must be set before a call with
        // isNetworkOk true, or a NullPointerException is thrown.
        if (isNetworkOk) {
                if (getIsUp()) {
                    this.overallIsUp = IS_UP;
                } else {
                    this.overallIsUp = IS_DOWN;
                }

        } else {
            this.overallIsUp = IS_UNKNOWN;
        }
    }

}
