/*
 * Tests that an admin can create, rename and delete tag groups and user groups from their lists,
 * and that the backend follows each step. name fills and confirms the edit dialog, popup opens a
 * row's menu and picks an item, saved polls backend rows, and position polls the list while
 * running services. Names typed in lower case are expected stored in upper case. Deleting a tag
 * group also removes it from the user group that held it.
 */
package com.calnerio.scadaalarm.ui;

import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Host;
import com.calnerio.scadaalarm.Plant;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.Model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Creating, renaming and deleting tag groups and user groups from their lists (admin). */
@RunWith(RobolectricTestRunner.class)
public class GroupEditTest {

    /** Types a name into the edit_group dialog and saves it. */
    private static void name(String name) throws Exception {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.group))
                .setText(name);
        // Confirms the dialog so the save starts.
        Plant.ok();
    }

    /** Opens a row's group_popup and picks an item. */
    private static void popup(ListView list, int position, int itemId) throws Exception {
        Plant.row(list, position).findViewById(R.id.iv_pop_up_menu).performClick();
        // Runs what the click started before the latest popup menu is read.
        Host.runServices();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener directly with the found item; findItem returns null if
        // the menu has no item with that id.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** Waits for the background save or delete to store this many rows of that name. */
    private static void saved(String cls, String groupName, int count) throws Exception {
        final JSONObject where = new JSONObject().put("groupName", groupName);
        // Uses exact equality, so a count of 0 waits for the delete to take effect.
        Backend.waitFor(() -> Backend.find(cls, where).length() == count);
    }

    /** Waits, running what the app starts, until the list shows a row of that name; its position. */
    private static int position(final ListView list, final String name) throws Exception {
        // The one-element array lets the lambda record a position; -1 means no match yet, and with
        // duplicate names the last match wins.
        final int[] at = {-1};
        Backend.waitFor(() -> {
            Host.runServices();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Every adapter item is taken to be a Model and matched on getName.
                if (name.equals(((Model) list.getAdapter().getItem(i)).getName())) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        return at[0];
    }

    @Test
    public void tagGroupsAreCreatedRenamedAndDeletedWhichTakesThemOutOfUserGroups() throws Exception {
        Plant.begin();
        String old = Backend.create("TagGroups", new JSONObject().put("groupName", "OLD"));
        String night = Backend.create("UserGroups", new JSONObject().put("groupName", "NIGHT")
                .put("tagGroups", new JSONArray().put(old)));
        MainActivity main = Plant.main();
        ListFragment groups = Plant.show(main, Plant.TAG_GROUPS);
        ListView list = groups.getListView();
        Plant.rows(list, 1);

        Plant.menu(main, R.id.menu_id_add_group);
        name("pumps");
        // The name was typed as "pumps" but is expected stored as PUMPS.
        saved("TagGroups", "PUMPS", 1);
        // Waits for the new row to appear, so the next position lookup reads a list that has
        // caught up.
        position(list, "PUMPS");

        // Renaming keeps the row's object id, which the check on old below relies on.
        popup(list, position(list, "OLD"), R.id.menu_id_edit_group);
        name("wells");
        saved("TagGroups", "WELLS", 1);
        assertEquals("WELLS", Backend.get("TagGroups", old).getString("groupName"));

        popup(list, position(list, "WELLS"), R.id.menu_id_delete_group);
        // Confirms the delete dialog.
        Plant.ok();
        saved("TagGroups", "WELLS", 0);
        // One row remains, the PUMPS group created above.
        Plant.rows(list, 1);
        // The deleted group is gone from NIGHT's tagGroups as well.
        assertEquals(Plant.set(), Plant.ids("UserGroups", night, "tagGroups"));
        Plant.pushed("com.calnerio.scadaalarm.rcvr.UPDATE_TAGGROUPS");
    }

    @Test
    public void userGroupsAreCreatedRenamedAndDeleted() throws Exception {
        Plant.begin();
        MainActivity main = Plant.main();
        ListFragment groups = Plant.show(main, Plant.USER_GROUPS);
        ListView list = groups.getListView();

        Plant.menu(main, R.id.menu_id_add_group);
        name("night");
        saved("UserGroups", "NIGHT", 1);

        popup(list, position(list, "NIGHT"), R.id.menu_id_edit_group);
        name("day");
        saved("UserGroups", "DAY", 1);

        popup(list, position(list, "DAY"), R.id.menu_id_delete_group);
        Plant.ok();
        saved("UserGroups", "DAY", 0);
        Plant.rows(list, 0);
        // The test created only this one user group, so none are left.
        assertEquals(0, Backend.find("UserGroups", null).length());
        Plant.pushed("com.calnerio.scadaalarm.rcvr.UPDATE_USERGROUPS");
    }
}
