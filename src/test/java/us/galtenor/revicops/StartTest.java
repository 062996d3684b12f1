/*
 * Checks that the activity the launcher intent resolves to starts with its two tiles labelled
 * Profiles and Connect. It prepares the host as StartApp does, passing a local StorageServer's URL
 * to AndroidHost.prepare before the activity is built, and stops the server at the end.
 */
package us.galtenor.revicops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.galtenor.revicops.host.AndroidHost;
import us.galtenor.revicops.host.StorageServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsHomeWithBothTiles() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Fails unless the manifest names GaltenorOpsApp as the application class, which
        // Robolectric creates before the test runs.
        assertTrue(app instanceof GaltenorOpsApp);
        StorageServer storage = new StorageServer(StorageServer.defaultRoot());
        AndroidHost.prepare(app, storage.getBaseUrl());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> cls =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(cls, launch).setup().get();

        // If a tile is missing, findViewById returns null, so the test fails with a
        // NullPointerException rather than an assertion message.
        assertEquals("Profiles", ((TextView) home.findViewById(R.id.profiles_tile)).getText().toString());
        assertEquals("Connect", ((TextView) home.findViewById(R.id.connect_tile)).getText().toString());
        storage.stop();
    }
}
