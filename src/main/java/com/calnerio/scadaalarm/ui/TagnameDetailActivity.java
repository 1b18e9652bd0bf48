/*
 * Shows the detail screen of one tagname. The id comes from the launching intent and goes to
 * TagnameDetailFragment in the activity_detail container. The app_bar toolbar serves as the action
 * bar, and its Up arrow closes the screen.
 */
package com.calnerio.scadaalarm.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.calnerio.scadaalarm.R;

/**
 * A simple Activity which holds onto the detail fragment for a given tagname Id.
 */
public class TagnameDetailActivity extends MyActivityBase {

    /**
     * Key of the intent extra that holds the tagname id; the launcher must put the id under
     * exactly this literal.
     */
    public static final String ARG_TAGNAME_ID = "arg_tagname_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // This must come after setSupportActionBar, because getSupportActionBar is backed by that
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment retains its instance, so it is added only on first creation.
        if (savedInstanceState == null) {
            // A missing extra gives a null id, which is passed to the fragment unchanged.
            String tagnameId = getIntent().getStringExtra(ARG_TAGNAME_ID);
            TagnameDetailFragment frag = TagnameDetailFragment.newInstance(tagnameId);
            getSupportFragmentManager().beginTransaction().add(R.id.detail_container, frag, "TagnameDetailFragment").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up finishes this activity instead of starting a parent, so the screen below it in
            // the back stack shows again.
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
