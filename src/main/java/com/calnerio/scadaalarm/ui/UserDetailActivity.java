package com.calnerio.scadaalarm.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.calnerio.scadaalarm.R;

/**
 * A simple Activity which holds onto the user tab fragment for a given user Id.
 */
public class UserDetailActivity extends MyActivityBase {

    public static final String ARG_USER_ID = "arg_user_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the existing fragment, so adding only on
        // first creation avoids a duplicate.
        if (savedInstanceState == null) {
            // Requires extras on the launch intent. The user Id is null if the key is absent.
            String userId = getIntent().getExtras().getString(ARG_USER_ID);
            UserTabFragment frag = UserTabFragment.newInstance(userId);
            getSupportFragmentManager().beginTransaction().add(R.id.detail_container, frag, "UserTabFragment").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up just finishes, returning to whatever activity is below in the back stack.
                finish();
                result = true;
                break;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
