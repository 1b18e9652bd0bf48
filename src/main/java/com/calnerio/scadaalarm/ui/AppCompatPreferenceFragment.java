package com.calnerio.scadaalarm.ui;

import android.preference.PreferenceFragment;

/**
 * Base for the framework preference fragments shown inside the AppCompat activities. It is a
 * framework fragment, so its host adds it through getFragmentManager().
 */
public abstract class AppCompatPreferenceFragment extends PreferenceFragment {
}
