package com.calnerio.scadaalarm.ui.notused;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.TagnameContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs a list view with Tagname rows; the list starts empty until setTags supplies data.
 */
public class TagnameListAdapter extends BaseAdapter {
    private static final String TAG = "TagnameListAdapter";

    private LayoutInflater mLayoutInflater;
    private Context mContext;

    private List<Tagname> mTagnameList; // Set of Tagname details displayed in a list

    public TagnameListAdapter(final Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTagnameList = new ArrayList<>();
        Log.d(TAG, "New TagnameListAdapter created.");

    }

    /**
     * Caches the two text views of a row so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        protected TextView tvDatasourceDetails;
        protected TextView tvTagnameDesc;
    }

    @Override
    public int getCount() {
        return mTagnameList.size();
    }

    @Override
    public Object getItem(int position) {
        return mTagnameList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs follow position, so they change whenever the list is replaced or reordered and do
        // not identify a tag.
        return position; // Position and ID of a list item could be the same
    }

    /** Displays the contents of a list item, inflating the row_tagname layout if the row
     * has not yet been created.  The row shows the Tag description and its datasource details.
     *
     * @param position - This is an integer that indicates the row in the list being processed.
     * @param convertView - This is the list row to reuse if it has already been created.
     * @param parent - This is the parent view group used when inflating a new row.
     * @return the populated row view
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        FrameLayout layout_view;

        // The casts require row_tagname to have a FrameLayout root, and a recycled row must carry
        // the ViewHolder set when it was created.
        if (convertView == null) {
            // If the list view hasn't been loaded, inflate the row_tagname layout.
            layout_view = (FrameLayout) mLayoutInflater.inflate(R.layout.row_tagname, parent, false);
            ViewHolder holder = new ViewHolder();
            layout_view.setTag(holder);

            // Need views for the Tag description and Datasource Info
            holder.tvTagnameDesc = (TextView) layout_view.findViewById(R.id.tv_tag_desc);
            holder.tvDatasourceDetails = (TextView) layout_view.findViewById(R.id.tv_datasource_details);

        } else {
            // If the list view has been loaded, reuse it.
            layout_view = (FrameLayout) convertView;
        }

        // The holder is read back from the tag on both paths, so new and recycled rows are filled
        // in the same way.
        ViewHolder holder = (ViewHolder) layout_view.getTag();

        Tagname tag = mTagnameList.get(position);

        String datasourceDetails = TagnameContent.getDatasourceDetail(tag);

        holder.tvTagnameDesc.setText(tag.getTagDesc());
        holder.tvDatasourceDetails.setText(datasourceDetails);

        return layout_view;
    }

    /** This sets the Tag details to be used to populate the list view.  If a call is made to a null
     * list, we don't carry out the set operation at all and keep the current list.
     *
     * @param tags : list of Tag details to display
     */
    public void setTags(List<Tagname> tags) {
        if (tags != null) {
            // The caller's list is kept by reference, so later changes to it appear on the next
            // refresh.
            mTagnameList = tags;
            Log.d(TAG, "Number of tags in list:" + tags.size());
        }
        // Runs even for a null argument, so the current list is redrawn unchanged.
        notifyDataSetChanged(); // Refresh display
    }
}
