/*
 * Feeds the alarm definition list. Each row shows a tag's description, its data source details,
 * its type and alarm level, a color bar for the level, and a check box that enables or disables
 * the tag's alarm. The fragment supplies the sorted tags through setAlarmDefs. Check changes go
 * back to the fragment's onItemChecked, which turns them into a command. In two-pane layouts the
 * row whose object id matches the fragment's last activated id is highlighted.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.GlobalSettings;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.TagnameContent;

import java.util.ArrayList;
import java.util.List;

public class AlarmDefinitionListAdapter extends BaseAdapter {

    private static final String TAG = "AlarmDefListAdapter";

    /**
     * Starts empty, so getCount is 0 until the first setAlarmDefs.
     */
    private List<Tagname> mTagnames = new ArrayList<>();

    private AlarmDefinitionListFragment mListFragment;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public AlarmDefinitionListAdapter(AlarmDefinitionListFragment listFragment) {
        mListFragment = listFragment;
        mContext = listFragment.getActivity();
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Log.d(TAG, "New AlarmListAdapter created.");
    }

    @Override
    public int getCount() {
        return mTagnames.size();
    }

    @Override
    public Object getItem(int position) {
        return mTagnames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is reordered or replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout_view;

        // Child views and the check box listener are created only for a new row. Recycled rows
        // keep their ViewHolder and listener and are only rebound below.
        if( convertView == null ) {
            layout_view = (LinearLayout) mLayoutInflater.inflate(R.layout.row_alarm_defs, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            layout_view.setTag(viewHolder);
            viewHolder.tvAlarmTitle = (TextView) layout_view.findViewById(R.id.tv_alarm_title);
            viewHolder.tvDatasourceDetails = (TextView) layout_view.findViewById(R.id.tv_datasource_details);
            viewHolder.tvAlarmDetails = (TextView) layout_view.findViewById(R.id.tv_alarm_details);
            viewHolder.flLeftColorBar = (FrameLayout) layout_view.findViewById(R.id.left_alarm_level_color);
            viewHolder.cbEnableAlarmDef = (CheckBox) layout_view.findViewById(R.id.cb_enable);
            viewHolder.cbEnableAlarmDef.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    TagnameContent tc = ContentFactory.getTagnameContent();
                    // The tag id is read from the check box's own view tag, which getView sets,
                    // because one listener serves whichever tag the recycled row currently shows.
                    String tag_id = (String) buttonView.getTag();
                    Tagname tag = tc.getObjectById(tag_id);

                    if( mListFragment != null) {
                        // A command is sent only when the new state differs from the stored flag,
                        // so rebinding in getView, which sets the box to that flag, sends nothing.
                        // The fragment is told before the local flag is updated.
                        if( tag != null && tag.getIsAlarmEnabled() != isChecked ) {
                            mListFragment.onItemChecked(tag.getObjectId(), isChecked);
                            tag.setIsAlarmEnabled(isChecked);
                        }

                    }
                }
            });
        } else {
            layout_view = (LinearLayout) convertView;
        }

        ViewHolder holder = (ViewHolder) layout_view.getTag();

        Tagname tag = mTagnames.get(position);
        // The id is set before setChecked, because setChecked can fire the listener, and the
        // listener reads this id.
        holder.cbEnableAlarmDef.setTag(tag.getObjectId());
        holder.cbEnableAlarmDef.setChecked(tag.getIsAlarmEnabled());

        String datasourceDetails = TagnameContent.getDatasourceDetail(tag);
        String alarmDetails = TagnameContent.getTagTypeString(tag) + " " + "\u00b7" + " "
                + TagnameContent.getAlarmLevelString(tag);

        holder.tvAlarmTitle.setText(tag.getTagDesc());
        holder.tvDatasourceDetails.setText(datasourceDetails);
        holder.tvAlarmDetails.setText(alarmDetails);
        holder.flLeftColorBar.setBackgroundResource(
                TagnameContent.getAlarmLevelColor(tag));

        // Backgrounds are touched only in two-pane mode. In single-pane mode a recycled row keeps
        // whatever background it had.
        if(GlobalSettings.getInstance().isTwoPane()) {
            if(tag.getObjectId().equals(mListFragment.getLastActivatedId())) {
                Drawable color = ContextCompat.getDrawable(Application.getContext(), R.color.list_item_color_selected);
                layout_view.setBackground(color);
            } else {
                layout_view.setBackground(null);
            }
        }

        return layout_view;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to that list appear on the next
     * redraw. A null list keeps the current rows but still asks the list to redraw.
     */
    public void setAlarmDefs(List<Tagname> alarmDefs) {
        if(alarmDefs != null) {
            mTagnames = alarmDefs;
            Log.d(TAG, "Number of alarm defs in list:" + alarmDefs.size());
        }

        notifyDataSetChanged();
    }


    static class ViewHolder {
        protected TextView tvAlarmTitle;
        protected TextView tvDatasourceDetails;
        protected TextView tvAlarmDetails;
        protected FrameLayout flLeftColorBar;
        protected CheckBox cbEnableAlarmDef;

    }

}
