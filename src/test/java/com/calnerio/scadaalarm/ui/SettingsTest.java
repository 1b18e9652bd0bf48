/*
 * Drives the Settings screen under Robolectric against a test backend. Each test opens the screen
 * as a user with a given permission level, acts on preferences through their list rows or dialogs,
 * and then checks both the screen and the backend rows. open() fills the fields that pref(), tap()
 * and makeMeAdmin() read, so it must run first in every test. Saves happen asynchronously, so
 * backend state is checked through Backend.waitFor polling rather than read straight after the
 * action.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.design.widget.TextInputLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Object id returned by UserSession.user, used to read the signed-in user's _User row back
     * after a save.
     */
    private String userId;
    /**
     * Object id of the Customers row made by Backend.begin(); escalation times, keys and the
     * active flag are all checked on this row.
     */
    private String customerId;
    /**
     * Kept so a test can pause the activity, which is the point at which admin changes are
     * written.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsFragment settings;

    /** A user with the given permission opens Settings from the main screen's drawer. */
    private void open(int permission) throws Exception {
        customerId = Backend.begin().getObjectId();
        userId = UserSession.user("ann", permission);
        MainActivity main = UserSession.open("ann", R.string.nav_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // The settings fragment sits in the detail container; the cast fails the test if something
        // else was placed there.
        settings = (SettingsFragment) controller.get().getFragmentManager().findFragmentById(R.id.detail_container);
    }

    private Preference pref(int key) {
        // Preference keys are string resources, so the resource id is turned into its string
        // before the lookup.
        return settings.findPreference(settings.getString(key));
    }

    /** Taps a preference's row, as the user does. */
    private void tap(Preference preference) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Matches rows by object identity, not by key, and then clicks through the list so the
        // same click path as a real tap runs.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        // Fails loudly when the preference has no row, instead of letting a later assertion fail
        // for an unclear reason.
        throw new AssertionError("no row " + preference.getKey());
    }

    /** Enters a key in the make-me-admin dialog and presses OK. */
    private AlertDialog makeMeAdmin(String key) {
        MakeMeAdminPreference preference = (MakeMeAdminPreference) pref(R.string.pref_key_make_me_admin);
        // Only taps the row when no dialog exists yet, so a second call types into the dialog that
        // a refused key left open.
        if (preference.getDialog() == null) {
            tap(preference);
        }
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        ((TextInputLayout) dialog.findViewById(R.id.admin_key)).getEditText().setText(key);
        // The positive button runs the key check; the dialog is returned so the caller can read
        // its error and whether it is still showing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private CharSequence adminKeyError(AlertDialog dialog) {
        return ((TextInputLayout) dialog.findViewById(R.id.admin_key)).getError();
    }

    @Test
    public void customerAndEscalationTimesShowAndAdminChangesAreSavedOnLeaving() throws Exception {
        // Permission 1 is the level a successful make-me-admin stores, so this opens the screen as
        // an admin.
        open(1);
        assertEquals("Acme Water", pref(R.string.pref_key_customer).getSummary());
        assertEquals("10 minutes", pref(R.string.pref_key_alarm_escalation_critical).getSummary());
        assertEquals("20 minutes", pref(R.string.pref_key_alarm_escalation_warning).getSummary());

        ((ListPreference) pref(R.string.pref_key_alarm_escalation_critical)).setValue("5");
        ((ListPreference) pref(R.string.pref_key_alarm_escalation_warning)).setValue("45");
        // The summary follows the new value as soon as it is set, before anything is saved.
        assertEquals("5 minutes", pref(R.string.pref_key_alarm_escalation_critical).getSummary());
        // Pausing is what triggers the save, so the backend is only polled after this.
        controller.pause();

        Backend.waitFor(() -> Backend.get("Customers", customerId).has("alarmEscalationTimes"));
        // Key "0" holds the critical time and key "1" the warning time, matching the 5 and 45 set
        // above.
        assertEquals(5, Backend.get("Customers", customerId).getJSONObject("alarmEscalationTimes").getInt("0"));
        assertEquals(45, Backend.get("Customers", customerId).getJSONObject("alarmEscalationTimes").getInt("1"));
        // The save must also send a push whose data action is UPDATE_CUSTOMERS; every recorded
        // push is scanned until one matches.
        Backend.waitFor(() -> {
            for (JSONObject push : Backend.pushes()) {
                if (GcmBroadcastReceiver.UPDATE_CUSTOMERS.equals(push.getJSONObject("data").optString("action"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void adminEditsTheStoredKeysWhichAreSavedUnchecked() throws Exception {
        open(1);
        // Both stored-key preferences can be selected by an admin.
        assertTrue(pref(R.string.pref_key_license_key).isSelectable());
        assertTrue(pref(R.string.pref_key_admin_key).isSelectable());

        ((EditTextPreference) pref(R.string.pref_key_license_key)).setText("LIC-2");
        ((EditTextPreference) pref(R.string.pref_key_admin_key)).setText("secret2");
        controller.pause();

        // Waits on the licence key, then reads the row once so the admin key and the active flag
        // come from the same snapshot; isActive stays true because the new licence key is stored
        // without being validated.
        Backend.waitFor(() -> "LIC-2".equals(Backend.get("Customers", customerId).getString("licenseKey")));
        JSONObject row = Backend.get("Customers", customerId);
        assertEquals("secret2", row.getString("adminKey"));
        assertTrue(row.getBoolean("isActive"));
    }

    @Test
    public void textLicenceKeySendsTheKeyThroughAChooser() throws Exception {
        // Permission 2 is the standard level; texting the licence key still works for it.
        open(2);
        tap(pref(R.string.pref_key_text_license_key));

        // The tap starts a chooser that wraps an ACTION_SEND intent whose text is the customer
        // name, a space, then the licence key.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Acme Water LIC-1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void makeMeAdminRefusesBlankAndWrongKeys() throws Exception {
        open(2);
        // A key of only a space counts as blank.
        AlertDialog dialog = makeMeAdmin(" ");
        assertEquals(settings.getString(R.string.error_blank_admin_key), adminKeyError(dialog));
        // Reuses the dialog that is still open, so the same dialog now shows the mismatch error.
        makeMeAdmin("wrong");
        assertEquals(settings.getString(R.string.error_admin_key_does_not_match), adminKeyError(dialog));
        // Refused keys keep the dialog open and leave the stored permission unchanged.
        assertTrue(dialog.isShowing());
        assertEquals(2, Backend.get("_User", userId).getInt("permission"));
    }

    @Test
    public void makeMeAdminWithTheAdminKeyMakesTheUserAnAdmin() throws Exception {
        open(2);
        AlertDialog dialog = makeMeAdmin("secret");
        // The right key closes the dialog at once, before the save has finished.
        assertFalse(dialog.isShowing());

        // Once the save lands, the permission becomes 1, a success toast is shown and the licence
        // key preference becomes selectable without reopening the screen.
        Backend.waitFor(() -> Backend.get("_User", userId).getInt("permission") == 1);
        Backend.waitFor(() -> settings.getString(R.string.you_are_now_an_admin).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pref(R.string.pref_key_license_key).isSelectable());
    }

    @Test
    public void makeMeAdminThatFailsToSaveLeavesTheUserAsHeWas() throws Exception {
        open(2);
        // The session ends on the server (revoked by an admin), so the save is refused.
        Backend.request("DELETE", "purge/_Session", null);
        makeMeAdmin("secret");

        // Exactly one toast is shown and it is not the success text; the preference stays locked
        // and the stored permission stays 2.
        Backend.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertNotEquals(settings.getString(R.string.you_are_now_an_admin), ShadowToast.getTextOfLatestToast());
        assertFalse(pref(R.string.pref_key_license_key).isSelectable());
        assertEquals(2, Backend.get("_User", userId).getInt("permission"));
    }

    @Test
    public void standardUserSeesTheAdminSettingsDisabled() throws Exception {
        open(2);
        // Every row is checked: it must be enabled exactly when its key is not one of the four
        // admin-only keys.
        ListAdapter rows = ((ListView) settings.getView().findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            String key = ((Preference) rows.getItem(i)).getKey();
            boolean adminOnly = key.equals(settings.getString(R.string.pref_key_license_key))
                    || key.equals(settings.getString(R.string.pref_key_admin_key))
                    || key.equals(settings.getString(R.string.pref_key_alarm_escalation_critical))
                    || key.equals(settings.getString(R.string.pref_key_alarm_escalation_warning));
            // The key is the assertion message, so a failure names the wrong row.
            assertEquals(key, !adminOnly, rows.isEnabled(i));
        }
    }
}
