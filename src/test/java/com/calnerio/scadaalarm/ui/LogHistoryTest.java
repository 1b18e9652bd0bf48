/*
 * Checks the log-history screen against the 25 log events that MainScreen.start seeds. The events
 * are numbered 1 to 25, one minute apart, with the odd numbers on the first server and the even
 * ones on the second. One test pages through the list with its more row. The other applies the
 * filter dialog and reads the narrowed list and its header. Steps that go to the backend are
 * followed by Host.runServices before the list is read.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calnerio.scadaalarm.Host;
import com.calnerio.scadaalarm.Plant;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.LogEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.calnerio.scadaalarm.ui.MainScreen.rows;
import static com.calnerio.scadaalarm.ui.MainScreen.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LogHistoryTest {

    @Test
    public void logHistoryShowsTheNewestEventsAndMoreLoadsEarlierOnes() throws Exception {
        MainActivity activity = MainScreen.start();
        LogEventListFragment logs = MainScreen.open(activity, R.string.nav_log_history);
        // The list is newest first, so the first page holds events 25 down to 6: index 19 is 25 -
        // 19 = 6.
        List<View> rows = rows(logs.getListView(), 21); // a page of 20 and the "more" row
        assertEquals("Event 25", text(rows.get(0), R.id.tv_log_event_desc));
        assertEquals("Event 6", text(rows.get(19), R.id.tv_log_event_desc));

        // Tapping more loads the older events. The 26 rows are then all 25 events plus the more
        // row, which puts event 1 at index 24.
        rows.get(20).findViewById(R.id.btn_more).performClick();
        Host.runServices();

        rows = rows(logs.getListView(), 26);
        assertEquals("Event 1", text(rows.get(24), R.id.tv_log_event_desc));
        assertEquals("25 log events", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void logFilterNarrowsTheHistoryByDescriptionSeverityAndServer() throws Exception {
        MainActivity activity = MainScreen.start();
        LogEventListFragment logs = MainScreen.open(activity, R.string.nav_log_history);
        Plant.menu(activity, R.id.menu_id_filter);
        // The dialog is reached through the list fragment's child manager under its tag, so the
        // filter menu item must have shown it first.
        AlertDialog dialog = (AlertDialog) ((LogFilterDialogFragment) logs.getChildFragmentManager()
                .findFragmentByTag("dialog_logevent_filter")).getDialog();
        View view = dialog.getWindow().getDecorView();
        ((EditText) view.findViewById(R.id.et_logevent_desc)).setText("Event 1");
        ((CheckBox) view.findViewWithTag(MainScreen.server1)).setChecked(true);
        ((CheckBox) view.findViewById(R.id.ll_logevent_severity).findViewWithTag(LogEvent.LOG_EVENT_LEVEL_INFO))
                .setChecked(true);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runServices();

        // Among the seeded events, those whose description contains "Event 1" are 1 and 10 to 19.
        // Keeping only the first server's events, which are the odd ones, leaves the six listed.
        List<View> rows = rows(logs.getListView(), 7); // Event 19, 17, 15, 13, 11 and 1, and "more"
        assertEquals("Event 19", text(rows.get(0), R.id.tv_log_event_desc));
        assertEquals("Event 1", text(rows.get(5), R.id.tv_log_event_desc));
        // The header names each applied criterion, in the order description, severity, server.
        assertEquals("Filter = [Description = Event 1], [Severity = Info], [Server = scada1]",
                text(logs.getView(), R.id.tv_header));
    }
}
