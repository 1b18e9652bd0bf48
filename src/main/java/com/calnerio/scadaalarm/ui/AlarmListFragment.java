/*
 * Shows the active alarms as a list, newest alarm first. The base class's filter sorts tags with
 * SORT_COMPARATOR and passes its result to the adapter through a listener, so applyFilter is the
 * only path that changes which rows appear. When tag names or all data change, the active alarms
 * are re-read into mTags and refiltered. Any other change only redraws the existing rows. The
 * subtitle carries the alarm count and is refreshed when a load of tag names finishes.
 */
package com.calnerio.scadaalarm.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.filter.TagFilter;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.TagnameContent;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AlarmListFragment extends TagListFragment
{
	private static final String TAG = "AlarmListFragment";
	
	private AlarmListAdapter mAlarmListAdapter;
	
	public static AlarmListFragment newInstance(String actionBarTitle)
	{
		AlarmListFragment fragment = new AlarmListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, actionBarTitle);
		// The subtitle starts empty; updateActionBarTitles fills it with the alarm count once the
		// adapter exists.
		args.putString(ARG_SUBTITLE, null);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		TagFilter tf = (TagFilter)getFilter();
		// The comparator is set in onCreate so it is already in place when onActivityCreated wires
		// up the filter and data triggers applyFilter.
		tf.setSortComparator(SORT_COMPARATOR);
        
		setHasOptionsMenu(false);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) 
	{
    	Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		
		// The adapter must exist before the filter listener below and before onDataChanged's else
		// branch, since both call it directly.
		mAlarmListAdapter = new AlarmListAdapter(this);
		setListAdapter(mAlarmListAdapter);

    	//Set up the listener for the filter.
    	TagFilter tf = (TagFilter)getFilter();
		tf.setFilteredTagsListener(new TagFilter.FilteredTagsListener()
		{	
			@Override
			public void onFilteredTags(List<Tagname> filteredTags)
			{
				mAlarmListAdapter.setTagnames(filteredTags);
				Log.d(TAG, "onFilteredTags done.");
			}
		});
		
		//Update the action bar
		updateActionBarTitles();
	}

	/**
	 * The tag data was updated.
	 */
	public void onDataChanged(String whatChanged)
	{
		Log.d(TAG, "onDataChanged:" + whatChanged);
		super.onDataChanged(whatChanged);
		
    	if(whatChanged.equals(GcmBroadcastReceiver.UPDATE_TAGNAMES) ||
    	   whatChanged.equals(GcmBroadcastReceiver.UPDATE_ALL))
    	{
			//Update the list of tags
			mTags = TagnameContent.getActiveAlarms();
			// The sorted result reaches the adapter through the listener set in onActivityCreated,
			// not through a return value.
			applyFilter();
    	} else {
    		//In most cases, the tags are updated in place, and the underlying
    		//list adapter doesn't need to be updated.
    		mAlarmListAdapter.notifyDataSetChanged();
    	}
		return;
	}
		
	@Override
	public void onLoadFinished(String whatFinished)
	{
		Log.d(TAG, "onLoadFinished:" + whatFinished);
		if(whatFinished.equals(GcmBroadcastReceiver.UPDATE_TAGNAMES) ||
		   whatFinished.equals(GcmBroadcastReceiver.UPDATE_ALL))
		{
			showProgressBar(false);
	    	// Only loads of tag names or of all data end the refresh state here; other loads leave
	    	// the progress bar as it is.
	    	setRefreshActionButtonState(false);
	    	updateActionBarTitles();
		}
		return;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState); 	
		setEmptyText(getResources().getString(R.string.empty_text_no_active_alarms));
    	setEmptyListIcon(R.drawable.ic_action_bell_bg);
	}

	@Override
	public void updateActionBarTitles()
	{
		// The adapter is null until onActivityCreated runs, and until then only the base titles
		// are updated. A count of exactly 1 uses the singular alarm string, while 0 or 2 use the
		// plural.
		if(mAlarmListAdapter != null)
		{
			int nTagsInList = mAlarmListAdapter.getCount();
			if(nTagsInList == 1)
				setSubTitle(nTagsInList + " " + getActivity().getString(R.string.alarm));
			else
				setSubTitle(nTagsInList + " " + getActivity().getString(R.string.alarms));
		}
		super.updateActionBarTitles();
	}
	
	private final static Comparator<Tagname> SORT_COMPARATOR = new Comparator<Tagname>() 
	{
		@Override
		public int compare(Tagname t1, Tagname t2) 
		{
	        if (t1 == null || t2 == null)
	            return 0;
	        Date d1 = t1.getNewAlarmDate();
	        Date d2 = t2.getNewAlarmDate();
	        if (d1 == null || d2 == null)
	        	return 0;
	        // The arguments are reversed to give descending order. With t1 at 10:00 and t2 at
	        // 11:00, d2.compareTo(d1) is positive, so t2 sorts first. A null tag or a null date
	        // compares as equal.
	        return d2.compareTo(d1);
	    }
	};
	
}
