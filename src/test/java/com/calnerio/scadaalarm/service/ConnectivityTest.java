/*
 * Robolectric tests of how the app reacts to the system's connectivity broadcast. After a full
 * reload, losing the network sets the loaded tag, datasource and server to no-network or unknown
 * states. Reconnecting brings back the states derived from the stored data. With only
 * Backend.reset and StartActivity run, a connectivity change leads to no data-changed or
 * load-finished broadcast. changeConnectivity sets the active network, sends the broadcast and
 * runs services; lastDataChange reads the latest ACTION_ON_DATA_CHANGED entry.
 */
package com.calnerio.scadaalarm.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Host;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.Datasource;
import com.calnerio.scadaalarm.model.Server;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;
import com.calnerio.scadaalarm.ui.StartActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    @Test
    public void connectivityChangeRecomputesTheStates() throws Exception {
        Backend.begin();
        String server = Backend.create("Servers", new JSONObject().put("hostName", "scada1").put("isUp", true));
        // The datasource is stored down while its server is up, so after reconnecting the two show
        // different states.
        String ds = Backend.create("Datasources", new JSONObject().put("name", "Plant A").put("isUp", false)
                .put("server", Backend.pointer("Servers", server)));
        String tag = Backend.create("Tagnames", new JSONObject().put("tagName", "PUMP1").put("dataQuality", 1)
                .put("datasource", Backend.pointer("Datasources", ds)));
        // The UPDATE_ALL push with reloadAll fills the ContentFactory contents; the test keeps
        // references to the loaded objects and reads their states after each change.
        Host.push(new JSONObject().put("action", GcmBroadcastReceiver.UPDATE_ALL).put("reloadAll", true));
        Tagname loadedTag = ContentFactory.getTagnameContent().getObjectById(tag);
        Datasource loadedDs = ContentFactory.getDatasourceContent().getObjectById(ds);
        Server loadedServer = ContentFactory.getServerContent().getObjectById(server);

        // A null active network means no connection at all.
        changeConnectivity(null);
        assertEquals(GcmIntentService.INTERNET_CONNECTION_LOST, lastDataChange());
        assertEquals(Tagname.DATA_QUALITY_NO_NETWORK, (int) loadedTag.getOverAllDataQuality());
        assertEquals(Datasource.IS_UNKNOWN, loadedDs.getOverallIsUp());
        assertEquals(Server.IS_UNKNOWN, loadedServer.getOverallIsUp());

        changeConnectivity(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(GcmIntentService.INTERNET_CONNECTION_ESTABLISHED, lastDataChange());
        // The tag's own dataQuality is 1, yet its overall quality reports DATASOURCE_DOWN because
        // its datasource is stored down.
        assertEquals(Tagname.DATA_QUALITY_DATASOURCE_DOWN, (int) loadedTag.getOverAllDataQuality());
        assertEquals(Datasource.IS_DOWN, loadedDs.getOverallIsUp());
        assertEquals(Server.IS_UP, loadedServer.getOverallIsUp());
    }

    @Test
    public void connectivityChangeBeforeALicenceChangesNothing() throws Exception {
        Backend.reset();
        Robolectric.buildActivity(StartActivity.class).setup();
        changeConnectivity(null);
        // Nothing was loaded, so neither broadcast is recorded.
        assertTrue(Host.broadcasts(GcmIntentService.ACTION_ON_DATA_CHANGED).isEmpty());
        assertTrue(Host.broadcasts(GcmIntentService.ACTION_LOAD_FINISHED).isEmpty());
    }

    /** Sets the active network and sends the system's CONNECTIVITY_CHANGE broadcast. */
    private static void changeConnectivity(NetworkInfo network) throws Exception {
        Context context = Application.getContext();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.runServices();
    }

    private static String lastDataChange() {
        List<String> changed = Host.broadcasts(GcmIntentService.ACTION_ON_DATA_CHANGED);
        // Takes the latest entry; an empty list throws IndexOutOfBoundsException.
        return changed.get(changed.size() - 1);
    }
}
