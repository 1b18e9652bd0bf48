package com.calnerio.scadaalarm.ui;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Host;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.Tagname;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup for the main-screen tests: a small plant in the backend stand-in (two servers, one
 * up and one down, a datasource on each, a new and an acknowledged alarm, a monitored tag, a
 * disabled alarm, a tag group and 25 log events), then MainActivity started with a user logged in
 * and its UPDATE_ALL handled by the services.
 */
class MainScreen {
    static String server1, server2, ds1, ds2, pump, level, tank, valve, group;

    static MainActivity start() throws Exception {
        Backend.begin();
        server1 = Backend.create("Servers", new JSONObject().put("hostName", "scada1")
                .put("ipAddress", "10.0.0.5").put("serverCodeVersion", "2.1").put("isUp", true));
        server2 = Backend.create("Servers", new JSONObject().put("hostName", "scada2")
                .put("serverCodeVersion", "2.0").put("isUp", false));
        ds1 = Backend.create("Datasources", new JSONObject().put("name", "Plant A").put("isUp", true)
                .put("server", Backend.pointer("Servers", server1)));
        ds2 = Backend.create("Datasources", new JSONObject().put("name", "Plant B").put("isUp", false)
                .put("server", Backend.pointer("Servers", server2)));
        pump = Backend.create("Tagnames", tag("PUMP1", "Pump 1 flow", "40001", Tagname.TAG_TYPE_ALARM_HI, 10, ds1)
                .put("isAlarmEnabled", true).put("isAlarmActive", true)
                .put("newAlarmDate", Backend.date("2024-05-01T10:00:00.000Z")).put("dataQuality", 1));
        level = Backend.create("Tagnames", tag("LEVEL1", "Level high", "40003", Tagname.TAG_TYPE_ALARM_HH, 10, ds1)
                .put("isAlarmEnabled", true).put("isAlarmActive", true).put("isAlarmAcked", true)
                .put("newAlarmDate", Backend.date("2024-05-01T09:00:00.000Z")).put("dataQuality", 1));
        tank = Backend.create("Tagnames", tag("TANK1", "Tank level", "40002", Tagname.TAG_TYPE_MONITOR, 5, ds2));
        valve = Backend.create("Tagnames", tag("VALVE1", "Valve open", "10001", Tagname.TAG_TYPE_ALARM_SH, 1, ds1)
                .put("isAlarmEnabled", false).put("dataQuality", 1));
        group = Backend.create("TagGroups", new JSONObject().put("groupName", "Pumps")
                .put("tags", new JSONArray().put(pump)));
        for (int i = 1; i <= 25; i++) {
            Backend.create("LogEvents", new JSONObject().put("description", "Event " + i)
                    .put("logEventType", 0).put("severity", 2)
                    .put("server", Backend.pointer("Servers", i % 2 == 0 ? server2 : server1))
                    .put("timestamp", Backend.date(String.format("2024-05-01T10:%02d:00.000Z", i))));
        }
        Backend.create("_User", new JSONObject().put("username", "ann").put("password", "pw")
                .put("email", "ann@example.com"));
        ParseUser.logIn("ann", "pw");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runServices();
        return activity;
    }

    private static JSONObject tag(String name, String desc, String plc, int type, double max, String ds)
            throws Exception {
        return new JSONObject().put("tagName", name).put("tagDesc", desc).put("plcMemoryLocation", plc)
                .put("tagType", type).put("minRange", 0).put("maxRange", max).put("currentValue", 3.5)
                .put("units", "l/s").put("datasource", Backend.pointer("Datasources", ds));
    }

    /** Taps the drawer row with the given nav_* string, as a user would, and lets it load. */
    static <F extends Fragment> F open(MainActivity activity, int navItem) throws Exception {
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        int position = Arrays.asList(activity.getResources().getStringArray(R.array.nav_list))
                .indexOf(activity.getString(navItem));
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        Host.runServices();
        return content(activity);
    }

    @SuppressWarnings("unchecked")
    static <F extends Fragment> F content(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (F) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The rows a list shows, each as a view made by its adapter, once it has the given count: tag
     * lists are filled by a TagFilter, which works on its own thread.
     */
    static List<View> rows(final ListView list, final int count) throws Exception {
        Backend.waitFor(() -> list.getAdapter().getCount() == count);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows. */
    static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
