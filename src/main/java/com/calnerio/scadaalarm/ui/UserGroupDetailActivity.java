/*
 * Shows one user group in UserGroupTabFragment, using the id from the launching intent. The
 * fragment fills the activity_detail container and sets the action bar's title itself; the toolbar
 * supplies the action bar and an Up arrow that closes the screen.
 */
package com.calnerio.scadaalarm.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.calnerio.scadaalarm.R;

/**
 * A simple Activity which holds onto the user group tab fragment for a given user group Id.
 */
public class UserGroupDetailActivity extends MyActivityBase {

    /**
     * Uppercase, the same literal MyActivityBase puts into the intent.
     */
    public static final String ARG_USER_GROUP_ID = "ARG_USER_GROUP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the tab fragment, so it is added only on
        // first creation; adding it again would put a second copy in detail_container.
        if (savedInstanceState == null) {
            // The id is read only here and kept in the fragment's arguments, so it survives
            // recreation without a field in this activity.
            String userGroupId = getIntent().getStringExtra(ARG_USER_GROUP_ID);
            UserGroupTabFragment frag = UserGroupTabFragment.newInstance(userGroupId);
            getSupportFragmentManager().beginTransaction().add(R.id.detail_container, frag, "UserGroupTabFragment").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up just finishes, returning to the screen below in the back stack.
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
