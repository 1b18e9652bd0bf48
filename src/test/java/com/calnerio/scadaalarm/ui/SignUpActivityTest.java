/*
 * Tests the sign-up screen opened the way a user reaches it, through the start screen's sign-up
 * link. signUp() fills all four fields and presses the action button. Blank-field and
 * mismatched-password errors are checked straight after the click, which shows they are found
 * without a server call. Server-side results are awaited with Backend.waitFor: the user row, the
 * sign-up log, the CLIENTS subscription and the move to the main screen, or a server error toast.
 */
package com.calnerio.scadaalarm.ui;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;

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

/**
 * The UpNavigation shadow applies to every test in this class, including the up-navigation test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.UpNavigation.class)
public class SignUpActivityTest {

    /** The sign-up screen opened from the start screen's sign-up link. */
    private SignUpActivity open() throws Exception {
        Backend.begin();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.tvSignUp).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        // Built from the intent the start screen fired, so the sign-up screen gets exactly the
        // extras a real tap would pass.
        return Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
    }

    private TextInputLayout field(SignUpActivity activity, int id) {
        return (TextInputLayout) activity.findViewById(id);
    }

    private void signUp(SignUpActivity activity, String username, String email, String password, String again) {
        field(activity, R.id.username).getEditText().setText(username);
        field(activity, R.id.email).getEditText().setText(email);
        field(activity, R.id.password).getEditText().setText(password);
        field(activity, R.id.passwordAgain).getEditText().setText(again);
        activity.findViewById(R.id.action_button).performClick();
    }

    @Test
    public void signUpMakesTheUserSubscribesLogsTheEventAndOpensMain() throws Exception {
        final SignUpActivity activity = open();
        signUp(activity, "bob", "bob@example.com", "pw", "pw");

        // Sign-up finishes asynchronously, so the test polls for a started activity before taking
        // it.
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Exactly one user row must exist, carrying the client id, the app id and schedules stored
        // as JSON array text.
        JSONArray users = Backend.find("_User", null);
        assertEquals(1, users.length());
        JSONObject user = users.getJSONObject(0);
        assertEquals("bob@example.com", user.getString("email"));
        assertEquals("scadaalarm-client", user.getString("clientId"));
        assertEquals(Backend.APP_ID, user.getString("appId"));
        assertTrue(user.getString("schedules").startsWith("["));
        // The new user is also left as the signed-in Parse user.
        assertEquals(user.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
        JSONArray logs = Backend.find("LogEvents", null);
        assertEquals(1, logs.length());
        assertEquals(LogEvent.LOG_EVENT_TYPE_USER_SIGNUP, logs.getJSONObject(0).getInt("logEventType"));
        Backend.waitFor(() -> Backend.find("_Installation", null).toString().contains("\"channels\":[\"CLIENTS\"]"));
    }

    @Test
    public void blankFieldsAndMismatchedPasswordsShowTheirErrors() throws Exception {
        SignUpActivity activity = open();
        // Each call repairs the previous field and breaks the next one, so exactly one error is
        // checked each time; an email of only a space counts as blank.
        signUp(activity, "", "bob@example.com", "pw", "pw");
        assertEquals(activity.getString(R.string.error_blank_username), field(activity, R.id.username).getError());
        signUp(activity, "bob", " ", "pw", "pw");
        assertEquals(activity.getString(R.string.error_blank_email), field(activity, R.id.email).getError());
        signUp(activity, "bob", "bob@example.com", "", "");
        assertEquals(activity.getString(R.string.error_blank_password), field(activity, R.id.password).getError());
        signUp(activity, "bob", "bob@example.com", "pw", "pw2");
        assertEquals(activity.getString(R.string.error_mismatched_passwords),
                field(activity, R.id.passwordAgain).getError());
        // None of the refused attempts creates a user row.
        assertEquals(0, Backend.find("_User", null).length());
    }

    @Test
    public void badEmailShowsTheServersMessage() throws Exception {
        final SignUpActivity activity = open();
        // An email without "@" passes the local checks and is refused by the server, whose message
        // is shown in a toast.
        signUp(activity, "bob", "bob.example.com", "pw", "pw");

        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Email address format is invalid"));
        assertEquals(0, Backend.find("_User", null).length());
        // No activity is started after the refusal.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upGoesBackToTheStartScreen() throws Exception {
        SignUpActivity activity = open();
        // Clicking home must start the start screen and finish this one.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
