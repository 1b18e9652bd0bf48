/*
 * Runs the login screen. It validates the username and password fields, shows a progress dialog
 * and runs LoginTask on the thread pool. In the background the task logs in, subscribes the user
 * to the clients push channel and notifies LogEventContent. It returns an empty string on success
 * or a localized error message otherwise. onPostExecute dismisses the dialog and either starts
 * MainActivity in a fresh task or shows the error as a toast. The screen also offers a password
 * visibility toggle and a link to ResetPasswordActivity.
 */
package com.calnerio.scadaalarm.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.exception.LoginException;
import com.calnerio.scadaalarm.exception.SaveException;
import com.calnerio.scadaalarm.model.Content;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.LogEventContent;

public class LogInActivity extends AppCompatActivity {

    private static final String TAG = "LogInActivity";

    // UI references.
    private EditText usernameView;
    private EditText passwordView;
    /**
     * Non-null only while a login is in progress; killProgressDialog dismisses it and sets it back
     * to null.
     */
    private ProgressDialog mProgressDlg;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);

        mToolbar = (Toolbar)findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        usernameView = (EditText) findViewById(R.id.username1);
        passwordView = (EditText) findViewById(R.id.password1);

        findViewById(R.id.ivEyeToggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView eyeToggleView = (ImageView)v;
                // The tapped eye icon is passed along so UIUtils can change it together with the
                // password field.
                UIUtils.togglePasswordVisibility(passwordView, eyeToggleView);
            }
        });

        Button logInButton = (Button) findViewById(R.id.logInButton);
        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first failing check is reported: a blank username hides a blank
                // password.
                StringBuilder validationErrorMessage = new StringBuilder();
                // Validate the username and password fields
                if (isEmpty(usernameView)) {
                    validationErrorMessage.append(getResources().getString(R.string.error_blank_username));
                } else if (isEmpty(passwordView)) {
                    validationErrorMessage.append(getResources().getString(R.string.error_blank_password));
                }
                // If there are no errors, start the login
                if (!validationErrorMessage.toString().isEmpty()) {
                    Toast.makeText(LogInActivity.this, validationErrorMessage.toString(), Toast.LENGTH_LONG).show();
                } else {
                    // Both values are trimmed, so leading and trailing spaces in the password are
                    // not sent.
                    String un = usernameView.getText().toString().trim();
                    String pw = passwordView.getText().toString().trim();
                    mProgressDlg = new ProgressDialog(LogInActivity.this);
                    mProgressDlg.setTitle("Please wait.");
                    mProgressDlg.setMessage("Logging in.");
                    mProgressDlg.show();
                    // The thread pool executor lets this task run in parallel instead of queueing
                    // behind other AsyncTasks on the default serial executor.
                    new LoginTask(un, pw).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        findViewById(R.id.tvForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LogInActivity.this, ResetPasswordActivity.class));
            }
        });
    }

    /**
     * Its String result is empty on success and holds a user-facing message on failure.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {

        private String un;
        private String pw;

        public LoginTask(final String un, final String pw) {
            this.un = un;
            this.pw = pw;
        }

        @Override
        protected String doInBackground(Void... params) {
            String errorMsg = "";
            try {
                Log.i(TAG, "Trying to login from LoginTask.doInBackground");
                ContentFactory.getUserContent().login(un, pw);
                Log.i(TAG, "Successful login.");
                // Subscribing and notifying LogEventContent happen only if login did not throw.
                ContentFactory.getUserContent().subscribe(Content.PUSH_CHANNEL_CLIENTS);
                LogEventContent.userLoggedIn();
            } catch (SaveException e) {
                Log.e(TAG, "Failed to subscribe the user:" + e.getMessage());
                // A SaveException from this sequence logs the user out again, so a failed
                // subscription does not leave a logged-in session.
                ContentFactory.getUserContent().logout();
                errorMsg = getResources().getString(R.string.error_failed_to_subscribe);
            } catch (LoginException e) {
                Log.e(TAG, "Failed to login: " + e.getMessage());
                errorMsg = getResources().getString(R.string.error_login_failed);
            }
            return errorMsg;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // The dialog is dismissed before either outcome is handled.
            killProgressDialog();
            if (result.isEmpty()) {
                Log.i(TAG, "Login and subscribe are successful, now launching the MainActivity.");
                Intent intent = new Intent(LogInActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from MainActivity does
                // not return to the login screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Log.e(TAG, "Failed to login: " + result);
                Toast.makeText(LogInActivity.this, result, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The task keeps running after a pause, and its later killProgressDialog call does nothing
        // because the field is already null.
        killProgressDialog();
    }

    private void killProgressDialog() {
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the parent activity declared for this activity.
                NavUtils.navigateUpFromSameTask(this);
                success = true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    /**
     * Tests if the editText is empty
     *
     * @param etText
     *            EditText.
     * @return true, if the EditText is empty
     */
    private boolean isEmpty(EditText etText) {
        // The text is trimmed first, so a field holding only whitespace counts as empty.
        if (etText.getText().toString().trim().length() > 0)
            return false;

        return true;
    }
}
