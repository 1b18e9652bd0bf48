/*
 * Tag picker built on TagListFragment. newInstance packs titles, a button label, candidate tag IDs
 * and a result code into arguments, and onCreate turns those IDs into mTags. onActivityCreated
 * installs a list adapter fed by the filter, plus its own selection action bar. Pressing the OK
 * action passes the selected IDs and the result code to the host activity, which onAttach requires
 * to implement OnTagSelectionListener.
 */
package com.calnerio.scadaalarm.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.filter.TagFilter;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.Tagname;

import java.util.ArrayList;
import java.util.List;

public class TagSelectionFragment extends TagListFragment {

    public static final String ARG_RESULT_CODE = "result_code";
    public static final String ARG_OK_BUTTON_TITLE = "ok_button_title";

    public static final String ARG_TAG_IDS = "tag_ids";

    // Log tag
    private static final String TAG = "TagSelectionFragment";

    private OnTagSelectionListener mSelectionListener;

    private CurrentValueListAdapter mCurrentValueListAdapter;

    private String mOkButtonTitle;
    private String mResultCode;

    /**
     * Implemented by the host activity; resultCode is the value given to newInstance.
     */
    public interface OnTagSelectionListener {
        public void onTagSelectionDone(String resultCode, ArrayList<String> tagIds);
    }

    public static TagSelectionFragment newInstance(
            String title, String subTitle,
            String okBtnTitle,
            ArrayList<String> tagIds, String resultCode){
        TagSelectionFragment fragment = new TagSelectionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subTitle);
        args.putString(ARG_OK_BUTTON_TITLE, okBtnTitle);
        args.putString(ARG_RESULT_CODE, resultCode);
        args.putStringArrayList(ARG_TAG_IDS, tagIds);
        fragment.setArguments(args);
        return fragment;
    }

    public TagSelectionFragment() {
        // Required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent call comes first so the filter exists. newInstance sets no tag-group or
        // favorites argument, so the parent adds neither restriction.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null){
            ArrayList<String> listIds = args.getStringArrayList(ARG_TAG_IDS);
            // The candidate list is fixed here from the argument IDs, and applyFilter narrows it
            // later.
            mTags = ContentFactory.getTagnameContent().fromObjectIds(listIds);
            mOkButtonTitle = args.getString(ARG_OK_BUTTON_TITLE);
            mResultCode = args.getString(ARG_RESULT_CODE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        Log.d(TAG, "onActivityCreated");
        // The parent installs a selection listener first, and the one set below replaces it.
        super.onActivityCreated(savedInstanceState);
        mCurrentValueListAdapter =
                new CurrentValueListAdapter(this);
        // The adapter must exist before applyFilter, which does nothing without one.
        setListAdapter(mCurrentValueListAdapter);
        TagFilter tf = ((TagFilter) getFilter());
        // Each filter pass hands its result list to the adapter.
        tf.setFilteredTagsListener(new TagFilter.FilteredTagsListener() {
            @Override
            public void onFilteredTags(List<Tagname> filteredTags) {
                mCurrentValueListAdapter.setTagnames(filteredTags);
            }
        });
        applyFilter();
        updateActionBarTitles();

        // Start the Contextual Action Bar
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.context_tag_select, menu);
                // The OK item takes the label passed to newInstance.
                menu.findItem(R.id.menu_id_ok).setTitle(mOkButtonTitle);
                mActionMode = mode;
                mActionMode.setTitle(getCABSelectionTitle());
                return true;
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                return false;
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.menu_id_ok:
                        // onOk reads the selected IDs before finish() clears them.
                        onOk();
                        mode.finish(); // Action picked, so close the CAB
                        break;
                    case R.id.menu_id_select_all:
                        ListView lv = getListView();
                        int count = lv.getCount();
                        for(int i=0; i < count; i++){
                            lv.setItemChecked(i,true);
                        }
                        break;
                    default:
                        result = false;
                        break;
                }
                return result;
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                clearSelection();
                mActionMode = null;
            }
            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
                // Reads the tag from the adapter by position and records its ID.
                Tagname tag = (Tagname) mCurrentValueListAdapter.getItem(position);
                setSelected(tag.getObjectId(), checked);
                mode.setTitle(getCABSelectionTitle());
            }

        });
    }

    /**
     * Needs an attached host, because mSelectionListener is null before onAttach and after
     * onDetach.
     */
    protected void onOk() {
        ArrayList<String> tagIds = getSelectedIds();
        mSelectionListener.onTagSelectionDone(mResultCode, tagIds);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes the items the parent inflated, so only this picker's actions show.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.tag_select_frag_actions, menu);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        // A host that does not implement the listener fails here, on attach, rather than when OK
        // is pressed.
        if (context instanceof OnTagSelectionListener) {
            mSelectionListener = (OnTagSelectionListener) context;
        } else {
            throw new IllegalStateException(
                    "Activity must implement fragment's OnTagSelectionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        // Dropped so the fragment holds no reference to a detached activity.
        mSelectionListener = null;
    }

}
