/*
 * Collects a username, email, password and repeated password, checks them on the UI thread, and
 * when every check passes builds a User and signs it up in SignupTask on a background thread while
 * a progress dialog is shown. SignupTask returns an empty string on success or the exception
 * message on failure, and onPostExecute uses that string to either open MainActivity in a fresh
 * task or show the error in a toast. The progress dialog field is shared by the click handler, the
 * task and onPause, and killProgressDialog nulls it after dismissing, so repeated calls do
 * nothing.
 */
package com.calnerio.scadaalarm.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.exception.SaveException;
import com.calnerio.scadaalarm.exception.SignupException;
import com.calnerio.scadaalarm.model.Content;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.LogEventContent;
import com.calnerio.scadaalarm.model.User;

/**
 * Signup process:
 * <ul>
 *     <li>Create the default alarm schedules for the user.</li>
 *     <li>Sign up the user.</li>
 *     <li>Subscribe the user to the clients channel.</li>
 * </ul>
 */
public class SignUpActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "SignUpActivity";

    private Toolbar mToolbar;
    private TextInputLayout usernameView;
    private TextInputLayout emailView;
    private TextInputLayout passwordView;
    private TextInputLayout passwordAgainView;
    private ImageView eyeToggleView;
    private ProgressDialog mProgressDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        usernameView = (TextInputLayout) findViewById(R.id.username);
        emailView = (TextInputLayout) findViewById(R.id.email);
        passwordView = (TextInputLayout) findViewById(R.id.password);
        passwordAgainView = (TextInputLayout) findViewById(R.id.passwordAgain);
        eyeToggleView = (ImageView) findViewById(R.id.ivEyeToggle1);
        eyeToggleView.setOnClickListener(this);
        View buttonView = findViewById(R.id.action_button);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // errorMsg stays empty unless a check fails; the checks run in the order username,
                // email, password, match, and only the first failing one sets a message, so at
                // most one field shows an error per click.
                String errorMsg = "";

                //Reset errors.
                usernameView.setError("");
                // Errors from the previous click are cleared before validating again, so a
                // corrected field loses its old message.
                emailView.setError("");
                passwordView.setError("");
                passwordAgainView.setError("");

                // Validate input.
                if (isEmpty(usernameView.getEditText())) {
                    errorMsg = getResources().getString(R.string.error_blank_username);
                    usernameView.setError(errorMsg);
                } else if (isEmpty(emailView.getEditText())) {
                    errorMsg = getResources().getString(R.string.error_blank_email);
                    emailView.setError(errorMsg);
                } else if (isEmpty(passwordView.getEditText())) {
                    errorMsg = getResources().getString(R.string.error_blank_password);
                    passwordView.setError(errorMsg);
                } else if (!isMatching(passwordView.getEditText(),passwordAgainView.getEditText()))
                {
                    // The two passwords are compared as typed, without trimming, while the stored
                    // password is trimmed below; for example "abc " and "abc" count as a mismatch
                    // here.
                    errorMsg = getResources().getString(R.string.error_mismatched_passwords);
                    passwordAgainView.setError(errorMsg);
                }

                // Reached with an empty message only when all four checks passed.
                if (errorMsg.isEmpty()) {
                    // Create a new User instance and set inputs.
                    final User user = new User(null);
                    // Each value is trimmed before it is put on the User, so surrounding spaces
                    // typed into the fields never reach the sign-up call.
                    user.setUsername(usernameView.getEditText().getText().toString().trim());
                    user.setEmail(emailView.getEditText().getText().toString().trim());
                    user.setPassword(passwordView.getEditText().getText().toString().trim());
                    Log.d(TAG, "Phone=" + user.getPhone());

                    // Display a progress dialog, then run the signUp task in a background thread.
                    Resources res = getResources();
                    // The dialog is kept in a field so onPostExecute and onPause can dismiss it
                    // later.
                    mProgressDlg = new ProgressDialog(SignUpActivity.this);
                    mProgressDlg.setTitle(R.string.app_name);
                    mProgressDlg.setMessage(res.getString(R.string.sign_up_wait));
                    mProgressDlg.show();
                    // The thread pool executor lets this task run in parallel with other
                    // AsyncTasks instead of queuing behind them on the default serial executor.
                    new SignupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,user);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivEyeToggle1:
                // The single eye icon toggles both password fields in the same click, so the two
                // fields switch together.
                UIUtils.togglePasswordVisibility(passwordView.getEditText(), eyeToggleView);
                UIUtils.togglePasswordVisibility(passwordAgainView.getEditText(), eyeToggleView);
                break;
        }
    }

    /**
     * Whitespace-only text counts as empty: "   " trims to length 0 and returns true.
     */
    private boolean isEmpty(EditText etText) {
        if (etText.getText().toString().trim().length() > 0)
            return false;
        else
            return true;
    }

    /**
     * Exact, case-sensitive comparison of the raw text.
     */
    private boolean isMatching(EditText etText1, EditText etText2) {
        if (etText1.getText().toString().equals(etText2.getText().toString()))
            return true;
        else
            return false;
    }

    /**
     * Inner class so the task can reach the activity's dialog and start MainActivity; its String
     * result is empty for success or holds an error message.
     */
    class SignupTask extends AsyncTask<User, Void, String> {
        @Override
        protected String doInBackground(User... params) {
            User user = params[0];

            Log.d(TAG, "Trying to sign up user = " + user.toString());

            String result = "";

            // The steps run in order: if signUp throws, the subscription and the sign-up log event
            // are skipped and the exception message becomes the result.
            try {
                // Create default schedules.
                user.setDefaultSchedules();
                // Create the user then turn ON the subscription.
                ContentFactory.getUserContent().signUp(user);
                ContentFactory.getUserContent().subscribe(Content.PUSH_CHANNEL_CLIENTS);

                // Log the sign up event.
                LogEventContent.userSignUp();

                Log.i(TAG, "Successfully signed up user:" + user.toString());
            } catch (SignupException | SaveException e) {
                e.printStackTrace();
                result = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            killProgressDialog();
            // An empty result means every step in doInBackground finished without throwing.
            if (result.isEmpty()) {
                Log.d(TAG, "Successfully signed up. Launching the MainActivity.");
                // Start the main activity in a fresh task
                Intent intent = new Intent(SignUpActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK removes the sign-up and earlier screens from the back
                // stack, so Back from MainActivity does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Log.d(TAG, "Failed to signed up.");
                Toast.makeText(SignUpActivity.this, result, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from outliving the visible activity; if the task
        // finishes afterwards, killProgressDialog finds null and does nothing.
        killProgressDialog();
    }

    private void killProgressDialog()
    {
        // The null check makes repeated dismissal a no-op, since onPause and onPostExecute can
        // both call this.
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }
}
