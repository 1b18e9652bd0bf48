/*
 * Shows detail rows from key/value pairs, drawing each row from one layout. A pair whose key is
 * HEADER becomes a section header showing its value, and any other pair shows its key and value
 * side by side. Item IDs are list positions.
 */
package com.calnerio.scadaalarm.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnerio.scadaalarm.R;

import java.util.AbstractMap;
import java.util.List;

public class TagnameDetailAdapter extends BaseAdapter {
    /**
     * Key that marks a pair as a section header rather than a data row.
     */
    public static final String HEADER = "header";
    private static final String TAG = "TagnameDetailAdapter";

    private Context mContext;

    private LayoutInflater mLayoutInflater;
    private int EVEN_BG_COLOR;
    private int ODD_BG_COLOR;

    private List<AbstractMap.SimpleEntry> mKeyValuePairs;

    public TagnameDetailAdapter(Context context, List<AbstractMap.SimpleEntry> kv_pairs) {
        mContext = context;
        mLayoutInflater =
                (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mKeyValuePairs = kv_pairs;
        Log.d(TAG, "New TagnameDetailAdapter created.");
    }

    @Override
    public int getCount() {
        return mKeyValuePairs.size();
    }

    @Override
    public Object getItem(int position) {
        return mKeyValuePairs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as IDs, so an ID stays stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get view for row item
        LinearLayout layout_view;

        // A recycled row is reused instead of inflating a new one.
        if (convertView == null) {
            layout_view =
                    (LinearLayout) mLayoutInflater.inflate(
                            R.layout.row_alarm_detail, parent, false);
        } else {
            layout_view = (LinearLayout) convertView;
        }

        TextView tvHeader = (TextView) layout_view.findViewById(R.id.tv_header);
        View llKeyValue = layout_view.findViewById(R.id.ll_key_value);
        TextView tvKey = (TextView) layout_view.findViewById(R.id.tvKey);
        TextView tvValue = (TextView) layout_view.findViewById(R.id.tvValue);
        
        // Header entries show only the header text; others show the key/value pair
        AbstractMap.SimpleEntry<String,String> entry = mKeyValuePairs.get(position);
        // Both branches set both visibilities because a recycled row may last have shown the other
        // kind. For example, ("header", "Alarm") shows only "Alarm", while ("Value", "12.5") hides
        // the header. A null key would throw here.
        if(entry.getKey().equals(HEADER)){
            llKeyValue.setVisibility(View.GONE);
            tvHeader.setVisibility(View.VISIBLE);
            tvHeader.setText(entry.getValue());
        } else {
            llKeyValue.setVisibility(View.VISIBLE);
            tvHeader.setVisibility(View.GONE);
            tvKey.setText(entry.getKey());
            tvValue.setText(entry.getValue());
        }

        return layout_view;
    }

}
