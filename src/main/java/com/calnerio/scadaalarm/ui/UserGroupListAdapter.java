/*
 * Supplies rows for a list of user groups, each showing the group name and its counts of tag
 * groups and users. The groups come from setUserGroups and appear in list order. Each row's menu
 * view carries its UserGroup as a tag and sends clicks to the owning fragment. In two-pane mode,
 * the row whose object id matches the fragment's last activated id is highlighted.
 */
package com.calnerio.scadaalarm.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.model.GlobalSettings;
import com.calnerio.scadaalarm.model.UserContent;
import com.calnerio.scadaalarm.model.UserGroup;

import java.util.ArrayList;
import java.util.List;

public class UserGroupListAdapter extends BaseAdapter {
    private static final String TAG = "UserGroupListAdapter";
    private List<UserGroup> mUserGroups = new ArrayList<>();
    private UserGroupListFragment mListFragment;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Read once in the constructor, so a change in admin status shows only in a newly created
     * adapter.
     */
    private final boolean mIsUserAdmin;

    public UserGroupListAdapter(UserGroupListFragment listFragment) {
        this.mListFragment = listFragment;
        this.mContext = listFragment.getActivity();
        this.mLayoutInflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mIsUserAdmin = UserContent.isCurrentUserAdmin();
        Log.d(TAG, "New UserGroupListAdapter created.");
    }

    @Override
    public int getCount() {
        return mUserGroups.size();
    }

    @Override
    public Object getItem(int position) {
        return mUserGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow the order of the list rather than the
        // groups themselves.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final RelativeLayout layout_view;

        // Only a newly inflated row looks up its child views. It keeps them in a ViewHolder stored
        // as the row's tag, and recycled rows reuse that holder.
        if (convertView == null) {
            layout_view = (RelativeLayout) mLayoutInflater.inflate(
                    R.layout.row_user_groups, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            layout_view.setTag(viewHolder);

            viewHolder.tvUserGroup = (TextView) layout_view.findViewById(R.id.tv_user_group_name);
            viewHolder.tvNumberTagGroups = (TextView) layout_view.findViewById(R.id.tv_number_of_tag_groups);
            viewHolder.tvNumberUserGroups = (TextView) layout_view.findViewById(R.id.tv_number_of_user_groups);
            viewHolder.menu = layout_view.findViewById(R.id.iv_pop_up_menu);
            viewHolder.divider2 = layout_view.findViewById(R.id.divider2);

        } else {
            layout_view = (RelativeLayout) convertView;
        }

        final ViewHolder holder = (ViewHolder) layout_view.getTag();
        UserGroup userGroup = mUserGroups.get(position);
        holder.tvUserGroup.setText(userGroup.getGroupName());
        holder.tvNumberTagGroups.setText(String.format("%d", userGroup.getTagGroupCount()));
        holder.tvNumberUserGroups.setText(String.format("%d", userGroup.getUserCount()));

        // The tag tells the fragment's click handler which group the menu belongs to.
        holder.menu.setTag(getItem(position));
        holder.menu.setOnClickListener(mListFragment);

        // mIsUserAdmin is the same for every row, so a recycled row never needs these views made
        // visible again.
        if (!mIsUserAdmin) {
            holder.menu.setVisibility(View.GONE);
            holder.divider2.setVisibility(View.GONE);
        }

        // Outside two-pane mode the background is left untouched. Inside it, the background is set
        // or cleared on every bind, so a recycled row never keeps a stale highlight.
        if (GlobalSettings.getInstance().isTwoPane()) {
            if (userGroup.getObjectId().equals(mListFragment.getLastActivatedId())) {
                Drawable color = ContextCompat.getDrawable(Application.getContext(), R.color.list_item_color_selected);
                layout_view.setBackground(color);
            } else {
                layout_view.setBackground(null);
            }
        }

        return layout_view;
    }

    /**
     * A null list keeps the current groups but still refreshes the view. A non-null list is stored
     * as given.
     */
    public void setUserGroups(List<UserGroup> userGroups) {
        if (userGroups != null) {
            mUserGroups = userGroups;
        }

        notifyDataSetChanged();
    }

    static class ViewHolder {
        public View divider2;
        protected View menu;
        protected TextView tvUserGroup;
        protected TextView tvNumberTagGroups;
        public TextView tvNumberUserGroups;
    }
}
