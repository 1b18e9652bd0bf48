/*
 * Robolectric tests for the users list opened from the main screen's drawer while ann is logged
 * in. One test checks a row's name, on-call status and call-priority label, then picks a new
 * priority from the row's popup and waits for the backend and the row to change. The other test
 * checks that adding to a group with no groups shows a toast and leaves no progress view.
 */
package com.calnerio.scadaalarm.ui;

import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {

    @Test
    public void listShowsUsersAndAdminSetsCallPriority() throws Exception {
        Backend.begin();
        UserSession.user("ann", 1);
        final String bob = UserSession.user("bob", 2);
        MainActivity main = UserSession.open("ann", R.string.nav_users);
        ListView list = ((UserListFragment) MainScreen.content(main)).getListView();

        int pos = UserSession.row(list, R.id.tv_user_name, "bob");
        View row = UserSession.view(list, pos);
        // The expected name joins the firstName "First" and lastName "bob" that UserSession.user
        // stores. The priority it stores is 1, which gives the call_1st label.
        assertEquals("First bob", MainScreen.text(row, R.id.tv_name));
        assertEquals("On Call Now", MainScreen.text(row, R.id.tvOnCallStatus));
        assertEquals(main.getString(R.string.call_1st), MainScreen.text(row, R.id.btn_on_call));

        row.findViewById(R.id.btn_on_call).performClick();
        // The looper is idled so the popup is shown before getLatestPopupMenu reads it.
        shadowOf(Looper.getMainLooper()).idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(R.id.menu_id_call_third, 0);

        // The test polls the stored user until its priority is 3 instead of asserting the stored
        // value at once.
        Backend.waitFor(() -> Backend.get("_User", bob).optInt("priority") == 3);
        // The row is fetched again through UserSession.view, which idles the looper, because the
        // earlier row reference may not show the refreshed data.
        assertEquals(main.getString(R.string.call_3rd), MainScreen.text(UserSession.view(list, pos), R.id.btn_on_call));
    }

    @Test
    public void addToUserGroupWithNoGroupOnlyShowsAToast() throws Exception {
        // Only users are created here, so the action finds no user group.
        Backend.begin();
        UserSession.user("ann", 1);
        UserSession.user("bob", 2);
        MainActivity main = UserSession.open("ann", R.string.nav_users);
        UserListFragment fragment = (UserListFragment) MainScreen.content(main);
        ListView list = fragment.getListView();

        list.setItemChecked(UserSession.row(list, R.id.tv_user_name, "bob"), true);
        ActionMode mode = fragment.mActionMode;
        mode.getMenu().performIdentifierAction(R.id.menu_id_add_to_usergroup, 0);

        assertEquals(main.getString(R.string.create_a_user_group_first), ShadowToast.getTextOfLatestToast());
        // A hidden progress container shows the action ended without staying in a loading state.
        assertFalse(fragment.getView().findViewById(R.id.progressContainer).isShown());
    }
}
