/*
 * Base list screen for tag names. It owns a TagFilter that subclasses feed through mTags, and it
 * runs a multi-select action bar, a filter dialog, favorites and tag-group commands. onCreate
 * builds or restores the filter and reads an optional tag group and a favorites flag, and
 * onActivityCreated wires the selection action bar. applyFilter runs the filter, and when it
 * finishes, onLoadFinished refreshes titles, progress and the header text. Selected tag IDs go to
 * CommandService as acknowledge or add-to-group commands, the filter survives recreation through
 * onSaveInstanceState and TagFilter.fromBundle, and onPause dismisses any open dialogs.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.Toast;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.filter.TagFilter;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.TagGroup;
import com.calnerio.scadaalarm.model.TagGroupContent;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.TagnameContent;
import com.calnerio.scadaalarm.model.UserContent;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;
import com.calnerio.scadaalarm.service.CommandService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TagListFragment extends MyListFragment
        implements Filterable, CurrentValueListAdapter.CurrentValueCallbacks{

    private static final String TAG = "TagListFragment";
    protected static final String ARG_FILTER_TAGGROUP_ID = "filter_tag_group_id";
    protected static final String ARG_FILTER_USE_FAVORITES = "arg_filter_use_favorites";
    protected ActionMode mActionMode;
    protected List<Tagname> mTags;
    private TagFilter mTagFilter;
    private TagGroup mTagGroup;    
    private TagFilterDialogFragment mTagFilterDialogFragment;
    private static final String DIALOG_TAG_FILTER = "dialog_tag_filter";
    /**
     * onCreate replaces this with the set loaded from shared preferences, and setFavorite writes
     * every change back there.
     */
    private Set<String> mFavoriteIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Set from ARG_FILTER_USE_FAVORITES; when true, applyFilter limits the filter to mFavoriteIds,
     * and removing a favorite refilters at once.
     */
    private boolean mFilterByFavorites;
    /**
     * Kept so onPause can dismiss an open dialog; each dialog's dismiss listener nulls its own
     * field.
     */
    private AlertDialog mSetpointAlertDialog;
    private AlertDialog mAddTagsToGroupAlertDialog;
    /**
     * Orders tags ascending by name. For "A1" and "B1", "B1".compareTo("A1") is positive, and
     * negating it gives a negative, so "A1" sorts first.
     */
    private static final Comparator<Tagname> SORT_COMPARATOR = new Comparator<Tagname>() {
        @Override
        public int compare(Tagname tag1, Tagname tag2) {
            return -tag2.getTagName().compareTo(tag1.getTagName());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Should be instantiated before its use in the filter dialog.
        if (savedInstanceState != null) {
            // A saved state carries the filter written by onSaveInstanceState, so the user's
            // criteria survive recreation.
            mTagFilter = TagFilter.fromBundle(savedInstanceState);
        } else {
            mTagFilter = new TagFilter();
        }
        mTagFilter.setSortComparator(SORT_COMPARATOR);

        setHasOptionsMenu(true);
        Bundle args = getArguments();
        // Without arguments, no tag group is added to the filter and favorites filtering stays
        // off.
        if (args != null){
            String tgid = args.getString(ARG_FILTER_TAGGROUP_ID);
            mTagGroup = ContentFactory.getTagGroupContent().getObjectById(tgid);
            mTagFilter.addTagGroup(mTagGroup);
            mFilterByFavorites = args.getBoolean(ARG_FILTER_USE_FAVORITES, false);
        }
        mFavoriteIds = TagnameContent.getFavoritesFromSharedPrefs();
    }

    @Override
    public Filter getFilter() {
        return mTagFilter;
    }

    public TagGroup getTagGroup() {
        return mTagGroup;
    }

    /**
     * Runs only once both mTags and a list adapter exist; otherwise it does nothing and a later
     * call must run it. Favorites are pushed only when mFilterByFavorites is set. The empty
     * constraint means the results depend only on the state configured on the TagFilter. Android's
     * Filter computes results off the UI thread and calls the listener on the UI thread, which
     * then reports UPDATE_TAGNAMES to onLoadFinished to refresh the screen.
     */
    public void applyFilter() {
        Log.d(TAG, "applyFilter()");
        if (mTags != null && getListAdapter() != null) {
            TagFilter tf = (TagFilter) getFilter();
            tf.setTagsToFilter(mTags);
            if (mFilterByFavorites) {
                tf.setFavorites(mFavoriteIds);
            }
            tf.filter("",new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    TagListFragment.this.onLoadFinished(GcmBroadcastReceiver.UPDATE_TAGNAMES);
                    Log.d(TAG, "onFilterComplete done.");
                }
            });
        }
    }

    /**
     * Reacts only to UPDATE_TAGNAMES or UPDATE_ALL and ignores other values; whatFinished must not
     * be null. It hides progress, refreshes the titles and the CAB title, and shows the filter's
     * text form as the list header.
     */
    @Override
    public void onLoadFinished(String whatFinished) {
        Log.d(TAG, "onLoadFinished:" + whatFinished);
        if (whatFinished.equals(GcmBroadcastReceiver.UPDATE_TAGNAMES)
                || whatFinished.equals(GcmBroadcastReceiver.UPDATE_ALL)){
            showProgressBar(false);
            updateActionBarTitles();
            setRefreshActionButtonState(false);
            updateCABTitle();
            TagFilter tf = (TagFilter) getFilter();
            setHeaderDesc(tf.toString());
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // A restored dialog is a new instance from the child fragment manager, so it needs the
        // filter and the positive-click listener attached again. initTagFilterDialog skips a null
        // result.
        if(savedInstanceState != null){
            mTagFilterDialogFragment = (TagFilterDialogFragment)
                    getChildFragmentManager().findFragmentByTag(DIALOG_TAG_FILTER);
            initTagFilterDialog();
        }
        // Progress stays visible until onLoadFinished hides it.
        showProgressBar(true);
        // Start the Contextual Action Bar
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.context_current_values, menu);
                // Only one of add-to-group or remove-from-group is offered: remove when the list
                // is fixed to a tag group, add otherwise. Non-admins get neither.
                if(mTagGroup == null){
                    menu.removeItem(R.id.menu_id_remove_from_taggroup);
                } else {
                    menu.removeItem(R.id.menu_id_add_to_taggroup);
                }
                if (!UserContent.isCurrentUserAdmin()){
                    menu.removeItem(R.id.menu_id_remove_from_taggroup);
                    menu.removeItem(R.id.menu_id_add_to_taggroup);
                }
                // Stored so updateCABTitle can retitle the bar as the selection changes.
                mActionMode = mode;
                updateCABTitle();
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
                    case R.id.menu_id_ack:
                        ackSelectedAlarms();
                        mode.finish(); // Action picked, so close the CAB
                        break;
                    // addTagsToTagGroup copies the selected IDs before finish() clears the
                    // selection, so the group dialog still has them.
                    case R.id.menu_id_add_to_taggroup:
                        addTagsToTagGroup();
                        mode.finish(); // Action picked, so close the CAB
                        break;
                    // Each setItemChecked call fires onItemCheckedStateChanged, which records the
                    // tag and updates the title. The bar stays open.
                    case R.id.menu_id_select_all:
                        ListView lv = getListView();
                        int count = lv.getCount();
                        for(int i=0; i < count; i++){
                            lv.setItemChecked(i,true);    
                        }
                        break;
                    case R.id.menu_id_remove_from_taggroup:
                        TagGroupContent.removeTagsFromGroup(getActivity(),
                                        mTagGroup, getSelectedIds());
                        mode.finish();
                        break;
                    // Returning false leaves unknown items to other handlers.
                    default:
                        result = false;
                        break;
                }
                return result;
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Ending the bar clears the selected IDs, and a null mActionMode turns
                // updateCABTitle into a no-op.
                clearSelection();
                mActionMode = null;
            }
            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
                // Here you can do something when items are
                // selected/de-selected, such as update the title in the CAB
                Tagname tag = (Tagname) getListView().getItemAtPosition(position);
                // Selection is recorded by the tag's object ID, the form that getSelectedIds
                // returns.
                setSelected(tag.getObjectId(), checked);
                updateCABTitle();
            }      
            
        });

    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.tag_list_frag_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean useParentOptionsHandler = true;
    	switch (item.getItemId()){
            case R.id.menu_id_filter:
                // Skips opening a second dialog while one is already shown, such as after a quick
                // double tap.
                if(getChildFragmentManager().findFragmentByTag(DIALOG_TAG_FILTER) == null){
            		mTagFilterDialogFragment = new TagFilterDialogFragment();
            		initTagFilterDialog();
            		mTagFilterDialogFragment.show(
            		        getChildFragmentManager(), DIALOG_TAG_FILTER);
                }
                // Only the filter item is handled here; every other item falls through to the
                // parent's handler.
                useParentOptionsHandler = false;
            	break;        	
    	}
        if (useParentOptionsHandler){
        	return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
        TagFilter tf = (TagFilter) getFilter();
        // TagFilter.fromBundle reads this back in onCreate.
        tf.toBundle(outState);
        Log.d(TAG, "Saved filter:" + outState.toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Icon and text shown when the list is empty.
        setEmptyListIcon(R.drawable.ic_action_tags_bg);
        setEmptyText(getResources().getString(R.string.empty_text_no_tagnames));
    }

    /**
     * Does nothing when no tags are selected. Otherwise, CommandService receives an acknowledge
     * command with the selected IDs.
     */
    private void ackSelectedAlarms() {
        ArrayList<String> list = getSelectedIds();
        if (!list.isEmpty()){
            Intent intent = new Intent(getActivity(), CommandService.class);
            intent.putExtra(CommandService.EXTRA_COMMAND_TYPE, CommandService.COMMAND_TYPE_TAG_ACK);
            // Pass the selected tag IDs to the service.
            intent.putStringArrayListExtra(CommandService.EXTRA_TAG_IDS,
                    list);
            getActivity().startService(intent);
        }
    }

    /**
     * Does nothing while no action bar is open.
     */
    public void updateCABTitle() {
        if (mActionMode != null){
            mActionMode.setTitle(getCABSelectionTitle());
        }
    }

    private void initTagFilterDialog(){
        if (mTagFilterDialogFragment != null){
            mTagFilterDialogFragment.setTagFilter((TagFilter) getFilter());
            if(getTagGroup() != null) {
                // A list fixed to one tag group turns off the dialog's group choice, because
                // onCreate already added that group to the filter.
                mTagFilterDialogFragment.enableTagGroupFilter(false);
            }
            mTagFilterDialogFragment.setListener(
                    new TagFilterDialogFragment.TagFilterDialogListener(){
                @Override
                public void onDialogPositiveClick() {
                    applyFilter();
                }
                @Override
                public void onDialogNegativeClick() {
                }
            });
            
        }
    }

    @Override
    public void onSetpointClicked(Tagname tag) {
        // The reference lets onPause dismiss the dialog, and the dismiss listener clears it.
        mSetpointAlertDialog = TagnameContent.onSetpointClicked(getActivity(), tag);
        mSetpointAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mSetpointAlertDialog = null;
            }
        });
    }
    
    private void addTagsToTagGroup(){
        // Copied now because mode.finish() runs right after this method and clears the selection
        // while the dialog is still open.
        final ArrayList<String> tagIds = getSelectedIds();
        // With no tag groups there is nothing to choose, so a toast asks the user to create one
        // first.
        if (TagGroupContent.toSortedList().size() == 0) {
            String msg = getString(R.string.create_a_tag_group_first);
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        } else {
            MultichoiceDialog.Builder builder =
                    new MultichoiceDialog.Builder(getContext());
            MultichoiceDialog dialog = builder
                    .setChoices(TagGroupContent.toSortedList())
                    .setTitle(getString(R.string.select_tag_groups))
                    .createMultichoiceDialog();
            dialog.setMultichoiceDialogListener(
                    new MultichoiceDialog.MultichoiceDialogListener(){
                        @Override
                        public void onClickOk(ArrayList<String> tagGroupIds) {
                            // Sends one command that carries both the captured tag IDs and the
                            // chosen group IDs.
                            Intent intent = new Intent(getContext(), CommandService.class);
                            intent.putExtra(CommandService.EXTRA_COMMAND_TYPE, CommandService.COMMAND_TYPE_TAG_ADD_TAG_GROUPS);
                            intent.putStringArrayListExtra(
                                    CommandService.EXTRA_TAG_IDS, tagIds);
                            intent.putStringArrayListExtra(
                                    CommandService.EXTRA_TAG_GROUP_IDS, tagGroupIds);
                            getContext().startService(intent);
                        }
                        @Override
                        public void onClickCancel() {
                            // Cancel only hides the progress bar; no command is sent.
                            showProgressBar(false);
                        }
                    });
            mAddTagsToGroupAlertDialog = dialog.show();
            mAddTagsToGroupAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mAddTagsToGroupAlertDialog = null;
                }
            });
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps dialogs from outliving the paused screen. The fields are cleared
        // so nothing later acts on them.
        if (mSetpointAlertDialog != null) {
            mSetpointAlertDialog.dismiss();
            mSetpointAlertDialog = null;
        }
        if (mAddTagsToGroupAlertDialog != null){
            mAddTagsToGroupAlertDialog.dismiss();
            mAddTagsToGroupAlertDialog = null;
        }
    }

    @Override
    public void setFavorite(String id, boolean isFavorite) {
        // Adding never refilters. Removal refilters when favorites filtering is on, so the tag
        // leaves the list. Every change is stored to shared preferences.
        if(isFavorite){
            mFavoriteIds.add(id);
        }else{
            mFavoriteIds.remove(id);
            if(mFilterByFavorites) {
                applyFilter();
            }
        }
        TagnameContent.storeFavoritesToSharedPrefs(mFavoriteIds);
    }

    @Override
    public boolean isFavorite(String id) {
        return mFavoriteIds.contains(id);
    }

    /**
     * Clears only the in-memory set; nothing is written to shared preferences here.
     */
    public void clearFavorites() {
        mFavoriteIds.clear();
    }
}
