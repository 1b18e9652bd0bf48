/*
 * Supplies list rows for datasources, each showing the name, IP address, description and a colored
 * status icon, plus the hostname and status of its server when one is found. The list is held by
 * reference and replaced through setDatasources, which also triggers a redraw. Rows are recycled
 * through a ViewHolder stored in each row's tag, so every bind must set or clear each field it
 * touches. Server details are looked up from shared content each time a row is bound, not cached.
 */
package com.calnerio.scadaalarm.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.Datasource;
import com.calnerio.scadaalarm.model.Server;

import java.util.ArrayList;
import java.util.List;

public class DatasourceListAdapter extends BaseAdapter  {

    private final static String TAG = "DatasourceListAdapter";

    private DatasourceListFragment mListFragment;
    /**
     * This starts empty so getCount returns 0 before any data arrives; setDatasources replaces the
     * reference rather than copying the list.
     */
    private List<Datasource> mDatasources;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public DatasourceListAdapter(DatasourceListFragment listFragment) {
        mDatasources = new ArrayList<>();
        mListFragment = listFragment;
        // The fragment must already be attached, because the inflater comes from its activity; a
        // null activity would throw here.
        mContext = listFragment.getActivity();
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.d(TAG, "New DatasourceListAdapter created.");
    }

    @Override
    public int getCount() {
        return mDatasources.size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside 0 to getCount() - 1 throws IndexOutOfBoundsException from the list.
        return mDatasources.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids do not follow a datasource when the list is
        // replaced or reordered.
        return position;
    }

    /**
     * Caches a row's child views so findViewById runs only when that row is first inflated.
     */
    static class ViewHolder {
        protected ImageView ivDatasourceStatus;
        protected TextView tvName;
        protected TextView tvIpAddress;
        protected TextView tvServerHostname;
        protected TextView tvDesc;
        protected ImageView ivServerStatus;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        LinearLayout linearLayout;

        if (convertView == null) {
            // need to instantiate the row UI
            linearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.row_datasources, parent, false);
            holder = new ViewHolder();
            linearLayout.setTag(holder);

            holder.ivDatasourceStatus = (ImageView) linearLayout.findViewById(R.id.iv_datasource_status);
            holder.tvName = (TextView) linearLayout.findViewById(R.id.tv_name);
            holder.tvIpAddress = (TextView) linearLayout.findViewById(R.id.tv_ip_address);
            holder.tvServerHostname = (TextView) linearLayout.findViewById(R.id.tv_server);
            holder.tvDesc = (TextView) linearLayout.findViewById(R.id.tv_desc);
            holder.ivServerStatus = (ImageView) linearLayout.findViewById(R.id.iv_server);

        } else {
            // already has a UI we can reuse
            linearLayout = (LinearLayout) convertView;
            holder = (ViewHolder) linearLayout.getTag();
        }

        Datasource datasource = mDatasources.get(position);

        // 0 = unknown, 1 = down, 2 = up
        switch (datasource.getOverallIsUp()) {
            case Datasource.IS_UNKNOWN:
                holder.ivDatasourceStatus.setBackgroundResource(R.drawable.round_rect_yellow_warning);
                holder.ivDatasourceStatus.setImageResource(R.drawable.ic_action_help);
                break;
            case Datasource.IS_DOWN:
                holder.ivDatasourceStatus.setBackgroundResource(R.drawable.round_rect_red_critical);
                holder.ivDatasourceStatus.setImageResource(R.drawable.ic_action_arrow_bottom);
                break;
            case Datasource.IS_UP:
                holder.ivDatasourceStatus.setBackgroundResource(R.drawable.round_rect_green_cleared);
                holder.ivDatasourceStatus.setImageResource(R.drawable.ic_action_arrow_top);
                break;
        }
        holder.tvName.setText(datasource.getName());
        holder.tvIpAddress.setText(datasource.getIpAddress());
        holder.tvDesc.setText(datasource.getDescription());

        // The server is looked up by the datasource's server id. The server hostname and icon are
        // set only when a matching server exists, and cleared otherwise.
        Server server = ContentFactory.getServerContent().getObjectById(datasource.getServerId());
        if (server != null) {
            holder.tvServerHostname.setText(server.getHostName());
        // Unlike the datasource icon, the server color goes onto the hostname text view, through a
        // helper that keeps its padding.
        switch (server.getOverallIsUp()) {
            case Server.IS_UNKNOWN:
                UIUtils.setViewBackgroundWithoutResettingPadding(holder.tvServerHostname, R.drawable.round_rect_yellow_warning);
                holder.ivServerStatus.setImageResource(R.drawable.ic_action_help);
                break;
            case Server.IS_DOWN:
                UIUtils.setViewBackgroundWithoutResettingPadding(holder.tvServerHostname, R.drawable.round_rect_red_critical);
                holder.ivServerStatus.setImageResource(R.drawable.ic_action_arrow_bottom);
                break;
            case Server.IS_UP:
                UIUtils.setViewBackgroundWithoutResettingPadding(holder.tvServerHostname, R.drawable.round_rect_green_cleared);
                holder.ivServerStatus.setImageResource(R.drawable.ic_action_arrow_top);
                break;
        }
        } else {
            // A recycled row keeps nothing of the server it showed before.
            holder.tvServerHostname.setText("");
            UIUtils.setViewBackgroundWithoutResettingPadding(holder.tvServerHostname, 0);
            holder.ivServerStatus.setImageDrawable(null);
        }

        return linearLayout;
    }

    public void setDatasources(List<Datasource> datasources) {
        // A null argument keeps the current list but still notifies, so rows are redrawn with
        // fresh server lookups.
        if (datasources != null) {
            mDatasources = datasources;
            Log.d(TAG, "Number of datasources in list:" + datasources.size());
        }
        this.notifyDataSetChanged();
    }
}
