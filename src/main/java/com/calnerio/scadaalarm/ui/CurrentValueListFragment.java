/*
 * Shows a list of tags with their current values, narrowed by a favorites flag or a tag group id
 * passed as arguments. Once the activity exists, an adapter is installed and the inherited filter
 * is wired so each filtered result replaces the adapter's tagnames. A data-change notice either
 * reloads all tags and filters again, or only redraws rows.
 */
package com.calnerio.scadaalarm.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.filter.TagFilter;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.TagGroup;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;

import java.util.List;

public class CurrentValueListFragment extends TagListFragment {

    private final static String TAG = "CurrentValueListFrag";
    private CurrentValueListAdapter mCurrentValueListAdapter;

    /**
     * The subtitle starts as null; updateActionBarTitles fills it with the tag count once the
     * adapter exists.
     */
    public static CurrentValueListFragment newInstance(String title, boolean usesAFavoritesFilter, String tagGroupId) {

        CurrentValueListFragment fragment = new CurrentValueListFragment();

        Bundle args = new Bundle();

        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, null);
        args.putBoolean(ARG_FILTER_USE_FAVORITES, usesAFavoritesFilter);
        args.putString(ARG_FILTER_TAGGROUP_ID, tagGroupId);

        fragment.setArguments(args);
        return fragment;
    }

    public CurrentValueListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // The adapter is built before the listener below is registered, because that listener
        // writes each filter result into it.
        mCurrentValueListAdapter = new CurrentValueListAdapter(this);
        setListAdapter(mCurrentValueListAdapter);

        // This cast throws ClassCastException unless getFilter returns a TagFilter.
        TagFilter tf = (TagFilter) getFilter();
        tf.setFilteredTagsListener(new TagFilter.FilteredTagsListener() {
            @Override
            public void onFilteredTags(List<Tagname> tagnames) {
                mCurrentValueListAdapter.setTagnames(tagnames);
            }
        });
        updateActionBarTitles();
    }

    @Override
    public void onDataChanged(String whatChanged) {
        Log.d(TAG, "onDataChanged:" + whatChanged);

        super.onDataChanged(whatChanged);

        // Changes to tags, groups or everything need a fresh copy of all tagnames before filtering
        // again; any other notice keeps the list and only redraws it.
        if (whatChanged.equals(GcmBroadcastReceiver.UPDATE_TAGNAMES) ||
                whatChanged.equals(GcmBroadcastReceiver.UPDATE_TAGGROUPS) ||
                whatChanged.equals(GcmBroadcastReceiver.UPDATE_ALL)) {
            mTags = ContentFactory.getTagnameContent().toList();
            applyFilter();
        } else {
            // assume it was a change to values, notify data set changed
            mCurrentValueListAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void updateActionBarTitles() {

        Activity activity = getActivity();
        // This is skipped while detached or before onActivityCreated has built the adapter, but
        // the superclass call below still runs.
        if (activity != null && mCurrentValueListAdapter != null) {

            int nTagsInList = mCurrentValueListAdapter.getCount();
            // The count is joined directly to the string resource, with no space added in between.
            String msg = nTagsInList + getString(R.string.tags);
            setSubTitle(msg);

            TagGroup tg = getTagGroup();
            if (tg != null) {
                setTitle(tg.getGroupName());
            }
        }

        super.updateActionBarTitles();
    }

}
