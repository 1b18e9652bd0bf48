/*
 * Exercises the main screen over the plant that MainScreen.start seeds. It covers the drawer and
 * screen switching, the alarm, current value, alarm definition, server and datasource lists,
 * pull-to-refresh, the feedback mail and the connection status bar. Every test starts a fresh
 * activity, and most open a screen through the drawer with MainScreen.open. List rows are read
 * only after MainScreen.rows has seen the expected count, because lists fill asynchronously.
 * Backend changes made mid-test are followed by a refresh, a push or Host.runServices before the
 * screen is checked again.
 */
package com.calnerio.scadaalarm.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Host;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.TagnameContent;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import static com.calnerio.scadaalarm.ui.MainScreen.icon;
import static com.calnerio.scadaalarm.ui.MainScreen.rows;
import static com.calnerio.scadaalarm.ui.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void drawerListsTheScreensAndSwapsThemStartingWithAllAlarms() throws Exception {
        MainActivity activity = MainScreen.start();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        String[] nav = activity.getResources().getStringArray(R.array.nav_list);
        // The drawer must hold every nav_list string, one row each, in resource order.
        assertEquals(nav.length, drawer.getCount());
        for (int i = 0; i < nav.length; i++) {
            assertEquals(nav[i], drawer.getItemAtPosition(i));
        }
        // With no drawer tap yet, the screen shown at launch is the all-alarms list.
        assertTrue(MainScreen.content(activity) instanceof AlarmListFragment);
        assertEquals("All Alarms", activity.getSupportActionBar().getTitle());

        assertTrue(MainScreen.open(activity, R.string.nav_servers) instanceof ServerListFragment);
        assertEquals("Servers", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void allAlarmsShowsActiveAlarmsWithStatusAndSelectsAllInActionMode() throws Exception {
        MainActivity activity = MainScreen.start();
        AlarmListFragment alarms = MainScreen.content(activity);
        // Only the two active alarm tags appear. PUMP1, new and with the later newAlarmDate, comes
        // first; the acknowledged LEVEL1 follows. The monitor tag and the disabled valve are left
        // out.
        List<View> rows = rows(alarms.getListView(), 2);
        assertEquals("Pump 1 flow", text(rows.get(0), R.id.tvDesc));
        assertEquals("New", text(rows.get(0), R.id.tv_alarm_status));
        assertEquals("Level high", text(rows.get(1), R.id.tvDesc));
        assertEquals("Acknowledged", text(rows.get(1), R.id.tv_alarm_status));

        ListView list = alarms.getListView();
        // ListView's long press is private, so it is invoked by reflection on the first row with
        // position 0 and id 0. This opens the contextual action mode with that one row selected.
        ReflectionHelpers.callInstanceMethod(list, "performLongPress", from(View.class, list.getChildAt(0)),
                from(int.class, 0), from(long.class, 0L));
        ActionMode mode = alarms.mActionMode;
        // The action mode title counts selected rows out of all rows, so select all takes it from
        // 1 of 2 to 2 of 2.
        assertEquals("1 of 2", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.menu_id_select_all, 0);
        assertEquals("2 of 2", mode.getTitle());
        assertEquals(2, alarms.getSelectedIds().size());
    }

    @Test
    public void currentValuesShowQualityAndStatusAndTheStarMakesFavorites() throws Exception {
        MainActivity activity = MainScreen.start();
        CurrentValueListFragment values = MainScreen.open(activity, R.string.nav_current_values);
        // All four seeded tags are listed. The expected positions match tag-name order (LEVEL1,
        // PUMP1, TANK1, VALVE1), so index 2 is TANK1, which sits on the datasource of scada2, the
        // server seeded as down.
        List<View> rows = rows(values.getListView(), 4);
        View pump = rows.get(1);
        assertEquals("Pump 1 flow", text(pump, R.id.tvTagDesc));
        // The value text joins the tag's currentValue and its units with a space.
        assertEquals("3.5 l/s", text(pump, R.id.tvValue));
        assertEquals("Good", text(pump, R.id.tv_data_quality));
        assertEquals("New", text(pump, R.id.tv_alarm_status));
        assertEquals("Server down", text(rows.get(2), R.id.tv_data_quality));

        ((CheckBox) pump.findViewById(R.id.cb_favorite)).performClick();
        // Ticking the star stores only that tag's object id in shared preferences. The favorites
        // screen then lists that single tag.
        assertEquals(Collections.singleton(MainScreen.pump), TagnameContent.getFavoritesFromSharedPrefs());

        CurrentValueListFragment favorites = MainScreen.open(activity, R.string.nav_favorites);
        assertEquals("Pump 1 flow", text(rows(favorites.getListView(), 1).get(0), R.id.tvTagDesc));
    }

    @Test
    public void alarmDefinitionsShowEachTagsEnabledState() throws Exception {
        MainActivity activity = MainScreen.start();
        AlarmDefinitionListFragment defs = MainScreen.open(activity, R.string.nav_alarm_definitions);
        // Only the three alarm-type tags are listed, not the monitor tag. The middle row is
        // therefore PUMP1, which is enabled, while VALVE1 was seeded with isAlarmEnabled false.
        List<View> rows = rows(defs.getListView(), 3);
        assertEquals("Level high", text(rows.get(0), R.id.tv_alarm_title));
        assertTrue(((CheckBox) rows.get(1).findViewById(R.id.cb_enable)).isChecked());
        assertEquals("Valve open", text(rows.get(2), R.id.tv_alarm_title));
        assertFalse(((CheckBox) rows.get(2).findViewById(R.id.cb_enable)).isChecked());
    }

    @Test
    public void serversAndDatasourcesShowTheirStateAndEachOther() throws Exception {
        MainActivity activity = MainScreen.start();
        ServerListFragment servers = MainScreen.open(activity, R.string.nav_servers);
        // Each server row shows an up or down arrow following isUp, plus the name of the
        // datasource on that server.
        List<View> rows = rows(servers.getListView(), 2);
        assertEquals("scada1", text(rows.get(0), R.id.tv_host_name));
        assertEquals(R.drawable.ic_action_arrow_top, icon(rows.get(0), R.id.iv_server_status));
        assertEquals("Plant A", text(rows.get(0), R.id.tv_datasource1));
        assertEquals(R.drawable.ic_action_arrow_bottom, icon(rows.get(1), R.id.iv_server_status));
        assertEquals("Plant B", text(rows.get(1), R.id.tv_datasource1));

        // Datasource rows show their own up or down arrow plus the host name of the server they
        // point to.
        DatasourceListFragment datasources = MainScreen.open(activity, R.string.nav_datasources);
        rows = rows(datasources.getListView(), 2);
        assertEquals("Plant A", text(rows.get(0), R.id.tv_name));
        assertEquals("scada1", text(rows.get(0), R.id.tv_server));
        assertEquals(R.drawable.ic_action_arrow_top, icon(rows.get(0), R.id.iv_datasource_status));
        assertEquals("scada2", text(rows.get(1), R.id.tv_server));
        assertEquals(R.drawable.ic_action_arrow_bottom, icon(rows.get(1), R.id.iv_datasource_status));
    }

    @Test
    public void pullToRefreshReloadsEverythingAndStopsTheSpinner() throws Exception {
        MainActivity activity = MainScreen.start();
        AlarmListFragment alarms = MainScreen.content(activity);
        rows(alarms.getListView(), 2);
        // A new active alarm tag is written straight to the backend, so the list keeps its two
        // rows until a refresh loads the new tag.
        Backend.create("Tagnames", new JSONObject().put("tagName", "PUMP2").put("tagDesc", "Pump 2 flow")
                .put("tagType", 1).put("isAlarmEnabled", true).put("isAlarmActive", true));
        // The refresh listener has no public getter, so it is read from SwipeRefreshLayout's
        // mListener field and called directly, as a pull gesture would.
        GeneralSwipeRefreshLayout swipe = (GeneralSwipeRefreshLayout) alarms.getView()
                .findViewById(R.id.layout_swipe_refresh);

        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The spinner turns on as soon as the refresh starts and stays on until the services have
        // run.
        assertTrue(swipe.isRefreshing());
        Host.runServices();

        assertFalse(swipe.isRefreshing());
        // The reload brought in PUMP2, which makes three rows.
        rows(alarms.getListView(), 3);
    }

    @Test
    public void sendFeedbackBuildsTheMail() throws Exception {
        MainActivity activity = MainScreen.start();
        // Choosing send feedback starts a chooser wrapped around an ACTION_SEND mail intent.
        MainScreen.open(activity, R.string.nav_send_feedback);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body opens with the customer, sending user and client version lines. It then has one
        // Server line per seeded server, giving its hostName and serverCodeVersion.
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Customer: Acme Water\nSent by user: ann\nClient version: 3.0.3\n"));
        assertTrue(body, body.contains("Server: scada1, v 2.1\n"));
        assertTrue(body, body.contains("Server: scada2, v 2.0\n"));
    }

    @Test
    public void connectionStatusShowsCountsAndFollowsTheNetwork() throws Exception {
        MainActivity activity = MainScreen.start();
        View status = activity.findViewById(R.id.connection_status);
        View detail = activity.findViewById(R.id.connection_status_detail);
        // The seeded counts are one server up and one down. The unknown count is hidden rather
        // than shown as zero.
        assertEquals("1 ↑", text(status, R.id.tv_servers_up));
        assertEquals("1 ↓", text(status, R.id.tv_servers_down));
        assertEquals(View.GONE, status.findViewById(R.id.tv_servers_unknown).getVisibility());
        assertEquals("1 ↑", text(status, R.id.tv_datasources_up));
        assertNotEquals("", text(detail, R.id.tv_server_status));

        // Marking scada1 down and pushing UPDATE_SERVERS makes both servers down, so the down
        // count reads 2 and the now empty up count is hidden.
        Backend.request("PUT", "classes/Servers/" + MainScreen.server1, new JSONObject().put("isUp", false));
        Host.push(new JSONObject().put("action", GcmBroadcastReceiver.UPDATE_SERVERS));
        assertEquals("2 ↓", text(status, R.id.tv_servers_down));
        assertEquals(View.GONE, status.findViewById(R.id.tv_servers_up).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity broadcast turns every server and datasource
        // into unknown. It also hides the down count and gives the network icon a red critical
        // background.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.runServices();

        assertEquals("2 ?", text(status, R.id.tv_servers_unknown));
        assertEquals("2 ?", text(status, R.id.tv_datasources_unknown));
        assertEquals(View.GONE, status.findViewById(R.id.tv_servers_down).getVisibility());
        assertEquals(R.drawable.round_rect_red_critical,
                shadowOf(detail.findViewById(R.id.iv_network_status).getBackground()).getCreatedFromResId());
    }
}
