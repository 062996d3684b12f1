/*
 * Launches the app under Robolectric as its launcher would and records what the home screen shows.
 * start runs a StorageServer on a free local port and gives its URL to AndroidHost.prepare before
 * the activity is built, so the host state is in place before the activity's lifecycle begins. The
 * resolved launcher activity is driven to resumed, and its window's root view goes to render and
 * printTexts twice: once as the screen opens and once after the drawer has slid in.
 */
package us.galtenor.revicops;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import us.galtenor.revicops.host.AndroidHost;
import us.galtenor.revicops.host.StorageServer;

/**
 * Starts the app as Android does, in its host Robolectric: the application is created, the
 * launcher activity is found through the manifest's launcher intent and started. The home screen
 * is rendered to target/home.png and its visible texts are printed, then the drawer's.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StorageServer storage = new StorageServer(StorageServer.defaultRoot());
        AndroidHost.prepare(app, storage.getBaseUrl());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // get(0) takes the first match, and a manifest with no launcher activity makes it throw
        // IndexOutOfBoundsException.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // setup runs create, start, postCreate, resume and visible in turn, and launch becomes the
        // activity's intent.
        Activity home = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        // Runs the tasks the startup left due on the main looper, so the first render shows the
        // settled screen.
        ShadowLooper.idleMainLooper();

        View root = home.getWindow().getDecorView();
        render(root, "target/home.png");
        System.out.println("Visible texts:");
        printTexts(root);

        // The drawer slides in as frames are drawn.
        home.findViewById(R.id.action_bar_info).performClick();
        // 20 steps of 50 ms move the main looper on by one second in all, and each frame's bitmap
        // is thrown away.
        for (int frame = 0; frame < 20; frame++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        render(root, "target/home-drawer.png");
        System.out.println("Drawer:");
        printTexts(home.findViewById(R.id.drawer_layout));
        storage.stop();
    }

    private static void render(View root, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Rendered to " + new File(path).getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false if this view or any ancestor is hidden, so a hidden container drops its
        // whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
