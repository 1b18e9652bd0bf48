/*
 * Checks ParseObjectCreator's seeding. The customer is created once, and tags are seeded only
 * after alarm levels and types exist. Every seeded row points at that customer. The sample classes
 * are purged first, so row counts start from zero. waitForRows polls until a class holds enough
 * rows, because the test waits for the rows instead of assuming they exist when a create call
 * returns.
 */
package com.calnerio.scadaalarm.test;

import com.calnerio.scadaalarm.Backend;
import com.parse.ParseObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ParseObjectCreatorTest {

    @Test
    public void sampleRowsAreCreatedOnceAndLinkedToTheCustomer() throws Exception {
        Backend.begin();
        for (String cls : new String[]{"AlarmLevels", "AlarmTypes", "AlarmDefinitions", "AlarmEvents"}) {
            Backend.request("DELETE", "purge/" + cls, null);
        }

        final ParseObject customer = ParseObjectCreator.createCustomer();
        // A second createCustomer returns the same object id rather than a new customer.
        assertEquals(customer.getObjectId(), ParseObjectCreator.createCustomer().getObjectId());
        // Before any alarm level or type exists, no tag is seeded.
        ParseObjectCreator.createTagnames(customer);
        assertEquals(0, Backend.find("Tagnames", null).length());
        ParseObjectCreator.createUser(customer);
        ParseObjectCreator.createAlarmLevels(customer);
        ParseObjectCreator.createAlarmTypes(customer);
        waitForRows("AlarmLevels", 3);
        waitForRows("AlarmTypes", 4);
        waitForRows("_User", 1);
        ParseObjectCreator.createTagnames(customer);
        // Waiting for five AlarmEvents rows marks the tag seeding as finished before the counts
        // below are read.
        waitForRows("AlarmEvents", 5);

        JSONObject mine = new JSONObject().put("customer", Backend.pointer("Customers", customer.getObjectId()));
        assertEquals(3, Backend.find("AlarmLevels", mine).length());
        assertEquals(4, Backend.find("AlarmTypes", mine).length());
        assertEquals(5, Backend.find("Tagnames", mine).length());
        assertEquals(5, Backend.find("AlarmDefinitions", mine).length());
        assertEquals("testuser", Backend.find("_User", mine).getJSONObject(0).getString("username"));
    }

    private static void waitForRows(final String cls, final int count) throws Exception {
        Backend.waitFor(new Backend.Condition() {
            public boolean holds() throws Exception {
                JSONArray rows = Backend.find(cls, null);
                // Uses at least rather than equals, so the wait ends even with extra rows; exact
                // per-customer counts are asserted afterwards.
                return rows.length() >= count;
            }
        });
    }
}
