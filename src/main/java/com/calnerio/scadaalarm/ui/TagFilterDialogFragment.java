/*
 * Lets the user edit a TagFilter in a dialog of three text fields, checkbox lists for tag groups,
 * datasources and tag types, and a data quality spinner. setTagFilter must run before the dialog
 * is built: it keeps the caller's filter plus a working copy, and onCreateDialog fills every view
 * from the copy. Tapping OK writes the view state back into the caller's filter through
 * saveTagFilter, then notifies the listener; Cancel leaves that filter untouched. On recreation,
 * onSaveInstanceState pushes the views into the copy and the bundle, and onCreateDialog reads both
 * it and the tag group lock flag back.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.filter.TagFilter;
import com.calnerio.scadaalarm.model.Datasource;
import com.calnerio.scadaalarm.model.DatasourceContent;
import com.calnerio.scadaalarm.model.TagGroup;
import com.calnerio.scadaalarm.model.TagGroupContent;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.TagnameContent;

import java.util.List;

public class TagFilterDialogFragment extends DialogFragment {

    /**
     * Bundle key for mTagGroupFilterEnabled, so a locked tag group list stays locked after
     * recreation.
     */
    private static final String TAG_GROUP_FILTER_ENABLED = "tag_group_filter_enabled";

    /**
     * Both callbacks run from the dialog buttons; by the time onDialogPositiveClick runs, the
     * caller's filter already holds the edited values.
     */
    public interface TagFilterDialogListener {
        void onDialogPositiveClick();
        void onDialogNegativeClick();
    }

    public void setListener(TagFilterDialogListener listener) {
        this.mListener = listener;
    }

    /**
     * Dereferenced without a null check in both button handlers, so it must be set before the user
     * can tap either button.
     */
    TagFilterDialogListener mListener;

    /**
     * Working copy that the views are filled from; it is replaced from the bundle on recreation.
     */
    TagFilter mTagFilter;
    /**
     * The caller's own filter object, written only when OK is tapped.
     */
    TagFilter mOrigTagFilter;

    /**
     * Read only while onCreateDialog builds the checkboxes, so enableTagGroupFilter must be called
     * before the dialog is created.
     */
    private boolean mTagGroupFilterEnabled = true;

    public void setTagFilter(TagFilter tagFilter) {
        this.mTagFilter = TagFilter.copy(tagFilter);
        this.mOrigTagFilter = tagFilter;
    }

    private ScrollView mLayout;
    private LinearLayout mLayoutTagGroup;
    private LinearLayout mLayoutTagTypes;
    private LinearLayout mLayoutDatasources;
    private LinearLayout mLayoutDataQualities;
    private Spinner mDataQualSpin;

    private EditText mEditTextTagnameLike;
    private EditText mEditTextTagDescLike;
    private EditText mEditTextPlcMemLocLike;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // On recreation the bundle, not the copy made in setTagFilter, supplies the filter, so
        // edits made before rotation survive.
        if(savedInstanceState != null) {
            mTagFilter = TagFilter.fromBundle(savedInstanceState);
            mTagGroupFilterEnabled = savedInstanceState.getBoolean(TAG_GROUP_FILTER_ENABLED, true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        mLayout = (ScrollView) inflater.inflate(R.layout.dialog_tag_filter, null);

        mLayoutTagGroup = (LinearLayout) mLayout.findViewById(R.id.ll_tag_groups);
        mLayoutDatasources = (LinearLayout) mLayout.findViewById(R.id.ll_datasources);
        mLayoutTagTypes = (LinearLayout) mLayout.findViewById(R.id.ll_tag_types);
        mLayoutDataQualities = (LinearLayout) mLayout.findViewById(R.id.ll_data_qualities);

        //EditText Tagname
        mEditTextTagnameLike = (EditText)mLayout.findViewById(R.id.et_tagname);
        mEditTextTagnameLike.setText(mTagFilter.getTagnameLike());
        //EditText Tag Description
        mEditTextTagDescLike = (EditText)mLayout.findViewById(R.id.et_tag_desc);
        mEditTextTagDescLike.setText(mTagFilter.getTagDescLike());

        mEditTextPlcMemLocLike = (EditText)mLayout.findViewById(R.id.et_plc_mem_loc);
        mEditTextPlcMemLocLike.setText(mTagFilter.getPlcMemLocLike());

        //TAG GROUPS
        List<TagGroup> tagGroups = TagGroupContent.toSortedList();
        // Each checkbox is tagged with the group's object id; saveTagFilter later finds it by that
        // tag, so every group listed at save time needs a box built here.
        for(TagGroup tg : tagGroups) {
            CheckBox cb = new CheckBox(getActivity());
            cb.setText(tg.getGroupName());
            cb.setTag(tg.getObjectId());
            cb.setChecked(mTagFilter.isTagGroupIdEnabled(tg.getObjectId()));
            // A disabled box still keeps its checked state, and saveTagFilter still reads it, so a
            // locked selection is written back unchanged.
            cb.setEnabled(mTagGroupFilterEnabled);
            mLayoutTagGroup.addView(cb);
        }

        //DATA SOURCES
        List<Datasource> datasources = DatasourceContent.toSortedList();
        for(Datasource ds : datasources) {
            CheckBox cb = new CheckBox(getActivity());
            cb.setText(ds.getName());
            cb.setTag(ds.getObjectId());
            cb.setChecked(mTagFilter.isDatasourceIdEnabled(ds.getObjectId()));
            mLayoutDatasources.addView(cb);
        }

        //TAG TYPES
        String[] tagTypes = getResources().getStringArray(R.array.tag_types);
        // The display string doubles as the view tag, and saveTagFilter turns it into the stored
        // integer type.
        for(String tt : tagTypes) {
            CheckBox cb = new CheckBox(getActivity());
            cb.setText(tt);
            cb.setTag(tt);
            cb.setChecked(mTagFilter.isTagTypeEnabled(tt));
            mLayoutTagTypes.addView(cb);
        }

        //DATA QUALITY SPINNER
        mDataQualSpin = (Spinner)mLayoutDataQualities.findViewById(R.id.spinner_data_quality);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                                                                             R.array.data_quality_array,
                                                                             android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDataQualSpin.setAdapter(adapter);

        //Set the initial data quality based on the filter
        String dq = getString(R.string.data_quality_any);
        // The spinner holds a single choice, so the first enabled quality in this order wins; a
        // filter with both BAD and GOOD enabled shows "bad". With none enabled, dq stays at the
        // "any" label.
        if(mTagFilter.isDataQualityEnabled(Tagname.DATA_QUALITY_BAD)) {
            dq = getString(R.string.data_quality_bad);
        } else if(mTagFilter.isDataQualityEnabled(Tagname.DATA_QUALITY_GOOD)) {
            dq = getString(R.string.data_quality_good);
        } else if(mTagFilter.isDataQualityEnabled(Tagname.DATA_QUALITY_DATASOURCE_NOT_DEFINED)) {
            dq = getString(R.string.data_quality_datasource_not_defined);
        } else if(mTagFilter.isDataQualityEnabled(Tagname.DATA_QUALITY_SERVER_NOT_DEFINED)) {
            dq = getString(R.string.data_quality_server_not_defined);
        } else if(mTagFilter.isDataQualityEnabled(Tagname.DATA_QUALITY_DATASOURCE_DOWN)) {
            dq = getString(R.string.data_quality_datasource_down);
        } else if(mTagFilter.isDataQualityEnabled(Tagname.DATA_QUALITY_NO_NETWORK)) {
            dq = getString(R.string.data_quality_no_network);
        } else if(mTagFilter.isDataQualityEnabled(Tagname.DATA_QUALITY_ANY)) {
            dq = getString(R.string.data_quality_any);
        } else if(mTagFilter.isDataQualityEnabled(Tagname.DATA_QUALITY_SERVER_DOWN)) {
            dq = getString(R.string.data_quality_server_down);
        }
        // Picks the adapter entry whose text equals dq; if no entry matches, the spinner keeps its
        // default first item.
        for(int i=0; i<adapter.getCount(); i++) {
            String val = (String) adapter.getItem(i);
            if(val.equals(dq)) {
                mDataQualSpin.setSelection(i);
            }
        }

        builder.setView(mLayout)
               .setTitle("Tag Filter")
               // Add action buttons
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       // Writes the current views into the caller's filter rather than the working
                       // copy, which is how the edit reaches the caller.
                       saveTagFilter(mOrigTagFilter);
                       mListener.onDialogPositiveClick();
                   }
               })
               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       getDialog().cancel();
                       mListener.onDialogNegativeClick();
                   }
               });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Refreshes the working copy from the views first, because unsaved edits exist only in the
        // widgets.
        saveTagFilter(mTagFilter);  //save the current dialog view to mTagFilter
        mTagFilter.toBundle(outState);  //save the current filter data to the outbound bundle
        //Stash whether the tag group CheckBoxes are enabled, so they stay disabled when the
        //dialog is recreated.
        outState.putBoolean(TAG_GROUP_FILTER_ENABLED, mTagGroupFilterEnabled);
    }

    /**
     * Rebuilds tf entirely from the views, so its result reflects only what the dialog shows, not
     * what tf held before.
     */
    private void saveTagFilter(TagFilter tf) {
        // Clearing first means an unchecked box simply adds nothing and the old entry disappears.
        tf.clear();

        tf.setTagnameLike(mEditTextTagnameLike.getText().toString());
        tf.setTagDescLike(mEditTextTagDescLike.getText().toString());

        tf.setPlcMemLocLike(mEditTextPlcMemLocLike.getText().toString());

        //GROUPS
        List<TagGroup> tagGroups = TagGroupContent.toSortedList();
        for(TagGroup tg : tagGroups) {
            // The search covers the whole layout, so the same object id used as a tag elsewhere in
            // it would return that view instead.
            CheckBox cb = (CheckBox)mLayout.findViewWithTag(tg.getObjectId());
            if(cb.isChecked())
                tf.addTagGroup(tg);
        }

        //DATA SOURCES
        List<Datasource> datasources = DatasourceContent.toSortedList();
        for(Datasource ds : datasources) {
            CheckBox cb = (CheckBox)mLayout.findViewWithTag(ds.getObjectId());
            if(cb.isChecked())
                tf.addDatasource(ds);
        }

        //TAG TYPES
        String tagTypes[] = getResources().getStringArray(R.array.tag_types);
        for(String tt : tagTypes) {
            // Searched within the tag type section only, as the tag type strings are the tags.
            CheckBox cb = (CheckBox)mLayoutTagTypes.findViewWithTag(tt);
            if(cb.isChecked()) {
                Integer val = TagnameContent.getTagTypeInteger(tt);
                tf.addTagType(val);
            }
        }

        //DATA QUALITY
        String dqSelected = (String)mDataQualSpin.getSelectedItem();
        if(dqSelected.equals(getString(R.string.data_quality_bad))) {
            tf.addDataQuality(Tagname.DATA_QUALITY_BAD);
        } else if(dqSelected.equals(getString(R.string.data_quality_good))) {
            tf.addDataQuality(Tagname.DATA_QUALITY_GOOD);
        } else if(dqSelected.equals(getString(R.string.data_quality_any))) {
            tf.addDataQuality(Tagname.DATA_QUALITY_ANY);
        } else if(dqSelected.equals(getString(R.string.data_quality_no_network))) {
            tf.addDataQuality(Tagname.DATA_QUALITY_NO_NETWORK);
        } else if(dqSelected.equals(getString(R.string.data_quality_datasource_down))) {
            tf.addDataQuality(Tagname.DATA_QUALITY_DATASOURCE_DOWN);
        } else if(dqSelected.equals(getString(R.string.data_quality_server_not_defined))) {
            tf.addDataQuality(Tagname.DATA_QUALITY_SERVER_NOT_DEFINED);
        } else if(dqSelected.equals(getString(R.string.data_quality_datasource_not_defined))) {
            tf.addDataQuality(Tagname.DATA_QUALITY_DATASOURCE_NOT_DEFINED);
        } else if(dqSelected.equals(getString(R.string.data_quality_server_down))) {
            tf.addDataQuality(Tagname.DATA_QUALITY_SERVER_DOWN);
        }
    }

    /**
     * Sets whether the tag group CheckBoxes can be changed by the user.<br>
     * Passing false locks the tag group selection as given by the filter.
     */
    public void enableTagGroupFilter(boolean enabled) {
        // Only stored here; it affects the checkboxes the next time onCreateDialog runs.
        mTagGroupFilterEnabled = enabled;
    }

}
