/*
 * Checks the whole sign-out path from the main screen's navigation drawer. A real user is created,
 * logged in through the Parse SDK and subscribed to the CLIENTS push channel before the main
 * activity starts. The test then clicks the sign-out row, confirms the dialog and waits for the
 * activity to finish. It expects the current user to be cleared, a single logout LogEvent pointing
 * at that user, and the installation's channel list to be empty.
 */
package com.calnerio.scadaalarm.ui;

import android.content.DialogInterface;
import android.widget.ListView;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Host;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.LogEvent;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Test
    public void signOutLogsTheEventLogsOutAndFinishes() throws Exception {
        Backend.begin();
        String userId = Backend.create("_User", new JSONObject().put("username", "ann").put("password", "pw")
                .put("email", "ann@example.com"));
        ParseUser.logIn("ann", "pw");
        ContentFactory.getUserContent().subscribe("CLIENTS");
        // Waits until the subscription is stored, so the empty channel list checked at the end can
        // only come from sign-out.
        Backend.waitFor(() -> Backend.find("_Installation", null).toString().contains("\"channels\":[\"CLIENTS\"]"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runServices();

        ListView drawer = (ListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        // Finds the sign-out row by its text in the nav_list array, so reordering the drawer does
        // not break the test.
        int signOut = Arrays.asList(activity.getResources().getStringArray(R.array.nav_list))
                .indexOf(activity.getString(R.string.nav_sign_out));
        // The row view comes from the adapter and the position doubles as the item id.
        drawer.performItemClick(drawer.getAdapter().getView(signOut, null, drawer), signOut, signOut);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Backend.waitFor(activity::isFinishing);
        assertNull(ParseUser.getCurrentUser());
        JSONArray logs = Backend.find("LogEvents", new JSONObject().put("logEventType", LogEvent.LOG_EVENT_TYPE_USER_LOGOUT));
        assertEquals(1, logs.length());
        // The log's user field is a pointer, so its objectId is compared with the created user's
        // id.
        assertEquals(userId, logs.getJSONObject(0).getJSONObject("user").getString("objectId"));
        Backend.waitFor(() -> Backend.find("_Installation", null).toString().contains("\"channels\":[]"));
    }
}
