/*
 * Supplies one row per TagGroup to a list owned by TagGroupListFragment, showing the group name
 * and its tag count. Rows are recycled through a ViewHolder stored in the row's tag. Each row's
 * menu icon carries its TagGroup as the view tag and reports clicks to the fragment; the icon is
 * hidden for non-admin users, and in two-pane mode the row whose id matches the fragment's last
 * activated id gets the selected background. setTagGroups swaps in a new list and refreshes the
 * views.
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
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.model.GlobalSettings;
import com.calnerio.scadaalarm.model.TagGroup;
import com.calnerio.scadaalarm.model.UserContent;

import java.util.ArrayList;
import java.util.List;

public class TagGroupListAdapter extends BaseAdapter {

    private static final String TAG = "TagGroupListAdapter";

    private TagGroupListFragment mListFragment;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<TagGroup> mTagGroups = new ArrayList<TagGroup>();
    /**
     * Read once at construction, so a change in the current user's role needs a new adapter to
     * take effect.
     */
    private final boolean mIsUserAdmin;

    public TagGroupListAdapter(TagGroupListFragment fragment) {
        mListFragment = fragment;
        mContext = fragment.getActivity();
        mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mIsUserAdmin = UserContent.isCurrentUserAdmin();
        Log.d(TAG, "New TagGroupListAdapter created.");
    }

    static class ViewHolder {
        protected TextView tvTagGroup;
        protected TextView tvNumberInGroup;
        protected View menu;
        public View divider;
    }

    @Override
    public int getCount() {
        return mTagGroups.size();
    }

    @Override
    public Object getItem(int position) {
        return mTagGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across a new list from
        // setTagGroups.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout layout_view;

        // Only a freshly inflated row gets a new ViewHolder; a recycled row already carries one in
        // its tag.
        if(convertView == null) {
            //Layout view did not exist so we must inflate it
            layout_view = (FrameLayout)mLayoutInflater.inflate(R.layout.row_tag_groups, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            layout_view.setTag(viewHolder);

            viewHolder.tvTagGroup = (TextView)layout_view.findViewById(R.id.tv_tag_group_name);
            viewHolder.tvNumberInGroup = (TextView)layout_view.findViewById(R.id.tv_number_of_tags);
            viewHolder.menu = layout_view.findViewById(R.id.iv_pop_up_menu);
            viewHolder.divider = layout_view.findViewById(R.id.divider);
        } else {
            layout_view = (FrameLayout)convertView;
        }

        ViewHolder holder = (ViewHolder)layout_view.getTag();
        TagGroup tagGroup = mTagGroups.get(position);

        holder.tvTagGroup.setText(tagGroup.getGroupName());
        // Formatted with the default locale, so digits follow the device's locale.
        holder.tvNumberInGroup.setText(String.format("%d", tagGroup.getNumTagsInGroup()));
        // The click handler reads which TagGroup was clicked from this view tag.
        holder.menu.setTag(getItem(position));
        holder.menu.setOnClickListener(mListFragment);
        //Disable the popup menu if the user is not an ADMIN
        if(mIsUserAdmin == false) {
            holder.menu.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }

        //Handle the selected background for two pane.
        if(GlobalSettings.getInstance().isTwoPane()) {
            // The else branch clears the highlight a recycled row may carry from another position.
            if(tagGroup.getObjectId().equals(mListFragment.getLastActivatedId())) {
                Drawable color = ContextCompat.getDrawable(Application.getContext(),
                                                           R.color.list_item_color_selected);
                layout_view.setBackground(color);
            } else {
                layout_view.setBackground(null);
            }
        }

        return layout_view;
    }

    public void setTagGroups(List<TagGroup> tagGroups) {
        // A null list becomes an empty one, so getCount returns 0 rather than failing.
        if(tagGroups != null) {
            // The caller's list is kept by reference, so later changes to it show up at the next
            // refresh.
            mTagGroups = tagGroups;
            Log.d(TAG, "Number of alarm defs in list:" + tagGroups.size());
        } else {
            mTagGroups = new ArrayList<>();
        }

        notifyDataSetChanged();
    }
}
