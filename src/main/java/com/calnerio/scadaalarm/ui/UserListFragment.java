/*
 * Shows users in a multi-select list, either every user or only the members of one group whose id
 * comes from the arguments, and lets admins manage group membership and call priorities. Data
 * arrives through onDataChanged, which rebuilds the list and hands it to the adapter.
 * onLoadFinished then hides the progress bar and refreshes the titles and the menu. A long press
 * opens a contextual action bar whose items depend on the group filter and admin status. Tapping a
 * row control posts a popup that sets and saves that user's call priority.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.Content;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.User;
import com.calnerio.scadaalarm.model.UserContent;
import com.calnerio.scadaalarm.model.UserGroup;
import com.calnerio.scadaalarm.model.UserGroupContent;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is constructed with this fragment, and onClick expects the tapped view's tag to hold
 * a User.
 */
public class UserListFragment extends MyListFragment implements View.OnClickListener {
    private static final String TAG = "UserTabFragment";
    private UserListAdapter mUserListAdapter;

    private static final String ARG_FILTER_USERGROUP_ID = "filter_user_group_id";
    protected ActionMode mActionMode;
    /**
     * Null until the first user or group update arrives, and onActivityCreated uses that to decide
     * whether to show the progress bar.
     */
    private List<User> mUsers;
    /**
     * Null means every user is listed; otherwise only that group's members are listed, and the
     * add-user action and the contextual menu switch to membership handling.
     */
    private String mUserGroupId;
    /**
     * Set while a membership dialog is showing and cleared by its dismiss listener, so onPause
     * only dismisses a dialog that is still up.
     */
    private AlertDialog mAddUsersToUserGroupDialog;

    /**
     * The subtitle starts null, and updateActionBarTitles later fills it with the user count.
     */
    public static UserListFragment newInstance(String title, String userGroupId, boolean enableActionBarTitles) {
        UserListFragment fragment = new UserListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, null);
        args.putString(ARG_FILTER_USERGROUP_ID, userGroupId);  // will be null if no group specified.
        args.putBoolean(ARG_ENABLE_ACTION_BAR_TITLES, enableActionBarTitles);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Tell the system this fragment has menu items to contribute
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

        // The adapter is kept in a field, so it is built only once per fragment instance even when
        // the view is recreated.
        if (mUserListAdapter == null) {
            mUserListAdapter = new UserListAdapter(this);
        }
        setListAdapter(mUserListAdapter);
        // mUsers is still null before the first data update, so the progress bar stays up until
        // onLoadFinished hides it.
        if (mUsers == null) {
            showProgressBar(true);
        } else {
            showProgressBar(false);
        }
        // In modal multi-choice mode a long press starts the action mode below, and each change to
        // a check is reported to onItemCheckedStateChanged.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // The checked state is recorded under the user's object id before updateCABTitle
                // runs, so the title is built from the updated selection.
                User user = (User) getListView().getItemAtPosition(position);
                setSelected(user.getObjectId(), checked);
                updateCABTitle();
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean retVal = true;
                switch (item.getItemId()) {
                    case R.id.menu_id_remove_from_usergroup: {
                        // The ids are read before mode.finish(), because finishing runs
                        // onDestroyActionMode, which clears the selection.
                        ArrayList<String> userIds = getSelectedIds();
                        UserGroupContent.removeUsersFromGroup(getActivity(),
                                getUserGroup(), userIds);
                        mode.finish();
                        showProgressBar(true);
                    }
                    break;
                    case R.id.menu_id_add_to_usergroup: {
                        // addUsersToUserGroups reads the selected ids itself, so it must run
                        // before mode.finish() clears them.
                        addUsersToUserGroups();
                        mode.finish();
                    }
                    break;
                    case R.id.menu_id_select_all:
                        // In modal mode each setItemChecked call also fires
                        // onItemCheckedStateChanged, so every row is recorded and the title is
                        // updated while the action mode stays open.
                        ListView lv = getListView();
                        int count = lv.getCount();
                        for (int i = 0; i < count; i++) {
                            lv.setItemChecked(i, true);
                        }
                        break;

                    default:
                        retVal = false;
                        break;
                }
                return retVal;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.context_users, menu);

                if (mUserGroupId == null) {
                    // If we were not displaying users for a specific group
                    // Then remove the remove from group menu item since it doesn't make sense
                    menu.removeItem(R.id.menu_id_remove_from_usergroup);
                } else {
                    // If we were displaying users for a specific group
                    // Then remove the add to group menu item since it doesn't make sense
                    menu.removeItem(R.id.menu_id_add_to_usergroup);
                }

                // Non-admins lose both membership items whatever the filter. For example, a
                // non-admin viewing a group keeps select-all but neither membership item.
                if(!UserContent.isCurrentUserAdmin()) {
                    menu.removeItem(R.id.menu_id_remove_from_usergroup);
                    menu.removeItem(R.id.menu_id_add_to_usergroup);
                }

                // Stored so that updateCABTitle can retitle the bar as the selection changes;
                // onDestroyActionMode clears it again.
                mActionMode = mode;
                updateCABTitle();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                clearSelection();
                mActionMode = null;
            }


            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the menu was not changed, so the items removed in
                // onCreateActionMode stay removed.
                return false;
            }
        });
    }

    /**
     * Has no effect outside action mode, so callers need not check whether a selection is in
     * progress.
     */
    public void updateCABTitle() {
        if (mActionMode != null) {
            mActionMode.setTitle(getCABSelectionTitle());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(UserContent.isCurrentUserAdmin()) {
            // Only admins get the user actions menu. onLoadFinished invalidates the menu, so this
            // check runs again after data loads.
            inflater.inflate(R.menu.user_actions, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.menu_id_add_user:
                // In all-users mode, adding means creating: a User with a null id is handed to the
                // host through mCallbacks, and then the list selection is cleared.
                if (mUserGroupId == null) {
                    User user = new User(null);
                    mCallbacks.onItemSelected(user);
                    clearListSelection();
                } else {
                    // This will show a MultichoiceDialog for the user to choose which users
                    // then it will add the chosen users to this user group.
                    addUsersToUserGroup();
                }
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyListIcon(R.drawable.ic_user_group_bg);
        setEmptyText(getString(R.string.empty_text_no_users));
    }

    @Override
    public void updateActionBarTitles() {
        // Worked example: 3 users gives "3 " plus the plural users string, while 1 user gives "1 "
        // plus the singular user string in lower case. The count comes from the adapter, so it
        // reflects the data last set on it.
        int count = mUserListAdapter.getCount();
        String subTitle = count + " "+getString(R.string.users);
        if(count == 1) {
            subTitle = count + " "+getString(R.string.user).toLowerCase();
        }
        setSubTitle(subTitle);
        super.updateActionBarTitles();
    }

    @Override
    public void onDataChanged(String whatChanged) {
        Log.d(TAG, "onDataChanged:" + whatChanged);

        super.onDataChanged(whatChanged);
        // User, group and full updates rebuild the list, because a group change can alter
        // membership. Any other update only redraws the current rows.
        if (whatChanged.equals(GcmBroadcastReceiver.UPDATE_USERS) ||
                whatChanged.equals(GcmBroadcastReceiver.UPDATE_USERGROUPS) ||
                whatChanged.equals(GcmBroadcastReceiver.UPDATE_ALL)) {
            if (mUserGroupId != null) {
                UserGroup ug = getUserGroup();
                if (ug != null) {
                    // If the group is not found, mUsers keeps its previous value and the adapter
                    // is given that value again.
                    mUsers = ug.getUserListSortedByPriority();
                }
            } else {
                mUsers = UserContent.toSortedList();
            }
            mUserListAdapter.setUsers(mUsers);
        } else {
            mUserListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadFinished(String whatFinished) {
        Log.d(TAG, "onLoadFinished:" + whatFinished);
        // Only loads that can affect this list end the progress state. The menu is invalidated so
        // that the admin-dependent items are recomputed.
        if(whatFinished.equals(GcmBroadcastReceiver.UPDATE_USERS) ||
           whatFinished.equals(GcmBroadcastReceiver.UPDATE_USERGROUPS) ||
           whatFinished.equals(GcmBroadcastReceiver.UPDATE_ALL) ){
            showProgressBar(false);
            setRefreshActionButtonState(false);
            updateActionBarTitles();
            getActivity().invalidateOptionsMenu();
        }
    }

    public int getCount() {
        // Returns 0 before onActivityCreated has created the adapter.
        return mUserListAdapter != null ? mUserListAdapter.getCount() : 0;
    }

    // Lets the user pick users that are not yet members of this group and adds them to it
    private void addUsersToUserGroup() {
        // addUsersToGroup takes a list of group ids, so this group's id is wrapped in a
        // one-element list.
        final ArrayList<String> userGroupIds = new ArrayList<>();
        List<User> allUsers = UserContent.toSortedList();
        ArrayList<User> unselectedUsers = new ArrayList<>();
        userGroupIds.add(mUserGroupId);
        UserGroup ug = getUserGroup();
        // When the group cannot be found, no dialog or toast is shown.
        if (ug != null) {
            for (User user : allUsers) {
                // Only non-members are offered. For example, with users A, B and C where B is
                // already a member, the dialog lists A and C.
                if (!ug.isUserMember(user.getObjectId())) {
                    unselectedUsers.add(user);
                }
            }
            String title = getString(R.string.select_users_to_add_to_user_group) + ug.getGroupName();
            // If every user is already a member, a toast is shown instead of the dialog.
            if (unselectedUsers.size() == 0) {
                Toast.makeText(getContext(), R.string.all_users_are_already_a_member, Toast.LENGTH_LONG).show();
            } else {
                MultichoiceDialog.Builder builder = new MultichoiceDialog.Builder(getContext());
                MultichoiceDialog dialog = builder.setChoices(unselectedUsers)
                        .setTitle(title)
                        .createMultichoiceDialog();

                dialog.setMultichoiceDialogListener(new MultichoiceDialog.MultichoiceDialogListener() {
                    @Override
                    public void onClickOk(ArrayList<String> userIds) {
                        UserGroupContent.addUsersToGroup(getContext(), userGroupIds, userIds);
                    }

                    @Override
                    public void onClickCancel() {
                        showProgressBar(false);
                    }
                });
                mAddUsersToUserGroupDialog = dialog.show();
                // Clearing the field on dismiss keeps onPause from dismissing a dialog that is
                // already gone.
                mAddUsersToUserGroupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mAddUsersToUserGroupDialog = null;
                    }
                });
            }
        }
    }

    // Add multiple selected users to multiple selected user groups
    private void addUsersToUserGroups() {
        // The ids are captured now, while the action mode still holds the selection, because the
        // caller finishes the mode as soon as this returns and the dialog is still open then.
        final ArrayList<String> userIds = getSelectedIds();
        // With no groups there is nothing to choose, so the user is told to create a group first.
        if (UserGroupContent.toSortedList().size() == 0) {
            Toast.makeText(getContext(), getString(R.string.create_a_user_group_first), Toast.LENGTH_LONG).show();
        } else {
            MultichoiceDialog.Builder builder = new MultichoiceDialog.Builder(getContext());
            MultichoiceDialog dialog = builder.setChoices(UserGroupContent.toSortedList())
                    .setTitle(getString(R.string.select_user_groups))
                    .createMultichoiceDialog();

            dialog.setMultichoiceDialogListener(new MultichoiceDialog.MultichoiceDialogListener() {
                @Override
                public void onClickOk(ArrayList<String> userGroupIds) {
                    // Every selected user is added to every chosen group. The progress bar
                    // stays up until onLoadFinished reports the reload.
                    UserGroupContent.addUsersToGroup(getContext(), userGroupIds, userIds);
                    showProgressBar(true);
                }

                @Override
                public void onClickCancel() {
                    showProgressBar(false);
                }
            });
            mAddUsersToUserGroupDialog = dialog.show();
            mAddUsersToUserGroupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mAddUsersToUserGroupDialog = null;
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A membership dialog that is still showing when the fragment pauses is dismissed, and the
        // reference is dropped.
        if (mAddUsersToUserGroupDialog != null) {
            mAddUsersToUserGroupDialog.dismiss();
            mAddUsersToUserGroupDialog = null;
        }
    }

    @Override
    public void onClick(final View view) {
        // Show the popup menu on the next pass of the view's message queue
        view.post(new Runnable() {
            @Override
            public void run() {
                showPopupMenu(view);
            }
        });
    }

    private void showPopupMenu(View view) {

        // The clicked view's tag must hold the User for that row; setUserPriority ignores a null
        // user.
        final User user = (User) view.getTag();

        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.call_priority_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean retVal = true;
                // Each popup item maps to one User priority constant. Unknown items return false
                // so that other handlers may take them.
                switch (menuItem.getItemId()) {
                    case R.id.menu_id_call_first: {
                        setUserPriority(user, User.PRIORITY_CALL_FIRST);
                    }
                    break;
                    case R.id.menu_id_call_second: {
                        setUserPriority(user, User.PRIORITY_CALL_SECOND);
                    }
                    break;
                    case R.id.menu_id_call_third: {
                        setUserPriority(user, User.PRIORITY_CALL_THIRD);
                    }
                    break;
                    case R.id.menu_id_call_fourth: {
                        setUserPriority(user, User.PRIORITY_CALL_FOURTH);
                    }
                    break;
                    case R.id.menu_id_call_fifth: {
                        setUserPriority(user, User.PRIORITY_CALL_FIFTH);
                    }
                    break;
                    case R.id.menu_id_call_do_not_call: {
                        setUserPriority(user, User.PRIORITY_DO_NOT_CALL);
                    }
                    break;
                    default:
                        retVal = false;
                        break;

                }
                return retVal;
            }
        });
        popup.show();
    }

    private void setUserPriority(User user, int priority) {
        if(user != null){
            // The priority changes locally and the row redraws at once; the save then runs in the
            // background.
            user.setPriority(priority);
            mUserListAdapter.notifyDataSetChanged();
            ArrayList<User> usersToSave = new ArrayList<>();
            usersToSave.add(user);
            ContentFactory.getUserContent().saveAllInBackground(usersToSave, new Content.OnSaveAllFinished() {
                @Override
                public void saveFinished(String saveResult) {
                    // An empty result means the save succeeded, and any other text means it
                    // failed, which a toast reports.
                    if(!saveResult.isEmpty()) {
                        Toast.makeText(getContext(), R.string.failed_to_save_user_call_priority, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    public UserGroup getUserGroup() {
        // The group is looked up on each call rather than cached, so it reflects the latest group
        // content after updates.
        return ContentFactory.getUserGroupContent().getObjectById(mUserGroupId);
    }
}
