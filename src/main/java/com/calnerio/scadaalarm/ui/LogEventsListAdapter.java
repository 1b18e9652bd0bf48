/*
 * Adapts a list of log events into list rows, and adds one trailing placeholder row that loads
 * more events. setLogEvents copies the incoming list and appends a LogEvent with an empty objectId
 * whenever the list is non-empty. getView draws that placeholder as a "more" button, or as a
 * progress bar while mWaitingForMoreLogEvents is set. A button click calls the owning fragment's
 * onMoreClicked, sets the flag and redraws. The next setLogEvents clears the flag and redraws.
 */
package com.calnerio.scadaalarm.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.LogEvent;
import com.calnerio.scadaalarm.model.LogEventContent;

import java.util.ArrayList;
import java.util.List;

public class LogEventsListAdapter extends BaseAdapter {

    private static final String TAG = "LogEventsListAdapter";
    private Context mContext;
    /**
     * Stored only after the constructor checks that it implements LogEventsCallbacks, so the cast
     * in the click listener holds.
     */
    private Fragment mFragment;
    /**
     * Never null: it starts empty, and setLogEvents replaces it only with a copy of a non-null
     * list.
     */
    private List<LogEvent> mLogEvents;
    private LayoutInflater mLayoutInflater;
    private Resources mRes;
    /**
     * True from a "more" click until the next setLogEvents. It picks whether the placeholder row
     * shows the button or the progress bar.
     */
    private boolean mWaitingForMoreLogEvents;

    public interface LogEventsCallbacks {

        void onMoreClicked();
    }

    /**
     * The fragment's activity is dereferenced straight away for resources and the inflater, so the
     * fragment has to be attached when the adapter is built.
     */
    public LogEventsListAdapter(Fragment fragment) {
        mLogEvents = new ArrayList<>();
        if (fragment instanceof LogEventsCallbacks) {
            mFragment = fragment;
        } else {
            throw new IllegalArgumentException("Fragment " + fragment.getClass().getName() +
                    "must implement " + LogEventsCallbacks.class.getName());
        }
        mContext = fragment.getActivity();
        mRes = mContext.getResources();
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.d(TAG, "New AlarmListAdapter created.");
    }

    @Override
    public int getCount() {
        return mLogEvents.size();
    }

    @Override
    public Object getItem(int position) {
        return mLogEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever setLogEvents alters the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout layout_view;
        // A fresh row is inflated once and its child views are looked up and cached in a
        // ViewHolder stored as the row's tag. Recycled rows reuse that holder.
        if (convertView == null) {
            layout_view = (RelativeLayout) mLayoutInflater.inflate(R.layout.row_log_event_layout, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.tvLogEventTitle = (TextView) layout_view.findViewById(R.id.tv_log_event_title);
            viewHolder.tvLogEventDesc = (TextView) layout_view.findViewById(R.id.tv_log_event_desc);
            viewHolder.tvLogEventDate = (TextView) layout_view.findViewById(R.id.tv_log_event_date);
            viewHolder.ivLogEventIcon = (ImageView) layout_view.findViewById(R.id.iv_log_event_icon);
            viewHolder.tvTimeAgo = (TextView) layout_view.findViewById(R.id.tv_time_ago);
            viewHolder.btnMore = (Button) layout_view.findViewById(R.id.btn_more);
            viewHolder.progressBar = (ProgressBar) layout_view.findViewById(R.id.progress_bar);
            layout_view.setTag(viewHolder);
        } else {
            layout_view = (RelativeLayout) convertView;
        }
        // Each branch below sets the visibility of all seven views, so a recycled row that last
        // showed a placeholder displays correctly as a normal row, and the other way round.
        ViewHolder holder = (ViewHolder) layout_view.getTag();
        LogEvent log = mLogEvents.get(position);
        if (log.getObjectId().equals("")) {//placeholder item with no objectId: shows the button for loading more log events.
            if (!mWaitingForMoreLogEvents) {
                showMoreButton(holder);
                // The listener is set every time the row is bound, replacing whatever a recycled
                // view carried.
                holder.btnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((LogEventsCallbacks) mFragment).onMoreClicked();
                        // After the callback, the flag plus notifyDataSetChanged rebind the
                        // placeholder. For example, 20 events plus a placeholder become 20 events
                        // plus a progress bar until setLogEvents runs again.
                        mWaitingForMoreLogEvents = true;
                        notifyDataSetChanged();
                    }
                });
            } else {
                showProgressBar(holder);
            }
        } else {
            showStandardLogEventRow(holder);

            // Severity values other than these three set no icon here.
            switch (log.getSeverity()) {
                case LogEvent.LOG_EVENT_LEVEL_FATAL:
                    holder.ivLogEventIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_action_error));
                    break;
                case LogEvent.LOG_EVENT_LEVEL_WARNING:
                    holder.ivLogEventIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_action_warning));
                    break;
                case LogEvent.LOG_EVENT_LEVEL_INFO:
                    holder.ivLogEventIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_action_info));
                    break;
            }
            holder.tvLogEventTitle.setText(LogEventContent.getLogEventTypeString(log.getLogEventType()));
            holder.tvLogEventDesc.setText(log.getDescription());
            holder.tvLogEventDate.setText(log.getTimestamp().toString());
            // The date line shows the Timestamp's own string form, and this line shows a relative
            // time built by UIUtils.
            holder.tvTimeAgo.setText(UIUtils.getTimeFromNow(log.getTimestamp()));
        }
        return layout_view;
    }

    /**
     * Normal mode: the five event views are visible and the button and progress bar are gone.
     */
    private void showStandardLogEventRow(ViewHolder holder) {
        holder.tvLogEventTitle.setVisibility(View.VISIBLE);
        holder.tvLogEventDesc.setVisibility(View.VISIBLE);
        holder.tvLogEventDate.setVisibility(View.VISIBLE);
        holder.ivLogEventIcon.setVisibility(View.VISIBLE);
        holder.tvTimeAgo.setVisibility(View.VISIBLE);
        holder.btnMore.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
    }

    /**
     * Placeholder idle mode: only the "more" button is visible.
     */
    private void showMoreButton(ViewHolder holder) {
        holder.tvLogEventTitle.setVisibility(View.GONE);
        holder.tvLogEventDesc.setVisibility(View.GONE);
        holder.tvLogEventDate.setVisibility(View.GONE);
        holder.ivLogEventIcon.setVisibility(View.GONE);
        holder.tvTimeAgo.setVisibility(View.GONE);
        holder.btnMore.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.GONE);
    }

    /**
     * Placeholder waiting mode: only the progress bar is visible.
     */
    private void showProgressBar(ViewHolder holder) {
        holder.tvLogEventTitle.setVisibility(View.GONE);
        holder.tvLogEventDesc.setVisibility(View.GONE);
        holder.tvLogEventDate.setVisibility(View.GONE);
        holder.ivLogEventIcon.setVisibility(View.GONE);
        holder.tvTimeAgo.setVisibility(View.GONE);
        holder.btnMore.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Caches the seven child views of a row so findViewById runs once per inflated row.
     */
    static class ViewHolder {
        protected TextView tvLogEventTitle;
        protected TextView tvLogEventDesc;
        protected TextView tvLogEventDate;
        protected ImageView ivLogEventIcon;
        protected TextView tvTimeAgo;
        protected Button btnMore;
        protected ProgressBar progressBar;
    }

    /**
     * A null list keeps the current rows but still clears the waiting flag and redraws. An empty
     * list yields zero rows and no placeholder. A list of 20 yields 21 rows, the last being the
     * placeholder.
     */
    public void setLogEvents(List<LogEvent> logs) {
        if (logs != null) {
            mLogEvents = new ArrayList<>(logs);
            // isMore returns true, so the placeholder is added whenever the new list is non-empty.
            if (isMore() && !logs.isEmpty()) {
                LogEvent emptyLogEvent = new LogEvent("");
                mLogEvents.add(emptyLogEvent);
            }
            // The count is of the incoming list, so it excludes the placeholder.
            Log.d(TAG, "Number of tags in list:" + logs.size());
        }
        // Clearing the flag makes the placeholder show the button again instead of the progress
        // bar.
        mWaitingForMoreLogEvents = false;

        notifyDataSetChanged();
    }

    private boolean isMore() {
        return true;
    }

}
