/*
 * Shows the list of user groups, with admin-only actions to add, rename and delete groups. The
 * list adapter is created once in onActivityCreated, and its data is replaced in onDataChanged
 * only when user groups, or all data, changed. onLoadFinished for those same events hides the
 * progress bar and rewrites the count subtitle. A click on a row view posts a popup menu whose
 * edit and delete items open confirmation dialogs. Those dialogs save or delete a one-element list
 * through the shared UserGroupContent in the background and show a toast when the result string is
 * not empty.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.Content;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.UserContent;
import com.calnerio.scadaalarm.model.UserGroup;
import com.calnerio.scadaalarm.model.UserGroupContent;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a click listener, it expects the clicked view's tag to hold the UserGroup the view
 * stands for.
 */
public class UserGroupListFragment extends MyListFragment
        implements View.OnClickListener {
    private static final String TAG = "UserGroupListFragment";
    private UserGroupListAdapter mUserGroupListAdapter;
    /**
     * Stays null until the first user-group reload in onDataChanged, so null means no data has
     * arrived yet.
     */
    private List<UserGroup> mUserGroups;

    public UserGroupListFragment() {
    }

    /**
     * The subtitle starts out null; updateActionBarTitles later fills it with the group count.
     */
    public static UserGroupListFragment newInstance(String title) {
        UserGroupListFragment fragment = new UserGroupListFragment();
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
        // Without this, onCreateOptionsMenu is never called and the add-group action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        // The null check keeps an existing adapter, and the data it holds, if the activity is
        // re-created while this fragment instance survives.
        if (mUserGroupListAdapter == null)
            mUserGroupListAdapter = new UserGroupListAdapter(this);
        setListAdapter(mUserGroupListAdapter);
        // The progress bar stays visible until a user-group list has been loaded at least once.
        if (mUserGroups == null)
            showProgressBar(true);
        else
            showProgressBar(false);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only admins get the add-group action; for everyone else the menu gets only what the
        // superclass adds.
        if (UserContent.isCurrentUserAdmin()) {
            inflater.inflate(R.menu.user_group_actions, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_id_add_group:
                // A new group goes through the same edit dialog and save path as a rename,
                // starting from an unnamed UserGroup.
                final UserGroup userGroup = new UserGroup(null);
                editGroup(userGroup);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyListIcon(R.drawable.ic_user_group_bg);
        setEmptyText(getString(R.string.empty_text_no_usergroups));
    }

    @Override
    public void updateActionBarTitles() {
        // Relies on the adapter built in onActivityCreated, so this must not run before it. For
        // example, a count of 1 gives "1 " plus the singular label, and 0 or 3 give the plural
        // label.
        int count = mUserGroupListAdapter.getCount();

        // Set proper label for possible singular
        String subTitle = count + " " + getString(R.string.user_groups);
        if (count == 1) subTitle = count + " " + getString(R.string.user_group);
        setSubTitle(subTitle);

        // Call superclass to set the action bar sub-title
        super.updateActionBarTitles();
    }

    @Override
    public void onDataChanged(String whatChanged) {
        // whatChanged must not be null, since equals is called on it.
        Log.d(TAG, "onDataChanged:" + whatChanged);
        super.onDataChanged(whatChanged);

        // Reload the list only when user groups changed; otherwise just refresh the views
        if (whatChanged.equals(GcmBroadcastReceiver.UPDATE_USERGROUPS) ||
            whatChanged.equals(GcmBroadcastReceiver.UPDATE_ALL)) {
            // Takes a fresh sorted list from UserGroupContent and hands it to the adapter; other
            // kinds of change keep the current list and only redraw the rows.
            mUserGroups = UserGroupContent.toSortedList();
            mUserGroupListAdapter.setUserGroups(mUserGroups);
        } else {
            mUserGroupListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadFinished(String whatFinished) {
        Log.d(TAG, "onLoadFinished:" + whatFinished);
        // Loads that are not about user groups leave the progress bar, refresh button and subtitle
        // as they are.
        if (whatFinished.equals(GcmBroadcastReceiver.UPDATE_USERGROUPS) ||
            whatFinished.equals(GcmBroadcastReceiver.UPDATE_ALL)) {
            showProgressBar(false);
            setRefreshActionButtonState(false);

            updateActionBarTitles();
        }
    }

    public int getCount() {
        // Returns 0 before onActivityCreated has created the adapter.
        return (mUserGroupListAdapter != null) ? mUserGroupListAdapter.getCount() : 0;
    }

    @Override
    public void onClick(final View view) {
        // Posting runs showPopupMenu on the view's message queue after the current click has been
        // handled, not inside it.
        view.post(new Runnable() {
            @Override
            public void run() {
                showPopupMenu(view);
            }
        });
    }

    /**
     * Builds a dialog around the edit_group layout, pre-filled with the current name. OK writes
     * the typed name into the given UserGroup before saving, so that object holds the new name
     * even if the save fails; Cancel leaves it unchanged.
     */
    private void editGroup(final UserGroup userGroup) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The root is null because AlertDialog supplies the parent when setView attaches this
        // layout.
        View view = inflater.inflate(R.layout.edit_group, null);
        final EditText editUsergroup = (EditText) view.findViewById(R.id.group);
        InputFilter[] filterArray = new InputFilter[1];
        // setFilters replaces every filter on the field, so upper-casing is the only input filter
        // left.
        filterArray[0] = new InputFilter.AllCaps();
        editUsergroup.setFilters(filterArray);
        editUsergroup.setText(userGroup.getGroupName());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.prompt_usergroup);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                userGroup.setGroupName(editUsergroup.getText().toString());
                List<UserGroup> list = new ArrayList<>();
                list.add(userGroup);
                UserGroupContent ugc = ContentFactory.getUserGroupContent();
                ugc.saveAllInBackground(list, new Content.OnSaveAllFinished() {
                    @Override
                    public void saveFinished(String saveResult) {
                        // An empty result string means the save succeeded; any other text is
                        // treated as a failure.
                        if (!saveResult.isEmpty()) {
                            Toast.makeText(getActivity(),
                                    R.string.failed_to_save_usergroup, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void deleteGroup(final UserGroup userGroup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msg = getResources().getString(R.string.confirm_delete_msg);
        // The prompt is the confirm_delete_msg text, a space, the group name and " ?".
        builder.setMessage(msg + " " + userGroup.getGroupName() + " ?");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                List<UserGroup> userGroupList = new ArrayList<>();
                userGroupList.add(userGroup);
                ContentFactory.getUserGroupContent().deleteAllInBackground(
                        userGroupList, new Content.OnDeleteAllFinished() {
                    @Override
                    public void deleteFinished(String deleteResult) {
                        // As with saving, an empty result means success; otherwise the text is
                        // logged before the toast.
                        if (!deleteResult.isEmpty()) {
                            Log.e(TAG, deleteResult);
                            Toast.makeText(getActivity(),
                                    R.string.failed_to_delete_usergroup, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showPopupMenu(View view) {
        // A ClassCastException is thrown if the tag is not a UserGroup.
        final UserGroup userGroup = (UserGroup) view.getTag();
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenuInflater().inflate(R.menu.group_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                switch (item.getItemId()) {
                    case R.id.menu_id_edit_group:
                        editGroup(userGroup);
                        break;
                    case R.id.menu_id_delete_group:
                        deleteGroup(userGroup);
                        break;
                    default:
                        // Returning false for unknown ids lets other handlers process the item.
                        handled = false;
                        break;
                }
                return handled;
            }
        });
        popup.show();
    }

}
