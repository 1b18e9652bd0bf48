/*
 * Holds one customer's settings: name, license and admin keys, several API keys, server URL,
 * branding and per-alarm-level escalation times in minutes. Every instance accessor synchronizes
 * on the instance. Most setters replace null with a fallback, so a field reads back null only if
 * it was never set. Escalation times live in a string-keyed map that is filled with defaults the
 * first time the per-level methods read or write it, and per-level writes are clamped to a fixed
 * range. A static instance, built lazily, supplies a sample customer, and equality and hashing
 * combine the parent's equality with twelve fields.
 */
package com.calnerio.scadaalarm.model;

import java.util.HashMap;
import java.util.Map;

public class Customer extends Model {

    public static final int DEFAULT_ESCALATION_TIME_WARNING = 20;  // minutes
    public static final int DEFAULT_ESCALATION_TIME_CRITICAL = 10; // minutes
    /**
     * Bounds that setEscalationTime uses to clamp each per-level value, so a request of 90 is
     * stored as 60 and one of 0 as 1; maps passed to setAlarmEscalationTimes are stored without
     * this check.
     */
    public static final int ESCALATION_TIME_MIN = 1;               // minutes
    public static final int ESCALATION_TIME_MAX = 60;               // minutes
    /**
     * Shared instance built on the first getTheCustomer call and returned unchanged by every later
     * call.
     */
    private static Customer JOHN_HOPKINS;
    private static Long NEXT_ID = 0L;

    private String name;
    private String licenseKey;
    private Boolean isActive;
    private Integer databaseVersion;
    private String parseServerUrl;

    private String applicationId;
    private String clientKey;
    private String dotNetKey;
    private String restApiKey;
    private String masterKey;
    private String adminKey;
    /**
     * Keyed by the decimal text of an alarm level, so both per-level methods convert the Integer
     * level to a string before lookup; stays null until a per-level method or
     * setAlarmEscalationTimes runs.
     */
    private Map<String, Integer> alarmEscalationTimes;

    private String iconFileName;
    private String motto;

    /**
     * Only the object id is set here, passed on to Model; every other field starts null until its
     * setter runs.
     */
    public Customer(String objectId) {
        super(objectId);
    }

    public static Customer getTheCustomer() {
        // Built on first use with a null object id, the active flag on, and a fixed sample name
        // and license key.
        if (JOHN_HOPKINS == null) {
            NEXT_ID += 5L;
            JOHN_HOPKINS = new Customer(null);
            JOHN_HOPKINS.setActive(true);
            JOHN_HOPKINS.setName("ExampleCustomer");
            JOHN_HOPKINS.setLicenseKey("1234");
        }
        return JOHN_HOPKINS;
    }

    @Override
    synchronized public String getName() {
        return name;
    }

    synchronized public void setName(String name) {
        // Null becomes an empty string. The other string setters do the same, except setAdminKey,
        // which falls back to "admin", and setParseServerUrl, which stores null as given.
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        }
    }

    @Override
    public String toString() {
        // Prints twelve fields, but not parseServerUrl or the escalation times, so two customers
        // that differ only in those print alike.
        return "Customer{" +
                "applicationId='" + applicationId + '\'' +
                ", clientKey='" + clientKey + '\'' +
                ", dotNetKey='" + dotNetKey + '\'' +
                ", iconFileName='" + iconFileName + '\'' +
                ", isActive=" + isActive +
                ", licenseKey='" + licenseKey + '\'' +
                ", motto='" + motto + '\'' +
                ", name='" + name + '\'' +
                ", databaseVersion=" + databaseVersion +
                ", restApiKey='" + restApiKey + '\'' +
                ", masterKey='" + masterKey + '\'' +
                ", adminKey='" + adminKey + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // True only when the classes match, the parent's equality holds, and each of the twelve
        // fields below is equal or null on both sides; parseServerUrl and the escalation map are
        // not compared, which keeps this consistent with hashCode.
        boolean ret = false;
        if (this == o) {
            ret = true;
        } else if (o == null || getClass() != o.getClass()) {
            ret = false;
        } else if (!super.equals(o)) {
            ret = false;
        } else {
            Customer customer = (Customer) o;
            if (applicationId != null ? !applicationId.equals(customer.applicationId) : customer.applicationId != null) {
                ret = false;
            } else if (clientKey != null ? !clientKey.equals(customer.clientKey) : customer.clientKey != null) {
                ret = false;
            } else if (dotNetKey != null ? !dotNetKey.equals(customer.dotNetKey) : customer.dotNetKey != null) {
                ret = false;
            } else if (iconFileName != null ? !iconFileName.equals(customer.iconFileName) : customer.iconFileName != null) {
                ret = false;
            } else if (isActive != null ? !isActive.equals(customer.isActive) : customer.isActive != null) {
                ret = false;
            } else if (licenseKey != null ? !licenseKey.equals(customer.licenseKey) : customer.licenseKey != null) {
                ret = false;
            } else if (motto != null ? !motto.equals(customer.motto) : customer.motto != null) {
                ret = false;
            } else if (name != null ? !name.equals(customer.name) : customer.name != null) {
                ret = false;
            } else if (databaseVersion != null ? !databaseVersion.equals(customer.databaseVersion) : customer.databaseVersion != null) {
                ret = false;
            } else if (restApiKey != null ? !restApiKey.equals(customer.restApiKey) : customer.restApiKey != null) {
                ret = false;
            } else if (masterKey != null ? !masterKey.equals(customer.masterKey) : customer.masterKey != null) {
                ret = false;
            } else if (adminKey != null ? !adminKey.equals(customer.adminKey) : customer.adminKey != null) {
                ret = false;
            } else {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Folds the same twelve fields as equals, in the same order, using 0 for null and
        // multiplying by 31 before each addition, so equal customers get equal hashes.
        int result = super.hashCode();
        result = 31 * result + (applicationId != null ? applicationId.hashCode() : 0);
        result = 31 * result + (clientKey != null ? clientKey.hashCode() : 0);
        result = 31 * result + (dotNetKey != null ? dotNetKey.hashCode() : 0);
        result = 31 * result + (iconFileName != null ? iconFileName.hashCode() : 0);
        result = 31 * result + (isActive != null ? isActive.hashCode() : 0);
        result = 31 * result + (licenseKey != null ? licenseKey.hashCode() : 0);
        result = 31 * result + (motto != null ? motto.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (databaseVersion != null ? databaseVersion.hashCode() : 0);
        result = 31 * result + (restApiKey != null ? restApiKey.hashCode() : 0);
        result = 31 * result + (masterKey != null ? masterKey.hashCode() : 0);
        result = 31 * result + (adminKey != null ? adminKey.hashCode() : 0);
        return result;
    }

    synchronized public String getMasterKey() {
        return masterKey;
    }

    synchronized public void setMasterKey(String masterKey) {
        if (masterKey != null) {
            this.masterKey = masterKey;
        } else {
            this.masterKey = "";
        }
    }

    synchronized public String getApplicationId() {
        return applicationId;
    }

    synchronized public void setApplicationId(String appId) {
        if (appId != null) {
            this.applicationId = appId;
        } else {
            this.applicationId = "";
        }
    }

    synchronized public String getClientKey() {
        return clientKey;
    }

    synchronized public void setClientKey(String clientKey) {
        if (clientKey != null) {
            this.clientKey = clientKey;
        } else {
            this.clientKey = "";
        }
    }

    synchronized public String getDotNetKey() {
        return dotNetKey;
    }

    synchronized public void setDotNetKey(String dotNetKey) {
        if (dotNetKey != null) {
            this.dotNetKey = dotNetKey;
        } else {
            this.dotNetKey = "";
        }
    }

    synchronized public String getIconFileName() {
        return iconFileName;
    }

    synchronized public void setIconFileName(String iconFileName) {
        if (iconFileName != null) {
            this.iconFileName = iconFileName;
        } else {
            this.iconFileName = "";
        }
    }

    synchronized public String getLicenseKey() {
        return licenseKey;
    }

    synchronized public void setLicenseKey(String licenseKey) {
        if (licenseKey != null) {
            this.licenseKey = licenseKey;
        } else {
            this.licenseKey = "";
        }
    }

    synchronized public String getMotto() {
        return motto;
    }

    synchronized public void setMotto(String motto) {
        if (motto != null) {
            this.motto = motto;
        } else {
            this.motto = "";
        }
    }

    synchronized public String getRestApiKey() {
        return restApiKey;
    }

    synchronized public void setRestApiKey(String restApiKey) {
        if (restApiKey != null) {
            this.restApiKey = restApiKey;
        } else {
            this.restApiKey = "";
        }
    }

    synchronized public Integer getDatabaseVersion() {
        return databaseVersion;
    }

    synchronized public void setDatabaseVersion(Integer databaseVersion) {
        if (databaseVersion != null) {
            this.databaseVersion = databaseVersion;
        } else {
            // Null becomes version 0 rather than staying unset.
            this.databaseVersion = 0;
        }
    }

    synchronized public Boolean isActive() {
        return isActive;
    }

    synchronized public void setActive(Boolean active) {
        // Null is stored as is; callers that unbox the result, such as the shared-preferences
        // writer, need a non-null value here.
        this.isActive = active;
    }

    synchronized public String getAdminKey() {
        return adminKey;
    }

    synchronized public void setAdminKey(String adminKey) {
        if (adminKey != null) {
            this.adminKey = adminKey;
        } else {
            // Unlike the other key setters, null falls back to "admin" here; an empty string is
            // kept as it is.
            this.adminKey = "admin";
        }
    }

    // keys are alarm levels: 0 = critical, 1 = warning
    synchronized private Map<String, Integer> getDefaultAlarmEscalationTimes() {
        // A fresh map is built on every call, so callers never share the defaults. Only the two
        // Tagname levels get entries, so any other level reads back null.
        Map<String, Integer> defaultTimes = new HashMap<String, Integer>();
        defaultTimes.put(String.valueOf(Tagname.ALARM_LEVEL_CRITICAL), DEFAULT_ESCALATION_TIME_CRITICAL);
        defaultTimes.put(String.valueOf(Tagname.ALARM_LEVEL_WARNING), DEFAULT_ESCALATION_TIME_WARNING);
        return defaultTimes;
    }

    synchronized public Integer getEscalationTime(Integer alarmLevel) {
        // The first read installs the defaults, so a fresh customer returns 10 for the critical
        // level and 20 for the warning level.
        if (this.alarmEscalationTimes == null) {
            this.setAlarmEscalationTimes(getDefaultAlarmEscalationTimes());
        }
        // Returns null for a level with no entry. String.valueOf produces the same key text as the
        // toString call in setEscalationTime, so reads and writes find the same entry.
        return this.alarmEscalationTimes.get(String.valueOf(alarmLevel));
    }

    synchronized public void setEscalationTime(Integer alarmLevel, Integer minutes) {
        // Defaults are installed first so that setting one level keeps the other at its default;
        // for example, setting critical to 5 leaves warning at 20.
        if (this.alarmEscalationTimes == null) {
            this.alarmEscalationTimes = getDefaultAlarmEscalationTimes();
        }
        // Clamps into ESCALATION_TIME_MIN..ESCALATION_TIME_MAX: 90 becomes 60, and 0 or any
        // negative becomes 1. A null minutes throws NullPointerException when unboxed here, and a
        // null alarmLevel throws one at toString below.
        if (minutes > ESCALATION_TIME_MAX) {
            minutes = ESCALATION_TIME_MAX;
        } else if (minutes < ESCALATION_TIME_MIN) {
            minutes = ESCALATION_TIME_MIN;
        }
        this.alarmEscalationTimes.put(alarmLevel.toString(), minutes);
    }

    synchronized public Map<String, Integer> getAlarmEscalationTimes() {
        // Returns the stored map itself, so changes to it change this customer; it is null until a
        // per-level method or setAlarmEscalationTimes has run.
        return alarmEscalationTimes;
    }

    synchronized public void setAlarmEscalationTimes(Map<String, Integer> times) {
        // Null installs fresh defaults; a non-null map is kept by reference, and its values are
        // not clamped.
        if (times == null) {
            this.alarmEscalationTimes = getDefaultAlarmEscalationTimes();
        } else {
            this.alarmEscalationTimes = times;
        }
    }

    synchronized public String getParseServerUrl() {
        return parseServerUrl;
    }

    synchronized public void setParseServerUrl(String parseServerUrl) {
        // Stored as given, null included; not part of equals, hashCode or toString.
        this.parseServerUrl = parseServerUrl;
    }
}
