package com.calnerio.scadaalarm.util;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.calnerio.scadaalarm.app.Application;

import java.lang.reflect.Type;

/** This class provides a set of methods that use GSON to write Java objects into JSON
 * strings that can be stored in Shared Preferences or bundles, and to read them back.
 *
 */

public class GSONPersister {
    /** This loads a Java object from shared preferences. If the corresponding JSON string is
     * not found in shared preferences, the default object is instead returned.
     *
     * @param prefKey : key corresponding to preference in shared preferences
     * @param defaultObject : default object used if preference not found
     * @param typeOfObject : reference to type of object, since some Java classes are
     *                         grouped together under a more general class (e.g. Sets)
     * @return result object
     */
    public static Object fromSharedPreferences(String prefKey, Object defaultObject,
                                               Type typeOfObject) {
        Object result = defaultObject;

        // Try to read JSON string corresponding to preference
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(Application.getContext());
        // A stored empty string is treated the same as a missing key, so both return the default
        // object.
        String resultJson = sharedPreferences.getString(prefKey, "");

        if (!resultJson.isEmpty()) {
            Gson gson = new Gson();
            // typeOfObject lets Gson rebuild generic types such as Set<Integer>, which a runtime
            // class cannot describe after erasure. It should match the type used when saving. The
            // caller casts the returned Object.
            result = gson.fromJson(resultJson, typeOfObject);
        }

        return result;
    }

    /** This saves a Java object to shared preferences.
     *
     * @param prefKey : key corresponding to preference in shared preferences
     * @param dataObject : object to be stored and saved
     * @param typeOfObject : reference to type of object, since some Java classes are grouped
     *                       together under a more general class such as Set
     */
    public static void toSharedPreferences(String prefKey, Object dataObject, Type typeOfObject) {
        // Save JSON string corresponding to preference
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(Application.getContext());

        Gson gson = new Gson();
        String dataJson = gson.toJson(dataObject, typeOfObject);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following read already sees the new value.
        sharedPreferences.edit().putString(prefKey, dataJson).apply();
    }

    /** This loads a Java object from a bundle.  If the corresponding JSON string is not contained
     * in the bundle, a default object value is used.
     *
     * @param bundle : bundle from which the set of values was read
     * @param prefKey : key that identifies the object within the bundle
     * @param defaultObject : default object returned if stored JSON string not found
     * @return result object
     */
    public static Object fromBundle(Bundle bundle, String prefKey, Object defaultObject) {
        Object result = defaultObject;

        // Try to read the JSON string corresponding to preference
        String resultJson = bundle.getString(prefKey, "");
        if (!resultJson.isEmpty()) {
            Gson gson = new Gson();
            // The default's runtime class drives parsing, so defaultObject must be non-null and no
            // generic element type is available here. An empty stored string also yields the
            // default.
            result = gson.fromJson(resultJson, defaultObject.getClass());
        }
        return result;
    }

    /** This saves a Java object to a bundle.
     *
     * @param bundle : bundle into which the values are stored
     * @param prefKey : key that identifies the object within a bundle
     * @param dataObject : object to be stored
     */
    public static void toBundle(Bundle bundle, String prefKey, Object dataObject) {
        // Save JSON string corresponding to preference

        Gson gson = new Gson();
        // Serialises with dataObject's runtime class. fromBundle must receive a default of a
        // compatible class to read the value back.
        String dataJson = gson.toJson(dataObject);
        bundle.putString(prefKey, dataJson);

    }

}
