/*
 * Builds one row per server, showing an overall status icon, host name, IP address, code version
 * and up to three data sources, each with its own status. setServers replaces the list and
 * redraws. getView reuses rows through a ViewHolder kept in the row's tag. It hides all three
 * data-source slots, then fills the first ones through setDatasourceIsUpStatus. Each status code
 * maps to a color and icon: unknown is yellow with a help icon, down is red with a down arrow, and
 * up is green with an up arrow.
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
import com.calnerio.scadaalarm.model.Datasource;
import com.calnerio.scadaalarm.model.Server;
import com.calnerio.scadaalarm.model.ServerContent;

import java.util.ArrayList;
import java.util.List;

public class ServerListAdapter extends BaseAdapter {
	private static final String TAG = "ServerListAdapter";
    private static final int MAX_DATASOURCES_TO_SHOW = 3;
    private ServerListFragment mListFragment;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
    private List<Server> mServers = new ArrayList<>();

	static class ViewHolder {
		protected ImageView ivServerStatus;
        protected TextView tvHostname;
        protected TextView tvIpAddress;
        protected TextView tvDatasource1;
        protected ImageView ivDatasource1;
        protected TextView tvDatasource2;
        protected ImageView ivDatasource2;
        protected TextView tvDatasource3;
        protected ImageView ivDatasource3;
        protected TextView tvServerCodeVersion;
	}

	public ServerListAdapter(ServerListFragment fragment) {
        mListFragment = fragment;
		// The context comes from the fragment's activity when the adapter is built, so the
		// fragment must be attached by then. ServerListFragment creates the adapter in
		// onActivityCreated.
		mContext = fragment.getActivity();
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Log.d(TAG, "New ServerListAdapter created.");
	}

	@Override
	public int getCount() {
        return mServers.size();
	}

	@Override
	public Object getItem(int position) {
		return mServers.get(position);
	}

	@Override
	public long getItemId(int position) {
        // The id is the row's position, so ids do not follow a server when setServers reorders the
        // list.
        return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layout_view;

		if (convertView == null) {
			layout_view = (LinearLayout) mLayoutInflater.inflate(R.layout.row_servers, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            // The holder is stored in the tag so that recycled rows skip findViewById. The getTag
            // call below reads it for both new and recycled rows.
            layout_view.setTag(viewHolder);

            viewHolder.ivServerStatus = (ImageView) layout_view.findViewById(R.id.iv_server_status);
            viewHolder.tvHostname = (TextView) layout_view.findViewById(R.id.tv_host_name);
            viewHolder.tvIpAddress = (TextView) layout_view.findViewById(R.id.tv_ip_address);

            viewHolder.tvDatasource1 = (TextView) layout_view.findViewById(R.id.tv_datasource1);
            viewHolder.ivDatasource1 = (ImageView) layout_view.findViewById(R.id.iv_datasource1);
            viewHolder.tvDatasource2 = (TextView) layout_view.findViewById(R.id.tv_datasource2);
            viewHolder.ivDatasource2 = (ImageView) layout_view.findViewById(R.id.iv_datasource2);
            viewHolder.tvDatasource3 = (TextView) layout_view.findViewById(R.id.tv_datasource3);
            viewHolder.ivDatasource3 = (ImageView) layout_view.findViewById(R.id.iv_datasource3);

            viewHolder.tvServerCodeVersion = (TextView) layout_view.findViewById(R.id.tv_server_code_version);
        } else {
			layout_view = (LinearLayout) convertView;
		}

		ViewHolder holder = (ViewHolder) layout_view.getTag();

		Server server = mServers.get(position);

		// 0 = unknown, 1 = down, 2 = up
		switch (server.getOverallIsUp()) {
            case Server.IS_UNKNOWN:
                holder.ivServerStatus.setBackgroundResource(R.drawable.round_rect_yellow_warning);
                holder.ivServerStatus.setImageResource(R.drawable.ic_action_help);
                break;
            case Server.IS_DOWN:
                holder.ivServerStatus.setBackgroundResource(R.drawable.round_rect_red_critical);
                holder.ivServerStatus.setImageResource(R.drawable.ic_action_arrow_bottom);
                break;
            case Server.IS_UP:
                holder.ivServerStatus.setBackgroundResource(R.drawable.round_rect_green_cleared);
                holder.ivServerStatus.setImageResource(R.drawable.ic_action_arrow_top);
                break;
            default:
                break;
        }

        holder.tvHostname.setText(server.getHostName());
        holder.tvIpAddress.setText(server.getIpAddress());
        // The version label is joined directly to the server's version string.
        holder.tvServerCodeVersion.setText(mContext.getString(R.string.version) + server.getServerCodeVersion());

        List<Datasource> datasources = ServerContent.getDatasources(server);

        int count = datasources.size();
        // Caps the slots used. For example, 5 data sources show only the first 3, and 2 data
        // sources leave the third slot hidden.
        if(datasources.size() > MAX_DATASOURCES_TO_SHOW)
            count = MAX_DATASOURCES_TO_SHOW;

        // Every slot is hidden first because a recycled row may still show slots from a server
        // that had more data sources.
        holder.tvDatasource1.setVisibility(View.GONE);
        holder.ivDatasource1.setVisibility(View.GONE);
        holder.tvDatasource2.setVisibility(View.GONE);
        holder.ivDatasource2.setVisibility(View.GONE);
        holder.tvDatasource3.setVisibility(View.GONE);
        holder.ivDatasource3.setVisibility(View.GONE);

        for(int i=0; i<count; i++) {
            Datasource ds = datasources.get(i);
            switch (i) {
                case 0:
                    setDatasourceIsUpStatus(holder.tvDatasource1, holder.ivDatasource1, ds);
                    break;
                case 1:
                    setDatasourceIsUpStatus(holder.tvDatasource2, holder.ivDatasource2, ds);
                    break;
                case 2:
                    setDatasourceIsUpStatus(holder.tvDatasource3, holder.ivDatasource3, ds);
                    break;
            }
        }

        return layout_view;
	}

    private void setDatasourceIsUpStatus(TextView tv, ImageView iv, Datasource ds) {
        // Makes this slot visible again after getView hid all slots.
        tv.setVisibility(View.VISIBLE);
        iv.setVisibility(View.VISIBLE);
        tv.setText(ds.getName());

        switch (ds.getOverallIsUp()) {
            case Datasource.IS_UNKNOWN:
                // The helper keeps the view's padding when it swaps the background, so the label's
                // spacing stays the same for every status.
                UIUtils.setViewBackgroundWithoutResettingPadding(tv, R.drawable.round_rect_yellow_warning);
                iv.setImageResource(R.drawable.ic_action_help);
                break;
            case Datasource.IS_DOWN:
                UIUtils.setViewBackgroundWithoutResettingPadding(tv, R.drawable.round_rect_red_critical);
                iv.setImageResource(R.drawable.ic_action_arrow_bottom);
                break;
            case Datasource.IS_UP:
                UIUtils.setViewBackgroundWithoutResettingPadding(tv, R.drawable.round_rect_green_cleared);
                iv.setImageResource(R.drawable.ic_action_arrow_top);
                break;
            default:
                break;
        }
    }

    public void setServers(List<Server> servers) {
        if(servers != null) {
            // The list is kept by reference. A null list keeps the previous one, but the adapter
            // is still told to redraw.
            mServers = servers;
            Log.d(TAG, "Number of servers in list:" + servers.size());
        }
        notifyDataSetChanged();
    }
}
