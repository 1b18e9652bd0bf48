/*
 * Drives StartActivity and then MainActivity under Robolectric, writing each screen to standard
 * output and to a PNG. The private show method walks the decor view through printTexts for the
 * text and then draws that same view into a bitmap. Each test builds its activity with setup(),
 * which takes it through create, start and resume and makes it visible, before show is called.
 */
package com.calnerio.scadaalarm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calnerio.scadaalarm.ui.MainActivity;
import com.calnerio.scadaalarm.ui.StartActivity;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app as its host (here Robolectric, playing the phone) does it: launches
 * StartActivity, prints the texts it shows and saves a screenshot to target/start.png; then, with
 * a validated customer and a logged-in user stored, follows StartActivity on to MainActivity and
 * saves target/main.png. Run on its own (README, "Start the app"), not in the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void newUserSeesTheLicenceScreen() throws Exception {
        // Only reset, with no begin and no login, so StartActivity starts with nothing stored by
        // this test.
        Backend.reset();
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        show(start, "start");
    }

    @Test
    public void storedCustomerAndUserGoOnToMain() throws Exception {
        // Unlike the first test, the backend is prepared with begin and a user is logged in before
        // StartActivity is built, so a session already exists when it starts.
        Backend.begin();
        Backend.create("_User", new JSONObject().put("username", "ann").put("password", "pw")
                .put("email", "ann@example.com").put("firstName", "Ann").put("lastName", "Lee"));
        ParseUser.logIn("ann", "pw");
        // A tag flagged as alarm-enabled and active, so the content MainActivity loads holds one
        // alarm in alarm.
        Backend.create("Tagnames", new JSONObject().put("tagName", "PUMP1").put("tagDesc", "Pump 1 flow")
                .put("isAlarmEnabled", true).put("isAlarmActive", true).put("tagType", 1)
                .put("newAlarmDate", Backend.date("2024-05-01T10:00:00.000Z")));

        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The shadow records the intent passed to startActivity instead of launching it; the test
        // expects StartActivity to have started one.
        Intent next = shadowOf(start).getNextStartedActivity();
        System.out.println("StartActivity forwards to " + next.getComponent().getClassName());

        // MainActivity is built from that same intent, so it receives any extras StartActivity put
        // in; runServices then idles the main looper and runs every started service until none is
        // left, so the screen is drawn after its load.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Host.runServices();
        show(main, "main");
    }

    /** Prints the texts the screen shows and saves it as target/NAME.png. */
    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("--- " + activity.getClass().getSimpleName() + " shows:");
        printTexts(root);
        // The decor view must have a non-zero width and height here, because Bitmap.createBitmap
        // rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        // The target directory must already exist, or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- screenshot: " + png.getPath());
    }

    private static void printTexts(View view) {
        // isShown is false if this view or any of its ancestors is not visible, so a hidden
        // subtree is skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint instead, since the hint is what the screen shows
            // in that case; empty text with no hint prints nothing.
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) {
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, so the output follows the view tree depth
            // first.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
