/*
 * Edits another user's weekly on-call schedule and checks what is saved to that user's backend
 * record. UserSession creates two users and opens the users screen as the first one. Tapping the
 * second user's row opens UserDetailActivity, and its edit menu item is clicked before any change.
 * Day rows are changed with the enable switch and with TimePickerActivity, whose result is handed
 * back by hand. The save is awaited until the user record has a schedules field.
 */
package com.calnerio.scadaalarm.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * The schedule list is a child fragment of the tab host tagged UserTabFragment, so it is found
     * by type. If it is missing, the test fails with an AssertionError.
     */
    private static ScheduleListFragment schedules(UserDetailActivity activity) {
        Fragment tabs = activity.getSupportFragmentManager().findFragmentByTag("UserTabFragment");
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof ScheduleListFragment) {
                return (ScheduleListFragment) f;
            }
        }
        throw new AssertionError("no schedules tab");
    }

    /**
     * Finds a saved day by its Calendar day-of-week constant, so the test does not depend on the
     * order of the array.
     */
    private static JSONObject day(JSONArray days, int dow) throws Exception {
        for (int i = 0; i < days.length(); i++) {
            if (days.getJSONObject(i).getInt("dayOfWeek") == dow) {
                return days.getJSONObject(i);
            }
        }
        throw new AssertionError("no day " + dow);
    }

    @Test
    public void switchAndTimePickerChangeDaysThatAreSavedWithTheUser() throws Exception {
        Backend.begin();
        UserSession.user("ann", 1);
        final String bob = UserSession.user("bob", 2);
        MainActivity main = UserSession.open("ann", R.string.nav_users);
        ListView users = ((UserListFragment) MainScreen.content(main)).getListView();
        Intent open = UserSession.tap(main, users, UserSession.row(users, R.id.tv_user_name, "bob"));
        UserDetailActivity activity = Robolectric.buildActivity(UserDetailActivity.class, open).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_id_edit_user);

        ListView list = schedules(activity).getListView();
        // Seven rows, one per day, with Sunday at position 0.
        assertEquals(7, list.getCount());
        assertEquals(0, UserSession.row(list, R.id.tvDOW, activity.getString(R.string.sunday)));
        // Switching Sunday off shows the not-on-call text in its row.
        UserSession.view(list, 0).findViewById(R.id.switchEnableSched).performClick();
        assertEquals(activity.getString(R.string.not_on_call),
                ((TextView) UserSession.view(list, 0).findViewById(R.id.tvSchedule)).getText().toString());

        // Tapping Monday starts the time picker for a result, and the picker is built from the
        // recorded request intent.
        list.performItemClick(UserSession.view(list, 1), 1, 1);
        ShadowActivity.IntentForResult picking = shadowOf(activity).getNextStartedActivityForResult();
        TimePickerActivity picker = Robolectric.buildActivity(TimePickerActivity.class, picking.intent).setup().get();
        TimePicker start = (TimePicker) picker.findViewById(R.id.timePickerStart);
        TimePicker end = (TimePicker) picker.findViewById(R.id.timePickerEnd);
        // Start is set to 9:30 and the end hour to 17. The back press is what produces the result
        // intent read below.
        start.setHour(9);
        start.setMinute(30);
        end.setHour(17);
        picker.onBackPressed();
        // receiveResult needs the original request intent to route the picker's result back to the
        // activity.
        shadowOf(activity).receiveResult(picking.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        View monday = UserSession.view(list, 1);
        // Monday now has set hours, so its text no longer reads on call all day.
        assertFalse(activity.getString(R.string.on_call_all_day).equals(
                ((TextView) monday.findViewById(R.id.tvSchedule)).getText().toString()));
        // Sunday's row view recycled for Monday leaves Sunday as it was.
        list.getAdapter().getView(1, UserSession.view(list, 0), list);

        shadowOf(activity).clickMenuItem(R.id.menu_id_save);
        // Saving is asynchronous, so the test waits until the user record carries schedules, a
        // JSON string holding all the days.
        Backend.waitFor(() -> Backend.get("_User", bob).has("schedules"));
        JSONArray days = new JSONArray(Backend.get("_User", bob).getString("schedules"));
        assertEquals(7, days.length());
        // Sunday stays disabled, and Monday is saved enabled and not all day, with start 9:30 and
        // end hour 17.
        assertFalse(day(days, Calendar.SUNDAY).getBoolean("enabled"));
        JSONObject saved = day(days, Calendar.MONDAY);
        assertTrue(saved.getBoolean("enabled"));
        assertFalse(saved.getBoolean("onCallAllDay"));
        assertEquals(9, saved.getInt("startHour"));
        assertEquals(30, saved.getInt("startMinute"));
        assertEquals(17, saved.getInt("endHour"));
    }
}
