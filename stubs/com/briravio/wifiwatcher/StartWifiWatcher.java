/*
 * The start (not part of the app): runs the app the way a phone would, with Robolectric as the
 * phone. It starts the stand-in LAN and internet, puts the stand-in host in place, launches
 * MainActivity, answers the permission explanation with "continue" and grants what the system
 * request asks, then prints the texts the screen shows and saves a picture of the whole screen to
 * target/wifiwatcher-screen.png. Run it with: mvn -q test-compile exec:exec
 */
package com.briravio.wifiwatcher;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWifiWatcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartWifiWatcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        StandInHost.install(application);
        StandInLan.start();
        StandInInternet.start();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        if (rationale != null && rationale.isShowing()) {
            ShadowAlertDialog shadowRationale = Shadow.extract(rationale);
            System.out.println("== " + shadowRationale.getTitle());
            System.out.println(shadowRationale.getMessage());
            rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            ShadowActivity shadowActivity = Shadow.extract(activity);
            ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
            ShadowApplication shadowApplication = Shadow.extract(application);
            shadowApplication.grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    granted);
        }
        ShadowLooper.idleMainLooper();

        System.out.println("== " + activity.getTitle());
        System.out.println(screenText(activity));
        File picture = new File("target/wifiwatcher-screen.png");
        savePicture(activity, picture);
        System.out.println("== Screen saved to " + picture.getPath());
    }

    /**
     * Every text the screen shows, one per line, top to bottom: buttons in brackets, and the
     * drawn views by their descriptions.
     */
    public static String screenText(MainActivity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.findViewById(android.R.id.content), text);
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            text.append('[').append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown.length() > 0) text.append(shown).append('\n');
        } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) {
            text.append('(').append(view.getContentDescription()).append(")\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                collect(group.getChildAt(index), text);
            }
        }
    }

    /** Draws the scrolled content at its full height, not just the part in the window. */
    private static void savePicture(MainActivity activity, File file) throws Exception {
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        View content = scroll.getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(((ColorDrawable) scroll.getBackground()).getColor());
        content.draw(canvas);
        file.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
