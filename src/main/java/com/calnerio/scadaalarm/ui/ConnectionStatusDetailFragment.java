/*
 * Shows a detailed view of connection state. Every data-change event stamps the last-update text
 * with the current device time, and internet connection events turn the network icon green or red.
 * The views are looked up in onCreateView and used in onDataChanged, so events must arrive only
 * after the view has been created.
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
import com.calnerio.scadaalarm.service.GcmIntentService;

import java.text.DateFormat;
import java.util.Date;

public class ConnectionStatusDetailFragment extends MyFragment
{
	private static final String TAG = "ConnStatusDetailFrag";
	
	//UI elements
	private ImageView mNetworkImageView;
	private ImageView mCloudImageView;
	private ImageView mServerImageView;
	private TextView mLastUpdateTextView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_connection_status_detail, container, false);
		mNetworkImageView = (ImageView)view.findViewById(R.id.iv_network_status);
		mCloudImageView = (ImageView)view.findViewById(R.id.iv_cloud_status);
		mServerImageView = (ImageView)view.findViewById(R.id.iv_server_status);
		mLastUpdateTextView = (TextView)view.findViewById(R.id.tv_server_status);
		
		return view;
	}
		
	@Override
	public void onDataChanged(String whatChanged)
	{
		Log.d(TAG, "onDataChanged ACTION_ON_DATA_CHANGED");
		super.onDataChanged(whatChanged);
		
		// The stamp is the time this event is handled here, in the default locale's date-time
		// style. It is not a time carried by the event.
		DateFormat df = DateFormat.getDateTimeInstance();
		String lastUpdate = df.format(new Date());
		mLastUpdateTextView.setText(lastUpdate);
		
		// Events other than the two connection events leave the network icon as it was.
		if(whatChanged.equals(GcmIntentService.INTERNET_CONNECTION_ESTABLISHED))
		{
			mNetworkImageView.setBackgroundResource(R.drawable.round_rect_green_cleared);
		}
		else if(whatChanged.equals(GcmIntentService.INTERNET_CONNECTION_LOST))
		{
			mNetworkImageView.setBackgroundResource(R.drawable.round_rect_red_critical);
		}
	}
}
