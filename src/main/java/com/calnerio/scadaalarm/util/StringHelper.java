package com.calnerio.scadaalarm.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** This class provides a number of methods that aid in processing of strings.  Given the range
 * of techniques available with Java strings, it seems only useful to document modifications
 * associated with the specific application.
 *
 */

public class StringHelper {
    private static final String TAG = "StringHelper";

    // This defines the long format used to convert dates into strings.

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat LONG_DATE_FORMAT =
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");

    /** This removes content before a token that delimits a set of entries.
     *
     * @param line : string before removal
     * @param token : string that works as a delimiter in the source text string
     * @return : stripped text
     */
    public static String stripBeforeToken(String line, String token) {
        // token is a regular expression, so characters such as "." or "|" need escaping. Every
        // piece after the first is joined with the delimiters dropped: line "a:b:c" with token ":"
        // gives "bc". Trailing empty pieces are discarded by split.
        String[] lineElements = line.split(token);
        StringBuilder sb = new StringBuilder();

        if (lineElements.length > 1) {
            for (int i=1; i < lineElements.length; i++) {
                sb.append(lineElements[i]);
            }
        } else {
            // With no match, or a match only at the end (e.g. "a:"), the line is returned
            // unchanged.
            sb.append(line);
        }
        return sb.toString();
    }

    /** This converts a list of strings representing filter settings into a single string
     * that summarizes all settings. It's designed to be used to create a label attached
     * to a filter setting. All string elements are separated by a comma and space.  The
     * label can be defined through the string that prefixes the filter settings.
     *
     * @param prefix : prefix placed before filter settings
     * @param filterSettings : list of strings containing filter settings
     * @return : string with filter settings
     */
    public static String toFilterString(String prefix, List<String> filterSettings) {
        StringBuilder filterString = new StringBuilder();

        for (int i=0; i < filterSettings.size(); i++) {
            String filterSetting = filterSettings.get(i);

            // Only add a separator if there is preceding text and the setting has content
            if (filterString.length() > 0 && !filterSetting.isEmpty()) {
                filterString.append(", ");
            }
            filterString.append(filterSetting);
        }

        // The prefix is added only when some setting had text; if every setting is empty the
        // result is "".
        if (filterString.length() > 0) {
            filterString.insert(0, prefix);
        }
        Log.d(TAG, filterString.toString());

        return filterString.toString();
    }

    /** This function joins a set of integer values to create a list of words.  Each integer is
     * mapped to its name through the supplied map.
     *
     * @param set : set of values corresponding to a set of strings
     * @param map : map that relates set values to unique string objects
     * @param delimiter : delimiting string between each string
     * @return : concatenated string
     */
    public static String joinIntTypes(Set<Integer> set, Map<Integer, String> map, String delimiter) {
        StringBuilder results = new StringBuilder();

        // Output order follows the set's iteration order; a value missing from the map appends the
        // text "null".
        for(Integer element : set) {
            if (results.length() != 0) {
                results.append(delimiter);
            }
            results.append(map.get(element));
        }
        Log.d(TAG, results.toString());
        return results.toString();
    }


    /** This method converts a date into a formatted string.
     *
     * @param dateValue : date to convert
     * @return formatted date, or an empty string if the date is null
     */
    public static String toDateStr(Date dateValue)  {
        String dateStr = "";

        if (dateValue != null) {
            // The pattern gives an abbreviated day name, an unpadded day of month, an abbreviated
            // month, a four-digit year and a 24-hour clock, in the default locale and time zone.
            // SimpleDateFormat is not thread-safe, and this formatter is shared by every thread.
            synchronized (LONG_DATE_FORMAT) {
                dateStr = LONG_DATE_FORMAT.format(dateValue);
            }
        }
        return dateStr;
    }

}
