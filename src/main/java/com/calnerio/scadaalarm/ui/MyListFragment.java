package com.calnerio.scadaalarm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.io.EnumUtil;
import com.calnerio.scadaalarm.model.Content;
import com.calnerio.scadaalarm.model.ContentManager;
import com.calnerio.scadaalarm.model.GlobalSettings;
import com.calnerio.scadaalarm.model.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base list fragment. The host activity must implement Callbacks. It provides swipe-to-refresh, a
 * set of selected ids, and one activated id that is kept in shared preferences under the
 * fragment's title.
 */
public abstract class MyListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener
{


    /**
     * These keys differ from MyFragment's "title" and "subtitle". Arguments built for one class
     * are not read by the other.
     */
    public static final String ARG_TITLE = "arg_action_bar_title";
    public static final String ARG_SUBTITLE = "arg_action_bar_subtitle";
    public static final String ARG_ENABLE_ACTION_BAR_TITLES = "arg_enable_action_bar_titles";


    private static final String TAG = "MyListFragment";
    private static final String SELECTED_IDS = "selected_ids";
    private static final String STATE_ACTIVATED_OBJECT_ID = "state_activated_object_id";

    private DatabaseUpdateReceiver mDatabaseUpdateRcvr;
    private ListView mListView;
    private EmptyFragment mEmptyListFrag;
    private GeneralSwipeRefreshLayout mSwipeLayout;
    private TextView mTvFilterHeader;

    private boolean mTwoPaneMode;
    private String mActivatedId;
    private Map<String,Boolean> mSelectedIds;
    private String mTitle;
    private String mSubTitle;

    private boolean mEnableActionBarTitles;

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    protected Callbacks mCallbacks = sDummyCallbacks;

    public MyListFragment() {
        super();
        mActivatedId = "";
        // "" means no item is activated. Selection is kept only as map keys, and the value is
        // always true.
        mSelectedIds = Collections.synchronizedMap( new HashMap<String,Boolean>());
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows client activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(Object item);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(Object obj) {
        }
    };


    /**
     * On attach we connect the Activity to this fragment's callbacks.
     *
     * @param activity
     */
    @Override
    public void onAttach(android.content.Context activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");

        // Attaching to a host that does not implement Callbacks fails immediately rather than on
        // the first click.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTwoPaneMode = GlobalSettings.getInstance().isTwoPane();

        Bundle b = getArguments();
        if (b != null) {
            mTitle = b.getString(ARG_TITLE);
            mSubTitle = b.getString(ARG_SUBTITLE);
            // This defaults to true only when arguments exist. With no arguments at all, the field
            // stays false and action bar titles are never set.
            mEnableActionBarTitles = b.getBoolean(ARG_ENABLE_ACTION_BAR_TITLES, true);
        }
        // Only the selected ids are restored here. The activated id is restored in onViewCreated
        // and then replaced in onResume.
        if (savedInstanceState != null) {
            ArrayList<String> selectedIds =  savedInstanceState.getStringArrayList(SELECTED_IDS);
            if(selectedIds != null) {
                for (String id : selectedIds) {
                    setSelected(id, true);
                }

            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_list, container, false);
        mSwipeLayout = (GeneralSwipeRefreshLayout) v.findViewById(R.id.layout_swipe_refresh);
        mTvFilterHeader = (TextView) v.findViewById(R.id.tv_header);

        // Hide the filter header by default
        setHeaderDesc("");

        final FragmentManager fm = getChildFragmentManager();
        // The empty fragment is declared in the layout and found through the child manager.
        // setEmptyListIcon, setEmptyText and showProgressBar need it, so they only work after
        // onCreateView.
        mEmptyListFrag = (EmptyFragment) fm.findFragmentById(R.id.empty_fragment);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Remove the empty fragment along with the view. It is found again
        // when onCreateView is called.
        if (mEmptyListFrag != null) {
            final FragmentManager fm = getChildFragmentManager();
            // commitAllowingStateLoss avoids the IllegalStateException that a plain commit throws
            // after state has been saved. Nothing is lost, because the layout recreates the
            // fragment.
            fm.beginTransaction().remove(mEmptyListFrag).commitAllowingStateLoss();
        }

    }


    public void onDataChanged(String status) {
        // Empty Implementation designed to be overridden by child classes
    }


    public void onLoadFinished(String status) {
        // Empty Implementation designed to be overridden by child classes
    }


    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        navigateToPos(position);
    }

    public void navigateToPos(int position) {
        // Clamps position to the visible rows. For example, with rows 10 to 20 visible, 25 becomes
        // 20 and 4 becomes 10. The item there must be a Model, or the cast below throws.
        if (position > getListView().getLastVisiblePosition()) {
            position = getListView().getLastVisiblePosition();
        } else if (position < getListView().getFirstVisiblePosition()) {
            position = getListView().getFirstVisiblePosition();
        }

        Object itemSelected = getListView().getItemAtPosition(position);

        // Find id and set it as activated
        setActivatedId(((Model) itemSelected).getObjectId());

        // Redraw the list to show the selection
        getListView().invalidateViews();

        // Trigger changes to the other fragments...
        mCallbacks.onItemSelected(itemSelected);

    }


    public void clearListSelection() {
        // "" is the "nothing activated" value, the same as the initial one.
        setActivatedId("");
        getListView().invalidateViews();
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Attempt to put the activated ID in shared preferences before
        // pausing so we can restore if view is destroyed/recreated
        getActivity().unregisterReceiver(mDatabaseUpdateRcvr);
        // The activated id is stored with the title as the key. Without a title it is not saved,
        // and lists sharing a title share one stored id.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        if (getTitle() != null) {
            prefs.edit().putString(getTitle(), mActivatedId).apply();
        }
    }

    @Override
    public void onRefresh() {
        final Intent intent = new Intent();
        intent.setAction(DatabaseUpdateReceiver.LOAD_ALL_CMD_RCVR);
        // The whole-refresh command is broadcast with WhereUpdatedAt.ALL attached. The spinner
        // started below is never stopped here, so subclasses must call
        // setRefreshActionButtonState(false).
        EnumUtil.serialize(Content.WhereUpdatedAt.ALL).to(intent);
        getActivity().sendBroadcast(intent);
        setRefreshActionButtonState(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Attempt to load the activated ID from shared preferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        // onResume runs after onViewCreated, so a stored value replaces any id restored from
        // saved state. With nothing stored, the id restored from saved state stays.
        mActivatedId = prefs.getString(getTitle(), mActivatedId);

        // Register Broadcast Receivers
        // BR1: When the system reports that data has changed
        // BR2: When table loads finish
        final IntentFilter iF = new IntentFilter(DatabaseUpdateReceiver.ACTION_ON_DATA_CHANGED);
        iF.addAction(DatabaseUpdateReceiver.ACTION_LOAD_FINISHED);
        mDatabaseUpdateRcvr = new DatabaseUpdateReceiver();
        getActivity().registerReceiver(mDatabaseUpdateRcvr, iF);


        // If we're starting up for the first time, and there is data in the database, then
        // act like we've received a data change broadcast.
        if (ContentManager.hasInitialLoadCompleted()) {
            onDataChanged(DatabaseUpdateReceiver.LOAD_ALL_CMD_RCVR);
        }

         // Trigger the download of data
        final Intent intent = new Intent();
        intent.setAction(DatabaseUpdateReceiver.ACTION_LOAD_FROM_DB_IF_NEEDED);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Updates the information displayed on the filter header of the screen. If input param is an
     * empty string, it hides the header, else it updates the information.
     *
     * @param strFilterDesc as the text to be displayed
     */
    public void setHeaderDesc(String strFilterDesc) {
        // strFilterDesc must not be null; pass "" to hide the header. The view must already be
        // created.
        if (!strFilterDesc.isEmpty()) {
            mTvFilterHeader.setVisibility(View.VISIBLE);
            mTvFilterHeader.setText(strFilterDesc);

        } else {
            mTvFilterHeader.setVisibility(View.GONE);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
        outState.putStringArrayList(SELECTED_IDS, getSelectedIds());
        // An empty id is not saved, which is why onViewCreated checks containsKey first.
        if (!mActivatedId.isEmpty()) {
            outState.putString(STATE_ACTIVATED_OBJECT_ID, mActivatedId);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously activated id
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_OBJECT_ID)) {
            setActivatedId(savedInstanceState.getString(STATE_ACTIVATED_OBJECT_ID));
        }
        mListView = getListView();

        // Set the listeners for a swipe refresh layout
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canChildScrollUp() {
                boolean bCanScrollUp = false;
                // An empty list never counts as scrollable, so pull-to-refresh still works. If the
                // first row is not yet laid out (null child), the list counts as scrollable, which
                // blocks a refresh.
                if (mListView.getCount() == 0) {
                    bCanScrollUp = false;
                } else if (mListView.getFirstVisiblePosition() > 0
                        || (mListView.getChildAt(0) == null)
                        || (mListView.getChildAt(0).getTop() < 0)) {
                    bCanScrollUp = true;
                }
                return bCanScrollUp;
            }
        });
    }


    private void setActivatedId(String id) {
        mActivatedId = id;
    }

    public String getLastActivatedId() {
        return mActivatedId;
    }

    public void setEmptyListIcon(int resId) {
        mEmptyListFrag.setEmptyListIcon(resId);
    }

    public void setEmptyText(CharSequence text) {
        mEmptyListFrag.setEmptyText(text);
    }

    /**
     * Overrides ListFragment.setListShown with a plain visibility toggle and no animation. It does
     * nothing without a view.
     */
    public void setListShown(boolean shown) {
        if (getView() != null) {
            if (shown) {
                getListView().setVisibility(View.VISIBLE);
            } else {
                getListView().setVisibility(View.GONE);
            }
        }
    }

    protected void setRefreshActionButtonState(boolean refreshing) {
        mSwipeLayout.setRefreshing(refreshing);
    }

    protected void showProgressBar(boolean bShow) {
        if (getView() != null) {
            // The list stays visible, and the progress and empty states are shown by the empty
            // fragment. When bShow is false, a list adapter must already be set.
            setListShown(true); // showList
            if (!bShow) {
                mEmptyListFrag.hideProgressBar();
                if (getListAdapter().getCount() == 0) {
                    mEmptyListFrag.showEmptyList();
                } else {
                    mEmptyListFrag.hideAll();
                }
            } else {
                mEmptyListFrag.showProgressBar();
                mEmptyListFrag.hideEmptyList();
            }
        }
    }

    /**
     * Passing false removes the id, so only present keys count as selected.
     */
    public void setSelected(String id, boolean selected) {
        if(selected) {
            mSelectedIds.put(id, true);
        } else {
            mSelectedIds.remove(id);
        }
    }

    public ArrayList<String> getSelectedIds() {
        // return a copy of the IDs
        synchronized (mSelectedIds) {
            ArrayList<String> ids = new ArrayList<String>(mSelectedIds.keySet());
            return ids;
        }
    }

    public boolean isSelected(String id){
        return mSelectedIds.containsKey(id);
    }

    public void clearSelection() {
        mSelectedIds.clear();
    }

    public boolean isOneOrMoreSelected() {
        return !mSelectedIds.isEmpty();
    }

    public String getCABSelectionTitle() {
        final Resources res = getResources();
        final ListView lv = getListView();
        // Builds a string like "3 of 12" from the ListView's checked count, not from mSelectedIds.
        final String title = lv.getCheckedItemCount()
                + " " + res.getString(R.string.of)
                + " " + lv.getCount();

        return title;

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

    public boolean isTwoPaneMode() {
        return mTwoPaneMode;
    }


    public void updateActionBarTitles() {
        // Titles are applied only when ARG_ENABLE_ACTION_BAR_TITLES allowed it.
        if ((getActivity() != null) && mEnableActionBarTitles) {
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
     * Same action strings as MyFragment's receiver. It forwards to this fragment's hooks.
     */
    private class DatabaseUpdateReceiver extends BroadcastReceiver {
        private static final String TAG = "DatabaseUpdateReceiver";
        public static final String ACTION_ON_DATA_CHANGED = "com.calnerio.scadaalarm.service.ACTION_ON_DATA_CHANGED";
        public static final String EXTRA_UPDATE_ACTION = "extra_update_action";

        public static final String LOAD_ALL_CMD_RCVR = "com.calnerio.scadaalarm.rcvr.UPDATE_ALL";
        public static final String ACTION_LOAD_FROM_DB_IF_NEEDED = "com.calnerio.scadaalarm.rcvr.LOAD_FROM_DB_IF_NEEDED";
        public static final String ACTION_LOAD_FINISHED = "com.calnerio.scadaalarm.service.ACTION_LOAD_FINISHED";


        @Override
        public void onReceive(Context context, Intent intent) {

            String whatUpdated = intent.getStringExtra(EXTRA_UPDATE_ACTION);
            if (intent.getAction().equals(ACTION_ON_DATA_CHANGED)) {
                Log.d(TAG, "onReceive ACTION_ON_DATA_CHANGED");
                MyListFragment.this.onDataChanged(whatUpdated);
            } else if (intent.getAction().equals(ACTION_LOAD_FINISHED)) {
                Log.d(TAG, "onReceive ACTION_LOAD_FINISHED");
                MyListFragment.this.onLoadFinished(whatUpdated);
            }
        }
    }


}
