/*
 * Shows the tags returned as alarm definitions, sorted by tag name, and lets the user enable or
 * disable each tag's alarm. Data arrives through onDataChanged, which reloads and sorts the list
 * for tag or full updates and otherwise only redraws. onLoadFinished then hides the progress bar
 * and the refresh state and updates the count in the action bar. Check box changes from the
 * adapter come back to onItemChecked, which hands them to CommandService.
 */
package com.calnerio.scadaalarm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.TagnameContent;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;
import com.calnerio.scadaalarm.service.CommandService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlarmDefinitionListFragment extends MyListFragment {

    private static final String TAG = "AlarmDefinitionsFrag";

    private List<Tagname> mAlarmDefs;

    private AlarmDefinitionListAdapter mAlarmDefListAdapter;

    /**
     * Negating the reversed comparison gives ascending tag-name order. For "A" and "B",
     * "B".compareTo("A") is positive, and negated it is negative, so "A" comes first.
     */
    private final Comparator<Tagname> SORT_COMPARATOR
            = new Comparator<Tagname>()
    {
        @Override
        public int compare(final Tagname a1, final Tagname a2)
        {
            return -a2.getTagName().compareTo(a1.getTagName());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // The adapter is created only once per fragment instance, so a later call keeps the same
        // adapter and its rows.
        if(mAlarmDefListAdapter == null) {
            mAlarmDefListAdapter = new AlarmDefinitionListAdapter(this);
            setListAdapter(mAlarmDefListAdapter);
        }

        // The progress bar stays visible until the first reload has filled mAlarmDefs.
        if(mAlarmDefs == null) {
            showProgressBar(true);
        } else {
            showProgressBar(false);
        }

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        updateActionBarTitles();

    }

    @Override
    public void updateActionBarTitles() {
        if(getActivity() != null) {
            ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if(ab != null) {
                ab.setTitle(getTitle());

                String subTitle;
                // Reads the adapter count, so this needs the adapter created in onActivityCreated.
                // A count of 1 uses the singular string, and any other count, including 0, uses
                // the plural.
                int count = mAlarmDefListAdapter.getCount();
                subTitle = count + " " + getString(R.string.alarm_definitions);
                if(count == 1) {
                    subTitle = count + " " + getString(R.string.alarm_definition);
                }
                ab.setSubtitle(subTitle);
            }
        }
    }

    @Override
    public void onDataChanged(String whatChanged) {
        Log.d(TAG, "onDataChanged:" + whatChanged);
        super.onDataChanged(whatChanged);

        if(whatChanged.equals(GcmBroadcastReceiver.UPDATE_TAGNAMES)
                || whatChanged.equals(GcmBroadcastReceiver.UPDATE_ALL)) {
            mAlarmDefs = TagnameContent.getAlarmDefs();
            Collections.sort(mAlarmDefs, SORT_COMPARATOR);
            mAlarmDefListAdapter.setAlarmDefs(mAlarmDefs);
        } else {
            // Any other kind of change redraws the current rows without fetching them again.
            mAlarmDefListAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onLoadFinished(String whatFinished) {
        Log.d(TAG, "onLoadFinished:" + whatFinished);
        if(whatFinished.equals(GcmBroadcastReceiver.UPDATE_TAGNAMES)
                || whatFinished.equals(GcmBroadcastReceiver.UPDATE_ALL)) {
            showProgressBar(false);
            setRefreshActionButtonState(false);
            updateActionBarTitles();
        }
    }

    public int getCount() {
        return mAlarmDefListAdapter != null ? mAlarmDefListAdapter.getCount() : 0;
    }

    /**
     * Starts CommandService with the tag id and the new enabled state. The adapter calls this only
     * when that state differs from the tag's stored flag.
     */
    public void onItemChecked(String id, boolean isChecked) {

        Intent intent = new Intent(getActivity(), CommandService.class);
        intent.putExtra(CommandService.EXTRA_COMMAND_TYPE, CommandService.COMMAND_TYPE_TAG_ENABLE_DISABLE_ALARM);
        intent.putExtra(CommandService.EXTRA_TAG_ID, id);
        intent.putExtra(CommandService.EXTRA_IS_ENABLED, isChecked);
        getActivity().startService(intent);
    }
}
