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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.model.GlobalSettings;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.TagnameContent;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for current value list.
 */
public class CurrentValueListAdapter extends BaseAdapter
{
	private static final String TAG = "CurrentValueListAdapter";
	private List<Tagname> mTagnames = new ArrayList<Tagname>();
	private Context mContext;
	private MyListFragment mFragment;
	private LayoutInflater mLayoutInflater;
	/**
	 * Up to two decimals, at least one integer digit: 3.14159 gives "3.14", 0.5 gives "0.5", 12.0
	 * gives "12".
	 */
	private NumberFormat formatter = new DecimalFormat("#0.##");  

	public interface CurrentValueCallbacks
	{
		public boolean isFavorite(String objectId);
		public void setFavorite(String objectId, boolean bIsChecked);
		public void onSetpointClicked(Tagname tag);
	}

	/**
	 * Checked here so the CurrentValueCallbacks casts in getView and the listeners cannot fail
	 * later.
	 */
	public CurrentValueListAdapter(MyListFragment fragment)
	{
		if(!(fragment instanceof CurrentValueCallbacks))
		{
			throw new IllegalArgumentException("Fragment " + fragment.getClass().getName() + 
					"must implement " + CurrentValueCallbacks.class.getName());
		}
		
		mFragment = fragment;
		// The fragment must be attached to an activity, or the inflater lookup below has no
		// context.
		mContext = fragment.getActivity();
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Log.d(TAG, "New AlarmListAdapter created.");
	}
	
	@Override
	public int getCount()
	{
		return mTagnames.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mTagnames.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is the position, so it is not stable across setTagnames calls.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		FrameLayout layout_view;
		// Rows are recycled. Every view property changed for one kind of row must be set again for
		// the others.
		if (convertView == null)
		{
			layout_view = (FrameLayout)mLayoutInflater.inflate(R.layout.row_current_value, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvTagname = (TextView)layout_view.findViewById(R.id.tvTagname);
			viewHolder.tvCurrentValue = (TextView)layout_view.findViewById(R.id.tvValue);
			viewHolder.tvTagDesc = (TextView)layout_view.findViewById(R.id.tvTagDesc);
			viewHolder.tvDataQuality = (TextView)layout_view.findViewById(R.id.tv_data_quality);
			viewHolder.tvAlarmStatus = (TextView)layout_view.findViewById(R.id.tv_alarm_status);
			viewHolder.btnSetpoint = (Button)layout_view.findViewById(R.id.btnSetpoint);
			viewHolder.ivAlarmIcon = (ImageView)layout_view.findViewById(R.id.iv_alarm_status);
			viewHolder.rlValueLayout = (RelativeLayout)layout_view.findViewById(R.id.value_layout);
			viewHolder.vSelectionStatus = (LinearLayout)layout_view.findViewById(R.id.ll_main_row);
			viewHolder.cbFav = (CheckBox)layout_view.findViewById(R.id.cb_favorite);
			layout_view.setTag(viewHolder);
		}
		else
		{
			layout_view = (FrameLayout)convertView;
	    }
		ViewHolder holder = (ViewHolder)layout_view.getTag();
		
		//Fill data into the view
		Tagname tag = mTagnames.get(position);
		holder.tvTagname.setText(TagnameContent.getDatasourceDetail(tag));
		
		//If the tag is in alarm, make sure the description stands out
		if(tag.isInAlarm() && !tag.getIsAlarmAcked())
			holder.tvTagDesc.setTypeface(null, Typeface.BOLD);
		else
			holder.tvTagDesc.setTypeface(null,  Typeface.NORMAL);
		holder.tvTagDesc.setText(tag.getTagDesc());
		
		// The row's tag is stored on the button, so the click listeners read the tag now shown
		// rather than the one the row was created for.
		holder.btnSetpoint.setTag(tag);
		
		//Set the text and background color for data quality (1 = good)
		holder.tvDataQuality.setText(TagnameContent.getOverAllDataQualityString(tag));
		// Only quality 1 gets green. Every other value, listed or not, gets red.
		switch(tag.getOverAllDataQuality())
		{
		case Tagname.DATA_QUALITY_GOOD:
			holder.tvDataQuality.setBackgroundResource(R.drawable.round_rect_green_cleared);
			break;
		case Tagname.DATA_QUALITY_BAD:
		case Tagname.DATA_QUALITY_SERVER_DOWN:
		case Tagname.DATA_QUALITY_DATASOURCE_DOWN:
		case Tagname.DATA_QUALITY_NO_NETWORK:
		case Tagname.DATA_QUALITY_SERVER_NOT_DEFINED:
		case Tagname.DATA_QUALITY_DATASOURCE_NOT_DEFINED:
		default:
			holder.tvDataQuality.setBackgroundResource(R.drawable.round_rect_red_critical);
			break;
		}
		
		//Handle favorite checkbox.
		holder.cbFav.setTag(tag);
		// setTag comes before setChecked. If a recycled row's old listener fires here, it stores
		// the new tag's own favorite state, which changes nothing.
		holder.cbFav.setChecked(((CurrentValueCallbacks)mFragment).isFavorite(tag.getObjectId()));
		holder.cbFav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				//Store the state of the fav checkbox.
				Tagname tag = (Tagname)buttonView.getTag();
				((CurrentValueCallbacks)mFragment).setFavorite(tag.getObjectId(), isChecked);
			}
		});
		
		//Set up the background / foreground color for the tag
		Drawable bgAlarmStatusColor = TagnameContent.getAlarmStatusDrawableColor(tag);
	
		layout_view.setBackground(bgAlarmStatusColor);
		holder.rlValueLayout.setBackground(TagnameContent.getAlarmStatusDrawableRect(tag));
		
		//For analog points, show the current value. Tag type 8 is a setpoint.
		if(tag.isAnalog())
		{
			// Type 8 rows show a button instead of the value, quality and alarm views. The views
			// hidden here are shown again further down for other types.
			if(tag.getTagType().intValue() == Tagname.TAG_TYPE_WRITABLE)
			{
				//Hide current value and display a button
				holder.btnSetpoint.setVisibility(View.VISIBLE);
				holder.tvCurrentValue.setVisibility(View.GONE);
				holder.tvDataQuality.setVisibility(View.GONE);
				holder.ivAlarmIcon.setVisibility(View.GONE);
				holder.tvAlarmStatus.setVisibility(View.GONE);
				
				// The button shows the value's plain toString, not the "#0.##" format.
				String sSetpointVal = tag.getCurrentValue().toString() + " " + tag.getUnits();
				holder.btnSetpoint.setText(sSetpointVal);
				holder.btnSetpoint.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						//Figure out which tag this was.
						Tagname tag = (Tagname)view.getTag();
						
						//Tell the callback that the setpoint was clicked.
						((CurrentValueCallbacks)mFragment).onSetpointClicked(tag);
					}
				});
			}
			else //Normal analog display
			{
				holder.tvCurrentValue.setText(formatter.format(tag.getCurrentValue()) + " " + tag.getUnits());
			}
		}
		else //digital
		{
			//Get a friendly name for the current value.	
			String label;
			// Any value above zero counts as on; zero and negatives count as off.
			if(tag.getCurrentValue() > 0)
				label = TagnameContent.getOnLabelOrDefault(tag);
			else
				label = TagnameContent.getOffLabelOrDefault(tag);
			
			//Display this friendly name in the textview for the current value.
			holder.tvCurrentValue.setText(label);
			
			//If this is a button, we need to use slightly different behavior.
			if(tag.getTagType().intValue() == Tagname.TAG_TYPE_WRITABLE)
			{
				//Hide the current value and display a button
				holder.tvCurrentValue.setVisibility(View.GONE);
				holder.tvDataQuality.setVisibility(View.GONE);
				holder.ivAlarmIcon.setVisibility(View.GONE);
				holder.tvAlarmStatus.setVisibility(View.GONE);
				holder.btnSetpoint.setVisibility(View.VISIBLE);
				holder.btnSetpoint.setText(label);
				holder.btnSetpoint.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Tagname tag = (Tagname)view.getTag();
						
						//Tell the callback that the setpoint was clicked.
						((CurrentValueCallbacks)mFragment).onSetpointClicked(tag);
					}
				});
			}
		}
		
		//Set up visibility of layouts
		if(tag.getTagType().intValue() != Tagname.TAG_TYPE_WRITABLE)
		{
			holder.tvCurrentValue.setVisibility(View.VISIBLE);
			holder.tvDataQuality.setVisibility(View.VISIBLE);
			holder.btnSetpoint.setVisibility(View.GONE);
			
			// Hide the alarm bell icon and the alarm status layout if
			//this tag/alarm cannot alarm.
			if(!tag.canAlarm())
			{
				// INVISIBLE rather than GONE keeps their space, so the rows stay aligned.
				holder.ivAlarmIcon.setVisibility(View.INVISIBLE);
				holder.tvAlarmStatus.setVisibility(View.INVISIBLE);
			}
			else if(tag.canAlarm())
			{
				//Show the bell icon only if alarms are enabled.
				if(tag.getIsAlarmEnabled())
					holder.ivAlarmIcon.setVisibility(View.VISIBLE);
				else
					holder.ivAlarmIcon.setVisibility(View.INVISIBLE);
				
				// The status background uses the same rectangle drawable as the value area.
				holder.tvAlarmStatus.setVisibility(View.VISIBLE);
				holder.tvAlarmStatus.setText(TagnameContent.getAlarmStatusString(tag));
	
				Drawable bgAlarmStatus = TagnameContent.getAlarmStatusDrawableRect(tag);
				holder.tvAlarmStatus.setBackground(bgAlarmStatus);
			}
		}
		
    	//Highlight the item chosen.  This will only happen when two pane mode is active.
    	if(GlobalSettings.getInstance().isTwoPane())
		{
    		if(tag.getObjectId().equals(mFragment.getLastActivatedId()))
    		{
    			//Highlight the current selection
    			Drawable color = ContextCompat.getDrawable(Application.getContext(), R.color.list_item_color_selected);
    			holder.vSelectionStatus.setBackground(color);
    		}
    		else
    		{
    			holder.vSelectionStatus.setBackground(null);
    		}
		}
		return layout_view;
	}
	
	public void setTagnames(List<Tagname> tagnames)
	{
		// A null list is ignored and the current rows stay. The list is copied, so the caller's
		// later changes do not reach the adapter until the next call.
		if(tagnames != null)
		{
			mTagnames = new ArrayList<Tagname>(tagnames);
			Log.d(TAG, "Number of tags in list:" + tagnames.size());
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Child views of one row, looked up once when the row is inflated and kept in the row's tag.
	 */
	static class ViewHolder
	{
		protected TextView tvTagname;
		protected TextView tvCurrentValue;
		protected TextView tvTagDesc;
		protected TextView tvDataQuality;
		protected TextView tvAlarmStatus;
		protected RelativeLayout rlValueLayout;
		protected Button btnSetpoint;
		protected ImageView ivAlarmIcon;
		protected LinearLayout vSelectionStatus;
		protected CheckBox cbFav;
	}
}
