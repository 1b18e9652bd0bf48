/*
 * Tests the reset-password screen reached from the start screen, through login and its
 * forgot-password link. open seeds one user and walks that chain of started intents. reset submits
 * an address and waits until some toast appears, because the outcome arrives asynchronously.
 * Success is also checked through the last line of stubs/run/mails.jsonl.
 */
package com.calnerio.scadaalarm.ui;

import android.content.Intent;
import android.widget.EditText;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Host;
import com.calnerio.scadaalarm.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.UpNavigation.class)
public class ResetPasswordActivityTest {

    /** A known user, and the reset screen opened from the login screen's forgot-password link. */
    private ResetPasswordActivity open() throws Exception {
        Backend.begin();
        Backend.create("_User", new JSONObject().put("username", "ann").put("password", "pw")
                .put("email", "ann@example.com"));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.btnLogin).performClick();
        // Each screen is built from the intent the previous one fired, so the reset screen
        // receives whatever the chain passes along.
        LogInActivity logIn = Robolectric.buildActivity(LogInActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        logIn.findViewById(R.id.tvForgotPassword).performClick();
        Intent intent = shadowOf(logIn).getNextStartedActivity();
        return Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
    }

    private void reset(final ResetPasswordActivity activity, String email) throws Exception {
        ((EditText) activity.findViewById(R.id.et_email)).setText(email);
        activity.findViewById(R.id.btn_reset_pw).performClick();
        // Any toast ends the wait, success or failure, so each test then asserts which one it was.
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void knownEmailGetsTheResetMail() throws Exception {
        ResetPasswordActivity activity = open();
        reset(activity, "ann@example.com");

        assertEquals(activity.getString(R.string.reset_password_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Only the last line is read, taken as the mail this reset produced. It is parsed as one
        // JSON object.
        List<String> mails = Files.readAllLines(new File("stubs/run/mails.jsonl").toPath(), StandardCharsets.UTF_8);
        JSONObject mail = new JSONObject(mails.get(mails.size() - 1));
        assertEquals("passwordReset", mail.getString("type"));
        assertEquals("ann@example.com", mail.getString("to"));
    }

    @Test
    public void unknownEmailShowsTheFailure() throws Exception {
        ResetPasswordActivity activity = open();
        reset(activity, "nobody@example.com");

        // startsWith lets the failure toast carry text after the fixed message. The screen stays
        // open instead of finishing.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.reset_password_failed)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void upGoesBackToTheLogInScreen() throws Exception {
        ResetPasswordActivity activity = open();
        // Up from the reset screen must start the login screen and finish this one.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
