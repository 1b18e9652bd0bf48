/*
 * Binds a list of User objects to row_user rows, caching each row's widgets in a ViewHolder stored
 * as the view's tag. getView sets each row's on-call badge, username, admin and current-user
 * markers, full name and a priority button. The button's clicks go to UserListFragment, with the
 * row's User as the button's tag. In two-pane mode the row matching the fragment's last activated
 * id is highlighted. setUsers replaces the whole data set, and the current user is read once, when
 * the adapter is constructed.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.GlobalSettings;
import com.calnerio.scadaalarm.model.User;
import com.calnerio.scadaalarm.model.UserContent;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends BaseAdapter {

    private List<User>   mUsers;
    private Context      mContext;
    /**
     * Read once in the constructor, so the current-user marker keeps following that user even if
     * the signed-in user changes later; it must not be null, because getView dereferences it.
     */
    private User         mCurrentUser;
    private UserListFragment mUserListFragment;
    private LayoutInflater mLayoutInflater;

    private static final String TAG = "UserListAdapter";

    /**
     * Needs the fragment to be attached already, since getActivity() supplies the context for the
     * inflater.
     */
    public UserListAdapter(UserListFragment ulf) {
        mUsers = new ArrayList<>();
        mUserListFragment = ulf;
        mContext = ulf.getActivity();
        mLayoutInflater =
                (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCurrentUser = ContentFactory.getUserContent().getCurrentUser();
        Log.d(TAG, "New UserListAdapter created.");
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public Object getItem(int i) {
        return mUsers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids do not stay with a user when the list changes.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout layout_view;

        // Inflate a new view only if we have no cached one to use
        if (convertView == null) {
            layout_view =
                    (FrameLayout)mLayoutInflater.inflate(
                            R.layout.row_user, parent, false);
            // Cache UI widget IDs for later use
            ViewHolder viewHolder = new ViewHolder();
            // Store the holder with the view
            layout_view.setTag(viewHolder);
            viewHolder.tvUsername = (TextView) layout_view.findViewById(R.id.tv_user_name);
            viewHolder.tvName = (TextView) layout_view.findViewById(R.id.tv_name);
            viewHolder.ivUserPicture = (ImageView) layout_view.findViewById(R.id.iv_user_pic);
            viewHolder.ivCurrentUser = (ImageView) layout_view.findViewById(R.id.iv_current_user);
            viewHolder.ivUserIsAdmin = (ImageView) layout_view.findViewById(R.id.iv_admin_user);
            viewHolder.btnOnCall = (Button) layout_view.findViewById(R.id.btn_on_call);
            viewHolder.tvOnCallStatus = (TextView) layout_view.findViewById(R.id.tvOnCallStatus);
        } else {
            layout_view = (FrameLayout) convertView;
        }

        // Getting reference to the holder object for modification.
        final ViewHolder holder = (ViewHolder) layout_view.getTag();
        final User listUser = mUsers.get(position);

        // Each widget is set in both branches because a recycled row still shows the values of the
        // user it last displayed.
        if (listUser.isOnCall()) {
            holder.tvOnCallStatus.setText("On Call Now");
            holder.tvOnCallStatus.setBackgroundResource(R.drawable.round_rect_green_cleared);
        } else {
            holder.tvOnCallStatus.setText("Not On Call");
            holder.tvOnCallStatus.setBackgroundResource(R.drawable.round_rect_red_critical);
        }

        holder.tvUsername.setText(listUser.getUsername());
        // Requires a non-null permission and object id, since equals is called on them.
        if (listUser.getPermission().equals(User.USER_PERMISSION_ADMIN))
            holder.ivUserIsAdmin.setVisibility(View.VISIBLE);
        else
            holder.ivUserIsAdmin.setVisibility(View.GONE);

        if (listUser.getObjectId().equals(mCurrentUser.getObjectId())) {
            holder.ivCurrentUser.setVisibility(View.VISIBLE);
        } else {
            holder.ivCurrentUser.setVisibility(View.GONE);
        }

        holder.btnOnCall.setVisibility(View.VISIBLE);
        // Setting the listener makes the button clickable, so setClickable has to come after it to
        // actually turn clicks off for non-admins.
        holder.btnOnCall.setOnClickListener(mUserListFragment);
        holder.btnOnCall.setTag(listUser);

        // Only admin can edit the on-call priority
        holder.btnOnCall.setClickable(UserContent.isCurrentUserAdmin());

        // Set priority text based on the user's call priority
        switch (listUser.getPriority()) {
            // Priorities 1 to 5 map to ordinal labels and 99 to do-not-call. Any other value shows
            // no text.
            case User.PRIORITY_CALL_FIRST:
                holder.btnOnCall.setText(Application.getContext().getString(R.string.call_1st));
                break;
            case User.PRIORITY_CALL_SECOND:
                holder.btnOnCall.setText(Application.getContext().getString(R.string.call_2nd));
                break;
            case User.PRIORITY_CALL_THIRD:
                holder.btnOnCall.setText(Application.getContext().getString(R.string.call_3rd));
                break;
            case User.PRIORITY_CALL_FOURTH:
                holder.btnOnCall.setText(Application.getContext().getString(R.string.call_4th));
                break;
            case User.PRIORITY_CALL_FIFTH:
                holder.btnOnCall.setText(Application.getContext().getString(R.string.call_5th));
                break;
            case User.PRIORITY_DO_NOT_CALL:
                holder.btnOnCall.setText(Application.getContext().getString(R.string.do_not_call));
                break;
            // Clearing the text stops a recycled row from keeping the previous user's priority
            // label.
            default:
                holder.btnOnCall.setText("");
                break;
        }

        holder.tvName.setText(listUser.getFirstName() + " " + listUser.getLastName());

        // The background is only set or reset in two-pane mode; in single-pane mode it is never
        // changed here.
        if (GlobalSettings.getInstance().isTwoPane()) {
            // Change background if this item is the last activated item
            if (listUser.getObjectId().equals(mUserListFragment.getLastActivatedId())) {
                Drawable color = ContextCompat.getDrawable(Application.getContext(), R.color.list_item_color_selected);
                layout_view.setBackground(color);
            } else {
                layout_view.setBackground(null);
            }
        }

        return layout_view;
    }

    /**
     * Replace the adapter's data set and refresh the list.
     * A null list is treated as empty.
     */
    public void setUsers(List<User> users) {
        // The list is stored by reference, not copied, so later changes the caller makes to it
        // appear on the next redraw.
        if (users != null) {
            mUsers = users;
            Log.d(TAG, "Number of users in list:" + users.size());
        } else {
            mUsers = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    /**
     * Holds the views found once at inflation so getView skips findViewById on recycled rows.
     */
    static class ViewHolder {
        protected TextView tvUsername;
        protected TextView tvName;
        protected Button btnOnCall;
        public TextView tvOnCallStatus;
        protected ImageView ivUserPicture;
        protected ImageView ivCurrentUser;
        protected ImageView ivUserIsAdmin;
    }

}
