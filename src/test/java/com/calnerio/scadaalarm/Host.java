package com.calnerio.scadaalarm;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.ActivityThread;
import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.service.GcmIntentService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * The system's part of Up navigation, which Robolectric leaves out: Activity.navigateUpTo hands
     * the parent's intent to the system, which finishes the activity and brings the parent back
     * with that intent. Used as @Config(shadows = Host.UpNavigation.class).
     */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class UpNavigation {
        /** A new client each time: the framework's one was made before this shadow applied. */
        @Implementation
        protected static ActivityClient getInstance() {
            return ReflectionHelpers.callConstructor(ActivityClient.class);
        }

        @Implementation
        protected boolean navigateUpTo(IBinder token, Intent destIntent, String resolvedType, int resultCode,
                                       Intent resultData) {
            Activity activity = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getActivity(token);
            activity.startActivity(destIntent);
            activity.finish();
            return true;
        }
    }

    /** The update action (extra) of each broadcast sent so far with the given action, oldest first. */
    public static List<String> broadcasts(String action) {
        List<String> list = new ArrayList<>();
        for (Intent intent : Shadows.shadowOf((android.app.Application) Application.getContext())
                .getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                list.add(intent.getStringExtra(GcmIntentService.EXTRA_UPDATE_ACTION));
            }
        }
        return list;
    }
}
