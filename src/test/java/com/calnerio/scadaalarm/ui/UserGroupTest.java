/*
 * Robolectric tests for the user group detail screen, which is reached by tapping a group in the
 * main screen's list. The test puts three users, one tag group and one group holding bob and that
 * tag group on the backend, then logs in as ann. It checks the title, the two tabs and each tab's
 * rows, then adds a member through the menu dialog and removes bob through the contextual action
 * mode. After each change it checks both the stored users array and the visible list.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Host;
import com.calnerio.scadaalarm.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserGroupTest {

    /**
     * The cast is unchecked, but isInstance has already matched the class, so it cannot fail.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(UserGroupDetailActivity activity, Class<T> type) {
        // The tab pages are child fragments of the fragment with this tag, so they are searched
        // there and not in the activity's own manager.
        Fragment tabs = activity.getSupportFragmentManager().findFragmentByTag("UserGroupTabFragment");
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no tab " + type);
    }

    @Test
    public void groupShowsItsUsersAndTagGroupsAndAdminAddsAndRemovesMembers() throws Exception {
        Backend.begin();
        UserSession.user("ann", 1);
        final String bob = UserSession.user("bob", 2);
        final String carl = UserSession.user("carl", 2);
        String pumps = Backend.create("TagGroups", new JSONObject().put("groupName", "Pumps"));
        final String group = Backend.create("UserGroups", new JSONObject().put("groupName", "Operators")
                .put("users", new JSONArray().put(bob)).put("tagGroups", new JSONArray().put(pumps)));
        MainActivity main = UserSession.open("ann", R.string.nav_user_groups);
        ListView groups = ((UserGroupListFragment) MainScreen.content(main)).getListView();
        // The detail activity is built from the Intent that the row tap tries to start, because
        // Robolectric does not launch started activities on its own.
        Intent open = UserSession.tap(main, groups, UserSession.row(groups, R.id.tv_user_group_name, "Operators"));
        UserGroupDetailActivity activity = Robolectric.buildActivity(UserGroupDetailActivity.class, open).setup().get();
        // Host.runServices is called after each setup or change step and before any list or
        // backend assertion that depends on it.
        Host.runServices();

        assertEquals("Operators", activity.getSupportActionBar().getTitle());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        assertEquals(activity.getString(R.string.users), tabs.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.tag_groups), tabs.getTabAt(1).getText());
        ListView tagGroups = tab(activity, TagGroupListFragment.class).getListView();
        assertEquals(1, tagGroups.getCount());
        // UserSession.row throws AssertionError when no row shows the text, so this call is itself
        // the check.
        UserSession.row(tagGroups, R.id.tv_tag_group_name, "Pumps");
        UserListFragment users = tab(activity, UserListFragment.class);
        assertEquals(1, users.getListView().getCount());
        UserSession.row(users.getListView(), R.id.tv_user_name, "bob");

        shadowOf(activity).clickMenuItem(R.id.menu_id_add_user);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 in the picker's list is selected. The later assertion that carl is the only
        // member left requires that row to be carl.
        pick.getListView().performItemClick(null, 1, 1);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runServices();
        // Two members are expected: bob from the setup plus the user picked in the dialog.
        assertEquals(2, Backend.get("UserGroups", group).getJSONArray("users").length());
        assertEquals(2, users.getListView().getCount());

        // Checking bob's row must start the action mode, because mActionMode is read right after
        // this call.
        users.getListView().setItemChecked(UserSession.row(users.getListView(), R.id.tv_user_name, "bob"), true);
        users.mActionMode.getMenu().performIdentifierAction(R.id.menu_id_remove_from_usergroup, 0);
        Host.runServices();
        JSONArray members = Backend.get("UserGroups", group).getJSONArray("users");
        assertEquals(1, members.length());
        // Only carl remains, which shows that the remove acted on the checked row alone.
        assertEquals(carl, members.getString(0));
        assertEquals(1, users.getListView().getCount());
    }
}
