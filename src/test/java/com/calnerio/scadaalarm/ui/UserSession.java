package com.calnerio.scadaalarm.ui;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Host;
import com.calnerio.scadaalarm.R;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup for the user, user group and settings screens: users on the backend, one of them
 * logged in, and the main screen opened on a drawer item with the content loaded.
 */
class UserSession {

    /** A user with password "pw", e-mail username@example.com and the given permission. */
    static String user(String username, int permission) throws Exception {
        return Backend.create("_User", new JSONObject().put("username", username).put("password", "pw")
                .put("email", username + "@example.com").put("firstName", "First").put("lastName", username)
                .put("permission", permission).put("priority", 1));
    }

    /** Logs the user in and opens the main screen on a drawer item, with the content loaded. */
    static MainActivity open(String username, int navItem) throws Exception {
        ParseUser.logIn(username, "pw");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runServices();
        MainScreen.open(main, navItem);
        return main;
    }

    /** The position of the row whose view shows the text in the given TextView. */
    static int row(ListView list, int textViewId, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(textViewId);
            if (tv != null && text.equals(tv.getText().toString())) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The view of a row, once the list has laid out its latest data. */
    static View view(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps a row and returns the activity it starts. */
    static Intent tap(android.app.Activity activity, ListView list, int position) {
        View view = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        return shadowOf(activity).getNextStartedActivity();
    }
}
