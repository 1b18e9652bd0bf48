/*
 * Summarizes connectivity on one screen: an internet icon plus counts of servers and datasources
 * that are up, down or unknown. onResume reads the connection state and all six counts directly.
 * onDataChanged refreshes them when server, datasource or all data change, or when the internet
 * connection is lost or regained. The counts come from ServerContent and DatasourceContent through
 * updateUpDownStatus, and each count setter hides its label when the count is zero or less.
 */
package com.calnerio.scadaalarm.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.Datasource;
import com.calnerio.scadaalarm.model.DatasourceContent;
import com.calnerio.scadaalarm.model.Server;
import com.calnerio.scadaalarm.model.ServerContent;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;
import com.calnerio.scadaalarm.service.GcmIntentService;
import com.calnerio.scadaalarm.util.NetworkHelper;

public class ConnectionStatusFragment extends MyFragment
{
	private static final String TAG = "ConnectionStatusFrag";
	
	private ImageView mIvInternetConnection;
	private TextView mTvServersUp;
	private TextView mTvServersDown;
	private TextView mTvServersUnknown;
	
	private TextView mTvDatasourcesUp;
	private TextView mTvDatasourcesDown;
	private TextView mTvDatasourcesUnknown;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// All seven views are cached here. The setters and onDataChanged use them without null
		// checks, so the view must exist before they run.
		View view = inflater.inflate(R.layout.fragment_connection_status, container, false);
		mIvInternetConnection = (ImageView)view.findViewById(R.id.iv_network);
		mTvServersUp = (TextView)view.findViewById(R.id.tv_servers_up);
		mTvServersDown = (TextView)view.findViewById(R.id.tv_servers_down);
		mTvServersUnknown = (TextView)view.findViewById(R.id.tv_servers_unknown);
		
		mTvDatasourcesUp = (TextView)view.findViewById(R.id.tv_datasources_up);
		mTvDatasourcesDown = (TextView)view.findViewById(R.id.tv_datasources_down);
		mTvDatasourcesUnknown = (TextView)view.findViewById(R.id.tv_datasources_unknown);
		
		return view;
	}
	
	@Override
    public void onResume()
	{
        super.onResume();
        // Re-reading the state on each resume keeps the screen current even if no event arrived
        // since it was last shown.
        setInternetConnectionStatus(NetworkHelper.isOnline(getActivity()));
        updateUpDownStatus();
	}
	
	@Override
	public void onDataChanged(String whatChanged)
	{
		Log.d(TAG, "onDataChanged ACTION_ON_DATA_CHANGED");
		super.onDataChanged(whatChanged);
		
		// Any other event string is ignored. Connection events set the icon from the event itself
		// rather than asking NetworkHelper, then recount.
		if(whatChanged.equals(GcmBroadcastReceiver.UPDATE_SERVERS)  ||
		   whatChanged.equals(GcmBroadcastReceiver.UPDATE_DATASOURCES)   ||
		   whatChanged.equals(GcmBroadcastReceiver.UPDATE_ALL))
		{
			updateUpDownStatus();
		}
		else if(whatChanged.equals(GcmIntentService.INTERNET_CONNECTION_LOST))
		{
			setInternetConnectionStatus(false);
			updateUpDownStatus();
		}
		else if(whatChanged.equals(GcmIntentService.INTERNET_CONNECTION_ESTABLISHED))
		{
			setInternetConnectionStatus(true);
			updateUpDownStatus();
		}
	}

	// Status codes: 2 = up, 0 = unknown, 1 = down
	private void updateUpDownStatus()
	{
		// Each call counts one status value, so the three counts of one kind are separate queries.
		// For example, 4 servers up, none unknown and 1 down shows the up and down labels and
		// hides the unknown one.
		setNumServersUp(ServerContent.getOverallIsUpCount(Server.IS_UP));
		setNumServersUnknown(ServerContent.getOverallIsUpCount(Server.IS_UNKNOWN));
		setNumServersDown(ServerContent.getOverallIsUpCount(Server.IS_DOWN));
		setNumDatasourcesUp(DatasourceContent.getOverallIsUpCount(Datasource.IS_UP));
		setNumDatasourcesUnknown(DatasourceContent.getOverallIsUpCount(Datasource.IS_UNKNOWN));
		setNumDatasourcesDown(DatasourceContent.getOverallIsUpCount(Datasource.IS_DOWN));
	}
	
	private void setInternetConnectionStatus(boolean isUp)
	{
		// The green drawable is used when online and the red one when offline, set through the
		// UIUtils helper instead of setBackgroundResource.
		if(isUp)
		{
			UIUtils.setViewBackgroundWithoutResettingPadding(mIvInternetConnection, R.drawable.round_rect_green_cleared);
		} else {
			UIUtils.setViewBackgroundWithoutResettingPadding(mIvInternetConnection, R.drawable.round_rect_red_critical);
		}
	}
	
	public void setNumServersUp(int numServersUp)
	{
		// A count of zero or less sets the label to GONE, so it takes no space in the layout; the
		// text is written either way. With 3, the label reads 3, a space, then the arrow_up
		// string.
		if(numServersUp <= 0)
			mTvServersUp.setVisibility(View.GONE);
		else
			mTvServersUp.setVisibility(View.VISIBLE);
		mTvServersUp.setText(numServersUp + " " + getString(R.string.arrow_up));
	}
	
	public void setNumDatasourcesUp(int numDatasourcesUp)
	{
		if(numDatasourcesUp <= 0)
			mTvDatasourcesUp.setVisibility(View.GONE);
		else
			mTvDatasourcesUp.setVisibility(View.VISIBLE);
		mTvDatasourcesUp.setText(numDatasourcesUp + " " + getString(R.string.arrow_up));
	}
	
	public void setNumServersDown(int numServersDown)
	{
		// This follows the same pattern as the up setters, with the arrow_down string after the
		// count.
		if(numServersDown <= 0)
			mTvServersDown.setVisibility(View.GONE);
		else
			mTvServersDown.setVisibility(View.VISIBLE);
		mTvServersDown.setText(numServersDown + " " + getString(R.string.arrow_down));
	}
	
	public void setNumDatasourcesDown(int numDatasourcesDown)
	{
		if(numDatasourcesDown <= 0)
			mTvDatasourcesDown.setVisibility(View.GONE);
		else
			mTvDatasourcesDown.setVisibility(View.VISIBLE);
		mTvDatasourcesDown.setText(numDatasourcesDown + " " + getString(R.string.arrow_down));
	}
	
	public void setNumDatasourcesUnknown(int numDatasourcesUnknown)
	{
		// Unknown counts put the question_mark string after the count and hide at zero or below.
		if(numDatasourcesUnknown <= 0)
			mTvDatasourcesUnknown.setVisibility(View.GONE);
		else
			mTvDatasourcesUnknown.setVisibility(View.VISIBLE);
		mTvDatasourcesUnknown.setText(numDatasourcesUnknown + " " + getString(R.string.question_mark));
	}
	
	public void setNumServersUnknown(int numServersUnknown)
	{
		if(numServersUnknown <= 0)
			mTvServersUnknown.setVisibility(View.GONE);
		else
			mTvServersUnknown.setVisibility(View.VISIBLE);
		mTvServersUnknown.setText(numServersUnknown + " " + getString(R.string.question_mark));
	}
}
