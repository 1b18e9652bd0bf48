package com.calnerio.scadaalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;

import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.User;
import com.calnerio.scadaalarm.ui.MainActivity;
import com.calnerio.scadaalarm.ui.TagGroupDetailActivity;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * Test helper for the command screens: a plant (an alarm in alarm, a writable analog and digital
 * tag, a monitored value), an admin logged in (permission 1), and the main screen as the app
 * shows it.
 */
public class Plant {
    /** Drawer positions in R.array.nav_list. */
    public static final int ALARMS = 0, CURRENT_VALUES = 2, ALARM_DEFINITIONS = 4, USER_GROUPS = 5,
            TAG_GROUPS = 6, USERS = 9, SEND_TEST_NOTIFICATION = 12;
    public static String alarm, setpoint, valve, flow, admin;
    private static String datasource;

    /** Empties the backend, puts the plant in and logs the admin in. */
    public static void begin() throws Exception {
        Backend.begin();
        String server = Backend.create("Servers", new JSONObject().put("hostName", "scada1").put("isUp", true));
        datasource = Backend.create("Datasources", new JSONObject().put("name", "Plant A")
                .put("isUp", true).put("server", Backend.pointer("Servers", server)));
        alarm = Backend.create("Tagnames", tag("ALARM1", Tagname.TAG_TYPE_ALARM_HI, 100, 80.0)
                .put("isAlarmEnabled", true).put("isAlarmActive", true).put("isAlarmAcked", false)
                .put("newAlarmDate", Backend.date("2024-01-01T10:00:00.000Z")));
        flow = Backend.create("Tagnames", tag("FLOW1", Tagname.TAG_TYPE_MONITOR, 100, 12.0));
        setpoint = Backend.create("Tagnames", tag("SETPOINT1", Tagname.TAG_TYPE_WRITABLE, 100, 40.0));
        valve = Backend.create("Tagnames", tag("VALVE1", Tagname.TAG_TYPE_WRITABLE, 1, 0.0));
        admin = Backend.create("_User", new JSONObject().put("username", "ann").put("password", "pw")
                .put("email", "ann@example.com").put("firstName", "Ann").put("lastName", "Lee")
                .put("permission", User.USER_PERMISSION_ADMIN));
        ParseUser.logIn("ann", "pw");
    }

    private static JSONObject tag(String name, int type, double max, double value) throws Exception {
        return new JSONObject().put("tagName", name).put("tagDesc", name + " desc").put("units", "%")
                .put("tagType", type).put("minRange", 0).put("maxRange", max).put("currentValue", value)
                .put("dataQuality", Tagname.DATA_QUALITY_GOOD)
                .put("datasource", Backend.pointer("Datasources", datasource));
    }

    /** The main screen after its first load (UPDATE_ALL) has run. */
    public static MainActivity main() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runServices();
        return activity;
    }

    /** A tag group's screen, opened as MyActivityBase opens it, after the main screen's load. */
    public static TagGroupDetailActivity tagGroup(String tagGroupId) throws Exception {
        Intent open = new Intent(Application.getContext(), TagGroupDetailActivity.class)
                .putExtra("arg_tag_group_id", tagGroupId);
        TagGroupDetailActivity activity = Robolectric.buildActivity(TagGroupDetailActivity.class, open).setup().get();
        Host.runServices();
        return activity;
    }

    /** Chooses a drawer item and returns the screen it shows. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T show(MainActivity activity, int navPosition) throws Exception {
        activity.onNavigationDrawerItemSelected(navPosition);
        Host.runServices();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Picks an item of the activity's options menu (the Toolbar's) and runs what it started. */
    public static void menu(Activity activity, int itemId) throws Exception {
        ((Toolbar) activity.findViewById(R.id.app_bar)).getMenu().performIdentifierAction(itemId, 0);
        Host.runServices();
    }

    /**
     * Waits, running what the app starts meanwhile (a background save's reload), until the list
     * shows the given number of rows, then lays it out.
     */
    public static void rows(final ListView list, final int count) throws Exception {
        Backend.waitFor(() -> {
            Host.runServices();
            return list.getAdapter() != null && list.getAdapter().getCount() == count;
        });
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The row shown at a position, scrolled into view. */
    public static View row(ListView list, int position) {
        list.setSelection(position);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Checks the rows at the given positions, which starts the action mode, and picks an item. */
    public static void act(ListView list, int itemId, int... positions) throws Exception {
        for (int position : positions) {
            list.setItemChecked(position, true);
        }
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(itemId, 0);
        Host.runServices();
    }

    /** Checks the given items of the latest dialog's list and presses OK. */
    public static void choose(int... items) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int item : items) {
            Shadows.shadowOf(dialog).clickOnItem(item);
        }
        ok();
    }

    /** Presses the positive button of the latest dialog and runs what it started. */
    public static void ok() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runServices();
    }

    /** Waits until the cloud function push was called with this action. */
    public static void pushed(final String action) throws Exception {
        Backend.waitFor(() -> {
            for (JSONObject push : Backend.pushes()) {
                if ("cloud".equals(push.optString("source"))
                        && action.equals(push.getJSONObject("data").getString("action"))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The ids stored in a row's list column, e.g. a tag group's "tags". */
    public static Set<String> ids(String cls, String objectId, String key) throws Exception {
        Set<String> ids = new TreeSet<>();
        JSONArray list = Backend.get(cls, objectId).optJSONArray(key);
        for (int i = 0; list != null && i < list.length(); i++) {
            ids.add(list.getString(i));
        }
        return ids;
    }

    public static Set<String> set(String... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }
}
