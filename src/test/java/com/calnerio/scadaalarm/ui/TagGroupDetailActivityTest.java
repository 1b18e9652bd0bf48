/*
 * Checks adding tags to a tag group from its detail screen. A group is created holding one tag and
 * the detail screen is opened. The add menu item then swaps the detail container to a
 * TagSelectionFragment that lists only the three tags not already in the group. Picking positions
 * 0 and 2 and pressing OK must store those tags in the group and swap back to a
 * CurrentValueListFragment showing three rows, with the add item still in the toolbar.
 */
package com.calnerio.scadaalarm.ui;

import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Plant;
import com.calnerio.scadaalarm.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TagGroupDetailActivityTest {

    @Test
    public void tagsPickedFromThoseNotInTheGroupAreAdded() throws Exception {
        Plant.begin();
        String group = Backend.create("TagGroups", new JSONObject().put("groupName", "PUMPS")
                .put("tags", new JSONArray().put(Plant.flow)));
        Plant.main();
        TagGroupDetailActivity detail = Plant.tagGroup(group);

        Plant.menu(detail, R.id.menu_id_add_to_taggroup);
        ListFragment pool = (ListFragment) detail.getSupportFragmentManager().findFragmentById(R.id.detail_container);
        assertTrue(pool instanceof TagSelectionFragment);
        Plant.rows(pool.getListView(), 3); // ALARM1, SETPOINT1, VALVE1
        // Positions 0 and 2 are the first and third rows named above, so the alarm and valve tags
        // are added.
        Plant.act(pool.getListView(), R.id.menu_id_ok, 0, 2);

        assertEquals(Plant.set(Plant.flow, Plant.alarm, Plant.valve), Plant.ids("TagGroups", group, "tags"));
        // The same container is looked up again because the fragment in it has been replaced.
        ListFragment inGroup = (ListFragment) detail.getSupportFragmentManager().findFragmentById(R.id.detail_container);
        assertTrue(inGroup instanceof CurrentValueListFragment);
        Plant.rows(inGroup.getListView(), 3);
        assertNotNull(((Toolbar) detail.findViewById(R.id.app_bar)).getMenu().findItem(R.id.menu_id_add_to_taggroup));
    }
}
