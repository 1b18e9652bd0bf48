/*
 * Feeds the active alarm list. Each row shows a tag's name, type and alarm status, its description
 * in bold while the alarm is unacknowledged, and the new-alarm date both as time from now and as a
 * date string. Backgrounds come from TagnameContent based on the alarm status. The fragment
 * supplies tags through setTagnames, which copies them, and getView rebinds recycled rows through
 * a ViewHolder. In two-pane layouts the row matching the fragment's last activated id gets a
 * selection color on its top section.
 */
package com.calnerio.scadaalarm.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.model.GlobalSettings;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.TagnameContent;
import com.calnerio.scadaalarm.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class AlarmListAdapter extends BaseAdapter {

    private static final String TAG = "AlarmListAdapter";

    /**
     * Replaced by a copy on each setTagnames, so changes to the caller's list do not reach the
     * rows until the next call.
     */
    private List<Tagname> mActiveAlarmTags = new ArrayList<>();

    private AlarmListFragment mListFragment;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public AlarmListAdapter(AlarmListFragment listFragment) {
        mListFragment = listFragment;
        mContext = listFragment.getActivity();
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Log.d(TAG, "New AlarmListAdapter created.");
    }

    @Override
    public int getCount() {
        return mActiveAlarmTags.size();
    }

    @Override
    public Object getItem(int position) {
        return mActiveAlarmTags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout layout_view;

        // Inflates the row and looks up its child views only for a new row. Recycled rows reuse
        // the ViewHolder stored as the view tag.
        if( convertView == null ) {
            layout_view = (FrameLayout) mLayoutInflater.inflate(
                    R.layout.row_alarm_layout, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.iconAckNoClick = (ImageView) layout_view.findViewById(R.id.iv_alarm_status_ack_no_click);

            viewHolder.frameAlarmStatus = (FrameLayout) layout_view.findViewById(R.id.alarm_status_frame);
            viewHolder.tvDetails = (TextView) layout_view.findViewById(R.id.tvDetails);
            viewHolder.tvTimeFromNow = (TextView) layout_view.findViewById(R.id.tv_time_from_now);
            viewHolder.tvDesc = (TextView) layout_view.findViewById(R.id.tvDesc);
            viewHolder.tvAlarmStatus = (TextView) layout_view.findViewById(R.id.tv_alarm_status);
            viewHolder.tvAlarmDate = (TextView) layout_view.findViewById(R.id.tv_alarm_time);
            viewHolder.vSelectionStatus = layout_view.findViewById(R.id.ll_top);


            layout_view.setTag(viewHolder);
        } else {
            layout_view = (FrameLayout) convertView;
        }

        ViewHolder holder = (ViewHolder) layout_view.getTag();

        Tagname tag = mActiveAlarmTags.get(position);
        holder.iconAckNoClick.setBackground(getAlarmStatusDrawable(tag));

        // Acknowledged alarms are reset to normal explicitly, because a recycled row may still be
        // bold from an earlier tag.
        if(tag.getIsAlarmAcked()) {
            holder.tvDesc.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.tvDesc.setTypeface(null, Typeface.BOLD);
        }

        Drawable bgShapeAlarmStatus = TagnameContent.getAlarmStatusDrawableRect(tag);
        holder.frameAlarmStatus.setBackground(bgShapeAlarmStatus);
        String status = TagnameContent.getAlarmStatusString(tag);
        holder.tvAlarmStatus.setText(status);

        // Details read as name · type · status, reusing the status string shown in the status
        // frame.
        String desc = tag.getTagName() + " " + "\u00b7" + " "
                + TagnameContent.getTagTypeString(tag) + " " + "\u00b7" + " "
                + status;
        holder.tvDetails.setText(desc);
        holder.tvTimeFromNow.setText(
                UIUtils.getTimeFromNow(tag.getNewAlarmDate()));
        holder.tvDesc.setText(tag.getTagDesc());
        holder.tvAlarmDate.setText(
                StringHelper.toDateStr(tag.getNewAlarmDate()));

        Drawable bgColorAlarmStatus = TagnameContent.getAlarmStatusDrawableColor(tag);
        // The row background is set on every bind, so a recycled row never keeps another tag's
        // status color.
        layout_view.setBackground(bgColorAlarmStatus);

        // Selection is drawn on the top section rather than on the row, whose background holds the
        // status color. In single-pane mode this section is left untouched.
        if(GlobalSettings.getInstance().isTwoPane()) {
            if(tag.getObjectId().equals(mListFragment.getLastActivatedId())) {
                Drawable color = ContextCompat.getDrawable(Application.getContext(), R.color.list_item_color_selected);
                holder.vSelectionStatus.setBackground(color);
            } else {
                holder.vSelectionStatus.setBackground(null);
            }
        }

        return layout_view;
    }

    /**
     * Returns the bell icon for any alarm that is unacknowledged or active. Only an acknowledged,
     * inactive alarm keeps the launcher icon.
     */
    private Drawable getAlarmStatusDrawable(Tagname tag) {
        int res_id = R.drawable.ic_launcher;

        if(!tag.getIsAlarmAcked() && !tag.getIsAlarmActive()) {
            res_id = R.drawable.ic_launcher_alarm_bell;
        } else if(tag.getIsAlarmAcked() && tag.getIsAlarmActive()) {
            res_id = R.drawable.ic_launcher_alarm_bell;
        } else if(!tag.getIsAlarmAcked() && tag.getIsAlarmActive()) {
            res_id = R.drawable.ic_launcher_alarm_bell;
        }

        return ContextCompat.getDrawable(mContext, res_id);
    }

    /**
     * A null list is ignored entirely, without a redraw.
     */
    public void setTagnames(List<Tagname> tagnames) {
        if(tagnames != null) {
            mActiveAlarmTags = new ArrayList<>(tagnames);
            Log.d(TAG, "Number of tags in list:" + tagnames.size());
            notifyDataSetChanged();
        }
    }

    static class ViewHolder {
        protected View vSelectionStatus;
        protected ImageView iconAckNoClick;
        protected FrameLayout frameAlarmStatus;
        protected TextView tvAlarmStatus;
        protected TextView tvDetails;
        protected TextView tvTimeFromNow;
        protected TextView tvDesc;
        protected TextView tvAlarmDate;
    }

}
