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
 * <code>com.calnerio.scadaalarm.model.Server</code> objects managed by the
 * application.
 * 
 */
public abstract class ServerContent extends AbstractContent<Server> {

    /**
     * Load local <code>Server</code> list from the database
     * 
     * @param updatedAt
     */
    public static void loadServers(WhereUpdatedAt updatedAt) throws QueryFailedException {

        ContentFactory.getServerContent().load(updatedAt);
    }

    /**
     * Utility method to get the number of <code>Server</code>s in the given
     * <code>isUp</code> state.
     * 
     * @param isUpType
     * @return the number of <code>Server</code>s in the given isUp state.
     */
    public static int getOverallIsUpCount(int isUpType) {

        // Counts the cached overallIsUp values, so the result is only as fresh as the last
        // setOverallIsUpAllServers call.
        int count = 0;
        List<Server> servers = ContentFactory.getServerContent().toList();

        for (Server server : servers) {

            int status = server.getOverallIsUp();
            if (status == isUpType) {
               count++;
            }

        }

        return count;
    }


    public static void setOverallIsUpAllServers() {

        ServerContent sc = ContentFactory.getServerContent();
        List<Server> servers = sc.toList();
        // Network state is read once and applied to every server, so all servers are judged
        // against the same reading.
        boolean isNetworkOk = NetworkHelper.isOnline(Application.getContext());

        for (Server server : servers) {

            server.setOverallIsUp(isNetworkOk);
        }


    }

    /**
     * Return the list of <code>Server</code> objects contained in this
     * <code>Content</code> sorted by hostName
     * 
     * @return sorted <code>List</code> of <code>Server</code>
     */
    public static List<Server> toSortedList() {
        List<Server> servers = ContentFactory.getServerContent().toList();
        // -s2.compareTo(s1) has the same sign as s1.compareTo(s2), so the order is ascending and
        // case-sensitive. Every host name must be non-null.
        Collections.sort(servers, new Comparator<Server>() {
            public int compare(Server s1, Server s2) {
                return -s2.getHostName().compareTo(s1.getHostName());
            }
        });

        return servers;

    }

    /**
     * Shortcut method to get all the <code>Datasource</code> objects on a
     * <code>Server</code>. Local <code>Datasource</code> content must exist in
     * order for this to return anything.
     * 
     * @param server
     * @return <code>List</code> of <code>Datasource</code>s
     */
    public static List<Datasource> getDatasources(Server server) {

        List<Datasource> results = new ArrayList<Datasource>();
        List<Datasource> datasources = ContentFactory.getDatasourceContent().toList();

        for (Datasource ds : datasources) {

            // Every cached Datasource must have a non-null server id.
            if (ds.getServerId().equals(server.getObjectId())) {
                results.add(ds);
            }

        }

        return results;
    }

    /**
     * Shortcut method to get all the <code>Tagname</code> objects on a
     * <code>Server</code>. Local <code>Tagname</code> content must exist in
     * order for this to return anything.
     * 
     * @param server
     * @return <code>List</code> of <code>Tagname</code>s
     */
    public static List<Tagname> getTagnames(Server server) {

        List<Tagname> results = new ArrayList<Tagname>();
        List<Tagname> tags = ContentFactory.getTagnameContent().toList();

        // Tags are linked to a server only through their datasource, so both datasource and
        // tagname content must be loaded.
        List<String> datasourceIds = ContentFactory.getDatasourceContent().toObjectIds(getDatasources(server));

        for (Tagname tag : tags) {

            if (datasourceIds.contains(tag.getDatasourceId())) {
                results.add(tag);
            }

        }

        return results;
    }

    /**
     * Utility method to get the number of <code>Datasource</code>s on the given
     * <code>Server</code> in the given <code>isUp</code> state.
     * 
     * @param isUpType
     * @return the number of <code>Datasource</code>s in the given isUp state.
     */
    public static int getOverallIsUpCountForServer(int isUpType, Server server) {

        int count = 0;
        List<Datasource> datasources = ContentFactory.getDatasourceContent().toList();

        for (Datasource datasource : datasources) {

            // As above, datasource server ids must be non-null.
            if (datasource.getServerId().equals(server.getObjectId()) && datasource.getOverallIsUp() == isUpType) {
               count++;
            }

        }

        return count;
    }

    /**
     * Utility method to gather all the <code>TagGroup</code>s to which any of
     * the <code>Tagname</code>s on the given <code>Server</code> belong.
     * 
     * @param server
     * @return <code>Set</code> of {@link com.calnerio.scadaalarm.model.TagGroup}
     */
    public static Set<TagGroup> getTagGroupMembership(Server server) {
        // A group reached through several tags is added once, as far as TagGroup equality allows.
        Set<TagGroup> tagGroups = new HashSet<TagGroup>();
        List<Tagname> tags = ServerContent.getTagnames(server);
        for (Tagname tag : tags) {
            tagGroups.addAll(TagnameContent.getTagGroupMembership(tag));
        }

        return tagGroups;
    }


	/**
	 * Returns a new Server carrying only the objectId, with every other field unset. Returns null
	 * when there is no id.
	 */
	@Override
	public Server createWriteable(Server object) {
		if (object.getObjectId() != null) {
			return new Server(object.getObjectId());
		}
		return null;
	}
}
