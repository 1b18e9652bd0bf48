/*
 * Covers the two ways the first screen can go. In the first, no licence has been validated: a
 * blank key and an unknown key are refused with toasts, nothing is saved to shared preferences,
 * the login button stays hidden and no alarms are scheduled. In the second, a user is already
 * logged in, and creating the activity goes straight on to the main screen and finishes the start
 * screen.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void licenceCheckRefusesBlankAndUnknownKeysAndStoresNothing() throws Exception {
        // Uses reset() where the other test uses begin(); in this state the test expects no key to
        // be accepted.
        Backend.reset();
        final StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        EditText key = (EditText) activity.findViewById(R.id.license_key);

        // With the field empty the blank-key toast is shown at once, without waiting.
        activity.findViewById(R.id.btnValidateLicense).performClick();
        assertEquals(activity.getString(R.string.error_blank_licenseKey), ShadowToast.getTextOfLatestToast());

        key.setText("ANY-KEY-123");
        activity.findViewById(R.id.btnValidateLicense).performClick();
        // The unknown key is only refused after a server round trip, so the toast is polled for.
        Backend.waitFor(new Backend.Condition() {
            public boolean holds() {
                return activity.getString(R.string.invalid_license_key).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The empty default comes back when the key was never written, so an empty result means
        // nothing was stored.
        String stored = PreferenceManager.getDefaultSharedPreferences(Application.getContext())
                .getString(activity.getString(R.string.pref_key_license_key), "");
        assertEquals("", stored);
        // The screen stays in its validate state: the validate button is shown and the login
        // button is not.
        assertTrue(activity.findViewById(R.id.btnValidateLicense).isShown());
        assertFalse(activity.findViewById(R.id.btnLogin).isShown());
        // no periodic reloads run before a licence is validated
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void storedCustomerAndLoggedInUserGoStraightToMain() throws Exception {
        Backend.begin();
        Backend.create("_User", new JSONObject().put("username", "ann").put("password", "pw")
                .put("email", "ann@example.com"));
        // Logs in before the activity is built, so the check runs during setup and the next
        // activity is already queued when the test reads it.
        ParseUser.logIn("ann", "pw");

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
