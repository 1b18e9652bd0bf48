/*
 * Lists tag groups, either all of them or only those belonging to one user group, and lets the
 * user edit, delete and change user group membership of them. onDataChanged rebuilds mTagGroups
 * from the content caches and hands it to the adapter, and onLoadFinished then hides the progress
 * bar and refreshes the count subtitle. A modal multi-select action mode records picks by object
 * id through setSelected, and its actions pass getSelectedIds either to UserGroupContent or, via
 * an Intent, to CommandService. Row clicks come back to onClick, which opens an edit/delete popup.
 * mPopupDialog holds the open membership dialog so that onPause can dismiss it.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.Content;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.TagGroup;
import com.calnerio.scadaalarm.model.TagGroupContent;
import com.calnerio.scadaalarm.model.UserContent;
import com.calnerio.scadaalarm.model.UserGroup;
import com.calnerio.scadaalarm.model.UserGroupContent;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;
import com.calnerio.scadaalarm.service.CommandService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The adapter is built with this fragment, and onClick reads the clicked view's tag as a TagGroup,
 * so each row view must carry its TagGroup as its tag.
 */
public class TagGroupListFragment extends MyListFragment implements View.OnClickListener  {

    private static final String TAG = "TagGroupListFragment";
    /**
     * Argument key for the user group filter; a null value puts the fragment in the unfiltered,
     * all-tag-groups mode.
     */
    private static final String ARG_FILTER_USERGROUP_ID = "filter_user_group_id";

    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode, which is why
     * updateCABTitle checks it before setting the title.
     */
    protected ActionMode mActionMode;
    private TagGroupListAdapter mTagGroupListAdapter;
    /**
     * Stays null until the first tag or user group update arrives, and onActivityCreated uses that
     * to decide whether to show the progress bar.
     */
    private List<TagGroup> mTagGroups;
    /**
     * Read once in onCreate and used to choose between the filtered and unfiltered behaviour in
     * onDataChanged, the options menu and getUserGroup.
     */
    private String mUserGroupId;
    /**
     * Set only while a membership dialog is showing; the dismiss listeners reset it to null.
     */
    private AlertDialog mPopupDialog;

    /**
     * The subtitle starts as null and is filled in later by updateActionBarTitles once the count
     * is known.
     */
    public static TagGroupListFragment newInstance(String actionBarTitle, String userGroupId,
                                                   boolean enableActionBarTitles) {
        TagGroupListFragment fragment = new TagGroupListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, actionBarTitle);
        args.putString(ARG_SUBTITLE, null);
        args.putString(ARG_FILTER_USERGROUP_ID, userGroupId);
        args.putBoolean(ARG_ENABLE_ACTION_BAR_TITLES, enableActionBarTitles);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            mUserGroupId = args.getString(ARG_FILTER_USERGROUP_ID);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // Reuses an adapter this instance already built, so a rebuilt view keeps the list it was
        // already showing.
        if (mTagGroupListAdapter == null) {
            mTagGroupListAdapter = new TagGroupListAdapter(this);
        }
        setListAdapter(mTagGroupListAdapter);

        // The progress bar stays up until a load finishes; onLoadFinished is where it is hidden.
        if (mTagGroups == null) {
            showProgressBar(true);
        } else {
            showProgressBar(false);
        }

        // In modal multi-choice mode a long press starts the contextual action bar and each check
        // change is reported to the listener below.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Selection is stored by object id rather than position, so getSelectedIds can
                // later turn it into the id list the commands need.
                TagGroup tagGroup = (TagGroup)getListView().getItemAtPosition(position);
                setSelected(tagGroup.getObjectId(), checked);
                updateCABTitle();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.context_tag_groups, menu);
                // Removing only makes sense inside a user group and adding only in the full list,
                // so each mode keeps just one of the two items.
                if (getUserGroup() == null) {
                    menu.removeItem(R.id.menu_id_remove_from_usergroup);
                } else {
                    menu.removeItem(R.id.menu_id_add_to_usergroup);
                }
                // Non-admins lose both membership actions and are left with select all.
                if (!UserContent.isCurrentUserAdmin()) {
                    menu.removeItem(R.id.menu_id_remove_from_usergroup);
                    menu.removeItem(R.id.menu_id_add_to_usergroup);
                }

                mActionMode = mode;
                updateCABTitle();

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.menu_id_select_all:
                        ListView lv = getListView();
                        int count = lv.getCount();
                        // setItemChecked fires onItemCheckedStateChanged for each row, so the
                        // selection set and the title are updated row by row.
                        for(int i=0;i<count; i++) {
                            lv.setItemChecked(i, true);
                        }
                        break;

                    case R.id.menu_id_add_to_usergroup:
                        addTagGroupsToUserGroups();
                        // addTagGroupsToUserGroups must run before finish, because finishing calls
                        // onDestroyActionMode, which clears the selection the method reads.
                        mode.finish();
                        break;

                    case R.id.menu_id_remove_from_usergroup:
                        // getSelectedIds is evaluated here, before finish clears the selection;
                        // the progress bar is then shown until onLoadFinished reports the group
                        // update.
                        UserGroupContent.removeTagGroupsFromGroup(getActivity(), getUserGroup(),
                                getSelectedIds());
                        mode.finish();
                        showProgressBar(true);
                        break;

                    default:
                        result = false;
                        break;
                }
                return result;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Ending the mode in any way, whether an action, back or done, drops every
                // selected id.
                clearSelection();
                mActionMode = null;
            }
        });
    }

    public void updateCABTitle() {
        if (mActionMode != null) {
            mActionMode.setTitle(getCABSelectionTitle());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only admins get the add item, so non-admins never reach the add branch of
        // onOptionsItemSelected.
        if (UserContent.isCurrentUserAdmin()) {
            inflater.inflate(R.menu.tag_group_actions, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {

            case R.id.menu_id_add_group:
                // In the full list, add opens the name editor for a new, empty TagGroup; inside a
                // user group it offers the tag groups that are not yet members.
                if (mUserGroupId == null) {
                    TagGroup tg = new TagGroup(null);
                    editGroup(tg);
                } else {
                    addTagGroupsToUserGroup();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyListIcon(R.drawable.ic_action_circles_bg);
        setEmptyText(getString(R.string.empty_text_no_taggroups));
    }

    @Override
    public void updateActionBarTitles() {
        // One count gives the singular label, for example "1 tag group", and any other count,
        // including 0, gives the plural, for example "3 tag groups".
        int count = mTagGroupListAdapter.getCount();
        String subTitle = count + " " + getString(R.string.tag_groups);
        if (count == 1) {
            subTitle = count + " " + getString(R.string.tag_group);
        }
        setSubTitle(subTitle);

        super.updateActionBarTitles();
    }

    @Override
    public void onDataChanged(String whatChanged) {
        Log.d(TAG, "onDataChanged:" + whatChanged);
        super.onDataChanged(whatChanged);

        // Only tag group, user group or full updates rebuild the list; any other change just
        // redraws the current rows.
        if (whatChanged.equals(GcmBroadcastReceiver.UPDATE_TAGGROUPS) ||
                whatChanged.equals(GcmBroadcastReceiver.UPDATE_USERGROUPS) ||
                whatChanged.equals(GcmBroadcastReceiver.UPDATE_ALL)) {
            // In filtered mode the list comes from the user group's id set; if the group cannot be
            // found, the previous mTagGroups is passed to the adapter again.
            if (mUserGroupId != null) {
                UserGroup ug = getUserGroup();
                if (ug != null) {
                    Set<String> tagGroupIds = ug.getTagGroupList();
                    // A user group without a tag group set produces a null list for the adapter.
                    if (tagGroupIds == null) {
                        mTagGroups = null;
                    } else {
                        // The id set is copied into a list for fromObjectIds, so row order follows
                        // the set's iteration order.
                        mTagGroups = ContentFactory.getTagGroupContent().
                                fromObjectIds(new ArrayList<>(tagGroupIds));
                    }
                }
            } else {
                mTagGroups = TagGroupContent.toSortedList();
            }
            mTagGroupListAdapter.setTagGroups(mTagGroups);
        } else {
            mTagGroupListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadFinished(String whatFinished) {
        Log.d(TAG, "onLoadFinished:" + whatFinished);
        // These are the same three events that rebuild the list in onDataChanged, so the progress
        // and refresh indicators end once such a load completes.
        if (whatFinished.equals(GcmBroadcastReceiver.UPDATE_TAGGROUPS) ||
                whatFinished.equals(GcmBroadcastReceiver.UPDATE_USERGROUPS) ||
                whatFinished.equals(GcmBroadcastReceiver.UPDATE_ALL)) {
            showProgressBar(false);
            setRefreshActionButtonState(false );
            updateActionBarTitles();
        }
    }

    /**
     * Returns 0 until onActivityCreated has created the adapter.
     */
    public int getCount() {
        int count = 0;
        if (mTagGroupListAdapter != null) {
            count = mTagGroupListAdapter.getCount();
        }
        return count;
    }

    @Override
    public void onClick(final View view) {
        // Posting defers the popup until the current click has been handled, with the clicked view
        // still used as its anchor.
        view.post(new Runnable() {
            @Override
            public void run() {
                showPopupMenu(view);
            }
        });
    }

    private void editGroup(final TagGroup taggroup) {
        View editTaggroupView = LayoutInflater.from(getActivity()).inflate(R.layout.edit_group, null);
        final EditText editTaggroup = (EditText) editTaggroupView.findViewById(R.id.group);
        InputFilter[] filters = new InputFilter[1];
        // The AllCaps filter upper-cases the text put into the field, so the name that is saved is
        // upper-case.
        filters[0] = new InputFilter.AllCaps();
        editTaggroup.setFilters(filters);
        editTaggroup.setText(taggroup.getGroupName());

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.prompt_taggroup);
        builder.setView(editTaggroupView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The new name is written into the passed TagGroup itself, so an edit from the
                // popup renames the same object the adapter holds.
                taggroup.setGroupName(editTaggroup.getText().toString());
                List<TagGroup>list = new ArrayList<>();
                list.add(taggroup);
                TagGroupContent tgc = ContentFactory.getTagGroupContent();
                tgc.saveAllInBackground(list, new Content.OnSaveAllFinished() {
                    @Override
                    public void saveFinished(String saveResult) {
                        // An empty result string means the save succeeded; any other text means it
                        // failed and a toast is shown.
                        if (!saveResult.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.failed_to_save_taggroup, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    private void deleteGroup(final TagGroup taggroup) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msg = getResources().getString(R.string.confirm_delete_msg);
        // The confirmation names the group, for example the prompt, then a space, then the group
        // name and " ?".
        builder.setMessage(msg  + " " + taggroup.getGroupName() + " ?");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TagGroupContent tgc = ContentFactory.getTagGroupContent();
                List<TagGroup> listToDelete = new ArrayList<>();
                listToDelete.add(taggroup);

                tgc.deleteAllInBackground(listToDelete, new Content.OnDeleteAllFinished() {
                    @Override
                    public void deleteFinished(String deleteResult) {
                        // A non-empty result is the error text; it is logged before the generic
                        // failure toast is shown.
                        if (!deleteResult.isEmpty()) {
                            Log.e(TAG, deleteResult);
                            Toast.makeText(getActivity(), R.string.failed_to_delete_taggroup, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    private void showPopupMenu(View view) {
        // The anchor view's tag is cast to TagGroup, and the edit and delete actions act on that
        // object.
        final TagGroup taggroup = (TagGroup)view.getTag();
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenuInflater().inflate(R.menu.group_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean result = true;
                switch (menuItem.getItemId()) {
                    case R.id.menu_id_edit_group:
                        editGroup(taggroup);
                        break;
                    case R.id.menu_id_delete_group:
                        deleteGroup(taggroup);
                        break;
                    default:
                        result = false;
                        break;
                }

                return result;
            }
        });

        popup.show();
    }

    private void addTagGroupsToUserGroup() {
        // CommandService takes a list of user group ids, so this single user group is wrapped in a
        // one-element list.
        final ArrayList<String> userGroupIds = new ArrayList<>();
        List<TagGroup> allTagGroups = TagGroupContent.toSortedList();
        ArrayList<TagGroup> unselectedTagGroups = new ArrayList<>();

        userGroupIds.add(mUserGroupId);
        UserGroup ug = getUserGroup();
        if (ug != null) {
            // Only non-members are offered; for example, with 5 tag groups of which 2 are already
            // in the group, 3 choices are shown.
            for (TagGroup tagGroup : allTagGroups) {
                if (!ug.isTagGroupMember(tagGroup.getObjectId())) {
                    unselectedTagGroups.add(tagGroup);
                }
            }
            String title = getString(R.string.select_tag_groups_to_add_to_user_group) +
                    ug.getGroupName();

            // If every tag group is already a member, a toast is shown and no dialog is opened.
            if (unselectedTagGroups.size() == 0) {
                Toast.makeText(getContext(), R.string.all_tag_groups_are_already_a_member,
                        Toast.LENGTH_LONG).show();
            } else {
                MultichoiceDialog.Builder builder = new MultichoiceDialog.Builder(getContext());
                MultichoiceDialog dialog = builder.setChoices(unselectedTagGroups).setTitle(title).
                        createMultichoiceDialog();
                dialog.setMultichoiceDialogListener(new MultichoiceDialog.MultichoiceDialogListener() {
                    @Override
                    public void onClickOk(ArrayList<String> tagGroupIds) {
                        // The chosen tag group ids and the one user group id go to CommandService
                        // as a single add command.
                        Intent intent = new Intent(getContext(), CommandService.class);
                        intent.putExtra(CommandService.EXTRA_COMMAND_TYPE, CommandService.COMMAND_TYPE_UG_ADD_TAG_GROUPS);
                        intent.putStringArrayListExtra(CommandService.EXTRA_TAG_GROUP_IDS, tagGroupIds);
                        intent.putStringArrayListExtra(CommandService.EXTRA_USER_GROUP_IDS, userGroupIds);
                        getContext().startService(intent);
                    }

                    @Override
                    public void onClickCancel() {
                        showProgressBar(false);
                    }
                });
                // The shown dialog is kept so onPause can dismiss it, and the dismiss listener
                // clears the reference however the dialog closes.
                mPopupDialog = dialog.show();
                mPopupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mPopupDialog = null;
                    }
                });
            }
        }
    }

    private void addTagGroupsToUserGroups() {
        // The ids are captured before the caller finishes the action mode, which would otherwise
        // clear them.
        final ArrayList<String> tagGroupIds = getSelectedIds();

        // Without any user group there is nothing to choose, so the user is told to create one
        // first.
        if (UserGroupContent.toSortedList().size() == 0) {
            Toast.makeText(getContext(), getString(R.string.create_a_user_group_first),
                    Toast.LENGTH_LONG).show();
        } else {
            MultichoiceDialog.Builder builder = new MultichoiceDialog.Builder(getContext());
            // Every user group is offered, and the OK callback gets back the ids of the chosen
            // ones.
            MultichoiceDialog dialog = builder.setChoices(UserGroupContent.toSortedList()).
                    setTitle(getString(R.string.select_user_groups)).
                    createMultichoiceDialog();
            dialog.setMultichoiceDialogListener(new MultichoiceDialog.MultichoiceDialogListener() {
                @Override
                public void onClickOk(ArrayList<String> userGroupIds) {
                    // Every captured tag group is added to each chosen user group in one
                    // CommandService request.
                    Intent intent = new Intent(getContext(), CommandService.class);
                    intent.putExtra(CommandService.EXTRA_COMMAND_TYPE, CommandService.COMMAND_TYPE_UG_ADD_TAG_GROUPS);
                    intent.putStringArrayListExtra(CommandService.EXTRA_TAG_GROUP_IDS, tagGroupIds);
                    intent.putStringArrayListExtra(CommandService.EXTRA_USER_GROUP_IDS, userGroupIds);
                    getContext().startService(intent);
                    // The progress bar stays up until onLoadFinished sees a group update.
                    showProgressBar(true);
                }

                @Override
                public void onClickCancel() {
                    showProgressBar(false);
                }
            });
            mPopupDialog = dialog.show();
            mPopupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mPopupDialog = null;
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // An open membership dialog is dismissed on pause so it does not remain showing after the
        // fragment stops being active.
        if (mPopupDialog != null) {
            mPopupDialog.dismiss();
            mPopupDialog = null;
        }
    }

    /**
     * Looked up on each call rather than cached, so it reflects the latest user group content; it
     * returns null when the id does not resolve.
     */
    public UserGroup getUserGroup() {
        return ContentFactory.getUserGroupContent().getObjectById(mUserGroupId);
    }
}
