/*
 * Drives the login screen reached from the start screen's login button, covering a successful
 * login, the input and credential errors, the password visibility toggle and up navigation. Each
 * test seeds one user through open and fills the two fields through logIn. Results that come back
 * from the backend are awaited with Backend.waitFor instead of being read at once.
 * Host.UpNavigation is registered as a shadow for every test in the class, and the up test's home
 * click relies on it.
 */
package com.calnerio.scadaalarm.ui;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Host;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.LogEvent;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.UpNavigation.class)
public class LogInActivityTest {

    /**
     * Object id of the user that open creates. It is compared against the current user and against
     * the user pointer in the logged event.
     */
    private String userId;

    /** A known user, and the login screen opened from the start screen's login button. */
    private LogInActivity open() throws Exception {
        Backend.begin();
        userId = Backend.create("_User", new JSONObject().put("username", "ann").put("password", "pw")
                .put("email", "ann@example.com"));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.btnLogin).performClick();
        // The login screen is built from the intent the start screen fired, so it receives
        // whatever extras that tap puts in.
        Intent intent = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(LogInActivity.class, intent).setup().get();
    }

    private void logIn(LogInActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username1)).setText(username);
        ((EditText) activity.findViewById(R.id.password1)).setText(password);
        activity.findViewById(R.id.logInButton).performClick();
    }

    @Test
    public void logInSubscribesLogsTheEventAndOpensMain() throws Exception {
        final LogInActivity activity = open();
        logIn(activity, "ann", "pw");

        // MainActivity starts only after the login round trip, so the test polls for the started
        // intent rather than reading it straight away.
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(userId, ParseUser.getCurrentUser().getObjectId());
        // Exactly one LogEvents record must exist: the login event, typed as a user login and
        // pointing at this user.
        JSONArray logs = Backend.find("LogEvents", null);
        assertEquals(1, logs.length());
        assertEquals(LogEvent.LOG_EVENT_TYPE_USER_LOGIN, logs.getJSONObject(0).getInt("logEventType"));
        assertEquals(userId, logs.getJSONObject(0).getJSONObject("user").getString("objectId"));
        // The installation record's CLIENTS channel subscription is awaited on its own, since
        // nothing above waits for that record to be written.
        Backend.waitFor(() -> Backend.find("_Installation", null).toString().contains("\"channels\":[\"CLIENTS\"]"));
    }

    @Test
    public void blankFieldsAndWrongPasswordShowTheirErrors() throws Exception {
        final LogInActivity activity = open();
        // A username made only of a space counts as blank. Both blank-field toasts are read
        // without waiting, so they must appear synchronously on the click.
        logIn(activity, " ", "pw");
        assertEquals(activity.getString(R.string.error_blank_username), ShadowToast.getTextOfLatestToast());
        logIn(activity, "ann", "");
        assertEquals(activity.getString(R.string.error_blank_password), ShadowToast.getTextOfLatestToast());

        // A wrong password fails only at the backend, so its toast is awaited. Afterwards no user
        // is logged in and no activity was started.
        logIn(activity, "ann", "wrong");
        Backend.waitFor(() -> activity.getString(R.string.error_login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eyeToggleShowsAndHidesThePassword() throws Exception {
        LogInActivity activity = open();
        EditText password = (EditText) activity.findViewById(R.id.password1);
        // Masking with TYPE_MASK_VARIATION compares only the variation bits and ignores the text
        // class and flags combined with them.
        int variation = InputType.TYPE_MASK_VARIATION;

        // Each tap flips the field: the first shows the password, the second hides it again.
        activity.findViewById(R.id.ivEyeToggle).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & variation);
        activity.findViewById(R.id.ivEyeToggle).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & variation);
    }

    @Test
    public void upGoesBackToTheStartScreen() throws Exception {
        LogInActivity activity = open();
        // Up must both start the start screen and finish the login screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
