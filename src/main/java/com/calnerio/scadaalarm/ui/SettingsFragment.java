package com.calnerio.scadaalarm.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.widget.Toast;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.io.IOUtils;
import com.calnerio.scadaalarm.model.Content;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.Customer;
import com.calnerio.scadaalarm.model.CustomerContent;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.User;
import com.calnerio.scadaalarm.model.UserContent;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the application settings
 *
 */
public class SettingsFragment extends AppCompatPreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "SettingsFragment";

    private boolean mSaveIsNeeded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate and savedInstanceState = " + savedInstanceState);

        // Make sure the customer object is in shared prefs because that is what
        // this activity is going to read and write
        Customer customer = CustomerContent.getCustomer();
        CustomerContent.storeCustomerToSharedPrefs(customer);

        // this is where the settings UI come from
        addPreferencesFromResource(R.xml.settings);

        mSaveIsNeeded = false;
    }

    /**
     * Initialize all the preferences from the customer object
     */
    private void initSettings() {
        if( CustomerContent.getCustomer() != null) {
            Resources res = getResources();
            final Customer customer = CustomerContent.getCustomer();
            CustomerContent.storeCustomerToSharedPrefs(customer);
            Drawable icon = IOUtils.drawableFromFileCache(customer.getIconFileName());

            // Allow editing the license key and admin key only if admin
            findPreference(res.getString(R.string.pref_key_license_key)).setSelectable(
                    UserContent.isCurrentUserAdmin());

            findPreference(res.getString(R.string.pref_key_admin_key)).setSelectable(
                    UserContent.isCurrentUserAdmin());

            // Allow changing the escalation time only if admin
            findPreference(res.getString(R.string.pref_key_alarm_escalation_critical)).setSelectable(
                    UserContent.isCurrentUserAdmin());
            findPreference(res.getString(R.string.pref_key_alarm_escalation_warning)).setSelectable(
                    UserContent.isCurrentUserAdmin());

            // Display the customer name as the summary text for the customer pref
            findPreference(res.getString(R.string.pref_key_customer)).setSummary(customer.getName());

            // Escalation time index 0 is critical, 1 is warning
            setEscalationTimeSummary(res.getString(R.string.pref_key_alarm_escalation_critical),
                    customer.getEscalationTime(Tagname.ALARM_LEVEL_CRITICAL));
            setEscalationTimeSummary(res.getString(R.string.pref_key_alarm_escalation_warning),
                    customer.getEscalationTime(Tagname.ALARM_LEVEL_WARNING));

            // Use the customer icon as the icon for the customer pref
            if (icon != null) {
                findPreference(res.getString(R.string.pref_key_customer)).setIcon(icon);
            }

            // Add listener to the text license key preference
            findPreference(res.getString(R.string.pref_key_text_license_key)).setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference pref) {
                            Customer cust = CustomerContent.getCustomer();
                            Intent intentText = new Intent(Intent.ACTION_SEND);
                            intentText.setType("text/plain");
                            intentText.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.scadapush_license_key));
                            intentText.putExtra(Intent.EXTRA_TEXT, cust.getName() + " " + cust.getLicenseKey());
                            startActivity(Intent.createChooser(intentText, "Send Text"));
                            return true;
                        }
                    });
        }
    }

    private void setEscalationTimeSummary(String prefKey, Integer minutes) {
        Resources res = getResources();
        String strMinutes = res.getString(R.string.minutes);
        findPreference(prefKey).setSummary(minutes + " " + strMinutes);
    }

    /**
     * Write the preference values to the database
     */
    public void savePreferencesToDatabase() {

        // this will get the preference values and convert them to a customer object
        Customer cust = CustomerContent.getCustomerFromSharedPrefs();

        List<Customer> list = new ArrayList<>();
        list.add(cust);
        ContentFactory.getCustomerContent().saveAllInBackground(list, new Content.OnSaveAllFinished() {
            @Override
            public void saveFinished(String saveResult) {
                if (!saveResult.isEmpty()) {
                    mSaveIsNeeded = true;
                    Toast.makeText(Application.getContext(), saveResult, Toast.LENGTH_LONG).show();
                } else {
                    mSaveIsNeeded = false;
                }
            }
        });
    }

    /**
     * Called when a shared preference is changed, added, or removed.
     * This may be called even if a preference is set to its existing value.
     *
     * <p>This callback will be run on your main thread.
     *
     * @param sharedPreferences The {@link SharedPreferences} that received
     *                          the change.
     * @param key               The key of the preference that was changed, added, or
     *                          removed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Resources res = getResources();

        if (key.equals(res.getString(R.string.pref_key_license_key))) {
            mSaveIsNeeded = true;
            Customer customer = CustomerContent.getCustomer();
            customer.setLicenseKey(sharedPreferences.getString(key, ""));
        } else if (key.equals(res.getString(R.string.pref_key_admin_key))) {
            mSaveIsNeeded = true;
            Customer customer = CustomerContent.getCustomer();
            customer.setAdminKey(sharedPreferences.getString(key, "admin"));
        } else if (key.equals(res.getString(R.string.pref_key_alarm_escalation_critical))) {
            mSaveIsNeeded = true;
            Customer customer = CustomerContent.getCustomer();
            customer.setEscalationTime(Tagname.ALARM_LEVEL_CRITICAL,
                    Integer.valueOf(sharedPreferences.getString(key, String.valueOf(Customer.DEFAULT_ESCALATION_TIME_CRITICAL))));
            setEscalationTimeSummary(key, customer.getEscalationTime(Tagname.ALARM_LEVEL_CRITICAL));
        } else if (key.equals(res.getString(R.string.pref_key_alarm_escalation_warning))) {
            mSaveIsNeeded = true;
            Customer customer = CustomerContent.getCustomer();
            customer.setEscalationTime(Tagname.ALARM_LEVEL_WARNING,
                    Integer.valueOf(sharedPreferences.getString(key, String.valueOf(Customer.DEFAULT_ESCALATION_TIME_WARNING))));
            setEscalationTimeSummary(key, customer.getEscalationTime(Tagname.ALARM_LEVEL_WARNING));
        }

        // If user presses the button to make them self an admin.
        if (key.equals(res.getString(R.string.pref_key_make_me_admin))) {
            final UserContent uc = ContentFactory.getUserContent();
            final User user = uc.getCurrentUser();
            final Integer permission = user.getPermission();
            user.setPermission(User.USER_PERMISSION_ADMIN);
            List<User> users = new ArrayList<>();
            users.add(user);
            uc.saveAllInBackground(users, new Content.OnSaveAllFinished() {
                @Override
                public void saveFinished(String saveResult) {
                    if (!saveResult.isEmpty()) {
                        // The save failed, so the user keeps the permission they had.
                        user.setPermission(permission);
                    }
                    if (isAdded()) {
                        // This will fixup the UI based on the admin state of the user.
                        initSettings();

                        Toast.makeText(getContext(), saveResult.isEmpty() ? getString(R.string.you_are_now_an_admin)
                                : saveResult, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        initSettings();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        if (mSaveIsNeeded) {
            savePreferencesToDatabase();
        }
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
