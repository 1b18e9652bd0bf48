/*
 * Shows one user's details in an editable form: an existing user looked up by the id argument, or
 * a blank user when that argument is missing or empty. onCreate chooses the User from saved state,
 * from a new standard-permission user or from the content store. onResume fills the form through
 * initUI and then enables or disables the fields through enableUI. getUserFromUI rebuilds a User
 * from the form, validateUser checks that User and marks fields with errors, and
 * onSaveInstanceState saves it. mPasswordChanged, set by a watcher on the password field or for a
 * new user, decides whether the password fields are read or written at all.
 */
package com.calnerio.scadaalarm.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.ContentManager;
import com.calnerio.scadaalarm.model.User;
import com.calnerio.scadaalarm.model.UserContent;
import com.calnerio.scadaalarm.util.GSONPersister;

public class UserDetailFragment extends MyFragment {
    private static final String TAG = "UserDetailFragment";

    /**
     * Keys under which the edit-mode flag, the password-changed flag and the second password entry
     * are saved across recreation.
     */
    private static final String EDIT_MODE_ENABLED = "edit_mode_enabled";
    private static final String PASSWORD_HAS_CHANGED = "password_has_changed";
    private static final String PASSWORD_AGAIN = "password_again";
    private static final String ARG_USER_ID = "arg_user_id";

    private ImageView eyeToggleView;
    private TextInputLayout firstNameView, lastNameView, usernameView, emailView, passwordView, passwordAgainView, phoneView;
    private CheckBox receiveText, receiveEmail;
    private Spinner mobileProvider;
    private Spinner permission;
    private User mUser;
    private boolean mEditModeEnabled;
    /**
     * While false, getUserFromUI leaves the password off the User and initUI leaves both password
     * fields empty, so a password the user has not touched is neither read from the form nor
     * written into it.
     */
    private boolean mPasswordChanged;
    /**
     * Confirmation entry, captured by getUserFromUI only when the password changed, so that it can
     * be saved and written back into its field.
     */
    private String mPasswordAgain;
    private String mBeforePWChanged; // used to detect password changes in editText.

    public UserDetailFragment() {
    }

    /**
     * Passing a null or empty id makes isNewUser true, so onCreate builds a blank user instead of
     * looking one up.
     */
    public static UserDetailFragment newInstance(final String userId) {
        UserDetailFragment fragment = new UserDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate and savedInstanceState = " + savedInstanceState);

        // The id also serves as the bundle key under which the User is saved and restored.
        String userId = getArguments().getString(ARG_USER_ID, "");
        // Cleared first so that only restored state or the new-user branch can turn it on.
        mPasswordChanged = false;
        // Saved state takes precedence over both other branches. A recreated screen therefore
        // keeps the form contents that onSaveInstanceState read, and does not reload the stored
        // user.
        if (savedInstanceState != null) {
            // Restore last state
            mUser = (User) GSONPersister.fromBundle(savedInstanceState, userId, new User(null));
            mEditModeEnabled = savedInstanceState.getBoolean(EDIT_MODE_ENABLED);
            mPasswordChanged = savedInstanceState.getBoolean(PASSWORD_HAS_CHANGED);
            mPasswordAgain = savedInstanceState.getString(PASSWORD_AGAIN);
        } else if (isNewUser()) {
            // A new user opens in edit mode with the password marked changed, so validateUser
            // demands a password and getUserFromUI reads it.
            mUser = new User(null);
            mUser.setPermission(User.USER_PERMISSION_STANDARD);
            mEditModeEnabled = true;
            mPasswordChanged = true;
        } else {
            // A null result is caught by the check below.
            mUser = ContentFactory.getUserContent().getObjectById(userId);
            mEditModeEnabled = false;
        }

        Log.d(TAG, "onCreate            mUser = " + mUser);
        if (mUser == null) {
            Log.e(TAG, "User = null so we need to end the SettingsActivity.");
            // The pop is queued rather than immediate, so the rest of onCreate still runs and
            // later callbacks must tolerate a null mUser.
            getFragmentManager().popBackStack();
        }

        setDefaultEmptyIconResId(R.drawable.ic_person_grey_72pt_3x);
        setDefaultEmptyText(getResources().getString(R.string.no_user_selected));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate, so mUser is already set when the titles are built from it. With no
        // user the screen is being popped and shows no titles.
        if (mUser != null) {
            updateActionBarTitles();
        }
    }

    /**
     * True when the id argument is absent, null or empty.
     */
    private boolean isNewUser() {
        String userId = getArguments().getString(ARG_USER_ID, "");
        return (userId == null || userId.isEmpty());
    }

    @Override
    public void updateActionBarTitles() {

        String title;
        String subTitle;
        // A new user has fixed placeholder titles. An existing user shows the username with the
        // first and last names joined by one space.
        if (isNewUser()) {
            title = getResources().getString(R.string.newuser);
            subTitle = getResources().getString(R.string.new_user);
        } else {
            title = mUser.getUsername();
            subTitle = mUser.getFirstName() + " " + mUser.getLastName();
        }
        setTitle(title);
        setSubTitle(subTitle);
        super.updateActionBarTitles();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_user_detail, container, false);

        firstNameView = (TextInputLayout) view.findViewById(R.id.first_name);
        lastNameView = (TextInputLayout) view.findViewById(R.id.last_name);
        phoneView = (TextInputLayout) view.findViewById(R.id.phone);
        usernameView = (TextInputLayout) view.findViewById(R.id.username);
        emailView = (TextInputLayout) view.findViewById(R.id.email);
        passwordView = (TextInputLayout) view.findViewById(R.id.password);
        passwordAgainView = (TextInputLayout) view.findViewById(R.id.passwordAgain);
        receiveEmail = (CheckBox) view.findViewById(R.id.receive_email_notif);
        receiveText = (CheckBox) view.findViewById(R.id.receive_text_notif);
        mobileProvider = (Spinner) view.findViewById(R.id.mobile_provider);
        permission = (Spinner) view.findViewById(R.id.permission);
        eyeToggleView = (ImageView) view.findViewById(R.id.ivEyeToggle1);
        // One click toggles both password fields together, so the entry and its confirmation
        // always show the same visibility.
        eyeToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ivEyeToggle1:
                        UIUtils.togglePasswordVisibility(passwordView.getEditText(), eyeToggleView);
                        UIUtils.togglePasswordVisibility(passwordAgainView.getEditText(), eyeToggleView);
                        break;
                }
            }
        });

        // Track changes to the password TextEdit so we know if we need to update it in the model.
        EditText et = passwordView.getEditText();
        if (et != null) {
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    Log.d(TAG, "beforeTextChanged");
                    // Snapshot of the text before each edit. beforeTextChanged always runs before
                    // afterTextChanged, so the comparison below has a value.
                    mBeforePWChanged = s.toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Log.d(TAG, "onTextChanged");
                }

                @Override
                public void afterTextChanged(Editable s) {
                    Log.d(TAG, "afterTextChanged");
                    // Only a real change in content sets the flag, and nothing here ever clears
                    // it. Text written by initUI also passes through this watcher, but initUI
                    // writes it only when the flag is already set.
                    if (!mBeforePWChanged.equals(s.toString())) {
                        Log.d(TAG, "password change detected");
                        mPasswordChanged = true;
                    }
                }
            });
        }
        return view;
    }

    /**
     * The checks run in order and stop at the first failure, so at most one field shows an error.
     * For example, a blank username together with a bad email reports only the username.
     */
    public boolean validateUser() {
        boolean isValid = true;
        User user = getUserFromUI();
        // Errors left from an earlier run are cleared first, so only the current failure shows.
        usernameView.setError("");
        emailView.setError("");
        passwordView.setError("");
        passwordAgainView.setError("");
        String email = user.getEmail().trim().toLowerCase();
        // Looks up the user who already has this email, so that an address held by someone else
        // can be rejected.
        User userWithEmail = UserContent.findByEmail(user.getEmail());
        if (user.getUsername().isEmpty()) {
            usernameView.setError(getResources().getString(R.string.error_blank_username));
            isValid = false;
        } else if (email.isEmpty()) {
            emailView.setError(getResources().getString(R.string.error_blank_email));
            isValid = false;
        } else if (userWithEmail != null && !userWithEmail.getObjectId().equals(user.getObjectId())) {
            emailView.setError(getResources().getString(R.string.email_already_used));
            isValid = false;
        } else if (!UserContent.isValidEmail(user.getEmail())) {
            emailView.setError(getResources().getString(R.string.not_a_valid_email));
            isValid = false;
        } else if (mPasswordChanged) {
            // Trimmed in the same way as the password in getUserFromUI, so "abc " and "abc" count
            // as equal.
            String pwAgain = passwordAgainView.getEditText().getText().toString().trim();
            if (user.getPassword().isEmpty()) {
                passwordView.setError(getResources().getString(R.string.error_blank_password));
                isValid = false;
            } else if (!user.getPassword().equals(pwAgain)) {
                passwordAgainView.setError(getResources().getString(R.string.error_mismatched_passwords));
                isValid = false;
            }
        }
        return isValid;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Until initUI has filled the form (and set the spinner adapters), mUser is what it shows.
        User user = mobileProvider.getAdapter() != null ? getUserFromUI() : mUser;
        Log.d(TAG, "onSaveInstanceState mUser = " + mUser);
        String userId = getArguments().getString(ARG_USER_ID, "");
        // Saved under the same id argument that onCreate reads back from.
        GSONPersister.toBundle(outState, userId, user);
        outState.putBoolean(EDIT_MODE_ENABLED, mEditModeEnabled);
        outState.putBoolean(PASSWORD_HAS_CHANGED, mPasswordChanged);
        outState.putString(PASSWORD_AGAIN, mPasswordAgain);
    }

    /**
     * Builds a new User with mUser's object id and leaves mUser unchanged. It calls
     * getSelectedItem on both spinners, so it needs initUI to have set their adapters, which is
     * why onSaveInstanceState checks first. As a side effect, it stores the confirmation entry in
     * mPasswordAgain.
     */
    public User getUserFromUI() {
        User user = new User(mUser.getObjectId());

        user.setFirstName(firstNameView.getEditText().getText().toString().trim());
        user.setLastName(lastNameView.getEditText().getText().toString().trim());
        user.setEmail(emailView.getEditText().getText().toString().trim());
        user.setUsername(usernameView.getEditText().getText().toString().trim());
        if (mPasswordChanged) {
            user.setPassword(passwordView.getEditText().getText().toString().trim());
            mPasswordAgain = passwordAgainView.getEditText().getText().toString().trim();
        }
        user.setPhone(phoneView.getEditText().getText().toString().trim());
        user.setMobileProvider(mobileProvider.getSelectedItem().toString());
        String perm = permission.getSelectedItem().toString();

        // The spinner shows the permission as text, while the User stores it as an integer.
        user.setPermission(UserContent.getPermissionTypeInteger(perm));

        user.setReceiveTextAlarms(receiveText.isChecked());
        user.setReceiveEmailAlarms(receiveEmail.isChecked());

        return user;
    }

    public void initUI() {
        // Does nothing until the initial content load has completed. The spinners then keep no
        // adapter, so onResume runs initUI again on the next resume.
        if (ContentManager.hasInitialLoadCompleted() && mUser != null) {

            // setChecked below takes a primitive boolean, and unboxing a null value would throw a
            // NullPointerException, so missing flags become false.
            if (mUser.getReceiveEmailAlarms() == null)
                mUser.setReceiveEmailAlarms(false);
            if (mUser.getReceiveTextAlarms() == null)
                mUser.setReceiveTextAlarms(false);

            firstNameView.getEditText().setText(mUser.getFirstName());
            lastNameView.getEditText().setText(mUser.getLastName());
            emailView.getEditText().setText(mUser.getEmail());
            usernameView.getEditText().setText(mUser.getUsername());
            phoneView.getEditText().setText(mUser.getPhone());

            // The stored password is shown only once it has been edited. Otherwise both fields
            // stay blank.
            if (mPasswordChanged) {
                passwordView.getEditText().setText(mUser.getPassword());
                passwordAgainView.getEditText().setText(mPasswordAgain);
            }

            receiveEmail.setChecked(mUser.getReceiveEmailAlarms());
            receiveText.setChecked(mUser.getReceiveTextAlarms());

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getActivity(), R.array.mobile_provider_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mobileProvider.setAdapter(adapter);

            // Defaults to the first item. Each match overrides the selection, so an unknown
            // provider stays at index 0, and with duplicate entries the last match wins.
            mobileProvider.setSelection(0);
            for (int i = 0; i < adapter.getCount(); i++) {
                String val = (String) adapter.getItem(i);
                if (val.equals(mUser.getMobileProvider())) {
                    mobileProvider.setSelection(i);
                }
            }

            ArrayAdapter<CharSequence> permAdapter = ArrayAdapter.createFromResource(
                    getActivity(), R.array.permission_array, android.R.layout.simple_spinner_item);
            permAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            permission.setAdapter(permAdapter);

            permission.setSelection(0);
            for (int i = 0; i < permission.getCount(); i++) {
                String val = (String) permAdapter.getItem(i);
                // Compares against the text form of the user's integer permission, because the
                // spinner items are strings.
                if (val.equals(UserContent.getPermissionTypeString(mUser.getPermission()))) {
                    permission.setSelection(i);
                }
            }
        }
    }

    /**
     * Records the mode for the next onResume and onSaveInstanceState, then sets every input to the
     * same state.
     */
    public void enableUI(boolean enable) {
        mEditModeEnabled = enable;
        usernameView.getEditText().setEnabled(enable);
        emailView.getEditText().setEnabled(enable);
        passwordView.getEditText().setEnabled(enable);
        passwordAgainView.getEditText().setEnabled(enable);
        firstNameView.getEditText().setEnabled(enable);
        lastNameView.getEditText().setEnabled(enable);
        phoneView.getEditText().setEnabled(enable);
        receiveEmail.setEnabled(enable);
        receiveText.setEnabled(enable);
        mobileProvider.setEnabled(enable);

        // A current user who is not an admin can never change permissions, even in edit mode.
        permission.setEnabled(enable && UserContent.isCurrentUserAdmin());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // The fields are filled before their enabled state is set, and both happen again on every
        // resume, except that a filled form in edit mode keeps the user's unsaved edits.
        if (!mEditModeEnabled || mobileProvider.getAdapter() == null) {
            initUI();
        }
        enableUI(mEditModeEnabled);
    }

}
