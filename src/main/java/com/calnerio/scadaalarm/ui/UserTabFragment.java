/*
 * Shows one user across two tabs, a detail page and a schedule list, held as child fragments of a
 * ViewPager. A null user id in the arguments starts a new user in edit mode. The edit-mode flag
 * picks the options menu and is kept through saved state. enableUI changes it for both tabs and
 * rebuilds the menu. Saving merges the detail tab's user with the schedule tab's schedules and
 * saves them in the background. Deleting asks for confirmation first. Single-pane and two-pane
 * layouts differ in whether the activity closes or the fragment stays.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.model.Content;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.GlobalSettings;
import com.calnerio.scadaalarm.model.User;
import com.calnerio.scadaalarm.model.UserContent;

import java.util.ArrayList;
import java.util.List;

public class UserTabFragment extends MyFragment {
    private UserFragmentPagerAdapter mAdapter;
    private User.Schedule schedule;
    private User mUser;
    /**
     * True while the tabs are editable; it selects the save/cancel menu instead of the view menu.
     */
    private boolean mEditModeEnabled;
    private static final String EDIT_MODE_ENABLED = "edit_mode_enabled";
    /**
     * Tab positions shared by getItem, instantiateItem and getPageTitle; PAGE_COUNT of 2 covers
     * both.
     */
    private static final int TAB_USER_DETAIL_FRAG = 0;
    private static final int TAB_USER_SCHED_FRAG = 1;

    public static final String ARG_USER_ID = "ARG_USER_ID";

    public static UserTabFragment newInstance(String UserId) {
        UserTabFragment fragment = new UserTabFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, UserId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tell the system this fragment has menu items to contribute
        setHasOptionsMenu(true);
        // Shown by showEmpty() after a delete, or a cancel on a new user, in two-pane mode.
        setDefaultEmptyIconResId(R.drawable.ic_person_grey_72pt_3x);
        setDefaultEmptyText(getResources().getString(R.string.no_user_selected));

        // Restored first, so that a new user below still forces edit mode on after recreation.
        if (savedInstanceState != null) {
            mEditModeEnabled = savedInstanceState.getBoolean(EDIT_MODE_ENABLED, false);
        }
        if (getArguments() != null) {
            String userId = getArguments().getString(ARG_USER_ID);
            // No id means a new user: a User with a null id is created and opened in edit mode.
            if (userId == null) {
                mUser = new User(userId);
                mEditModeEnabled = true;
            } else {
                mUser = ContentFactory.getUserContent().getObjectById(userId);
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tablayout, container, false);
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // A new adapter is made for each view, and its fragment references fill in as the pager
        // instantiates the pages.
        mAdapter = new UserFragmentPagerAdapter(getChildFragmentManager(), getContext());
        viewPager.setAdapter(mAdapter);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            // The title shows the user's name, with the singular user string as the subtitle.
            if (mUser != null) {
                ab.setTitle(mUser.getName());
                ab.setSubtitle(R.string.user);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mEditModeEnabled) {
            inflater.inflate(R.menu.user_edit_save_cancel, menu);
            // removeItem ignores ids that are not in the menu, so this only affects an add-user
            // item that is already in the same menu.
            menu.removeItem(R.id.menu_id_add_user);
        } else {
            inflater.inflate(R.menu.user_edit_actions, menu);
            // A new user has a null id and keeps the whole menu. Viewing yourself hides delete. A
            // non-admin viewing someone else gets no items, because clear() empties the entire
            // menu, not only the items inflated here.
            if (mUser.getObjectId() != null) {
                if(mUser.getObjectId().equals(ContentFactory.getUserContent().getCurrentUser().getObjectId())){
                    menu.removeItem(R.id.menu_id_delete_user);
                } else if(!UserContent.isCurrentUserAdmin()){
                    menu.clear();
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mAdapter.getScheduleListFragment();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.menu_id_edit_user:
                enableUI(true);
                break;
            case R.id.menu_id_delete_user:
                deleteUser();
                break;
            case R.id.menu_id_save:
                // Nothing is saved if validation fails. In single pane the activity finishes at
                // once, without waiting for the background save.
                if(mAdapter.getUserDetailFragment().validateUser()) {
                    saveUserToDatabase();
                    if (!GlobalSettings.getInstance().isTwoPane()) {
                        getActivity().finish();
                    }
                }
                break;
            case R.id.menu_id_cancel:
                if (!GlobalSettings.getInstance().isTwoPane()) {
                    getActivity().finish();
                } else {
                    // In two-pane mode, cancelling an edit of an existing user reloads both tabs
                    // from the stored data, and cancelling a new user shows the empty state.
                    if (!isNewUser()) {
                        enableUI(false);
                        mAdapter.getUserDetailFragment().initUI();
                        mAdapter.getScheduleListFragment().initUI();
                    } else {
                        showEmpty();
                    }
                }
                break;
            default: {
                retVal = super.onOptionsItemSelected(item);
                break;
            }
        }
        return retVal;
    }

    // Returns 'true' if this fragment is really in an "add new user" state instead of being
    // a fragment for an existing user.
    private boolean isNewUser() {
        // A missing id yields the default, so an absent, null or empty id all count as a new user.
        String userId = getArguments().getString(ARG_USER_ID, "");
        return userId == null || userId.isEmpty();
    }

    private void deleteUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msg = getResources().getString(R.string.confirm_delete_msg);
        // The message joins the confirm text, the user's username and a trailing question mark.
        builder.setMessage(msg + " " + mUser.getUsername() + " ?");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<User> users = new ArrayList<>();
                users.add(mUser);
                ContentFactory.getUserContent().deleteAllInBackground(users, new Content.OnDeleteAllFinished() {
                    @Override
                    public void deleteFinished(String deleteResult) {
                        // An empty result means the delete succeeded; otherwise the returned text
                        // is shown as a toast.
                        if (!deleteResult.isEmpty()) {
                            Toast.makeText(Application.getContext(), deleteResult, Toast.LENGTH_LONG).show();
                        } else {
                            // After a successful delete, single pane navigates up to the parent,
                            // and two-pane shows the empty state.
                            if (!isTwoPaneMode()) {
                                NavUtils.navigateUpFromSameTask(getActivity());
                            } else {
                                showEmpty();
                            }
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
            }
        });
        builder.create().show();
    }

    public void saveUserToDatabase() {
        // The detail tab supplies the user's fields and the schedule tab supplies its schedules,
        // so both tab fragments must already be instantiated.
        User user = mAdapter.getUserDetailFragment().getUserFromUI();
        user.setScheduleList(mAdapter.getScheduleListFragment().getSchedules());

        List<User> list = new ArrayList<>();
        list.add(user);
        ContentFactory.getUserContent().saveAllInBackground(list, new Content.OnSaveAllFinished() {
            @Override
            public void saveFinished(String saveResult) {
                if (!saveResult.isEmpty()) {
                    Toast.makeText(Application.getContext(), saveResult, Toast.LENGTH_LONG).show();
                    // Edit mode is only toggled here in twoPane mode
                    if (GlobalSettings.getInstance().isTwoPane()) {
                        // This failed so turn edit mode back on
                        enableUI(true);
                    }
                } else {
                    // On success, two-pane leaves edit mode; in single pane the activity was
                    // already finished when the save started.
                    if (GlobalSettings.getInstance().isTwoPane()) {
                        enableUI(false);
                    }
                }
            }
        });
    }

    private void enableUI(boolean enable) {
        mEditModeEnabled = enable; // mEditModeEnabled is used in onCreateOptionsMenu to draw the appropriate menu
        mAdapter.getUserDetailFragment().enableUI(enable);
        mAdapter.getScheduleListFragment().enableUI(enable);
        // The flag is set before invalidateOptionsMenu, so the rebuilt menu matches the new mode.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that recreation restores the same menu and editability.
        outState.putBoolean(EDIT_MODE_ENABLED, mEditModeEnabled);
    }

    /**
     * Keeps references to its two page fragments so the outer fragment can reach them for save,
     * cancel and edit toggling. Each reference stays null until the pager has instantiated that
     * page.
     */
    private class UserFragmentPagerAdapter extends FragmentPagerAdapter {
        private Context context;
        final int PAGE_COUNT = 2;
        private UserDetailFragment mUserDetailFragment;
        private ScheduleListFragment mScheduleListFragment;

        public UserFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        public UserDetailFragment getUserDetailFragment() {
            return mUserDetailFragment;
        }

        public ScheduleListFragment getScheduleListFragment() {
            return mScheduleListFragment;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The reference is taken here rather than in getItem, because after recreation the
            // fragment manager returns the existing fragment without calling getItem.
            Fragment frag = (Fragment) super.instantiateItem(container, position);

            // save a reference to important fragments
            switch (position) {
                case TAB_USER_DETAIL_FRAG:
                    mUserDetailFragment = (UserDetailFragment) frag;
                    break;
                case TAB_USER_SCHED_FRAG:
                    mScheduleListFragment = (ScheduleListFragment) frag;
                    break;
                default:
                    break;
            }
            return frag;
        }

        @Override
        public Fragment getItem(int position) {
            // Both tabs are built from the user's object id, which is null for a new user.
            Fragment fragment = null;
            switch (position) {
                case TAB_USER_DETAIL_FRAG:
                    fragment = UserDetailFragment.newInstance(mUser.getObjectId());
                    break;
                case TAB_USER_SCHED_FRAG:
                    fragment = ScheduleListFragment.newInstance(mUser.getObjectId());
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than the two tabs get an empty title.
            String title = "";
            switch (position) {
                case TAB_USER_DETAIL_FRAG:
                    title = getString(R.string.user);
                    break;
                case TAB_USER_SCHED_FRAG:
                    title = getString(R.string.schedules);
                    break;
                default:
                    break;
            }
            return title;
        }
    }

}
