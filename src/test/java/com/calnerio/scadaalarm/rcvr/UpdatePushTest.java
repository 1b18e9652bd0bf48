/*
 * Sends update pushes through Host.push, which broadcasts the push data as the push receiver would
 * and then runs every service the broadcast started. Each test then checks the loaded content and
 * the broadcasts that the service sent. ON_DATA_CHANGED broadcasts carry the update action of each
 * content that was reloaded, and LOAD_FINISHED carries the action of the whole push. A local save
 * through a content object is expected to produce the same broadcasts as a push. The server health
 * check is observed only through the test server's log file.
 */
package com.calnerio.scadaalarm.rcvr;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Host;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.TagGroup;
import com.calnerio.scadaalarm.model.TagGroupContent;
import com.calnerio.scadaalarm.model.Tagname;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.calnerio.scadaalarm.service.GcmIntentService.ACTION_LOAD_FINISHED;
import static com.calnerio.scadaalarm.service.GcmIntentService.ACTION_ON_DATA_CHANGED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
        List<String> changed = Host.broadcasts(ACTION_ON_DATA_CHANGED);
        // containsAll is used, so the order of the broadcasts and any other content actions sent
        // do not matter.
        assertTrue(changed.containsAll(Arrays.asList(GcmBroadcastReceiver.UPDATE_SERVERS,
                GcmBroadcastReceiver.UPDATE_DATASOURCES, GcmBroadcastReceiver.UPDATE_TAGNAMES)));
        // A single finished broadcast is expected for the whole push, carrying UPDATE_ALL rather
        // than the individual content actions.
        assertEquals(Collections.singletonList(GcmBroadcastReceiver.UPDATE_ALL), Host.broadcasts(ACTION_LOAD_FINISHED));
    }

    @Test
    public void pushWithoutReloadAllFetchesOnlyNewerRows() throws Exception {
        Backend.begin();
        String a = Backend.create("TagGroups", new JSONObject().put("groupName", "Group A"));
        Host.push(new JSONObject().put("action", GcmBroadcastReceiver.UPDATE_ALL).put("reloadAll", true));
        TagGroupContent groups = ContentFactory.getTagGroupContent();
        TagGroup loadedA = groups.getObjectById(a);
        // Group B is created after the full load, so only an incremental load can pick it up.
        String b = Backend.create("TagGroups", new JSONObject().put("groupName", "Group B"));

        Host.push(new JSONObject().put("action", GcmBroadcastReceiver.UPDATE_TAGGROUPS).put("reloadAll", false));

        // With reloadAll false, the cached object for A is kept as the same instance, and B is
        // added to the cache.
        assertSame(loadedA, groups.getObjectById(a));
        assertEquals("Group B", groups.getObjectById(b).getGroupName());
        assertUpdateBroadcast(GcmBroadcastReceiver.UPDATE_TAGGROUPS);
    }

    @Test
    public void localSaveSendsTheSameUpdate() throws Exception {
        Backend.begin();
        Host.push(new JSONObject().put("action", GcmBroadcastReceiver.UPDATE_ALL).put("reloadAll", true));
        TagGroup group = new TagGroup(null);
        group.setGroupName("Pumps");

        // The save leads to a reload that runs as a started service, so runServices must run
        // before the content and broadcasts are checked.
        ContentFactory.getTagGroupContent().save(group);
        Host.runServices();

        // begin leaves no other tag groups here, so the only row is the one just saved.
        assertEquals("Pumps", ContentFactory.getTagGroupContent().toList().get(0).getGroupName());
        assertUpdateBroadcast(GcmBroadcastReceiver.UPDATE_TAGGROUPS);
    }

    @Test
    public void serversReloadRunsTheHealthCheck() throws Exception {
        Backend.begin();
        Backend.create("Servers", new JSONObject().put("hostName", "scada1").put("isUp", true));
        Backend.create("Servers", new JSONObject().put("hostName", "scada2").put("isUp", false));
        final File log = new File("stubs/run/parse-server.log");
        // The expected result for the two servers created above, one up and one down.
        final String result = "Result: {\"up\":1,\"down\":1}";
        // The log only grows while a test runs, so the count taken before the push is the baseline
        // that the wait must exceed.
        final int before = count(log, result);

        Host.push(new JSONObject().put("action", GcmBroadcastReceiver.UPDATE_SERVERS).put("reloadAll", true));

        Backend.waitFor(new Backend.Condition() {
            public boolean holds() throws Exception {
                return count(log, result) > before;
            }
        });
    }

    private static void assertUpdateBroadcast(String action) {
        List<String> changed = Host.broadcasts(ACTION_ON_DATA_CHANGED);
        List<String> finished = Host.broadcasts(ACTION_LOAD_FINISHED);
        // get(size - 1) requires at least one broadcast of each kind, and checks only the newest
        // one.
        assertEquals(action, changed.get(changed.size() - 1));
        assertEquals(action, finished.get(finished.size() - 1));
    }

    /** How often the stand-in's log holds the text (the log only grows while a test runs). */
    private static int count(File log, String text) throws Exception {
        // Throws if the log file does not exist.
        String all = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Pattern.quote stops the braces and quotes from being read as regex syntax, and the limit
        // of -1 keeps trailing empty pieces, so pieces minus one is the number of matches; for
        // example, "xAyA" split on "A" gives "x", "y" and "", which is 2.
        return all.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
