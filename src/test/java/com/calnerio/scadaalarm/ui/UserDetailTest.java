/*
 * Tests the user detail screen opened from the Users list. openUsers() creates an admin and a
 * standard user and signs in as the admin, and detail() taps a row and builds the detail activity
 * from the intent that tap starts. Tests edit, cancel, create and delete users, then check the
 * _User and UserGroups rows, polling where the save is asynchronous. They also check which menu
 * items and fields each permission level gets, and that validation errors keep the screen open.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Host;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.Content;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.TagnameContent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserDetailTest {

    /**
     * Object id of the standard user, used to read that user's row back.
     */
    private String bob;
    private MainActivity main;
    /**
     * Kept so tests can drive lifecycle steps such as pause, stop and recreate on the last opened
     * detail screen.
     */
    private ActivityController<UserDetailActivity> controller;

    /** Admin ann and standard bob; ann opens the Users list. */
    private void openUsers() throws Exception {
        Backend.begin();
        UserSession.user("ann", 1);
        bob = UserSession.user("bob", 2);
        main = UserSession.open("ann", R.string.nav_users);
    }

    /** Taps a user's row in the Users list and opens the detail screen it starts. */
    private UserDetailActivity detail(String username) throws Exception {
        // The row is found by the text in its user-name view, and tapping it returns the intent
        // the list started.
        ListView list = ((UserListFragment) MainScreen.content(main)).getListView();
        Intent intent = UserSession.tap(main, list, UserSession.row(list, R.id.tv_user_name, username));
        controller = Robolectric.buildActivity(UserDetailActivity.class, intent).setup();
        return controller.get();
    }

    private static EditText field(UserDetailActivity activity, int id) {
        return ((TextInputLayout) activity.findViewById(id)).getEditText();
    }

    private static CharSequence error(UserDetailActivity activity, int id) {
        return ((TextInputLayout) activity.findViewById(id)).getError();
    }

    @Test
    public void adminViewsEditsAndSavesAUser() throws Exception {
        openUsers();
        UserDetailActivity activity = detail("bob");
        assertEquals("bob", field(activity, R.id.username).getText().toString());
        assertEquals("bob@example.com", field(activity, R.id.email).getText().toString());
        // Fields are read-only until the edit menu item is pressed.
        assertFalse(field(activity, R.id.first_name).isEnabled());

        shadowOf(activity).clickMenuItem(R.id.menu_id_edit_user);
        field(activity, R.id.first_name).setText("Robert");
        field(activity, R.id.email).setText("rob@example.com");
        // The phone is stored with its formatting removed, as the later check for "5551234567"
        // shows.
        field(activity, R.id.phone).setText("(555) 123-4567");
        ((Spinner) activity.findViewById(R.id.mobile_provider)).setSelection(4);
        ((Spinner) activity.findViewById(R.id.permission)).setSelection(1);
        ((CheckBox) activity.findViewById(R.id.receive_email_notif)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.receive_text_notif)).setChecked(true);
        // The screen turns off and on again: the unsaved edits stay.
        controller.pause().stop().start().resume();
        assertEquals("Robert", field(activity, R.id.first_name).getText().toString());
        // Save finishes the screen at once, while the backend write is still under way.
        shadowOf(activity).clickMenuItem(R.id.menu_id_save);
        assertTrue(activity.isFinishing());

        Backend.waitFor(() -> "Robert".equals(Backend.get("_User", bob).optString("firstName")));
        JSONObject row = Backend.get("_User", bob);
        assertEquals("rob@example.com", row.getString("email"));
        // Mobile provider position 4 and permission position 1 are checked as the stored provider
        // name and permission 1.
        assertEquals("5551234567", row.getString("phone"));
        assertEquals("Verizon", row.getString("mobileProvider"));
        assertEquals(1, row.getInt("permission"));
        assertTrue(row.getBoolean("receiveEmailAlarms"));
        assertTrue(row.getBoolean("receiveTextAlarms"));
    }

    @Test
    public void screenTurnedBeforeTheContentHasLoadedKeepsTheUser() throws Exception {
        openUsers();
        // A full reload of the tags has begun, which empties their cache first.
        ContentFactory.getTagnameContent().removeAll();
        UserDetailActivity activity = detail("bob");
        // With the cache emptied, the screen opens without the user's data.
        assertEquals("", field(activity, R.id.username).getText().toString());

        // The activity is recreated before the tags load, and the user only shows after the load
        // and a pause and resume.
        activity = controller.recreate().get();
        TagnameContent.loadTagnames(Content.WhereUpdatedAt.ALL);
        controller.pause().resume();

        assertEquals("bob", field(activity, R.id.username).getText().toString());
    }

    @Test
    public void cancelLeavesTheUserAsItWas() throws Exception {
        openUsers();
        UserDetailActivity activity = detail("bob");
        shadowOf(activity).clickMenuItem(R.id.menu_id_edit_user);
        field(activity, R.id.first_name).setText("Robert");
        // Cancel finishes the screen and the row keeps its original first name.
        shadowOf(activity).clickMenuItem(R.id.menu_id_cancel);

        assertTrue(activity.isFinishing());
        assertEquals("First", Backend.get("_User", bob).getString("firstName"));
    }

    @Test
    public void adminCreatesANewUser() throws Exception {
        openUsers();
        // The add-user item on the main screen starts a detail screen with an empty form.
        shadowOf(main).clickMenuItem(R.id.menu_id_add_user);
        Intent intent = shadowOf(main).getNextStartedActivity();
        UserDetailActivity activity = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();

        field(activity, R.id.username).setText("carl");
        field(activity, R.id.email).setText("carl@example.com");
        field(activity, R.id.password).setText("secret1");
        field(activity, R.id.passwordAgain).setText("secret1");
        shadowOf(activity).clickMenuItem(R.id.menu_id_save);

        JSONObject where = new JSONObject().put("username", "carl");
        Backend.waitFor(() -> Backend.find("_User", where).length() == 1);
        JSONObject row = Backend.find("_User", where).getJSONObject(0);
        assertEquals("carl@example.com", row.getString("email"));
        // A new user saved without a chosen permission gets the standard level 2.
        assertEquals(2, row.getInt("permission"));
        // A login request with the new credentials shows that the password was stored.
        assertEquals("carl", Backend.request("GET", "login?username=carl&password=secret1", null).getString("username"));
    }

    @Test
    @Config(shadows = Host.UpNavigation.class)
    public void adminDeletesAUserWhoLeavesEveryUserGroup() throws Exception {
        Backend.begin();
        String ann = UserSession.user("ann", 1);
        bob = UserSession.user("bob", 2);
        final String group = Backend.create("UserGroups", new JSONObject().put("groupName", "Operators")
                .put("users", new JSONArray().put(ann).put(bob)));
        main = UserSession.open("ann", R.string.nav_users);
        UserDetailActivity activity = detail("bob");

        shadowOf(activity).clickMenuItem(R.id.menu_id_delete_user);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Backend.waitFor(() -> Backend.find("_User", new JSONObject().put("username", "bob")).length() == 0);
        Backend.waitFor(() -> Backend.get("UserGroups", group).getJSONArray("users").length() == 1);
        assertEquals(ann, Backend.get("UserGroups", group).getJSONArray("users").getString(0));
        // After the delete, the screen finishes and starts the main activity through up
        // navigation.
        Backend.waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteIsNotOfferedForOneself() throws Exception {
        openUsers();
        // On their own detail screen the admin gets edit but not delete.
        UserDetailActivity activity = detail("ann");
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.app_bar);
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_id_edit_user));
        assertNull(toolbar.getMenu().findItem(R.id.menu_id_delete_user));
    }

    @Test
    public void standardUserEditsOnlyHimselfAndNotHisPermission() throws Exception {
        Backend.begin();
        UserSession.user("ann", 1);
        UserSession.user("bob", 2);
        main = UserSession.open("bob", R.string.nav_users);
        // A standard user gets no add-user item.
        assertNull(((Toolbar) main.findViewById(R.id.app_bar)).getMenu().findItem(R.id.menu_id_add_user));

        UserDetailActivity other = detail("ann");
        // Another user's detail shows no menu items at all, so it cannot be edited.
        assertEquals(0, ((Toolbar) other.findViewById(R.id.app_bar)).getMenu().size());
        UserDetailActivity own = detail("bob");
        shadowOf(own).clickMenuItem(R.id.menu_id_edit_user);
        assertTrue(field(own, R.id.first_name).isEnabled());
        // On their own screen a standard user can edit fields but not the permission spinner.
        assertFalse(own.findViewById(R.id.permission).isEnabled());
    }

    @Test
    public void blankNamesAndDuplicateOrInvalidEmailsAreRefused() throws Exception {
        openUsers();
        UserDetailActivity activity = detail("bob");
        shadowOf(activity).clickMenuItem(R.id.menu_id_edit_user);

        // A username of only a space counts as blank.
        field(activity, R.id.username).setText(" ");
        shadowOf(activity).clickMenuItem(R.id.menu_id_save);
        assertEquals(activity.getString(R.string.error_blank_username), error(activity, R.id.username));

        field(activity, R.id.username).setText("bob");
        field(activity, R.id.email).setText("");
        shadowOf(activity).clickMenuItem(R.id.menu_id_save);
        assertEquals(activity.getString(R.string.error_blank_email), error(activity, R.id.email));

        // Another user's email in different letter case is still refused as already used.
        field(activity, R.id.email).setText("ANN@example.com");
        shadowOf(activity).clickMenuItem(R.id.menu_id_save);
        assertEquals(activity.getString(R.string.email_already_used), error(activity, R.id.email));

        // An email with no dot after the "@" is refused as invalid.
        field(activity, R.id.email).setText("bob@example");
        shadowOf(activity).clickMenuItem(R.id.menu_id_save);
        assertEquals(activity.getString(R.string.not_a_valid_email), error(activity, R.id.email));

        // No refused save finishes the screen or changes the stored email.
        assertFalse(activity.isFinishing());
        assertEquals("bob@example.com", Backend.get("_User", bob).getString("email"));
    }
}
