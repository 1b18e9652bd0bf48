/*
 * Moves a single customer between the backing content store and the app's default shared
 * preferences, with preference key names read from string resources. getCustomer takes the
 * customer from the store's list first. When that list is empty, it rebuilds the customer field by
 * field from what storeCustomerToSharedPrefs wrote, so the write and read sides must agree on keys
 * and formats. Escalation times are saved as decimal strings and clamped again when read back.
 * Subclasses supply loading, key lookup and database setup.
 */
package com.calnerio.scadaalarm.model;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.exception.DatabaseInitFailedException;
import com.calnerio.scadaalarm.exception.QueryFailedException;

import java.util.List;

public abstract class CustomerContent extends AbstractContent<Customer> {

    private static final String TAG = "CustomerContent";

    /**
     * Writes every field except the database version, plus both escalation times as strings, and
     * commits synchronously; a null customer writes nothing. isActive must be non-null because
     * putBoolean takes a primitive. Reading the escalation times also fills the customer's default
     * map if none was set.
     */
    public static void storeCustomerToSharedPrefs(Customer cust) {
        if (cust != null) {
            Resources res = Application.getContext().getResources();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
            prefs.edit()
                    .putString(res.getString(R.string.pref_key_customer), cust.getName())
                    .putString(res.getString(R.string.pref_key_customer_object_id), cust.getObjectId())
                    .putBoolean(res.getString(R.string.pref_key_is_customer_active), cust.isActive())
                    .putString(res.getString(R.string.pref_key_license_key), cust.getLicenseKey())
                    .putString(res.getString(R.string.pref_key_admin_key), cust.getAdminKey())
                    .putString(res.getString(R.string.pref_key_customer_motto), cust.getMotto())
                    .putString(res.getString(R.string.pref_key_customer_icon_file_name), cust.getIconFileName())
                    .putString(res.getString(R.string.pref_key_customer_app_id), cust.getApplicationId())
                    .putString(res.getString(R.string.pref_key_customer_client_key), cust.getClientKey())
                    .putString(res.getString(R.string.pref_key_customer_dot_net_key), cust.getDotNetKey())
                    .putString(res.getString(R.string.pref_key_customer_rest_api_key), cust.getRestApiKey())
                    .putString(res.getString(R.string.pref_key_customer_master_key), cust.getMasterKey())
                    .putString(res.getString(R.string.pref_key_customer_parse_server_url), cust.getParseServerUrl())
                    .putString(res.getString(R.string.pref_key_alarm_escalation_critical), String.valueOf(cust.getEscalationTime(Tagname.ALARM_LEVEL_CRITICAL)))
                    .putString(res.getString(R.string.pref_key_alarm_escalation_warning), String.valueOf(cust.getEscalationTime(Tagname.ALARM_LEVEL_WARNING)))
                    .commit();
        }
    }

    public static void storeAllCustomersObjectIdToSharedPrefs(String id) {
        // A null or empty id is ignored, and any value stored earlier stays in place.
        if (id != null && !id.isEmpty()) {
            Resources res = Application.getContext().getResources();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
            prefs.edit().putString(res.getString(R.string.pref_key_all_customers_object_id), id).commit();
        }
    }

    public static String getAllCustomersObjectIdFromSharedPrefs() {
        Resources res = Application.getContext().getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        String id;
        // When no id has been stored yet, the current customer's license key is used and saved, so
        // later calls read it from preferences. An empty license key is not saved, so in that case
        // the fallback runs again on every call.
        if (!prefs.contains(res.getString(R.string.pref_key_all_customers_object_id))) {
            id = getCustomer().getLicenseKey();
            storeAllCustomersObjectIdToSharedPrefs(id);
        } else {
            id = prefs.getString(res.getString(R.string.pref_key_all_customers_object_id), "");
        }
        return id;
    }

    public static Customer getCustomerFromSharedPrefs() {
        Resources res = Application.getContext().getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        // Missing entries come back as defaults: empty strings for text and false for the active
        // flag, so an id that was never stored gives an empty string, not null.
        String objectId = prefs.getString(res.getString(R.string.pref_key_customer_object_id), "");

        Customer customer = new Customer(objectId);
        customer.setName(prefs.getString(res.getString(R.string.pref_key_customer), ""));
        customer.setActive(prefs.getBoolean(res.getString(R.string.pref_key_is_customer_active), false));
        customer.setLicenseKey(prefs.getString(res.getString(R.string.pref_key_license_key), ""));
        // setAdminKey only replaces null, so an absent admin key reads back as an empty string
        // rather than "admin".
        customer.setAdminKey(prefs.getString(res.getString(R.string.pref_key_admin_key), ""));
        customer.setMotto(prefs.getString(res.getString(R.string.pref_key_customer_motto), ""));
        customer.setIconFileName(prefs.getString(res.getString(R.string.pref_key_customer_icon_file_name), ""));
        customer.setApplicationId(prefs.getString(res.getString(R.string.pref_key_customer_app_id), ""));
        customer.setClientKey(prefs.getString(res.getString(R.string.pref_key_customer_client_key), ""));
        customer.setDotNetKey(prefs.getString(res.getString(R.string.pref_key_customer_dot_net_key), ""));
        customer.setMasterKey(prefs.getString(res.getString(R.string.pref_key_customer_master_key), ""));
        customer.setRestApiKey(prefs.getString(res.getString(R.string.pref_key_customer_rest_api_key), ""));

        customer.setParseServerUrl(prefs.getString(res.getString(R.string.pref_key_customer_parse_server_url), ""));
        // A missing entry falls back to the default's text, "10" for critical and "20" for
        // warning. Integer.valueOf then parses it and setEscalationTime clamps it, so a stored
        // "75" comes back as 60. Stored text that is not a number throws NumberFormatException.
        customer.setEscalationTime(Tagname.ALARM_LEVEL_CRITICAL, Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_alarm_escalation_critical), String.valueOf(Customer.DEFAULT_ESCALATION_TIME_CRITICAL))));
        customer.setEscalationTime(Tagname.ALARM_LEVEL_WARNING, Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_alarm_escalation_warning), String.valueOf(Customer.DEFAULT_ESCALATION_TIME_WARNING))));
        return customer;
    }

    public static Customer getCustomer() {
        Customer c;
        // The content store takes priority. Only when its list is empty does the customer come
        // from preferences, which hold whatever was last written there or empty defaults.
        List<Customer> customers = ContentFactory.getCustomerContent().toList();
        if (!customers.isEmpty()) {
            c = customers.get(0);
        } else {
            c = CustomerContent.getCustomerFromSharedPrefs();
        }
        return c;
    }

    public static void loadCustomer(Content.WhereUpdatedAt updatedAt) throws QueryFailedException {
        // Delegates to the same content object whose list getCustomer reads.
        ContentFactory.getCustomerContent().load(updatedAt);
    }

    public abstract Customer getCustomerKeys(String licensekey) throws QueryFailedException;

    public abstract void init(Customer customer) throws DatabaseInitFailedException;

    @Override
    public Customer createWriteable(Customer object) {
        // Copies only the object id into a new customer and leaves every other field unset.
        // Returns null when the source has no object id; a null source throws
        // NullPointerException.
        Customer customer = null;
        if (object.getObjectId() != null) {
            customer = new Customer(object.getObjectId());
        }
        return customer;
    }
}
