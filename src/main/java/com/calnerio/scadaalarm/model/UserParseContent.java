/*
 * Keeps the app's cached User models in step with the Parse user table and runs account actions
 * against it. load queries users, turns each ParseUser into a User with fromDatabaseObject and
 * merges it into the inherited cache, while toDatabaseObject maps non-null model fields back.
 * Saves and deletes go through the SDK for the logged-in user or through HTTPS REST calls carrying
 * the customer's keys, then send an update push and a local intent. Login, logout, sign-up,
 * password reset and push channel subscription hand off to ParseUser, ParsePush and
 * ParseInstallation.
 */
package com.calnerio.scadaalarm.model;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.exception.DeleteException;
import com.calnerio.scadaalarm.exception.LoginException;
import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.calnerio.scadaalarm.exception.ResetPasswordException;
import com.calnerio.scadaalarm.exception.SaveException;
import com.calnerio.scadaalarm.exception.SignupException;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParseContent extends UserContent {
    private static final String TAG = "UserParseContent";
    /**
     * Gson needs the full generic type so the schedules JSON becomes an ArrayList of User.Schedule
     * rather than raw maps; it is built once and reused by every conversion.
     */
    private static final Type USER_SCHEDULE_ARRAY_LIST_TYPE = new TypeToken<ArrayList<User.Schedule>>(){}.getType();

    private static UserParseContent INSTANCE;

    private UserParseContent() {

    }

    /**
     * Creates the shared instance on the first call and returns it afterwards; the private
     * constructor keeps other code from making more.
     */
    public static UserParseContent getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UserParseContent();
        }
        return INSTANCE;
    }

    /**
     * Refreshes the cache from the server. LATER_THAN_LATEST asks only for users updated after the
     * newest cached one, or for every user when the cache has no date yet; ALL empties the cache
     * first and then fetches everyone. A ParseException becomes a QueryFailedException and leaves
     * the load-needed flag as it was.
     */
    @Override
    public void load(Content.WhereUpdatedAt updatedAt) throws QueryFailedException {
        Log.w(TAG, "PARSE DATABASE HIT " + "load called.");

        // Taken before the switch, so with ALL it still reflects the cache before removeAll; if
        // the cache lacks that user, the model is built from the local ParseUser.
        User currentUser = getCurrentUser();

        ParseQuery<ParseUser> query = ParseUser.getQuery();

        switch (updatedAt) {
            case LATER_THAN_LATEST:
                if (this.getLatestUpdatedAt() != null) {
                    query.whereGreaterThan("updatedAt", this.getLatestUpdatedAt());
                }
                break;
            case ALL:
                this.removeAll();
                break;
        }

        try {
            List<ParseUser> list = query.find();
            for (ParseObject parseObject : list) {
                User user = fromDatabaseObject(parseObject);
                this.update(user);

                // When a fetched row is the logged-in user, the SDK's local session object is
                // fetched again so its fields match the server; the two logs show the cached model
                // before and after.
                if (currentUser != null && currentUser.getObjectId().equals(user.getObjectId())) {
                    Log.d(TAG, "USER_SYNC_CHECK_BEFORE:" + currentUser.toString());
                    ParseUser.getCurrentUser().fetch();
                    Log.d(TAG, "USER_SYNC_CHECK_AFTER:" + this.getCurrentUser().toString());
                }
            }
        } catch (ParseException e) {
            throw new QueryFailedException(e);
        }
        // Reached only when the query and every conversion and merge succeeded.
        setDatabaseLoadNeeded(false);

    }

    /**
     * Builds a new User keyed by the object's objectId. Columns that are absent come back from
     * getInt and getBoolean as 0 and false, and from getString as null.
     */
    @Override
    public User fromDatabaseObject(Object object) {
        ParseObject parseObject = (ParseObject) object;
        String objectId = parseObject.getObjectId();

        User user = new User(objectId);
        user.setEmail(parseObject.getString("email"));
        user.setPhone(parseObject.getString("phone"));
        user.setReceiveEmailAlarms(parseObject.getBoolean("receiveEmailAlarms"));
        user.setReceiveTextAlarms(parseObject.getBoolean("receiveTextAlarms"));
        user.setUsername(parseObject.getString("username"));
        user.setFirstName(parseObject.getString("firstName"));
        user.setLastName(parseObject.getString("lastName"));
        user.setMobileProvider(parseObject.getString("mobileProvider"));
        user.setUpdatedAt(parseObject.getUpdatedAt());

        user.setPermission(parseObject.getInt("permission"));
        user.setPriority(parseObject.getInt("priority"));
        user.setAppId(parseObject.getString("appId"));
        user.setClientId(parseObject.getString("clientId"));
        user.setEmailVerified(parseObject.getBoolean("emailVerified"));
        user.setValidated(parseObject.getBoolean("validated"));

        String jsonSchedules = parseObject.getString("schedules");

        // A row with no schedules string gets the model's default schedules; otherwise the string
        // is parsed as a JSON array of Schedule, so "[]" yields an empty list.
        if (jsonSchedules == null) {
            user.setDefaultSchedules();
        } else {
            ArrayList<User.Schedule> schedules = new Gson().fromJson(jsonSchedules, USER_SCHEDULE_ARRAY_LIST_TYPE);
            user.setScheduleList(schedules);
        }

        return user;
    }

    /**
     * Reuses the SDK's current ParseUser when the model is the logged-in user, so changes land on
     * the session object that save() persists; any other model gets a new unsaved ParseUser. Only
     * non-null model fields are copied, so a null field is simply not written.
     */
    @Override
    public Object toDatabaseObject(User userModel) {
        ParseUser parseObject;

        User currentUser = getCurrentUser();
        // A model without an objectId, such as one being signed up, never matches here and
        // therefore gets a new ParseUser.
        if (currentUser != null && currentUser.getObjectId().equals(userModel.getObjectId())) {
            parseObject = ParseUser.getCurrentUser();
        } else {
            parseObject = new ParseUser();
        }


        //You should not save a User object unless you need to update one of the standard fields
        //or save custom fields.
        if (userModel.getUsername() != null) {
            parseObject.setUsername(userModel.getUsername());
        }
        if (userModel.getEmail() != null) {
            parseObject.setEmail(userModel.getEmail());
        }
        if (userModel.getPassword() != null) {
            parseObject.setPassword(userModel.getPassword());
        }

        //You should not save a User object unless you need to update one of the standard fields
        //or save custom fields.
        if (userModel.getPhone() != null) {
            parseObject.put("phone", userModel.getPhone());
        }
        if (userModel.getReceiveEmailAlarms() != null) {
            parseObject.put("receiveEmailAlarms", userModel.getReceiveEmailAlarms());
        }
        if (userModel.getReceiveTextAlarms() != null) {
            parseObject.put("receiveTextAlarms", userModel.getReceiveTextAlarms());
        }
        if (userModel.getFirstName() != null) {
            parseObject.put("firstName", userModel.getFirstName());
        }
        if (userModel.getAppId() != null) {
            parseObject.put("appId", userModel.getAppId());
        }
        if (userModel.getClientId() != null) {
            parseObject.put("clientId", userModel.getClientId());
        }
        if (userModel.getValidated() != null) {
            parseObject.put("validated", userModel.getValidated());
        }
        // emailVerified is not put: the server refuses it from a client, and only the master-key
        // REST path (toJson) may set it.
        if (userModel.getLastName() != null) {
            parseObject.put("lastName", userModel.getLastName());
        }
        if (userModel.getMobileProvider() != null) {
            parseObject.put("mobileProvider", userModel.getMobileProvider());
        }

        if (userModel.getPermission() != null) {
            parseObject.put("permission", userModel.getPermission());
        }
        if (userModel.getPriority() != null) {
            parseObject.put("priority", userModel.getPriority());
        }

        if (userModel.getScheduleList() != null) {
            // Schedules are stored as a single JSON string column, which fromDatabaseObject reads
            // back with the same Gson type.
            String jsonSched = new Gson().toJson(userModel.getScheduleList());
            parseObject.put("schedules", jsonSched);
        }

        return parseObject;
    }

    /**
     * Prefers the cached model for the session's objectId; when the cache has none, a model is
     * built from the local ParseUser and returned without being added to the cache. Returns null
     * when nobody is logged in.
     */
    @Override
    public User getCurrentUser() {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            User user = this.getObjectById(parseUser.getObjectId());
            if (user == null) {
                user = this.fromDatabaseObject(parseUser);
            }
            return user;
        }
        return null;

    }


    /** Validates the user and saves it to the Parse database, then notifies about the user update.
     * @param user
     * @throws SaveException
     */
    @Override
    public void save(User user) throws SaveException {
        try {
            // The customer's client key and application id are stamped onto the model before
            // validation, so every saved user carries them.
            user.setClientId(CustomerContent.getCustomer().getClientKey());
            user.setAppId(CustomerContent.getCustomer().getApplicationId());

            // A SaveException thrown here is not caught below and reaches the caller unchanged,
            // before anything is written.
            validate(user);

            User currentUser = getCurrentUser();
            // Only the logged-in user is written through the SDK, using the session object
            // returned by toDatabaseObject.
            if (currentUser != null && currentUser.getObjectId().equals(user.getObjectId())) {
                ParseUser parseUser = (ParseUser) toDatabaseObject(user);

                parseUser.save();
            } else {
                // The SDK saves no user without its session: any other user goes through REST
                // with the master key.
                Customer cust = CustomerContent.getCustomer();
                // Unlike the SDK path, the JSON body always sets emailVerified and validated to
                // true, whatever the model holds.
                ParseHelper.saveUsingREST(cust.getParseServerUrl(), "users", user.getObjectId(), toJson(user).toString(),
                        cust.getApplicationId(), cust.getMasterKey(), cust.getClientKey(), cust.getRestApiKey());
            }

            // Other devices learn of the change through the push and this process through the
            // local intent; the flag is false for saves and true on the delete paths.
            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_USERS, false);
            this.sendUpdateIntent(GcmBroadcastReceiver.UPDATE_USERS, false);
        } catch (ParseException | JSONException e) {
            e.printStackTrace();
            throw new SaveException(e.getMessage());
        }
    }

    @Override
    public void delete(User user) throws DeleteException {
        // Runs in a fixed order: server delete, group cleanup, then cache removal. If the REST
        // delete fails nothing else runs; if the group save fails afterwards, the user is already
        // gone from the server but remains in the cache, and the caller gets a DeleteException.
        try {
            deleteUsingREST(CustomerContent.getCustomer().getParseServerUrl(), user);

            deleteFromAllUserGroups(user);

            remove(user);
            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_USERS, true);
            this.sendUpdateIntent(GcmBroadcastReceiver.UPDATE_USERS, true);
        } catch (ParseException | SaveException e) {
            e.printStackTrace();
            throw new DeleteException(e);
        }
    }

    /**
     * For each group listing the user, builds a new UserGroup holding only its objectId and the
     * member list without this user, then saves those groups in one call; groups without the user
     * are not written, and with no matches saveAll receives an empty list.
     */
    private void deleteFromAllUserGroups(User user) throws SaveException {
        List<UserGroup> userGroups = ContentFactory.getUserGroupContent().toList();

        List<UserGroup> writeableUserGroups = new ArrayList<>();

        for(UserGroup userGroup:userGroups) {
            if (userGroup.isUserMember(user.getObjectId())) {
                UserGroup writeableUG = new UserGroup(userGroup.getObjectId());
                writeableUG.setUserIds(userGroup.getUserIds());
                writeableUG.removeUser(user.getObjectId());
                writeableUserGroups.add(writeableUG);
            }
        }

        ContentFactory.getUserGroupContent().saveAll(writeableUserGroups);
    }

    /**
     * Deletes users one at a time in list order; a failure ends the loop with earlier users
     * already deleted and no push or intent sent. On success the push and intent go out once for
     * the whole batch.
     */
    @Override
    public void deleteAll(List<User> users) throws DeleteException {

        try {
            for (User user : users) {
                deleteUsingREST(CustomerContent.getCustomer().getParseServerUrl(), user);
                deleteFromAllUserGroups(user);
                remove(user);
            }
            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_USERS, true);
            this.sendUpdateIntent(GcmBroadcastReceiver.UPDATE_USERS, true);
        } catch (ParseException | SaveException e) {
            throw new DeleteException(e);
        }
    }

    /**
     * use REST API with the master key to delete the user.
     * @param parseServerUrl
     * @param user
     * @throws ParseException
     */
    private void deleteUsingREST(String parseServerUrl, User user) throws ParseException {
        // Sends an HTTPS DELETE to the server URL followed directly by "users/" and the objectId,
        // so the configured URL needs its trailing slash. Only status 200 counts as success; any
        // other status or I/O error is rethrown as a ParseException so callers handle one type,
        // and the connection is disconnected in every case.
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(parseServerUrl + "users/" + user.getObjectId());
            Log.d(TAG, url.toString());
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("DELETE");
            urlConnection.setRequestProperty("X-Parse-Application-Id", CustomerContent.getCustomer().getApplicationId());
            urlConnection.setRequestProperty("X-Parse-Master-Key", CustomerContent.getCustomer().getMasterKey());

            int status = urlConnection.getResponseCode();
            Log.i(TAG, "Response code:" + status);
            if (status != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Failed : HTTP error code : " + urlConnection.getResponseCode());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ParseException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @NonNull
    private JSONObject toJson(User user) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("username", user.getUsername());
        json.put("mobileProvider", user.getMobileProvider());
        json.put("receiveEmailAlarms", user.getReceiveEmailAlarms());
        json.put("receiveTextAlarms", user.getReceiveTextAlarms());
        json.put("password", user.getPassword());
        json.put("email", user.getEmail());
        json.put("firstName", user.getFirstName());
        json.put("lastName", user.getLastName());
        json.put("phone", user.getPhone());
        json.put("permission", user.getPermission());
        json.put("priority", user.getPriority());
        json.put("appId", user.getAppId());
        json.put("clientId", user.getClientId());
        json.put("emailVerified", true);
        json.put("validated", true);
        String jsonSched = new Gson().toJson(user.getScheduleList());
        json.put("schedules", jsonSched);
        return json;
    }

    /**
     * Every save sends its own push and intent, and the first failure stops the loop with earlier
     * users already saved.
     */
    @Override
    public void saveAll(List<User> users) throws SaveException {

        for(User user: users){
            save(user);
        }

    }

    /**
     * Stamps and validates like save, then also requires a non-empty password before
     * ParseUser.signUp creates the account on the server. Validation SaveExceptions and server
     * ParseExceptions both reach the caller as a SignupException carrying only the message.
     */
    @Override
    public void signUp(User newUser) throws SignupException {

        try {
            newUser.setClientId(CustomerContent.getCustomer().getClientKey());
            newUser.setAppId(CustomerContent.getCustomer().getApplicationId());

            validate(newUser);

            ParseUser user = (ParseUser) toDatabaseObject(newUser);

            if (newUser.getPassword() == null || newUser.getPassword().isEmpty()) {
                throw new SaveException(Application.getContext().getString(R.string.password_cannot_be_empty));
            }
            user.signUp();

            ParseHelper.sendUpdatePush(GcmBroadcastReceiver.UPDATE_USERS, false);
            this.sendUpdateIntent(GcmBroadcastReceiver.UPDATE_USERS, false);
        } catch (ParseException | SaveException e) {
            e.printStackTrace();
            throw new SignupException(e.getMessage());
        }

    }

    /**
     * Checks only that username and email are non-empty; the error texts come from the app's
     * string resources.
     */
    private void validate(User newUser) throws SaveException {
        if (newUser.getUsername() == null || newUser.getUsername().isEmpty()) {
            throw new SaveException(Application.getContext().getString(R.string.username_cannot_be_empty));
        }
        if (newUser.getEmail() == null || newUser.getEmail().isEmpty()) {
            throw new SaveException(Application.getContext().getString(R.string.email_cannot_be_empty));
        }
    }




    /**
     * Drops every current channel first, so the installation is left on just this one; both the
     * unsubscribe and subscribe calls run in the background, and a subscribe error is only
     * printed.
     */
    @Override
    public void subscribe(String channelToSubscribe) {

        unsubscribeAll();
        Log.d(TAG, "Subscribing to " + channelToSubscribe);
        ParsePush.subscribeInBackground(channelToSubscribe, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * On success the SDK keeps the session that getCurrentUser reads afterwards; any failure is
     * wrapped in a LoginException.
     */
    @Override
    public void login(String username, String password) throws LoginException {

        try {
            ParseUser.logIn(username, password);
        } catch (ParseException e) {
            e.printStackTrace();
            throw new LoginException(e);
        }
    }

    /**
     * Channels are cleared before the session ends, so this device stops getting pushes on any
     * channel once logged out.
     */
    @Override
    public void logout() {

        unsubscribeAll();
        ParseUser.logOut();
    }

    /**
     * Returns at once; the callback runs later with null on success or with the ParseException
     * wrapped in a ResetPasswordException.
     */
    @Override
    public void resetPassword(String email, final PasswordResetCallback callback) {
        ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
            public void done(ParseException e) {
                ResetPasswordException myException = null;
                if (e != null) {
                    myException = new ResetPasswordException(e);
                }
                callback.done(myException);
            }
        });

    }


    /**
     * Reads the channel names from the current installation's "channels" list; a null list means
     * no subscriptions, so nothing is sent.
     */
    private void unsubscribeAll() {
        List<String> subscriptions = ParseInstallation.getCurrentInstallation().getList("channels");
        if (subscriptions != null) {
            for (String channel : subscriptions) {
                Log.d(TAG, "Unsubscribing from " + channel);
                ParsePush.unsubscribeInBackground(channel);
            }
        }
    }

}
