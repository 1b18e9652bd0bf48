/*
 * Entry screen that either forwards straight to MainActivity or shows the license and customer
 * screen. onCreate first passes a clear-notifications action on to GcmIntentService, then reads
 * the customer from shared prefs; when a license key is stored, a current user exists and the
 * activity is not being restored, it starts MainActivity and finishes without a layout. Otherwise
 * setLicenseViewState shows either the license key entry views or the customer's icon, name,
 * motto, login and sign-up views. Validating a key runs in ValidateLicenseTask on a background
 * thread, which reassigns mCustomer and stores it to shared prefs before onPostExecute switches to
 * the licensed view that reads it.
 */
package com.calnerio.scadaalarm.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.exception.DatabaseInitFailedException;
import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.calnerio.scadaalarm.exception.SaveException;
import com.calnerio.scadaalarm.io.IOUtils;
import com.calnerio.scadaalarm.model.Content;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.Customer;
import com.calnerio.scadaalarm.model.CustomerContent;
import com.calnerio.scadaalarm.service.GcmIntentService;

/**
 * The first activity that runs.
 * Validates the customer license key.
 */
public class StartActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "StartActivity";

    private Button mLoginBtn;
    private Button mValidateBtn;
    private TextView mSignupTextView;
    private TextView mLicenseKeyPrompt;
    private EditText mLicenseKeyEditView;
    private ImageView mCustomerIcon;
    private TextView mCustomerName;
    private TextView mCustomerMotto;

    private ProgressDialog mProgressDlg;
    private Customer mCustomer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action is null for a plain launch, so the null check guards the comparison.
        String action = getIntent().getAction();

        // Check to see if this is a clear notifications call
        if (action != null && action.equals(GcmIntentService.ACTION_CLEAR_NOTIFICATIONS)) {
            // The clear request is handed to the service and onCreate then continues as a normal
            // launch.
            Intent intent = new Intent(this, GcmIntentService.class)
                    .setAction(GcmIntentService.ACTION_CLEAR_NOTIFICATIONS);
            startService(intent);
        }

        // Stays true unless the user is forwarded; because the forward needs savedInstanceState to
        // be null, a recreated activity shows its own screen instead of launching MainActivity
        // again.
        boolean bShowGUI = true;

        // copy the customer object from shared prefs (if there is one)
        mCustomer = CustomerContent.getCustomerFromSharedPrefs();

        // If the license key is loaded AND the current user is not null then just go to the MainActivity
        if( savedInstanceState == null && mCustomer.getLicenseKey() != null && ! mCustomer.getLicenseKey().isEmpty() &&
                ContentFactory.getUserContent().getCurrentUser() != null) {
            Log.d(TAG, "User is logged in so we will start the MainActivity.");

            Intent intent = new Intent(this, MainActivity.class);
            // Clearing the task keeps this screen out of the back stack under MainActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            // After finish no layout is set, so the view fields below stay null on this path.
            finish();

            bShowGUI = false;
        }

        if( bShowGUI ) {
            setContentView(R.layout.activity_start);

            mLoginBtn = (Button) findViewById(R.id.btnLogin);
            mLoginBtn.setOnClickListener(this);
            mValidateBtn = (Button) findViewById(R.id.btnValidateLicense);
            mValidateBtn.setOnClickListener(this);
            mSignupTextView = (TextView) findViewById(R.id.tvSignUp);
            mSignupTextView.setOnClickListener(this);

            mLicenseKeyEditView = (EditText) findViewById(R.id.license_key);
            mLicenseKeyPrompt = (TextView) findViewById(R.id.tvLicenseKey);
            mCustomerIcon = (ImageView) findViewById(R.id.ivCustomerIcon);
            mCustomerName = (TextView) findViewById(R.id.tvCustomerName);
            mCustomerMotto = (TextView) findViewById(R.id.tvMotto);

            // A null or empty stored key both mean no license has been entered yet.
            if (mCustomer.getLicenseKey() != null && !mCustomer.getLicenseKey().isEmpty()) {
                // We have already entered the license key
                setLicenseViewState(true);
            } else {
                setLicenseViewState(false);
            }
        }
    }

    /**
     * This takes care of showing and hiding the various UI elements depending on
     * the licenseKey.
     * @param isLicensed true if a valid license key has been entered
     */
    private void setLicenseViewState(boolean isLicensed) {
        // The two branches mirror each other: every view shown in one branch is set to GONE in the
        // other.
        if(!isLicensed) {
            // HIDE the customer stuff
            mLoginBtn.setVisibility(View.GONE);
            mSignupTextView.setVisibility(View.GONE);
            mCustomerIcon.setVisibility(View.GONE);
            mCustomerName.setVisibility(View.GONE);
            mCustomerMotto.setVisibility(View.GONE);

            // SHOW the utility stuff.
            mValidateBtn.setVisibility(View.VISIBLE);
            mLicenseKeyPrompt.setVisibility(View.VISIBLE);
            mLicenseKeyEditView.setVisibility(View.VISIBLE);
        } else {
            // We need to set the customer icon image.
            Drawable icon = IOUtils.drawableFromFileCache(mCustomer.getIconFileName());
            if( icon != null) {
                mCustomerIcon.setImageDrawable(icon);
            }

            // SHOW the customer stuff.
            mLoginBtn.setVisibility(View.VISIBLE);
            mSignupTextView.setVisibility(View.VISIBLE);
            mCustomerIcon.setVisibility(View.VISIBLE);
            mCustomerName.setVisibility(View.VISIBLE);
            mCustomerName.setText(mCustomer.getName());

            // Put the motto in quotes.
            mCustomerMotto.setVisibility(View.VISIBLE);
            // For example the motto Safety first is shown as "Safety first", with quote marks.
            final String motto = "\"" + mCustomer.getMotto() + "\"";
            mCustomerMotto.setText(motto);

            // HIDE the utility stuff.
            mValidateBtn.setVisibility(View.GONE);
            mLicenseKeyPrompt.setVisibility(View.GONE);
            mLicenseKeyEditView.setVisibility(View.GONE);
        }
    }

    private boolean isEmpty(EditText etText) {
        if (etText.getText().toString().trim().length() > 0)
            return false;
        else
            return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSignUp:
                Log.d(TAG, "Signup button pressed.");
                startActivity(new Intent(this, SignUpActivity.class));
                break;

            case R.id.btnLogin:
                Log.d(TAG, "Login button pressed.");
                startActivity(new Intent(this, LogInActivity.class));
                break;

            case R.id.btnValidateLicense:
                Log.d(TAG, "Validate license button pressed.");

                // A blank or whitespace-only key only shows a toast; no dialog or task is started.
                if (isEmpty(mLicenseKeyEditView)) {
                    final String errorMsg = getResources().getString(R.string.error_blank_licenseKey);
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                }
                else {
                    Log.d(TAG, "Try to validate the license key.");

                    // The trimmed key is what the task looks up and, for a new customer record,
                    // what gets saved as its license key.
                    final String lc = mLicenseKeyEditView.getText().toString().trim();
                    // Display a progress dialog, then run the validation task in a background thread.
                    Resources res = getResources();
                    mProgressDlg = new ProgressDialog(this);
                    mProgressDlg.setTitle(R.string.app_name);
                    mProgressDlg.setMessage(res.getString(R.string.validating_license_key));
                    mProgressDlg.show();
                    // The thread pool executor runs the lookup in parallel instead of on the
                    // default serial AsyncTask queue.
                    new ValidateLicenseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lc);
                }
                break;
        }
    }

    /**
     * Validates the user key entered
     * If they are ok then this is saved to preferences.
     */
    private class ValidateLicenseTask extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... params) {

            Log.d(TAG, "Trying to validate license key.");

            // Resources are fetched before the try so each catch block can turn its exception into
            // a message for the toast.
            Resources res = getResources();

            String result = "";

            String lic = params[0];

            // Each step uses the result of the one before it; any exception skips the rest,
            // including storing the customer to shared prefs and scheduling updates, and the
            // result then holds the matching message.
            try {
                // Look up the customer keys for the entered license key
                Customer cust = ContentFactory.getCustomerContent().getCustomerKeys(lic);
                CustomerContent.storeAllCustomersObjectIdToSharedPrefs(cust.getObjectId());

                ContentFactory.getCustomerContent().init(cust);

                // Load current customer from database.
                CustomerContent.loadCustomer(Content.WhereUpdatedAt.ALL);

                // Set the global mCustomer
                mCustomer = CustomerContent.getCustomer();

                // When the customer loaded from the database has a different license key from the
                // one found for the entered key, a new Customer is built from the looked-up
                // fields, saved, and loaded again so mCustomer holds the saved record.
                if (!mCustomer.getLicenseKey().equals(cust.getLicenseKey())) {
                    // we have a new customer key
                    // copy all the right values
                    Customer newCust = new Customer(null);
                    newCust.setActive(cust.isActive());
                    newCust.setApplicationId(cust.getApplicationId());
                    newCust.setClientKey(cust.getClientKey());
                    newCust.setDotNetKey(cust.getDotNetKey());
                    newCust.setIconFileName(cust.getIconFileName());
                    newCust.setLicenseKey(lic); // this is the one part we do not want to copy
                    newCust.setMotto(cust.getMotto());
                    newCust.setName(cust.getName());
                    newCust.setRestApiKey(cust.getRestApiKey());
                    newCust.setParseServerUrl(cust.getParseServerUrl());

                    // Save the new customer object
                    ContentFactory.getCustomerContent().save(newCust);

                    // Load current customer from database.
                    CustomerContent.loadCustomer(Content.WhereUpdatedAt.ALL);

                    // Set the global mCustomer
                    mCustomer = CustomerContent.getCustomer();
                }

                // Runs on both paths, so shared prefs always hold the customer that the licensed
                // view will display.
                CustomerContent.storeCustomerToSharedPrefs(mCustomer);
                GcmIntentService.scheduleAutoUpdates(getApplicationContext());

                Log.d(TAG, "License key is valid.");

            } catch (QueryFailedException e) {
                e.printStackTrace();
                // A failed lookup of the entered key is reported as an invalid license key.
                result = res.getString(R.string.invalid_license_key);
            } catch (SaveException e) {
                e.printStackTrace();
                // Raised when saving the new customer record fails.
                result = res.getString(R.string.customer_not_saved);
            } catch (DatabaseInitFailedException e) {
                e.printStackTrace();
                // Raised when the customer content could not be initialised with the looked-up
                // customer.
                result = res.getString(R.string.database_connection_failed);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            killProgressDialog();
            // On success the activity stays open and switches to the licensed view, where the user
            // then chooses login or sign-up.
            if (result.isEmpty()) {
                Log.d(TAG, "Successfully validated the license key.");
                setLicenseViewState(true);
            } else {
                Log.d(TAG, "Failed to signed up.");
                Toast.makeText(StartActivity.this, result, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from outliving the visible activity; a later
        // onPostExecute then finds null.
        killProgressDialog();
    }

    private void killProgressDialog()
    {
        // The null check makes a second call from onPause or onPostExecute a no-op.
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }

}
