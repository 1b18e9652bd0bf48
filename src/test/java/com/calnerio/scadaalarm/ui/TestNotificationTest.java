/*
 * Checks that sending a test notification from the main screen's drawer, once confirmed, shows a
 * sent-to-everyone toast. It also checks that a matching cloud push reaches the CLIENTS channel.
 * The push is found by polling the recorded pushes until one meets every condition.
 */
package com.calnerio.scadaalarm.ui;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Plant;
import com.calnerio.scadaalarm.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TestNotificationTest {

    @Test
    public void confirmedTestNotificationIsPushedToAllClients() throws Exception {
        Plant.begin();
        MainActivity main = Plant.main();

        main.onNavigationDrawerItemSelected(Plant.SEND_TEST_NOTIFICATION);
        Plant.ok();

        assertEquals(main.getString(R.string.notification_sent_to_everyone), ShadowToast.getTextOfLatestToast());
        // The expected title is the sent-by text followed directly by the sender's username, with
        // no separator added.
        final String message = main.getString(R.string.test_alarm_sent_by) + "ann";
        Backend.waitFor(() -> {
            for (JSONObject push : Backend.pushes()) {
                JSONObject data = push.getJSONObject("data");
                // All five conditions must hold on a single push; the channel list is compared as
                // JSON text, so it must contain CLIENTS and nothing else.
                if ("cloud".equals(push.optString("source"))
                        && "[\"CLIENTS\"]".equals(push.getJSONArray("channels").toString())
                        && "com.calnerio.scadaalarm.rcvr.UPDATE_TAGNAMES".equals(data.getString("action"))
                        && "generic".equals(data.optString("notification_type"))
                        && message.equals(data.optString("notification_title"))) {
                    return true;
                }
            }
            return false;
        });
    }
}
