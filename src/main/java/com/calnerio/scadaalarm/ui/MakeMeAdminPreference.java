/*
 * Shows a dialog that asks for an admin key and checks the trimmed entry against the admin key of
 * the customer read from shared preferences. On a match it persists an incremented counter and
 * closes. onBindDialogView captures the input field while the dialog is being built. showDialog
 * then replaces the OK button's handler, so a blank or wrong key shows an inline error and the
 * dialog stays open.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.Customer;
import com.calnerio.scadaalarm.model.CustomerContent;

public class MakeMeAdminPreference extends DialogPreference {

    private static final String TAG = "PasswordPreference";

    private EditText		mAdminKeyView;
    private TextInputLayout mTextInputLayout;

    public MakeMeAdminPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.make_me_admin_preference);
        setTitle(R.string.prompt_make_me_admin);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(R.drawable.ic_action_shield);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // The listener is attached after super.showDialog so it replaces the default handler,
        // which would dismiss the dialog on any click; dismissal now happens only for a valid key.
        AlertDialog d = (AlertDialog) getDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Clears the error left by a previous attempt before validating again.
				mTextInputLayout.setError("");

				Customer cust = CustomerContent.getCustomerFromSharedPrefs();

				Boolean isValidPassword = true;
				String errorMsg = "";
				// Surrounding whitespace is ignored, so " abc " matches a key of "abc"; the blank
				// check runs first so an empty entry gets its own message rather than a mismatch.
				String adminKey = mAdminKeyView.getText().toString().trim();
				if (adminKey.isEmpty()) {
					errorMsg = getContext().getString(R.string.error_blank_admin_key);
					isValidPassword = false;
				} else if (!adminKey.equals(cust.getAdminKey())) {
					errorMsg = getContext().getString(R.string.error_admin_key_does_not_match);
					isValidPassword = false;
				}

                if (!isValidPassword) {
					mTextInputLayout.setError(errorMsg);
                }
                else {
                    // Increment the persisted counter so every successful entry
                    // stores a new value.
                    int dummyInt = Integer.valueOf(getPersistedString("0"));
                    // With nothing persisted the default "0" parses to 0, so the first success
                    // stores "1", the next "2", and so on.
                    dummyInt++;
                    persistString(String.valueOf(dummyInt));
                    d.dismiss();
                }
            }
        });
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);
		// DialogPreference calls this while building the dialog inside super.showDialog, so both
		// fields are set before the OK listener can run.
		mTextInputLayout = (TextInputLayout) view.findViewById(R.id.admin_key);
		mAdminKeyView = mTextInputLayout.getEditText();
    }
}
