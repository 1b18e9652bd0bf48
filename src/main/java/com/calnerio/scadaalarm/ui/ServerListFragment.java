/*
 * Lists servers on top of MyListFragment, which supplies the title arguments, progress bar,
 * refresh button and callbacks for data changes and finished loads. The adapter is created once,
 * in onActivityCreated, and the progress bar stays up until a server list arrives. For server or
 * all-data updates, onDataChanged reloads the sorted list from ServerContent; for any other update
 * it only redraws. When a load of those kinds finishes, onLoadFinished hides the progress bar,
 * stops the refresh indicator and updates the subtitle with the server count.
 */
package com.calnerio.scadaalarm.ui;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.Server;
import com.calnerio.scadaalarm.model.ServerContent;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;

import java.util.List;

public class ServerListFragment extends MyListFragment {
    private static final String TAG = "ServerFragment";
    private ServerListAdapter mServerListAdapter;
    private List<Server> mServers;

    public static ServerListFragment newInstance(String title) {
        ServerListFragment fragment = new ServerListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        // The subtitle starts empty; updateActionBarTitles fills it in with the count once loading
        // finishes.
        args.putString(ARG_SUBTITLE, null);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setHasOptionsMenu(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // The adapter is built only once, so a fragment instance that runs onActivityCreated again
        // keeps its adapter and rows.
        if(mServerListAdapter == null)
            mServerListAdapter = new ServerListAdapter(this);
        setListAdapter(mServerListAdapter);

        // mServers is still null until the first server or all-data change, so the progress bar
        // shows until then.
        if(mServers == null)
            showProgressBar(true);
        else
            showProgressBar(false);

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void updateActionBarTitles() {
        int count = mServerListAdapter.getCount();
        // Builds the subtitle from the count: 3 gives "3 servers" and 1 gives "1 server", while 0
        // also uses the plural. It relies on the adapter made in onActivityCreated.
        String subTitle = count + " " + getString(R.string.servers).toLowerCase();

        if(count == 1)
            subTitle = count + " " + getString(R.string.server).toLowerCase();

        setSubTitle(subTitle);

        super.updateActionBarTitles();
    }

    @Override
    public void onDataChanged(String whatChanged) {
        Log.d(TAG, "onDataChanged:" + whatChanged);
        super.onDataChanged(whatChanged);

        if(whatChanged.equals(GcmBroadcastReceiver.UPDATE_SERVERS) || whatChanged.equals(GcmBroadcastReceiver.UPDATE_ALL)) {
            // A new sorted list is handed to the adapter, which keeps it by reference.
            mServers = ServerContent.toSortedList();
            mServerListAdapter.setServers(mServers);

        } else {
            mServerListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadFinished(String whatFinished) {
        Log.d(TAG, "onLoadFinished:" + whatFinished);
        if(whatFinished.equals(GcmBroadcastReceiver.UPDATE_SERVERS) || whatFinished.equals(GcmBroadcastReceiver.UPDATE_ALL)) {
            showProgressBar(false);
            setRefreshActionButtonState(false);
            updateActionBarTitles();
        }
    }

    public int getCount() {
        // Returns 0 before onActivityCreated has created the adapter.
        return (mServerListAdapter != null) ? mServerListAdapter.getCount() : 0;
    }
}
