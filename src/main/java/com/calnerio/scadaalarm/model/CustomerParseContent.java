/*
 * Stores customers as rows of the "Customers" Parse class and checks license keys against a
 * separate license server over REST. getCustomerKeys turns a license key into a Customer carrying
 * that customer's database keys, and init uses those keys to initialise the Parse SDK once per
 * process, recording the keys and the customer in static fields under the class lock. load queries
 * the rows, converts each one through fromDatabaseObject into the cache and caches each customer's
 * icon; fromDatabaseObject fills in missing database keys from the customer recorded by init. save
 * and saveAll convert through toDatabaseObject, then send a push and a local update intent.
 */
package com.calnerio.scadaalarm.model;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.exception.DatabaseInitFailedException;
import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.calnerio.scadaalarm.exception.SaveException;
import com.calnerio.scadaalarm.io.IOUtils;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse-backed customer store, kept in the "Customers" class of the customer's own Parse server.
 * The license check asks the license server (a separate Parse server, reached by REST) for the
 * keys of that customer's server.
 */
public class CustomerParseContent extends CustomerContent {
    private static final String TAG = "CustomerParseContent";

    private static CustomerParseContent INSTANCE;

    /**
     * Parse can be initialised only once per process, so the keys it was initialised with are
     * kept, together with the customer that gave them.
     */
    private static String sInitKeys;
    /**
     * Read by fromDatabaseObject to supply database keys that a row lacks. It stays null until an
     * init call succeeds.
     */
    private static Customer sInitCustomer;

    /**
     * Private constructor for Singleton pattern
     */
    private CustomerParseContent() {}

    public static CustomerParseContent getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CustomerParseContent();
        }
        return INSTANCE;
    }

    /**
     * Validates the license key against the license server and returns the customer it belongs
     * to, with the keys of that customer's own Parse server. An unknown key, an inactive customer
     * or any failure throws.
     */
    @Override
    public Customer getCustomerKeys(String licensekey) throws QueryFailedException {
        // A null, empty or all-space key such as "  " fails here, before any network request is
        // made.
        if (licensekey == null || licensekey.trim().isEmpty()) {
            throw new QueryFailedException("No license key.");
        }

        // Application.onCreate sets the context before anything else runs, so it is available
        // here.
        Resources res = Application.getContext().getResources();
        HttpsURLConnection urlConnection = null;
        try {
            // The encoded key is used as the object id in the REST path, so the request fetches
            // that single row of AllCustomers, e.g. base URL + "classes/AllCustomers/" + key.
            URL url = new URL(res.getString(R.string.license_server_url) + "classes/AllCustomers/"
                    + URLEncoder.encode(licensekey, "UTF-8"));
            Log.d(TAG, url.toString());
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // These are the license server's own app id and REST key, taken from resources. They
            // are not the customer keys that come back in the response.
            urlConnection.setRequestProperty("X-Parse-Application-Id", res.getString(R.string.license_server_app_id));
            urlConnection.setRequestProperty("X-Parse-REST-API-Key", res.getString(R.string.license_server_rest_api_key));

            // getResponseCode sends the request. Any status other than 200 throws, and that
            // QueryFailedException is not caught by the IOException/JSONException handler below.
            int status = urlConnection.getResponseCode();
            Log.i(TAG, "Response code:" + status);
            if (status != HttpsURLConnection.HTTP_OK) {
                throw new QueryFailedException("License check failed : HTTP error code : " + status);
            }

            // Lines are joined without separators. This does not change the JSON, because newlines
            // in it are only whitespace.
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            } finally {
                // The reader is closed even when reading fails partway through.
                reader.close();
            }

            JSONObject json = new JSONObject(body.toString());
            // A body with no objectId is treated the same as an unknown key.
            String objectId = json.optString("objectId", "");
            if (objectId.isEmpty()) {
                throw new QueryFailedException("Unknown license key.");
            }
            // A missing isActive field counts as inactive.
            if (!json.optBoolean("isActive", false)) {
                throw new QueryFailedException("Customer is not active.");
            }

            Customer customer = new Customer(objectId);
            // The name comes from "customer", falls back to "name", and ends up as "" if neither
            // is present.
            customer.setName(json.optString("customer", json.optString("name", "")));
            // This can only be true here, because an inactive customer has already thrown above.
            customer.setActive(true);
            customer.setLicenseKey(licensekey);
            // Missing key fields become "" rather than null. Application.onCreate and init treat
            // an empty application id or server URL as missing, but init accepts an empty client
            // key.
            customer.setApplicationId(json.optString("applicationId", ""));
            customer.setClientKey(json.optString("clientKey", ""));
            customer.setDotNetKey(json.optString("dotNetKey", ""));
            customer.setRestApiKey(json.optString("restApiKey", ""));
            customer.setMasterKey(json.optString("masterKey", ""));
            customer.setParseServerUrl(json.optString("parseServerUrl", ""));
            customer.setIconFileName(json.optString("iconFileName", ""));
            customer.setMotto(json.optString("motto", ""));
            // isNull is true for both an absent and an explicit null field, so adminKey is the
            // only field here that can end up null.
            customer.setAdminKey(json.isNull("adminKey") ? null : json.optString("adminKey"));
            return customer;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            throw new QueryFailedException(e);
        } finally {
            // Runs on every path, including each throw above.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * True once init has initialised Parse in this process; until then nothing can be loaded.
     */
    public static synchronized boolean isInitialized() {
        return sInitKeys != null;
    }

    /**
     * Initialises Parse for this customer's server. Parse can be initialised once per process:
     * the same keys again change nothing, other keys fail.
     */
    @Override
    public void init(Customer customer) throws DatabaseInitFailedException {
        String appId = customer.getApplicationId();
        String clientKey = customer.getClientKey();
        String serverUrl = customer.getParseServerUrl();
        // The application id and server URL must be non-empty, while the client key only has to be
        // non-null, so "" is accepted.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(serverUrl) || clientKey == null) {
            throw new DatabaseInitFailedException("Customer has no database keys.");
        }
        // All three values are joined into one string for comparison, e.g. "a|b|c". Any change to
        // any one of them counts as different keys.
        String keys = appId + "|" + clientKey + "|" + serverUrl;

        // The class lock is the same one that isInitialized takes, so a reader never sees keys
        // recorded partway through.
        synchronized (CustomerParseContent.class) {
            // Different keys fail here, before Parse is touched. The same keys continue on and
            // call initialize again.
            if (sInitKeys != null && !sInitKeys.equals(keys)) {
                throw new DatabaseInitFailedException("Database is already initialised for another customer.");
            }
            try {
                Parse.initialize(new Parse.Configuration.Builder(Application.getContext())
                        .applicationId(appId)
                        .clientKey(clientKey)
                        .server(serverUrl)
                        .build());
            } catch (IllegalStateException e) {
                // Parse is already initialised. With the same keys that is the expected case.
                if (sInitKeys == null) {
                    // With no keys recorded here, there is nothing to match the existing
                    // initialisation against, so init fails.
                    throw new DatabaseInitFailedException(e);
                }
                // Same keys: this returns without recording anything new and without the
                // installation save below. sInitCustomer stays the customer that was first
                // recorded.
                return;
            } catch (RuntimeException e) {
                // Any other runtime failure leaves sInitKeys null, so isInitialized stays false.
                throw new DatabaseInitFailedException(e);
            }
            // The keys are recorded only after initialize returns normally.
            sInitKeys = keys;
            sInitCustomer = customer;
        }

        // This runs outside the lock, and only after a successful first recording.
        // saveInBackground does not block init.
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }

    @Override
    public void load(Content.WhereUpdatedAt updatedAt) throws QueryFailedException {
        Log.w(TAG, "PARSE DATABASE HIT load called.");

        ParseQuery<ParseObject> query = new ParseQuery<>("Customers");

        // ALL clears the cache before the full query. LATER_THAN_LATEST narrows the query. Any
        // other value, such as EARLIER_THAN_EARLIEST, runs the full query without clearing, and
        // each row goes through update.
        switch (updatedAt) {
            case ALL:
                removeAll();
                break;
            case LATER_THAN_LATEST:
                // With an empty cache there is no latest date, so the query fetches every row.
                if (getLatestUpdatedAt() != null) {
                    query.whereGreaterThan("updatedAt", getLatestUpdatedAt());
                }
                break;
            default:
                break;
        }

        try {
            // find is synchronous, so load blocks until the query returns.
            List<ParseObject> list = query.find();

            for (ParseObject o : list) {
                Customer customer = fromDatabaseObject(o);
                update(customer);

                // Cache the customer icon, read back by IOUtils.drawableFromFileCache
                ParseFile icon = o.getParseFile("icon");
                if (icon != null) {
                    // The icon is cached under the file name read from the row's iconFileName.
                    IOUtils.cacheUrlToFile(icon.getUrl(), customer.getIconFileName());
                }
            }
        }
        catch (ParseException e) {
            // On failure the line that clears the load-needed flag is skipped, so it stays set.
            throw new QueryFailedException(e);
        }

        setDatabaseLoadNeeded(false);
    }

    /**
     * Converts a ParseObject from the "Customers" class into a Customer. Database keys missing
     * from the row are taken from the customer Parse was initialised with, so the customer stored
     * in the preferences can initialise Parse again on the next start.
     */
    @Override
    public Customer fromDatabaseObject(Object object) {
        ParseObject o = (ParseObject) object;

        // For missing fields, Parse's getString gives null, getBoolean gives false and getInt
        // gives 0.
        Customer customer = new Customer(o.getObjectId());
        customer.setUpdatedAt(o.getUpdatedAt());
        customer.setName(o.getString("customer"));
        customer.setActive(o.getBoolean("isActive"));
        customer.setLicenseKey(o.getString("licenseKey"));
        customer.setAdminKey(o.getString("adminKey"));
        customer.setMotto(o.getString("motto"));
        customer.setIconFileName(o.getString("iconFileName"));
        customer.setApplicationId(o.getString("applicationId"));
        customer.setClientKey(o.getString("clientKey"));
        customer.setDotNetKey(o.getString("dotNetKey"));
        customer.setRestApiKey(o.getString("restApiKey"));
        customer.setMasterKey(o.getString("masterKey"));
        customer.setParseServerUrl(o.getString("parseServerUrl"));
        customer.setDatabaseVersion(o.getInt("databaseVersion"));

        // Stored as a map keyed by alarm level ("0" critical, "1" warning) whose values Parse
        // returns as numbers. A level missing from the row keeps its default.
        Map<String, Object> times = o.getMap("alarmEscalationTimes");
        if (times != null) {
            // Only levels 0 and 1 are read. For example, {"0": 15, "1": 30.5} sets 15 and 30,
            // since intValue truncates.
            for (int level = 0; level <= 1; level++) {
                Object minutes = times.get(String.valueOf(level));
                // A value that is missing or is not a number leaves that level at its default.
                if (minutes instanceof Number) {
                    customer.setEscalationTime(level, ((Number) minutes).intValue());
                }
            }
        }

        // sInitCustomer is read once into a local, so every check below uses the same customer.
        Customer initCustomer = sInitCustomer;
        if (initCustomer != null) {
            // Only these five keys are filled from the init customer. The dot-net, license and
            // admin keys stay as the row gives them.
            if (TextUtils.isEmpty(customer.getApplicationId())) {
                customer.setApplicationId(initCustomer.getApplicationId());
            }
            if (TextUtils.isEmpty(customer.getClientKey())) {
                customer.setClientKey(initCustomer.getClientKey());
            }
            if (TextUtils.isEmpty(customer.getParseServerUrl())) {
                customer.setParseServerUrl(initCustomer.getParseServerUrl());
            }
            if (TextUtils.isEmpty(customer.getMasterKey())) {
                customer.setMasterKey(initCustomer.getMasterKey());
            }
            if (TextUtils.isEmpty(customer.getRestApiKey())) {
                customer.setRestApiKey(initCustomer.getRestApiKey());
            }
        }

        return customer;
    }

    @Override
    public Object toDatabaseObject(Customer c) {
        ParseObject o;

        // The preferences give "" when no id was stored, which is a new row as well.
        if (TextUtils.isEmpty(c.getObjectId())) {
            // The new row gets its id from the server when it is saved.
            o = new ParseObject("Customers");
        } else {
            // This refers to the existing row by id. Columns that are not put below are not sent
            // with the save.
            o = ParseObject.createWithoutData("Customers", c.getObjectId());
        }

        // Null fields are skipped, so a null value on the Customer leaves that column as stored
        // instead of clearing it.
        putIfNotNull(o, "customer", c.getName());
        putIfNotNull(o, "isActive", c.isActive());
        putIfNotNull(o, "licenseKey", c.getLicenseKey());
        putIfNotNull(o, "adminKey", c.getAdminKey());
        putIfNotNull(o, "motto", c.getMotto());
        putIfNotNull(o, "iconFileName", c.getIconFileName());
        putIfNotNull(o, "applicationId", c.getApplicationId());
        putIfNotNull(o, "clientKey", c.getClientKey());
        putIfNotNull(o, "dotNetKey", c.getDotNetKey());
        putIfNotNull(o, "restApiKey", c.getRestApiKey());
        putIfNotNull(o, "masterKey", c.getMasterKey());
        putIfNotNull(o, "parseServerUrl", c.getParseServerUrl());
        putIfNotNull(o, "databaseVersion", c.getDatabaseVersion());
        putIfNotNull(o, "alarmEscalationTimes", c.getAlarmEscalationTimes());

        return o;
    }

    @Override
    public void save(Customer customer) throws SaveException {
        ParseObject parseCustomer = (ParseObject) toDatabaseObject(customer);

        try {
            // save blocks. The push and the intent are sent only after the row is stored, and a
            // failure skips both.
            parseCustomer.save();

            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_CUSTOMERS, false);

            sendUpdateIntent(GcmBroadcastReceiver.UPDATE_CUSTOMERS, false);
        }
        catch (ParseException e) {
            e.printStackTrace();
            throw new SaveException(e);
        }
    }

    @Override
    public void saveAll(List<Customer> customers) throws SaveException {
        try {
            List<ParseObject> list = new ArrayList<>();

            for (Customer customer : customers) {
                list.add((ParseObject) toDatabaseObject(customer));
            }

            // Every customer is converted before the single batch save, followed by one push and
            // one intent for the whole list.
            ParseObject.saveAll(list);

            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_CUSTOMERS, false);

            sendUpdateIntent(GcmBroadcastReceiver.UPDATE_CUSTOMERS, false);
        }
        catch (ParseException e) {
            // Unlike save, this path does not print the stack trace before wrapping the exception.
            throw new SaveException(e);
        }
    }

    private static void putIfNotNull(ParseObject o, String key, Object value) {
        if (value != null) {
            o.put(key, value);
        }
    }
}
