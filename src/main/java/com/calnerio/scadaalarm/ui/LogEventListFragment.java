package com.calnerio.scadaalarm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.filter.LogFilter;
import com.calnerio.scadaalarm.io.EnumUtil;
import com.calnerio.scadaalarm.model.Content;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.LogEvent;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;
import com.calnerio.scadaalarm.util.GSONPersister;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows log events newest first. Events are requested by broadcasting the current filter, and the
 * filter is stored in shared preferences under the key passed to newInstance.
 */
public class LogEventListFragment extends MyListFragment implements LogEventsListAdapter.LogEventsCallbacks {

    private static final String TAG = "LogEventListFragment";

    // Argument key holding the shared preferences key of the persisted log filter
    private static final String ARG_KEY_PERSIST_LOG_FILTER = "arg_key_persist_log_filter";
    private static final String DIALOG_LOGEVENT_FILTER = "dialog_logevent_filter";

    private String mPersistFilterKey;

    private LogEventsListAdapter mLogEventsListAdapter;
    private LogFilterDialogFragment mLogFilterDialogFragment;
    private LogFilter mLogFilter;
    private List<LogEvent> mLogEvents;

    /**
     * A later timestamp sorts ahead of an earlier one. A null event compares equal to anything,
     * but a non-null event must have a non-null timestamp, or compareTo throws.
     */
    private final Comparator<LogEvent> SORT_COMPARATOR = new Comparator<LogEvent>() {
        @Override
        public int compare(LogEvent lhs, LogEvent rhs) {
            if (lhs != null && rhs != null) {
                // compare backwards so it sorts newest entries on top
                return rhs.getTimestamp().compareTo(lhs.getTimestamp());
            }
            return 0;
        }
    };

    public LogEventListFragment() {
        super();
    }

    public static LogEventListFragment newInstance(String title, String persistFilterKey) {

        LogEventListFragment fragment = new LogEventListFragment();

        Bundle args = new Bundle();

        args.putString(ARG_TITLE, title);

        args.putString(ARG_SUBTITLE, null);
        args.putString(ARG_KEY_PERSIST_LOG_FILTER, persistFilterKey);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Restore the log filter from shared preferences
        // if a key was supplied when we were created
        Bundle args = getArguments();
        if (args != null) {
            // The key is null when none was supplied. That same key is used for saving in onPause.
            mPersistFilterKey = args.getString(ARG_KEY_PERSIST_LOG_FILTER);

            Type type = new TypeToken<LogFilter>() {
            }.getType();
            mLogFilter = (LogFilter) GSONPersister.fromSharedPreferences(mPersistFilterKey, new LogFilter(), type);
        }
        // Guarantees a filter both when there are no arguments and when nothing comes back from
        // the persister.
        if (mLogFilter == null) {
            mLogFilter = new LogFilter();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // After recreation the framework restores the dialog fragment, but not the filter and
        // listener set on it, so both are attached again.
        if (savedInstanceState != null) {
            mLogFilterDialogFragment = (LogFilterDialogFragment) getChildFragmentManager()
                    .findFragmentByTag(DIALOG_LOGEVENT_FILTER);
            initLogFilterDialog();
        }

        mLogEventsListAdapter = new LogEventsListAdapter(this);
        setListAdapter(mLogEventsListAdapter);
        // Every time the activity is created, a full request is sent that replaces the list.
        applyFilter(Content.WhereUpdatedAt.ALL);
        // mLogEvents stays null until the first UPDATE_LOG_EVENTS change is handled.
        if (mLogEvents == null) {
            showProgressBar(true);
        } else {
            showProgressBar(false);
        }
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        updateActionBarTitles();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.logevent_list_frag_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_id_filter:
                // Repeated taps would otherwise stack several filter dialogs.
                if (getChildFragmentManager().findFragmentByTag(DIALOG_LOGEVENT_FILTER) == null) {
                    // only create one if one isn't found already
                    mLogFilterDialogFragment = new LogFilterDialogFragment();
                    initLogFilterDialog();
                    mLogFilterDialogFragment.show(getChildFragmentManager(), DIALOG_LOGEVENT_FILTER);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void initLogFilterDialog() {
        if (mLogFilterDialogFragment != null) {
            // The dialog receives this fragment's own filter object. A positive click therefore
            // broadcasts whatever state that object holds.
            mLogFilterDialogFragment.setLogFilter(mLogFilter);
            mLogFilterDialogFragment.setListener(new LogFilterDialogFragment.LogEventFilterDialogListener() {
                @Override
                public void onDialogNegativeClick() {
                    // do nothing
                }

                @Override
                public void onDialogPositiveClick() {
                    // The refresh state is cleared in onLoadFinished once UPDATE_LOG_EVENTS
                    // completes.
                    setRefreshActionButtonState(true);
                    applyFilter(Content.WhereUpdatedAt.ALL);
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        setRefreshActionButtonState(true);
        // Pull to refresh asks only for events newer than the newest one loaded. The "more" row
        // asks for events older than the oldest one.
        applyFilter(Content.WhereUpdatedAt.LATER_THAN_LATEST);
    }

    @Override
    public void onMoreClicked() {
        applyFilter(Content.WhereUpdatedAt.EARLIER_THAN_EARLIEST);
    }

    /**
     * Request log events according to the filter we have.
     * The argument specifies what we want to happen to the existing list of log
     * events we already have (if any). Whether we get the latest events and insert
     * them, or get events that are older than the oldest loaded, or get "all" events
     * and replace the existing list.
     *
     * @param updatedAt how the existing list is to be updated
     */
    public void applyFilter(Content.WhereUpdatedAt updatedAt) {
        // Before the adapter exists, no request is sent. When it does exist, getActivity() must be
        // non-null for the broadcast.
        if (mLogEventsListAdapter != null) {
            // The list is rebuilt in onDataChanged() once an
            // UPDATE_LOG_EVENTS change is reported.
            // Build the intent from the current filter:
            Bundle extras = new Bundle();
            Intent intent = new Intent();
            mLogFilter.toBundle(extras);
            intent.putExtras(extras);
            intent.setAction(GcmBroadcastReceiver.UPDATE_LOG_EVENTS);
            // Add a key/value pair to indicate how we want to update the list
            EnumUtil.serialize(updatedAt).to(intent);
            getActivity().sendBroadcast(intent);
            // The header shows the filter's text form, whether or not results have arrived yet.
            setHeaderDesc(mLogFilter.toString());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyListIcon(R.drawable.ic_action_book_bg);
        setEmptyText(getString(R.string.empty_text_no_logevents));
    }

    @Override
    public void updateActionBarTitles() {
        // The super implementation is not called here. Both title and subtitle are set directly on
        // the support action bar.
        if (this.getActivity() != null) {
            ActionBar ab = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(getTitle());
                int count = getCount();
                String subTitle =  count + " " + getString(R.string.log_events);
                if (count == 1) {
                    subTitle = count + " " + getString(R.string.log_event);
                }
                // The whole subtitle is lower-cased, including whichever of the singular or plural
                // resources was used.
                ab.setSubtitle(subTitle.toLowerCase());
            }
        }
    }

    @Override
    public void onDataChanged(String whatChanged) {
        Log.d(TAG, "onDataChanged:" + whatChanged);
        super.onDataChanged(whatChanged);

        if (whatChanged.equals(GcmBroadcastReceiver.UPDATE_LOG_EVENTS)) {
            // The list is copied out of the content and sorted in place before the adapter
            // receives it.
            mLogEvents = ContentFactory.getLogEventContent().toList();
            // Rebuild list from LogEventContent
            Collections.sort(mLogEvents, SORT_COMPARATOR);
            mLogEventsListAdapter.setLogEvents(mLogEvents);

        } else {
            // Other data changed - inform the list's adapter that the
            // underlying dataset has changed.
            mLogEventsListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadFinished(String whatFinished) {
        Log.d(TAG, "onLoadFinished:" + whatFinished);
        // Only the log event load clears the progress bar and the refresh state.
        if (whatFinished.equals(GcmBroadcastReceiver.UPDATE_LOG_EVENTS)) {
            showProgressBar(false);
            setRefreshActionButtonState(false);
            updateActionBarTitles();
        }
    }

    /**
     * Counts the sorted list rather than the adapter, so the result is 0 until the first load.
     */
    public int getCount() {
        return (mLogEvents != null ? mLogEvents.size() : 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // At this point maybe the log filter has changed,
        // let's save it to shared preferences
        Type type = new TypeToken<LogFilter>() {
        }.getType();
        // Saved on every pause so that changes made through the dialog are read back in onCreate
        // under the same key.
        GSONPersister.toSharedPreferences(mPersistFilterKey, mLogFilter, type);
    }

}
