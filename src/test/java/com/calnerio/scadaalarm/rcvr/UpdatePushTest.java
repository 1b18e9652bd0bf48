package com.calnerio.scadaalarm.rcvr;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Host;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.Tagname;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class UpdatePushTest {

    @Test
    public void updatePushReloadsTheContent() throws Exception {
        Backend.begin();
        String server = Backend.create("Servers", new JSONObject().put("hostName", "scada1").put("isUp", true));
        String ds = Backend.create("Datasources", new JSONObject().put("name", "Plant A")
                .put("isUp", true).put("server", Backend.pointer("Servers", server)));
        String tag = Backend.create("Tagnames", new JSONObject().put("tagName", "PUMP1")
                .put("currentValue", 3.5).put("datasource", Backend.pointer("Datasources", ds)));

        Host.push(new JSONObject().put("action", GcmBroadcastReceiver.UPDATE_ALL).put("reloadAll", "true"));

        Tagname loaded = ContentFactory.getTagnameContent().getObjectById(tag);
        assertNotNull(loaded);
        assertEquals(3.5, loaded.getCurrentValue(), 0.0);
        assertEquals("Plant A", ContentFactory.getDatasourceContent().getObjectById(ds).getName());
    }
}
