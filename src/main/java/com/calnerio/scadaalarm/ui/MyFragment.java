package com.calnerio.scadaalarm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.ContentManager;
import com.calnerio.scadaalarm.model.GlobalSettings;

/**
 * Base fragment that reacts to database broadcasts while resumed. Subclasses override
 * onDataChanged and onLoadFinished.
 */
public class MyFragment extends Fragment {
    private static final String TAG = "MyFragment";

    protected static final String ARG_TITLE = "title";
    protected static final String ARG_SUBTITLE = "subtitle";

    private static final String DEFAULT_EMPTY_TEXT = "default_empty_text";
    private static final String DEFAULT_EMPTY_ICON_RES_ID = "default_empty_icon_res_id";


    private DatabaseUpdateReceiver mDatabaseUpdateRcvr;
    private String mDefaultEmptyText;
    private int mDefaultEmptyIconResId;
    private boolean mTwoPaneMode;
    private String mTitle;
    private String mSubTitle;



    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Two-pane mode is captured once at creation, not re-read later.
        mTwoPaneMode = GlobalSettings.getInstance().isTwoPane();

        Bundle b = getArguments();
        if(b != null) {
            mTitle = b.getString(ARG_TITLE);
            mSubTitle = b.getString(ARG_SUBTITLE);
        }

        // The default empty text and icon come only from saved state, never from arguments. On a
        // fresh start they stay null and 0 until the setters are called. Bundle.getString with a
        // default returns "" here when the key is missing or the stored value is null.
        if(savedInstanceState != null) {
            mDefaultEmptyText = savedInstanceState.getString(DEFAULT_EMPTY_TEXT, "");
            mDefaultEmptyIconResId = savedInstanceState.getInt(DEFAULT_EMPTY_ICON_RES_ID, 0);
        }

    }

    /**
     * status is the broadcast's EXTRA_UPDATE_ACTION value, which may be null if the sender omitted
     * it. When onResume triggers this call itself, status is LOAD_ALL_CMD_RCVR.
     */
    public void onDataChanged(String status){
        // Empty Implementation designed to be overridden by child classes
    }


    public void onLoadFinished(String status){
        // Empty Implementation designed to be overridden by child classes
    }


    /**
     * When the fragment resumes, start listening for broadcasts
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Register Broadcast Receivers
        // BR1: When the system reports that data has changed
        // BR2: When table loads finish

        final IntentFilter iF = new IntentFilter(DatabaseUpdateReceiver.ACTION_ON_DATA_CHANGED);
        // One receiver covers both actions. A new one is registered on every resume and the same
        // instance is unregistered in onPause, so the two calls must stay paired.
        iF.addAction(DatabaseUpdateReceiver.ACTION_LOAD_FINISHED);
        mDatabaseUpdateRcvr = new DatabaseUpdateReceiver();
        getActivity().registerReceiver(mDatabaseUpdateRcvr, iF);


        // If we're starting up for the first time, and there is data in the database, then
        // act like we've received a data change broadcast.
        if (ContentManager.hasInitialLoadCompleted()) {
            // Existing data is shown before the load request below, so the screen is not left
            // empty while the request is handled.
            onDataChanged(DatabaseUpdateReceiver.LOAD_ALL_CMD_RCVR);
        }
        // Trigger the download of data
        final Intent intent = new Intent();
        intent.setAction(DatabaseUpdateReceiver.ACTION_LOAD_FROM_DB_IF_NEEDED);
        getActivity().sendBroadcast(intent);

    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Unregister Broadcast Receivers
        getActivity().unregisterReceiver(mDatabaseUpdateRcvr);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so showEmpty() keeps its defaults across recreation.
        outState.putString(DEFAULT_EMPTY_TEXT, mDefaultEmptyText );
        outState.putInt(DEFAULT_EMPTY_ICON_RES_ID, mDefaultEmptyIconResId);
    }

    public boolean isTwoPaneMode() {
        return mTwoPaneMode;
    }

    public void showEmpty(String emptyText, int emptyIconResId){
        final EmptyFragment frag = EmptyFragment.newInstance(emptyText, emptyIconResId);
        View detailView = getView();
        // No-op before the view exists or after it is destroyed. R.id.detail_container must belong
        // to the manager this fragment was added to, not to its child manager.
        if (null != detailView) {
            // Replace the detail view with the empty fragment.
            getFragmentManager().beginTransaction()
                    .replace(R.id.detail_container, frag)
                    .commit();
        }
    }

    public void showEmpty() {
        showEmpty(mDefaultEmptyText, mDefaultEmptyIconResId);
    }

    public void setDefaultEmptyText(String defaultEmptyText) {
        mDefaultEmptyText = defaultEmptyText;
    }

    public void setDefaultEmptyIconResId(int defaultEmptyIconResId) {
        mDefaultEmptyIconResId = defaultEmptyIconResId;
    }

    /**
     * Sets the main Title for this fragment. This is used to set the ActionBar title
     * when updateActionBarTitles() is called.
     *
     * @param title the title to set
     */
    public void setTitle(String title) {
        mTitle = title;
    }


    /**
     * Gets the current main title
     * @return title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets the subTitle for this fragment. This is used to set the ActionBar subtitle
     * when updateActionBarTitles() is called.
     *
     * @param subTitle the title to set
     */
    public void setSubTitle(String subTitle) {
        this.mSubTitle = subTitle;
    }

    /**
     * Gets the current sub title
     * @return subtitle
     */
    public String getSubTitle() {
        return mSubTitle;
    }


    /**
     * A null title or subtitle leaves the action bar's current text in place. The host must be an
     * AppCompatActivity, or the cast throws.
     */
    public void updateActionBarTitles() {
        if (getActivity() != null) {
            final ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                if (getTitle() != null) {
                    ab.setTitle(getTitle());
                }
                if (getSubTitle() != null) {
                    ab.setSubtitle(getSubTitle());
                }
            }
        }
    }



    /**
     * Inner, not static, so onReceive calls this fragment's hooks. Its action strings equal those
     * in MyListFragment's receiver because both listen to the same broadcasts.
     */
    class DatabaseUpdateReceiver extends BroadcastReceiver {
        private static final String TAG = "DatabaseUpdateReceiver";
        public static final String ACTION_ON_DATA_CHANGED = "com.calnerio.scadaalarm.service.ACTION_ON_DATA_CHANGED";
        public static final String EXTRA_UPDATE_ACTION = "extra_update_action";

        public static final String LOAD_ALL_CMD_RCVR = "com.calnerio.scadaalarm.rcvr.UPDATE_ALL";
        public static final String ACTION_LOAD_FROM_DB_IF_NEEDED = "com.calnerio.scadaalarm.rcvr.LOAD_FROM_DB_IF_NEEDED";
        public static final String ACTION_LOAD_FINISHED = "com.calnerio.scadaalarm.service.ACTION_LOAD_FINISHED";


        @Override
        public void onReceive(Context context, Intent intent) {

            String whatUpdated = intent.getStringExtra(EXTRA_UPDATE_ACTION);
            // Only the two actions in the registration filter are delivered here.
            if (intent.getAction().equals(ACTION_ON_DATA_CHANGED)) {
                Log.d(TAG, "onReceive ACTION_ON_DATA_CHANGED");
                onDataChanged(whatUpdated);
            } else if(intent.getAction().equals(ACTION_LOAD_FINISHED)) {
                Log.d(TAG, "onReceive ACTION_LOAD_FINISHED");
                onLoadFinished(whatUpdated);
            }
        }
    }

}
