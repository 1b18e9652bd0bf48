/*
 * Filters a list of Tagname objects for display, as an Android Filter. Callers set the criteria
 * through the add and set methods or restore them from a Bundle, supply the tags with
 * setTagsToFilter, then start filtering. performFiltering keeps a tag only when every criterion
 * accepts it and sorts the tags it keeps, and publishResults hands that list to the registered
 * listener. An empty selection set accepts every tag. toBundle and fromBundle save and restore the
 * criteria, and toString builds a readable summary of the active ones from string resources and
 * group and datasource names.
 */
package com.calnerio.scadaalarm.filter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Filter;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.Datasource;
import com.calnerio.scadaalarm.model.TagGroup;
import com.calnerio.scadaalarm.model.TagGroupContent;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.TagnameContent;
import com.calnerio.scadaalarm.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagFilter extends Filter {

    /**
     * Log tag for the debug output of the summary builders below.
     */
    private static final String TAG = TagFilter.class.getSimpleName();
    private static final String DOT = " \u00B7 "; //dot

    /**
     * Marker entry written by toBundle; fromBundle reads the other keys only when this key is
     * present, so a bundle without it yields a filter with no criteria.
     */
    private static final String KEY_TAG_FILTER
            = "com.calnerio.scadaalarm.filter.TagFilter";
    private static final String KEY_TAG_TYPES = "key_tag_types";
    private static final String KEY_DATA_QUALITIES = "key_data_qualities";
    private static final String KEY_ALARM_ENABLE_DISABLE = "key_alarm_enable_disable";
    private static final String KEY_ALARM_ACTIVE_ONLY = "key_alarm_active_only";
    private static final String KEY_TAG_GROUPS = "key_tag_groups";
    private static final String KEY_DATASOURCES = "key_datasources";
    private static final String KEY_TAG_DESC_LIKE = "key_tag_desc_like";
    private static final String KEY_TAGNAME_LIKE = "key_tagname_like";
    private static final String KEY_PLC_MEM_LOC_LIKE = "key_plc_mem_loc_like";

    /**
     * Values stored in mAlarmEnabledDisabled to record which alarm states are wanted; the set may
     * hold one, both or neither.
     */
    private static final Integer ALARMS_SHOW_ENABLED = 1;
    private static final Integer ALARMS_SHOW_DISABLED = 0;

    /**
     * Working copy of the tags, replaced by setTagsToFilter; it starts null, so setTagsToFilter
     * must run before filtering begins.
     */
    private List<Tagname> mTagList;
    /**
     * Null means no favorites restriction; a non-null set limits results to the object ids it
     * holds, and an empty set lets no tag through.
     */
    private Set<String> mFavorites;

    /**
     * Each selection set here means accept all while empty and accept only members once filled.
     */
    private Set<String> mTagGroups = new HashSet<>();
    private Set<String> mDatasources = new HashSet<>();;
    private Set<Integer> mTagTypes = new HashSet<>();
    private Set<Integer> mDataQualities = new HashSet<>();
    private Set<Integer> mAlarmEnabledDisabled = new HashSet<>();
    private Boolean mShowInAlarmOnly = false;
    private FilteredTagsListener mFilteredTagsListener= null;

    /**
     * Substring patterns, stored trimmed by their setters; an empty pattern matches everything.
     */
    private String mTagDescLike = "";
    private String mTagnameLike = "";
    private String mPlcMemLocLike = "";

    /**
     * Order applied to the filtered list in performFiltering.
     */
    private Comparator<Tagname> mTagComparator;

    /**
     * Receives the sorted result list from publishResults.
     */
    public interface FilteredTagsListener {
        void onFilteredTags(List<Tagname> filteredTags);
    }

    public TagFilter() {}

    /**
     * Copies only the criteria that toBundle writes; favorites, the listener, the tag list and the
     * comparator are not carried over and start unset on the copy.
     */
    public static TagFilter copy(TagFilter origFilter) {
        Bundle copyBundle= new Bundle();
        origFilter.toBundle(copyBundle);
        return TagFilter.fromBundle(copyBundle);
    }

    public static TagFilter fromBundle(Bundle bundle) {
        TagFilter tf = new TagFilter();
        // Without the marker key the new filter keeps its default, empty criteria. The sets are
        // rebuilt from the stored lists, so the new filter owns its own collections.
        if (bundle != null &&
            bundle.containsKey(KEY_TAG_FILTER)) {
            tf.mTagGroups = new HashSet<String>(bundle.getStringArrayList(KEY_TAG_GROUPS));
            tf.mDatasources = new HashSet<String>(bundle.getStringArrayList(KEY_DATASOURCES));
            tf.mTagTypes = new HashSet<Integer>(bundle.getIntegerArrayList(KEY_TAG_TYPES));
            tf.mDataQualities = new HashSet<Integer>(bundle.getIntegerArrayList(KEY_DATA_QUALITIES));
            tf.mAlarmEnabledDisabled = new HashSet<Integer>(bundle.getIntegerArrayList(KEY_ALARM_ENABLE_DISABLE));
            tf.mShowInAlarmOnly = bundle.getBoolean(KEY_ALARM_ACTIVE_ONLY);
            tf.mTagDescLike = bundle.getString(KEY_TAG_DESC_LIKE);
            tf.mTagnameLike = bundle.getString(KEY_TAGNAME_LIKE);
            tf.mPlcMemLocLike = bundle.getString(KEY_PLC_MEM_LOC_LIKE);
        }
        return tf;
    }

    public void setFavorites(Set<String> favorites) {
        this.mFavorites = favorites;
    }

    /**
     * Empties the group, data quality, datasource and tag type selections; alarm selections and
     * the text patterns keep their current values.
     */
    public void clear() {
        this.mTagGroups.clear();
        this.mDataQualities.clear();
        this.mDatasources.clear();
        this.mTagTypes.clear();
    }

    public void setFilteredTagsListener(FilteredTagsListener listener) {
        mFilteredTagsListener = listener;
    }

    public void toBundle(Bundle bundle) {
        // A null bundle is ignored. Sets are written as ArrayLists because Bundle stores lists,
        // not sets.
        if (bundle != null) {
            bundle.putString(KEY_TAG_FILTER,
                             KEY_TAG_FILTER);
            bundle.putIntegerArrayList(KEY_TAG_TYPES, new ArrayList<Integer>(mTagTypes));
            bundle.putIntegerArrayList(KEY_DATA_QUALITIES, new ArrayList<Integer>(mDataQualities));
            bundle.putIntegerArrayList(KEY_ALARM_ENABLE_DISABLE, new ArrayList<Integer>(mAlarmEnabledDisabled));
            bundle.putBoolean(KEY_ALARM_ACTIVE_ONLY, mShowInAlarmOnly);
            bundle.putStringArrayList(KEY_TAG_GROUPS, new ArrayList<String>(mTagGroups));
            bundle.putStringArrayList(KEY_DATASOURCES, new ArrayList<String>(mDatasources));
            bundle.putString(KEY_TAG_DESC_LIKE, this.mTagDescLike);
            bundle.putString(KEY_TAGNAME_LIKE, this.mTagnameLike);
            bundle.putString(KEY_PLC_MEM_LOC_LIKE, this.mPlcMemLocLike);
        }
    }
    /**
     * Takes a copy so later changes to the caller's list don't affect a filter run; null becomes
     * an empty list, which gives an empty result.
     */
    public void setTagsToFilter(List<Tagname> tagList) {
        if (tagList == null) {
            mTagList = new ArrayList<Tagname>();
        }
        else {
            mTagList = new ArrayList<Tagname>(tagList);
        }
    }
    
    public Boolean inTagType(Tagname tag) {
        return !mTagTypes.isEmpty() ? mTagTypes.contains(tag.getTagType()) : true;
    }

    public Boolean inDataQuality(Tagname tag) {
        // Passes every tag when no quality is chosen or when the ANY value is among those chosen;
        // otherwise the tag's overall quality must be in the set.
        return !mDataQualities.isEmpty() && !mDataQualities.contains(Integer.valueOf(Tagname.DATA_QUALITY_ANY)) ? mDataQualities.contains(tag.getOverAllDataQuality()) : true;
    }

    public Boolean inAlarmEnabledDisabled(Tagname tag) {
        Boolean includeTag = true;
        // Once any alarm state is chosen, tags that cannot alarm are dropped. Example: with only
        // ALARMS_SHOW_DISABLED selected, an alarm-capable tag with alarms turned off is kept, and
        // one with alarms on is dropped.
        if (!mAlarmEnabledDisabled.isEmpty()) {
            if (tag.canAlarm()) {
                if (tag.getIsAlarmEnabled()) {
                    includeTag = mAlarmEnabledDisabled.contains(ALARMS_SHOW_ENABLED);
                }
                else {
                    includeTag = mAlarmEnabledDisabled.contains(ALARMS_SHOW_DISABLED);
                }
            }
            else {
                includeTag = false;
            }
        }
        return includeTag;
    }

    public Boolean inAlarmActive(Tagname tag) {
        return mShowInAlarmOnly ? tag.isInAlarm() : true;
    }

    public Boolean inTagGroup(Tagname tag) {
        Boolean isInGroup = true;
        // Group ids are resolved through the shared TagGroupContent. Ids whose group cannot be
        // found are skipped, and the tag passes as soon as one group lists it as a member; if no
        // group does, the tag is excluded.
        if (!mTagGroups.isEmpty()) {
            isInGroup = false;
            TagGroupContent tgc = ContentFactory.getTagGroupContent();
            for (String tagGroupId : mTagGroups) {
                TagGroup tg = tgc.getObjectById(tagGroupId);
                if (tg != null
                &&  tg.isGroupMember(tag.getObjectId())) {
                    isInGroup = true;
                    break;
                }
            }
        }
        return isInGroup;
    }

    public Boolean inDatasource(Tagname tag) {
        return !mDatasources.isEmpty() ? mDatasources.contains(tag.getDatasourceId()) : true;
    }
    
    public void addTagGroup(TagGroup tagGroup) {
        if (tagGroup != null) {
            addTagGroupId(tagGroup.getObjectId());
        }
    }

    /**
     * Null ids are ignored, so the selection sets never hold null.
     */
    public void addTagGroupId(String tagGroupId) {
        if (tagGroupId != null) {
            mTagGroups.add(tagGroupId);
        }
    }

    public void addDatasource(Datasource ds) {
        if (ds != null) {
            addDatasourceId(ds.getObjectId());
        }
    }

    public void addDatasourceId(String dataSourceId) {
        if (dataSourceId != null) {
            mDatasources.add(dataSourceId);
        }
    }

    public void addTagType(Integer tagType) {
        if (tagType != null) {
            mTagTypes.add(tagType);
        }
    }

    public void addDataQuality(Integer dataQuality) {
        if (dataQuality != null) {
            mDataQualities.add(dataQuality);
        }
    }

    public void addEnabledAlarms() {
        mAlarmEnabledDisabled.add(ALARMS_SHOW_ENABLED);
    }

    public void addDisabledAlarms() {
        mAlarmEnabledDisabled.add(ALARMS_SHOW_DISABLED);
    }

    public void addActiveAlarmsOnly() {
        mShowInAlarmOnly = true;
    }

    public Boolean isActiveAlarmsOnlyEnabled() {
        return mShowInAlarmOnly;
    }

    public Boolean isTagGroupIdEnabled(String tagGroupId) {
        return mTagGroups.contains(tagGroupId);
    }

    public Boolean isDatasourceIdEnabled(String datasourceId) {
        return mDatasources.contains(datasourceId);
    }

    @SuppressLint("DefaultLocale")
    public Boolean isTagnameLike(Tagname tag) {
        return isStringLike(tag.getTagName(), mTagnameLike);
    }

    @SuppressLint("DefaultLocale")
    public Boolean isTagDescLike(Tagname tag) {
        return isStringLike(tag.getTagDesc(), mTagDescLike);
    }

    @SuppressLint("DefaultLocale")
    public Boolean isPlcMemLocLike(Tagname tag) {
        return isStringLike(tag.getPlcMemoryLocation(), mPlcMemLocLike);
    }

    @SuppressLint("DefaultLocale")
    private Boolean isStringLike(String str, String strLike) {
        return strLike == null || strLike.isEmpty() ? true :
                str.toLowerCase().contains(strLike.toLowerCase());
    }

    public Boolean isTagTypeEnabled(String tt) {
        // Converts a tag type name to its integer code through TagnameContent before testing
        // membership.
        Integer val = TagnameContent.getTagTypeInteger(tt);
        return isTagTypeEnabled(val);
    }

    public Boolean isTagTypeEnabled(Integer tagType) {
        return mTagTypes.contains(tagType);
    }

    public Boolean isDataQualityEnabled(Integer dataQuality) {
        return mDataQualities.contains(dataQuality);
    }

    public Boolean isAlarmEnabledEnabled() {
        return mAlarmEnabledDisabled.contains(ALARMS_SHOW_ENABLED);
    }

    public Boolean isAlarmDisabledEnabled() {
        return mAlarmEnabledDisabled.contains(ALARMS_SHOW_DISABLED);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Runs on a background thread when filter() is called. The constraint argument is not
        // used; all criteria come from the fields.
        FilterResults results = new FilterResults();
        List<Tagname> filteredTags = new ArrayList<Tagname>();

        for (Tagname tag : mTagList) {
            // The conditions are joined by &&, so checking stops at the first one that rejects a
            // tag. inTagGroup, which scans the selected groups, is evaluated first.
            if (     inTagGroup(tag)                && inTagType(tag)
                &&   inDataQuality(tag)             && inAlarmActive(tag)
                &&   inDatasource(tag)              && isTagnameLike(tag)
                &&   isPlcMemLocLike(tag)           && inAlarmEnabledDisabled(tag)
                &&   isTagDescLike(tag)             && isFavorite(tag.getObjectId())) {
                filteredTags.add(tag);
            }
        }
        // Sorting happens after filtering, so only the tags that are kept get compared.
        Collections.sort(filteredTags, mTagComparator);
        results.count = filteredTags.size();
        results.values = filteredTags;
        return results;
    }

    private boolean isFavorite(String objectId) {
        return mFavorites != null ? mFavorites.contains(objectId) : true;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Runs on the UI thread after performFiltering; with no listener registered, the results
        // are dropped.
        if (mFilteredTagsListener != null) {
            List<Tagname> filteredTags = (List<Tagname>)results.values;
            mFilteredTagsListener.onFilteredTags(filteredTags);
        }
    }

    public interface TagFilterListener {
        void onFilterSelected();
    }

    public String getTagnameLike() {
        return mTagnameLike;
    }

    public void setTagnameLike(String tagnameLike) {
        // Null becomes empty and surrounding spaces are removed, so "  pump " is stored as "pump".
        if (tagnameLike == null)
            tagnameLike = "";
        this.mTagnameLike = tagnameLike.trim();
    }

    public String getPlcMemLocLike() {
        return mPlcMemLocLike;
    }

    public void setPlcMemLocLike(String plcMemLocLike) {
        // Same normalisation as the tagname pattern: null becomes empty, then the value is
        // trimmed.
        if (plcMemLocLike == null)
            plcMemLocLike = "";
        this.mPlcMemLocLike = plcMemLocLike.trim();
    }

    public String getTagDescLike() {
        return mTagDescLike;
    }

    public void setTagDescLike(String tagDescLike) {
        // Same normalisation: null becomes empty, then the value is trimmed.
        if (tagDescLike == null)
            tagDescLike = "";
        this.mTagDescLike = tagDescLike.trim();
    }


    /**
     * Passed to Collections.sort in performFiltering; set it before filtering runs.
     */
    public void setSortComparator(Comparator<Tagname> sortComparator) {
        this.mTagComparator = sortComparator;
    }


    public String toString() {
        // Each part is an empty string when its criterion is unused. StringHelper.toFilterString
        // combines the parts with the filter_equals resource text.
        List<String> list = new ArrayList<String>();
        list.add(getTagnameFilterStr());
        list.add(getTagDescFilterStr());
        list.add(getPlcMemFilterStr());
        list.add(getTagGroupFilterStr());
        list.add(getTagTypeFilterStr());
        list.add(getDataQualityFilterStr());
        list.add(getDatasourceFilterStr());
        list.add(getAlarmEnabledDisabledFilterStr());
        list.add(getActiveAlarmFilterStr());
        return StringHelper.toFilterString(Application.getContext().getString(R.string.filter_equals), list);
    }

    private String getTagnameFilterStr() {
        // An empty pattern returns itself, giving an empty part; otherwise the pattern is wrapped
        // after the bracket label and closed with "]".
        return !mTagnameLike.isEmpty() ? Application.getContext().getString(R.string.bracket_tagname_equals) + mTagnameLike + "]" : mTagnameLike;
    }

    private String getTagDescFilterStr() {
        return !mTagDescLike.isEmpty() ? Application.getContext().getString(R.string.bracket_desc_equals) + mTagDescLike  + "]" : mTagDescLike;
    }

    private String getPlcMemFilterStr() {
        return !mPlcMemLocLike.isEmpty() ? Application.getContext().getString(R.string.bracket_plc_mem_equals) + mPlcMemLocLike  + "]" : mPlcMemLocLike;
    }

    private String getActiveAlarmFilterStr() {
        String str = "";
        if (mShowInAlarmOnly) {
            str = Application.getContext().getString(R.string.active_alarms_only);
        }
        return str;
    }

    private String getAlarmEnabledDisabledFilterStr() {
        String str = "";
        // Disabled is tested first, so when both alarm states are selected, only the
        // disable_alarms_only text appears.
        if (isAlarmDisabledEnabled()) {
            str = Application.getContext().getString(R.string.disable_alarms_only);
        }
        else if (isAlarmEnabledEnabled()) {
            str = Application.getContext().getString(R.string.enable_alarms_only);
        }
        return str;
    }

    private String getTagGroupFilterStr() {
        StringBuilder builder = new StringBuilder();
        List<String> names = new ArrayList<String>();
        // Ids whose group cannot be found are left out of the name list; if none resolve, the
        // result is empty.
        for (String id : mTagGroups) {
            TagGroup tg = ContentFactory.getTagGroupContent().getObjectById(id);
            if (tg != null) {
                names.add(tg.getGroupName());
            }
        }
        String str = TextUtils.join(", ", names);
        if (!str.isEmpty()) {
            builder.append(Application.getContext().getString(R.string.bracket_taggroup_equals)).append(str).append("]");
        }
        Log.d(TAG, builder.toString());
        return builder.toString();
    }

    private String getDataQualityFilterStr() {
        String str = "";
        // A temporary Tagname carries one chosen quality so TagnameContent can format its label.
        // Only the first selected quality in the order below is shown: with BAD and GOOD both
        // chosen, the summary names BAD alone.
        Tagname tag = new Tagname("fake");
        // There is no quality part when nothing or ANY is chosen, which matches inDataQuality
        // accepting every tag in those cases.
        if (!mDataQualities.isEmpty() && !isDataQualityEnabled(Tagname.DATA_QUALITY_ANY)) {
            if      (isDataQualityEnabled(Tagname.DATA_QUALITY_BAD)) { tag.setOverAllDataQuality(Tagname.DATA_QUALITY_BAD); }
            else if (isDataQualityEnabled(Tagname.DATA_QUALITY_GOOD)) { tag.setOverAllDataQuality(Tagname.DATA_QUALITY_GOOD); }
            else if (isDataQualityEnabled(Tagname.DATA_QUALITY_SERVER_DOWN)) { tag.setOverAllDataQuality(Tagname.DATA_QUALITY_SERVER_DOWN); }
            else if (isDataQualityEnabled(Tagname.DATA_QUALITY_SERVER_NOT_DEFINED)) { tag.setOverAllDataQuality(Tagname.DATA_QUALITY_SERVER_NOT_DEFINED); }
            else if (isDataQualityEnabled(Tagname.DATA_QUALITY_DATASOURCE_DOWN)) { tag.setOverAllDataQuality(Tagname.DATA_QUALITY_DATASOURCE_DOWN); }
            else if (isDataQualityEnabled(Tagname.DATA_QUALITY_NO_NETWORK)) { tag.setOverAllDataQuality(Tagname.DATA_QUALITY_NO_NETWORK); }
            else if (isDataQualityEnabled(Tagname.DATA_QUALITY_DATASOURCE_NOT_DEFINED)) { tag.setOverAllDataQuality(Tagname.DATA_QUALITY_DATASOURCE_NOT_DEFINED); }
            str = Application.getContext().getString(R.string.bracket_quality_equals) + TagnameContent.getOverAllDataQualityString(tag) + "]";
        }
        return str;
    }

    private String getTagTypeFilterStr() {
        StringBuilder builder = new StringBuilder();
        // StringHelper.joinIntTypes maps each selected code to its name through TagnameContent's
        // table and joins the names with commas.
        String str = StringHelper.joinIntTypes(this.mTagTypes, TagnameContent.getTagTypeValueToName(), ", ");
        if (!str.isEmpty()) {
            builder.append(Application.getContext().getString(R.string.bracket_tag_type_equals)).append(str).append("]");
        }
        Log.d(TAG, builder.toString());
        return builder.toString();
    }

    private String getDatasourceFilterStr() {
        StringBuilder builder = new StringBuilder();
        List<String> names = new ArrayList<String>();
        for (String id : mDatasources) {
            // Same lookup as for groups, using datasource names; unresolved ids are left out.
            Datasource ds = ContentFactory.getDatasourceContent().getObjectById(id);
            if (ds != null) {
                names.add(ds.getName());
            }
        }
        String str = TextUtils.join(", ", names);
        if (!str.isEmpty()) {
            builder.append(Application.getContext().getString(R.string.bracket_datasource_equals)).append(str).append("]");
        }
        Log.d(TAG, builder.toString());
        return builder.toString();
    }
}
