package com.calnerio.scadaalarm.app;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calnerio.scadaalarm.exception.DatabaseInitFailedException;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.Customer;
import com.calnerio.scadaalarm.model.CustomerContent;
import com.calnerio.scadaalarm.service.GcmIntentService;

/**
 * Process-wide application object. Keeps the application Context for the static helpers and, on
 * a cold start, initialises the database for the customer stored by a successful license check.
 */
public class Application extends android.app.Application {
    private static final String TAG = "Application";

    private static Context mContext;

    /**
     * Set in onCreate before anything else runs, so it is non-null once the process is up.
     */
    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        // Only a customer stored after a validated license has all three values.
        Customer customer = CustomerContent.getCustomerFromSharedPrefs();
        if (!TextUtils.isEmpty(customer.getLicenseKey()) && !TextUtils.isEmpty(customer.getApplicationId())
                && !TextUtils.isEmpty(customer.getParseServerUrl())) {
            try {
                ContentFactory.getCustomerContent().init(customer);
                // The periodic reloads need the database, so they start only behind the license.
                GcmIntentService.scheduleAutoUpdates(this);
            } catch (DatabaseInitFailedException e) {
                Log.e(TAG, "Database init failed for the stored customer.", e);
            }
        }
    }
}
