/*
 * Shows a dialog that asks for a password twice and stores it only when both entries match and are
 * not blank. Both fields are trimmed before they are compared or stored. onBindDialogView picks up
 * the two edit fields from the inflated layout and wires an eye icon that toggles the visibility
 * of both. showDialog then replaces the positive button's handler, so invalid input shows a
 * centered toast and leaves the dialog open.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.calnerio.scadaalarm.R;

public class PasswordPreference extends DialogPreference {
    private static final String TAG = PasswordPreference.class.getSimpleName();

    private EditText mPasswordViewAgain;
    private EditText mPasswordView;

    public PasswordPreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        // The layout must contain TextInputLayouts with ids password and passwordAgain and a view
        // ivEyeToggle1. onBindDialogView casts and dereferences all three without null checks.
        this.setDialogLayoutResource(R.layout.password_preference);
        this.setTitle(R.string.change_password);
        this.setPositiveButtonText(android.R.string.ok);
        this.setNegativeButtonText(android.R.string.cancel);

        this.setDialogIcon(null);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        final android.app.AlertDialog d = (android.app.AlertDialog) this.getDialog();
        // The listener is installed after super.showDialog, so it replaces the button's default
        // handler and the dialog no longer closes on every tap; it closes only through d.dismiss()
        // on valid input. The fields it reads were set by onBindDialogView during
        // super.showDialog.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean isValidPassword = true;
                String errorMsg = "";
                String pw1 = mPasswordViewAgain.getText().toString().trim();
                String pw2 = mPasswordView.getText().toString().trim();

                // The mismatch check comes first. So "abc" against "" reports a mismatch, and the
                // blank error appears only when both trimmed values are empty, for example "  "
                // and "".
                if(!pw1.equals(pw2)) {
                    errorMsg = getContext().getString(R.string.error_mismatched_passwords);
                    isValidPassword = false;
                } else if(pw1.isEmpty()) {
                    errorMsg = getContext().getString(R.string.error_blank_password);
                    isValidPassword = false;
                }

                if(isValidPassword) {
                    // Stores the trimmed value, so leading and trailing spaces typed by the user
                    // are never persisted.
                    persistString(pw1);
                    d.dismiss();
                } else {
                    // data is not valid, tell the user that what they have entered is no good.
                    Toast t = Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            }
        });
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        TextInputLayout tilpw = (TextInputLayout)view.findViewById(R.id.password);
        TextInputLayout tilpw_again = (TextInputLayout)view.findViewById(R.id.passwordAgain);

        mPasswordView = tilpw.getEditText();
        mPasswordViewAgain = tilpw_again.getEditText();

        View ivEye = view.findViewById(R.id.ivEyeToggle1);
        ivEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // One icon drives both fields, so the two entries are shown or hidden together.
                UIUtils.togglePasswordVisibility(mPasswordView, (ImageView) v);
                UIUtils.togglePasswordVisibility(mPasswordViewAgain, (ImageView) v);
            }
        });
    }
}
