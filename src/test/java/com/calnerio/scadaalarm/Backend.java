/*
 * Drives a Parse Server REST endpoint from tests. begin() clears the app's Parse state, every
 * listed server class and the push log, then creates one customer row and initialises the content
 * layer from it. Tests then create, get and find rows, and every such call goes through request(),
 * which sends the app id and master key and returns the reply as a JSONObject. pushes() reads the
 * push log, and waitFor() pumps the Robolectric main looper until a test's condition holds.
 */
package com.calnerio.scadaalarm;

import android.os.Looper;

import com.calnerio.scadaalarm.model.AbstractContent;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.Customer;
import com.calnerio.scadaalarm.model.CustomerContent;
import com.calnerio.scadaalarm.model.CustomerParseContent;
import com.parse.ParseReset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Test helper for the parse-server stand-in (stubs/): rows put and read with the master key, the
 * pushes its push adapter recorded, and the validated customer that tests begin behind.
 */
public class Backend {
    public static final String URL = "https://127.0.0.1:1337/parse/";
    public static final String APP_ID = "scadaalarm-app";
    public static final String MASTER_KEY = "scadaalarm-master";
    /**
     * One JSON object per line; deleting it in begin keeps pushes from an earlier test out of the
     * list.
     */
    private static final File PUSHES = new File("stubs/run/pushes.jsonl");
    /**
     * Only these classes are purged in begin, so rows of any class not named here survive between
     * tests.
     */
    private static final String[] CLASSES = {"Customers", "Servers", "Datasources", "Tagnames",
            "TagGroups", "UserGroups", "LogEvents", "_User", "_Session", "_Installation"};

    /**
     * Empties the backend and stores a validated customer as StartActivity does after a successful
     * licence check, then initialises Parse from it, as the app does on its start.
     */
    public static Customer begin() throws Exception {
        reset();
        for (String cls : CLASSES) {
            // request tolerates errors on purge calls, so a class that has no rows or does not
            // exist yet does not fail the setup.
            request("DELETE", "purge/" + cls, null);
        }
        PUSHES.delete();
        // The Customer is built from the id of the created row, and the setters below repeat the
        // row's values on that object before it is stored locally.
        Customer customer = new Customer(create("Customers", new JSONObject()
                .put("customer", "Acme Water").put("isActive", true).put("licenseKey", "LIC-1")
                .put("adminKey", "secret").put("motto", "Clean water")
                .put("applicationId", APP_ID).put("clientKey", "scadaalarm-client")
                .put("restApiKey", "scadaalarm-rest").put("masterKey", MASTER_KEY)
                .put("parseServerUrl", URL)));
        customer.setName("Acme Water");
        customer.setActive(true);
        customer.setLicenseKey("LIC-1");
        customer.setAdminKey("secret");
        customer.setMotto("Clean water");
        customer.setApplicationId(APP_ID);
        customer.setClientKey("scadaalarm-client");
        customer.setRestApiKey("scadaalarm-rest");
        customer.setMasterKey(MASTER_KEY);
        customer.setParseServerUrl(URL);
        CustomerContent.storeCustomerToSharedPrefs(customer);
        ContentFactory.getCustomerContent().init(customer);
        return customer;
    }

    /**
     * Takes Parse down, with the app's record of its initialisation, and empties the content
     * caches, which outlive a test as statics do.
     */
    public static void reset() throws Exception {
        ParseReset.reset();
        // sInitKeys is private and static, so reflection is the only way to null it; without this
        // it would outlive ParseReset.
        Field initKeys = CustomerParseContent.class.getDeclaredField("sInitKeys");
        initKeys.setAccessible(true);
        initKeys.set(null, null);
        for (AbstractContent<?> content : new AbstractContent<?>[]{ContentFactory.getCustomerContent(),
                ContentFactory.getServerContent(), ContentFactory.getDatasourceContent(),
                ContentFactory.getTagnameContent(), ContentFactory.getTagGroupContent(),
                ContentFactory.getUserContent(), ContentFactory.getUserGroupContent(),
                ContentFactory.getLogEventContent()}) {
            content.removeAll();
        }
    }

    /** Creates a row and returns its objectId. */
    public static String create(String cls, JSONObject row) throws Exception {
        // _User rows go through the users endpoint, not classes/_User; get and find make the same
        // switch.
        String path = cls.equals("_User") ? "users" : "classes/" + cls;
        return request("POST", path, row).getString("objectId");
    }

    public static JSONObject get(String cls, String objectId) throws Exception {
        String path = cls.equals("_User") ? "users/" : "classes/" + cls + "/";
        return request("GET", path + objectId, null);
    }

    /** The rows of a class, optionally constrained by a where clause. */
    public static JSONArray find(String cls, JSONObject where) throws Exception {
        String path = cls.equals("_User") ? "users" : "classes/" + cls;
        if (where != null) {
            // The where clause is JSON sent as a URL-encoded query value, for example {"a":1}
            // becomes %7B%22a%22%3A1%7D.
            path += "?where=" + URLEncoder.encode(where.toString(), "UTF-8");
        }
        return request("GET", path, null).getJSONArray("results");
    }

    /**
     * Parse's pointer form, used in a row body to refer to another row by class and objectId.
     */
    public static JSONObject pointer(String cls, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", cls).put("objectId", objectId);
    }

    /**
     * Parse's date form; iso is passed through unchanged, so it must already be an ISO 8601
     * string.
     */
    public static JSONObject date(String iso) throws Exception {
        return new JSONObject().put("__type", "Date").put("iso", iso);
    }

    /** The pushes recorded by the stand-in's push adapter and cloud code. */
    public static List<JSONObject> pushes() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        if (PUSHES.exists()) {
            for (String line : Files.readAllLines(PUSHES.toPath(), StandardCharsets.UTF_8)) {
                // Blank lines are skipped so they do not reach the JSON parser.
                if (!line.trim().isEmpty()) {
                    list.add(new JSONObject(line));
                }
            }
        }
        return list;
    }

    public static JSONObject request(String method, String path, JSONObject body) throws Exception {
        // URL ends with a slash, so path must not start with one.
        HttpsURLConnection c = (HttpsURLConnection) new URL(URL + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", APP_ID);
        c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // For status 400 and above the error stream is read instead, and it may be null, which
        // leaves the text empty.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        String text = bytes.toString("UTF-8");
        // Only failed purge deletes are let through; any other error throws with the method, path,
        // status and response body.
        if (status >= 400 && !(method.equals("DELETE") && path.startsWith("purge/"))) {
            throw new IllegalStateException(method + " " + path + ": " + status + " " + text);
        }
        // An empty body gives an empty object, so callers never parse an empty string.
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /**
     * Runs the main looper until the condition holds: Parse callbacks and AsyncTask results arrive
     * there, and Robolectric keeps it paused.
     */
    public static void waitFor(Condition condition) throws Exception {
        // The 20 second limit is wall-clock time, counted from the first call.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs what is queued on the paused main looper; the sleep gives background
            // threads time before the next check.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * holds may throw, and that exception leaves waitFor unchanged.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }
}
