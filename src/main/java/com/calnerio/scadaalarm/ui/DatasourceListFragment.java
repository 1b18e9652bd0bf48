/*
 * Lists datasources in a single-choice list, with a progress bar shown until the first datasource
 * data arrives. A change notice for datasources or for everything pulls a fresh sorted list into
 * the adapter. Any other notice only redraws rows, and that redraw picks up server status through
 * the adapter's lookups. When loading finishes, the progress bar and refresh state are cleared and
 * the subtitle count is updated.
 */
package com.calnerio.scadaalarm.ui;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.Datasource;
import com.calnerio.scadaalarm.model.DatasourceContent;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;

import java.util.List;

public class DatasourceListFragment extends MyListFragment {

    private static final String TAG = "DatasourceListFragment";
    private DatasourceListAdapter mDatasourceListAdapter;
    /**
     * This stays null until the first matching data change, which is how onActivityCreated decides
     * whether to show the progress bar.
     */
    private List<Datasource> mDatasources;

    public DatasourceListFragment() {
        super();
    }

    public static DatasourceListFragment newInstance(String title) {

        DatasourceListFragment fragment = new DatasourceListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, null);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setHasOptionsMenu(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // The adapter is reused if it already exists, so its list survives a second
        // onActivityCreated on the same instance.
        if (mDatasourceListAdapter == null) {
            mDatasourceListAdapter = new DatasourceListAdapter(this);
        }
        setListAdapter(mDatasourceListAdapter);
        if (mDatasources == null) {
            showProgressBar(true);
        } else {
            showProgressBar(false);
        }
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void updateActionBarTitles() {

        int count = mDatasourceListAdapter.getCount();

        // A count of 1 picks the singular resource, as in 1 datasource; counts of 0 or 3 give 0
        // datasources or 3 datasources.
        String subTitle = count + " " + getString(R.string.datasources).toLowerCase();
        if (count == 1) {
            // singular form
            subTitle = count + " " + getString(R.string.datasource).toLowerCase();
        }
        setSubTitle(subTitle);

        super.updateActionBarTitles();
    }

    @Override
    public void onDataChanged(String whatChanged) {
        Log.d(TAG, "onDataChanged:" + whatChanged);

        super.onDataChanged(whatChanged);

        if (whatChanged.equals(GcmBroadcastReceiver.UPDATE_DATASOURCES) ||
                whatChanged.equals(GcmBroadcastReceiver.UPDATE_ALL)) {
            mDatasources = DatasourceContent.toSortedList();
            mDatasourceListAdapter.setDatasources(mDatasources);
        } else {
            mDatasourceListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadFinished(String whatFinished) {
        Log.d(TAG, "onLoadFinished:" + whatFinished);
        // Finished loads of other kinds of data leave the progress bar, the refresh button and the
        // subtitle as they are.
        if (whatFinished.equals(GcmBroadcastReceiver.UPDATE_DATASOURCES) ||
                whatFinished.equals(GcmBroadcastReceiver.UPDATE_ALL)) {
            showProgressBar(false);
            setRefreshActionButtonState(false);
            updateActionBarTitles(); // update list count
        }
    }

    public int getCount() {
        // This returns 0 before the adapter exists, so callers can ask at any point in the
        // lifecycle.
        return (mDatasourceListAdapter != null ? mDatasourceListAdapter.getCount() : 0);
    }
}
