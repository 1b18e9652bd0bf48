/*
 * Shows every known detail of one tag as a read-only list of label/value rows. newInstance stores
 * the tag id in the fragment arguments, onCreate turns that id into a Tagname through
 * ContentFactory, and onActivityCreated builds the rows and hands them to a TagnameDetailAdapter.
 * Rows whose key is TagnameDetailAdapter.HEADER act as section headers. The alarm and date
 * sections appear only for tags that can alarm, while the tag and datasource sections always
 * appear. If no tag was resolved, no adapter is set and the action bar is left as it was.
 */
package com.calnerio.scadaalarm.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.TagnameContent;
import com.calnerio.scadaalarm.util.StringHelper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * A list fragment containing detail info about the selected tagname.
 */
public class TagnameDetailFragment extends ListFragment {

    private static final String TAG = "TagnameDetailFragment";
    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    private static final String ARG_TAGNAME_ID = "arg_tagname_id";
    /**
     * Stays null when the arguments lack the id or the lookup yields null, and onActivityCreated
     * then builds nothing.
     */
    private Tagname mTag;

    /**
     * Creates a new fragment instance for the tagname with the given Id.
     */
    public static TagnameDetailFragment newInstance(String tagId) {
        TagnameDetailFragment fragment = new TagnameDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TAGNAME_ID, tagId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, as it is for instances made by newInstance; the key
        // check only covers a bundle without the id.
        if (getArguments().containsKey(ARG_TAGNAME_ID)) {
            String id = getArguments().getString(ARG_TAGNAME_ID);
            mTag = ContentFactory.getTagnameContent().getObjectById(id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getListView below depends on this layout containing a ListView with the standard list id
        // that ListFragment looks for.
        View rootView = inflater.inflate(R.layout.fragment_alarm_detail, container, false);
        Log.d(TAG, "onCreateView");
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mTag != null) {
            final Resources res = getResources();
            // Keeps this fragment instance across configuration changes, so mTag is not looked up
            // again.
            this.setRetainInstance(true);
            // The order of the add calls is the display order. Each key is a row title or the
            // HEADER marker, and each value is the text shown.
            List<AbstractMap.SimpleEntry> kv_pairs = new ArrayList<AbstractMap.SimpleEntry>();
            if (mTag.canAlarm()) {
                kv_pairs.add(new AbstractMap.SimpleEntry(TagnameDetailAdapter.HEADER, res.getString(R.string.row_header_alarm)));
                kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_alarm_level), TagnameContent.getAlarmLevelString(mTag)));
                kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_alarm_type), TagnameContent.getTagTypeString(mTag)));
                kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_alarm_status), TagnameContent.getAlarmStatusString(mTag)));
                kv_pairs.add(new AbstractMap.SimpleEntry(TagnameDetailAdapter.HEADER, res.getString(R.string.row_header_dates)));
                // Defaults cover a tag that is neither in alarm nor enabled-and-unacknowledged:
                // the new-date row shows the not-in-alarm text and the other two rows are blank.
                // In alarm, the cleared row reads not-cleared and the acked row shows a date or
                // not-acked. Out of alarm but enabled and unacknowledged, all three rows are
                // filled, with not-acked in the middle.
                String newDate = getString(R.string.not_in_alarm);
                String ackedDate = "";
                String clearedDate = "";
                if (mTag.isInAlarm()) {
                    clearedDate = getString(R.string.not_cleared);
                    newDate = StringHelper.toDateStr(mTag.getNewAlarmDate());
                    if (mTag.getIsAlarmAcked()) {
                        ackedDate = StringHelper.toDateStr(mTag.getAckAlarmDate());
                    } else {
                        ackedDate = getString(R.string.not_acked);
                    }
                } else if (mTag.getIsAlarmEnabled() && !mTag.getIsAlarmAcked()) {
                    newDate = StringHelper.toDateStr(mTag.getNewAlarmDate());
                    ackedDate = getString(R.string.not_acked);
                    clearedDate = StringHelper.toDateStr(mTag.getClearAlarmDate());
                }
                kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_new_date), newDate));
                kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_acked_date), ackedDate));
                kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_cleared_date), clearedDate));
            }
            kv_pairs.add(new AbstractMap.SimpleEntry(TagnameDetailAdapter.HEADER, res.getString(R.string.row_header_tag)));
            kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_tagname), mTag.getTagName()));
            kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_tag_desc), mTag.getTagDesc()));
            // getCurrentValue, getMinRange and getMaxRange must return non-null here, because
            // toString is called on each of them.
            kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_tag_current_value), mTag.getCurrentValue().toString()));
            kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_tag_data_quality), TagnameContent.getOverAllDataQualityString(mTag)));
            kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_tag_min_range), mTag.getMinRange().toString()));
            kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_tag_max_range), mTag.getMaxRange().toString()));
            kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_tag_units), mTag.getUnits()));
            kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_mem_location), mTag.getPlcMemoryLocation()));
            kv_pairs.add(new AbstractMap.SimpleEntry(TagnameDetailAdapter.HEADER, res.getString(R.string.row_header_datasource)));
            kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_datasource_name), TagnameContent.getDatasourceName(mTag)));
            kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_datasource_desc), TagnameContent.getDatasourceDesc(mTag)));
            kv_pairs.add(new AbstractMap.SimpleEntry(res.getString(R.string.row_title_datasource_ip), TagnameContent.getDatasourceIp(mTag)));

            // Passes the application context rather than the activity to the adapter.
            TagnameDetailAdapter tagnameDetailAdapter = new TagnameDetailAdapter(getActivity().getApplicationContext(), kv_pairs);
            setListAdapter(tagnameDetailAdapter);
            // Rows cannot be selected; the list is for display only.
            getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);

            // Setup ActionBar from activity.
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            // The cast above requires the host to be an AppCompatActivity. The bar itself can
            // still be absent, so the title and subtitle are set only when it exists.
            if (ab != null) {
                ab.setTitle(mTag.getTagName());
                ab.setSubtitle(mTag.getTagDesc());
            }
        }
    }
}
