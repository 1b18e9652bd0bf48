/*
 * Lets the user enter an e-mail address and request a password reset from the user content model.
 * A button tap shows a progress dialog, trims the address and passes a callback. The callback
 * dismisses the dialog, then either toasts success and finishes the activity or toasts the failure
 * text and stays open for another try. onPause also dismisses the dialog, so it does not stay up
 * while the activity is paused.
 */
package com.calnerio.scadaalarm.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.exception.ResetPasswordException;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.UserContent;
import com.calnerio.scadaalarm.util.StringHelper;

public class ResetPasswordActivity extends AppCompatActivity {
    private EditText mEditTextEmail;
    private ProgressDialog mProgressDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mEditTextEmail = (EditText) findViewById(R.id.et_email);

        Button btnResetPw = (Button)findViewById(R.id.btn_reset_pw);
        btnResetPw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

    }

    /**
     * Requests a password reset for the entered e-mail address.
     */
    private void resetPassword() {
        // Each tap creates a new dialog, and the field keeps only the most recent one for
        // killProgressDialog to dismiss.
        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.setTitle(getString(R.string.please_wait));
        mProgressDlg.setMessage(getString(R.string.resetting_pw));
        mProgressDlg.show();

        // Trimmed so that spaces around the address are not sent with the request.
        String email = String.valueOf(mEditTextEmail.getText()).trim();
        ContentFactory.getUserContent().resetPassword(email, new UserContent.PasswordResetCallback() {

            @Override
            public void done(ResetPasswordException e) {
                killProgressDialog();

                if (e == null) {
                    String str = getString(R.string.reset_password_successful);
                    Toast.makeText(ResetPasswordActivity.this, str, Toast.LENGTH_LONG).show();
                    ResetPasswordActivity.this.finish();

                } else {
                    // The exception message goes through stripBeforeToken with ":" and is then
                    // appended directly to the failure text; this code adds no separator between
                    // them.
                    String msg = StringHelper.stripBeforeToken(e.getMessage(), ":");
                    String str = getString(R.string.reset_password_failed) + msg;
                    Toast.makeText(ResetPasswordActivity.this, str, Toast.LENGTH_LONG).show();
                }
            }

        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        killProgressDialog();
    }

    /**
     * The null check plus the reset to null make repeat calls do nothing. The callback and onPause
     * can both call this, and the dialog is dismissed only once.
     */
    private void killProgressDialog() {
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }
}
