/*
 * Seeds a Parse backend with sample alarm data: one sample customer, one test user, three alarm
 * levels, four alarm types, and five tags that each have an alarm definition and a new alarm
 * event. createCustomer returns the customer row that the other methods store as their "customer"
 * pointer, so it is called first. Each method except createUser runs a blocking query and writes
 * only into a class that has no rows yet, so the seeding can be run again without duplicating
 * rows. createTagnames picks from levels and types it reads back from the server, so it seeds only
 * after those have been saved.
 */
package com.calnerio.scadaalarm.test;

import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.Date;
import java.util.List;
import java.util.Random;

public class ParseObjectCreator {

    protected static final String TAG = "ParseObjectCreator";

    /**
     * Returns the first Customers row whose customer field is SampleClinic, and creates and saves
     * one when none exists. Both find and save block the calling thread. On a ParseException the
     * result is null if the query failed, or the new unsaved object if only the save failed.
     */
    public static ParseObject createCustomer() {
        ParseObject customer = null;

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Customers");
        query.whereEqualTo("customer", "SampleClinic");

        try {
            List<ParseObject> customers = query.find();

            if(customers != null && customers.size() > 0) {
                customer = customers.get(0);

            } else {
                customer = new ParseObject("Customers");
                customer.put("customer", "SampleClinic");
                customer.put("isActive", true);
                // Saved synchronously, unlike the other seed rows, so the returned customer is
                // already stored when later rows point at it.
                customer.save();
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return customer;
    }

    /**
     * Signs up a fixed test user linked to the given customer, with text and email alarms turned
     * on. Sign-up runs in the background and its outcome is only logged, so the method returns
     * before the user exists and the caller never learns the result.
     */
    public static void createUser(final ParseObject customer) {
        final ParseUser user = new ParseUser();
        user.setUsername("testuser");
        user.setPassword("PASSWORD_PLACEHOLDER");
        user.setEmail("testuser@mail.example");

        user.put("phone", "555-555-0100");
        user.put("customer", customer);
        user.put("receiveTextAlarms", true);
        user.put("receiveEmailAlarms", true);

        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null) {
                    Log.d(TAG, "Success: User:" + user.getUsername() + "signed up.");
                } else {
                    Log.d(TAG, "Failure: User:" + user.getUsername() + "failed to sign up:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Creates Level 0 to Level 2, with severities 0 to 2, only when the AlarmLevels class has no
     * rows at all. The query has no customer filter, so levels belonging to any customer stop the
     * seeding. saveEventually only queues each save, so the rows may not be on the server yet when
     * this returns.
     */
    public static void createAlarmLevels(ParseObject customer) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("AlarmLevels");

        try {
            List<ParseObject> levels = query.find();

            if(levels == null || levels.size() == 0) {

                ParseObject level = null;
                for (int i = 0; i < 3; i++) {
                    Log.d(TAG, "Creating AlarmLevel " + i);
                    level = new ParseObject("AlarmLevels");
                    level.put("alarmLevel", "Level " + i);
                    level.put("alarmLevelDesc", "This is a test alarm level " + i);
                    level.put("alarmLevelSeverity", i);
                    level.put("customer", customer);
                    level.saveEventually();
                }

           }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the four types High, Low, State High and State Low under the same rule as the
     * levels: they go only into an empty AlarmTypes class, and their saves are queued. The two
     * High and Low types describe analog setpoints, and the two State types describe digital
     * states.
     */
    public static void createAlarmTypes(ParseObject customer) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("AlarmTypes");

        try {
            List<ParseObject> types = query.find();

            if(types == null || types.size() == 0) {
                Log.d(TAG, "Creating AlarmType " + "High");
                ParseObject type1 = new ParseObject("AlarmTypes");
                type1.put("alarmType", "High");
                type1.put("alarmTypeDesc", "Analog value is higher than the alarm setpoint.");
                type1.put("customer", customer);
                type1.saveEventually();


                Log.d(TAG, "Creating AlarmType " + "Low");
                ParseObject type2 = new ParseObject("AlarmTypes");
                type2.put("alarmType", "Low");
                type2.put("alarmTypeDesc", "Analog value is lower than the alarm setpoint.");
                type2.put("customer", customer);
                type2.saveEventually();


                Log.d(TAG, "Creating AlarmType " + "State High");
                ParseObject type3 = new ParseObject("AlarmTypes");
                type3.put("alarmType", "State High");
                type3.put("alarmTypeDesc", "Digital state is high.");
                type3.put("customer", customer);
                type3.saveEventually();

                Log.d(TAG, "Creating AlarmType " + "State Low");
                ParseObject type4 = new ParseObject("AlarmTypes");
                type4.put("alarmType", "State Low");
                type4.put("alarmTypeDesc", "Digital state is low.");
                type4.put("customer", customer);
                type4.saveEventually();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates five tags, MyTag0 to MyTag4, each with one alarm definition and one "New" event. It
     * does nothing if any Tagnames row already exists, or while the server holds no alarm levels
     * or types yet (they are only queued on a first run), so a later call seeds the tags.
     */
    public static void createTagnames(ParseObject customer) {
        Random r = new Random();

        ParseQuery<ParseObject> queryTags = ParseQuery.getQuery("Tagnames");
        ParseQuery<ParseObject> queryAlarmLevels = ParseQuery.getQuery("AlarmLevels");
        ParseQuery<ParseObject> queryAlarmTypes = ParseQuery.getQuery("AlarmTypes");

        try {
            // All three queries block. Levels and types are read here so that each definition can
            // point at a row that is already stored.
            List<ParseObject> tags = queryTags.find();
            List<ParseObject> alarmLevels = queryAlarmLevels.find();
            List<ParseObject> alarmTypes = queryAlarmTypes.find();

            // Seeding needs at least one level and one type, because nextInt below throws on a
            // bound of zero.
            if((tags == null || tags.size() == 0) && !alarmLevels.isEmpty() && !alarmTypes.isEmpty()) {

                ParseObject tag, alarmDef, alarmEvent;

                for (int i = 0; i < 5; i++) {
                    Log.d(TAG, "Creating Tagname " + i);
                    tag = new ParseObject("Tagnames");
                    tag.put("tagName", "MyTag" + i);
                    tag.put("tagDesc", "This is a " + "MyTag" + i + " description.");
                    tag.put("customer", customer);
                    tag.put("plc", "AllenBradley1");
                    // Memory location is "0:" plus the index, e.g. the fourth tag (i = 3) gets
                    // "0:3".
                    tag.put("plcMemoryLocation", "0:" + i);
                    tag.saveEventually();


                    Log.d(TAG, "Creating AlarmDefinition for tag:" + tag.getString("tagName"));
                    alarmDef = new ParseObject("AlarmDefinitions");
                    alarmDef.put("alarmTitle", "Mydef" + i);
                    alarmDef.put("alarmDesc", "This is a " + "Mydef" + i + " description.");
                    // The definition points at the tag object created just above, which at this
                    // point is only queued for saving.
                    alarmDef.put("tagName", tag);

                    // pick a random level and type from all existing ones
                    alarmDef.put("alarmLevel",
                            alarmLevels.get(r.nextInt(alarmLevels.size())));
                    alarmDef.put("alarmType",
                            alarmTypes.get(r.nextInt(alarmTypes.size())));
                    alarmDef.put("customer", customer);
                    alarmDef.put("isEnabled", true);
                    alarmDef.saveEventually();

                    Log.d(TAG, "Creating AlarmEvent for tag:" + tag.getString("tagName"));
                    alarmEvent = new ParseObject("AlarmEvents");
                    alarmEvent.put("alarmDefinition", alarmDef);
                    alarmEvent.put("alarmStatus", "New");
                    alarmEvent.put("newValue", 1);
                    // Stamps each event with the time of seeding.
                    alarmEvent.put("newDate", new Date());
                    alarmEvent.saveEventually();
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
