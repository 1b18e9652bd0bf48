package com.calnerio.scadaalarm.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.UserGroup;

/**
 * Shows one user group in two tabs: its users and its tag groups. The tab lists bring their own
 * menus, which add existing users or tag groups to this group.
 */
public class UserGroupTabFragment extends MyFragment {
    private String mUserGroupId;
    private UserGroup mUserGroup;
    /**
     * These indices must match the tab order used by getItem and getPageTitle.
     */
    private static final int TAB_USERS_FRAG = 0;
    private static final int TAB_TAG_GROUPS_FRAG = 1;

    public static final String ARG_USER_GROUP_ID = "ARG_USER_GROUP_ID";

    public static UserGroupTabFragment newInstance(String userGroupId) {
        UserGroupTabFragment fragment = new UserGroupTabFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_GROUP_ID, userGroupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUserGroupId = getArguments().getString(ARG_USER_GROUP_ID);
            mUserGroup = ContentFactory.getUserGroupContent().getObjectById(mUserGroupId);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tablayout, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager makes the tab fragments belong to this fragment.
        viewPager.setAdapter(new UserGroupFragmentPagerAdapter(getChildFragmentManager()));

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
            if (mUserGroup != null) {
                ab.setTitle(mUserGroup.getGroupName());
                ab.setSubtitle(R.string.user_group);
            }
        }
    }

    /**
     * Holds two fixed tabs, the group's users and its tag groups. Both lists get a null title, so
     * they keep no activated id under the top-level lists' titles, and leave the action bar to
     * this fragment.
     */
    private class UserGroupFragmentPagerAdapter extends FragmentPagerAdapter {
        final int PAGE_COUNT = 2;

        public UserGroupFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case TAB_USERS_FRAG:
                    fragment = UserListFragment.newInstance(null, mUserGroupId, false);
                    break;
                case TAB_TAG_GROUPS_FRAG:
                    fragment = TagGroupListFragment.newInstance(null, mUserGroupId, false);
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case TAB_USERS_FRAG:
                    title = getString(R.string.users);
                    break;
                case TAB_TAG_GROUPS_FRAG:
                    title = getString(R.string.tag_groups);
                    break;
                default:
                    break;
            }
            return title;
        }
    }
}
