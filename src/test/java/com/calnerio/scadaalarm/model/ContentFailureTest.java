/*
 * Checks how content loading fails. An ended session must surface as a QueryFailedException that
 * wraps the backend's ParseException, and the server content must be left still needing a load. A
 * licence lookup against a reset backend must fail with the HTTP status code at the end of the
 * message.
 */
package com.calnerio.scadaalarm.model;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ContentFailureTest {

    @Test
    public void queryWithAnEndedSessionFailsAsQueryFailedException() throws Exception {
        Backend.begin();
        Backend.create("Servers", new JSONObject().put("hostName", "scada1"));
        Backend.create("_User", new JSONObject().put("username", "ann").put("password", "pw"));
        ParseUser.logIn("ann", "pw");
        // The session ends on the server (logged out elsewhere, or revoked by an admin).
        Backend.request("DELETE", "purge/_Session", null);

        try {
            ServerContent.loadServers(Content.WhereUpdatedAt.ALL);
            fail("no QueryFailedException");
        } catch (QueryFailedException e) {
            // The ParseException is kept as the cause, so callers can read its code.
            assertEquals(ParseException.INVALID_SESSION_TOKEN, ((ParseException) e.getCause()).getCode());
        }
        // The failed load leaves the content still marked as needing a database load, so a later
        // attempt loads it again.
        assertTrue(ContentFactory.getServerContent().isDatabaseLoadNeeded());
    }

    @Test
    public void licenceServerRefusesTheKey() throws Exception {
        Backend.reset();
        try {
            // After reset, the licence lookup is expected to get a 404.
            ContentFactory.getCustomerContent().getCustomerKeys("LIC-1");
            fail("licence accepted");
        } catch (QueryFailedException e) {
            // Passing the message as the assertion text shows the whole message if the ending
            // differs.
            assertTrue(e.getMessage(), e.getMessage().endsWith("HTTP error code : 404"));
        }
    }
}
