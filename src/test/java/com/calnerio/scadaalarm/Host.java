package com.calnerio.scadaalarm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.calnerio.scadaalarm.app.Application;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * The phone's part that Robolectric leaves to a test: running the services the app starts, and
 * delivering a push as Parse's push receiver does.
 */
public class Host {

    /**
     * Delivers pending broadcasts and runs every started service's intent, as Android would, until
     * nothing is left to do.
     */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        ShadowApplication app = Shadows.shadowOf((android.app.Application) Application.getContext());
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                break;
            }
            Class<? extends IntentService> cls =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        }
    }

    /** The broadcast Parse's push receiver sends for a push whose data has an "action". */
    public static void push(JSONObject data) throws Exception {
        Intent intent = new Intent(data.getString("action"))
                .setPackage(Application.getContext().getPackageName())
                .putExtra("com.parse.Data", data.toString());
        Application.getContext().sendBroadcast(intent);
        runServices();
    }
}
