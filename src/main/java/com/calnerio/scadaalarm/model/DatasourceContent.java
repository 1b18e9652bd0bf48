package com.calnerio.scadaalarm.model;

import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.calnerio.scadaalarm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages local storage of (and gets remote data for) all
 * <code>com.calnerio.scadaalarm.model.Datasource</code> objects managed by the
 * application. Datasources are only read, never saved or deleted, by the app.
 * 
 */
public abstract class DatasourceContent extends AbstractContent<Datasource> {

    /**
     * Load local <code>Datasource</code> list from the database
     * 
     * @param updatedAt
     */
    public static void loadDatasources(WhereUpdatedAt updatedAt) throws QueryFailedException {

        ContentFactory.getDatasourceContent().load(updatedAt);
    }

    /**
     * Utility method to get the number of <code>Datasource</code>s in the given
     * <code>isUp</code> state.
     * 
     * @param isUpType
     * @return the number of <code>Datasource</code>s in the given isUp state.
     */
    public static int getOverallIsUpCount(int isUpType) {

        // Counts the cached overallIsUp values, so the result is only as fresh as the last
        // setOverallIsUpAllDatasources call.
        int count = 0;
        List<Datasource> datasources = ContentFactory.getDatasourceContent().toList();

        for (Datasource datasource : datasources) {

            if (datasource.getOverallIsUp() == isUpType) {
               count++;
            }

        }

        return count;
    }

    public static void setOverallIsUpAllDatasources() {

        List<Datasource> datasources = ContentFactory.getDatasourceContent().toList();
        // Network state is read once and applied to every datasource.
        boolean isNetworkOk = NetworkHelper.isOnline(Application.getContext());

        for (Datasource datasource : datasources) {

            datasource.setOverallIsUp(isNetworkOk);
        }

    }

    /**
     * Return the list of <code>Datasource</code> objects contained in this
     * <code>Content</code> sorted by name, ascending
     * 
     * @return sorted <code>List</code> of <code>Datasource</code>
     */
    public static List<Datasource> toSortedList() {
        List<Datasource> datasources = ContentFactory.getDatasourceContent().toList();
        Collections.sort(datasources, new Comparator<Datasource>() {
            public int compare(Datasource d1, Datasource d2) {
                return -d2.getName().compareTo(d1.getName());
            }
        });

        return datasources;

    }

    /**
     * Shortcut method to get all the <code>Tagname</code> objects on a
     * <code>Datasource</code>. Local <code>Tagname</code> content must exist in
     * order for this to return anything.
     * 
     * @param datasource
     * @return <code>List</code> of <code>Tagname</code>s
     */
    public static List<Tagname> getTagnames(Datasource datasource) {

        List<Tagname> results = new ArrayList<Tagname>();
        List<Tagname> tags = ContentFactory.getTagnameContent().toList();

        for (Tagname tag : tags) {

            if (datasource.getObjectId().equals(tag.getDatasourceId())) {
                results.add(tag);
            }

        }

        return results;
    }

    /**
     * Utility method to gather all the <code>TagGroup</code>s to which any of
     * the <code>Tagname</code>s on the given <code>Datasource</code> belong.
     * 
     * @param datasource
     * @return <code>Set</code> of {@link com.calnerio.scadaalarm.model.TagGroup}
     */
    public static Set<TagGroup> getTagGroupMembership(Datasource datasource) {
        Set<TagGroup> tagGroups = new HashSet<TagGroup>();
        List<Tagname> tags = getTagnames(datasource);
        for (Tagname tag : tags) {
            tagGroups.addAll(TagnameContent.getTagGroupMembership(tag));
        }

        return tagGroups;
    }

	/**
	 * Returns a new Datasource carrying only the objectId, with every other field unset. Returns
	 * null when there is no id.
	 */
	@Override
	public Datasource createWriteable(Datasource object) {
		if (object.getObjectId() != null) {
			return new Datasource(object.getObjectId());
		}
		return null;
	}
}
