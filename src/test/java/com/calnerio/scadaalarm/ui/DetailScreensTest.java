/*
 * Tests that tapping the first row of the alarm list or the tag group list starts the matching
 * detail activity. The test then builds that activity from the captured intent and checks its
 * action-bar title and rows. tapFirstRow performs the item click and reads the next started
 * activity from the shadow. MainScreen.rows waits for a list to show the given number of rows and
 * returns them, and text reads a view's text by id.
 */
package com.calnerio.scadaalarm.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calnerio.scadaalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static com.calnerio.scadaalarm.ui.MainScreen.rows;
import static com.calnerio.scadaalarm.ui.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

    @Test
    public void tappingATagOpensItsDetailWithItsValues() throws Exception {
        MainActivity activity = MainScreen.start();
        AlarmListFragment alarms = MainScreen.content(activity);
        rows(alarms.getListView(), 2);
        Intent next = tapFirstRow(activity, alarms.getListView());
        assertEquals(TagnameDetailActivity.class.getName(), next.getComponent().getClassName());

        TagnameDetailActivity detail = Robolectric.buildActivity(TagnameDetailActivity.class, next).setup().get();
        Map<String, String> values = new HashMap<>();
        // The 21 detail rows are keyed by their tvKey label; a repeated label would keep only its
        // last value.
        for (View row : rows((ListView) detail.findViewById(android.R.id.list), 21)) {
            values.put(text(row, R.id.tvKey), text(row, R.id.tvValue));
        }
        assertEquals("PUMP1", detail.getSupportActionBar().getTitle());
        assertEquals("PUMP1", values.get("Tagname"));
        assertEquals("3.5", values.get("Current value"));
        assertEquals("New", values.get("Alarm status"));
        // The detail also shows the tag's datasource, whose name row reads Plant A.
        assertEquals("Plant A", values.get("Name"));
    }

    @Test
    public void tappingATagGroupOpensItsTags() throws Exception {
        MainActivity activity = MainScreen.start();
        TagGroupListFragment groups = MainScreen.open(activity, R.string.nav_tag_groups);
        rows(groups.getListView(), 1);
        Intent next = tapFirstRow(activity, groups.getListView());
        assertEquals(TagGroupDetailActivity.class.getName(), next.getComponent().getClassName());

        TagGroupDetailActivity detail = Robolectric.buildActivity(TagGroupDetailActivity.class, next).setup().get();
        final CurrentValueListFragment tags = (CurrentValueListFragment) detail.getSupportFragmentManager()
                .findFragmentById(R.id.detail_container);
        // The group's one tag is shown by its description.
        assertEquals("Pump 1 flow", text(rows(tags.getListView(), 1).get(0), R.id.tvTagDesc));
        assertEquals("Pumps", detail.getSupportActionBar().getTitle());
    }

    private static Intent tapFirstRow(MainActivity activity, ListView list) {
        // Clicks child 0 at position 0 with the adapter's id for it; the child must already be
        // laid out, which the prior rows call waits for. getNextStartedActivity returns null if
        // nothing was started.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        return shadowOf(activity).getNextStartedActivity();
    }
}
