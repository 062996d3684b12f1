package us.galtenor.revicops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.RemoteConfigServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.galtenor.revicops.host.AndroidHost;
import us.galtenor.revicops.host.StorageServer;

/** The jobs that reach the cloud storage: the ammo library, remote config and the firmware check. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {
    Application app;
    StorageServer storage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        storage = new StorageServer(StorageServer.defaultRoot());
        AndroidHost.prepare(app, storage.getBaseUrl());
        RemoteConfigServer.reset();
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void tearDown() {
        storage.stop();
        RemoteConfigServer.reset();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Clicks a drawer item of the home screen and returns the activity it starts. */
    static Intent drawerItem(HomeActivity home, int position) {
        ListView list = home.findViewById(R.id.nav_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(home).getNextStartedActivity();
    }

    HomeActivity startHome() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> home.responseTime != 0);
        return home;
    }

    @Test
    public void homeDownloadsANewerAmmoLibraryAndThePickerOffersTheCaliber() throws Exception {
        File saved = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + app.getPackageName() + "/ammo.json");
        saved.getParentFile().mkdirs();
        String same = "[{\"version\":2},{\"name\":\"Kept\",\"caliber\":0.308}]";
        Files.write(saved.toPath(), same.getBytes());
        startHome();
        assertEquals(same, new String(Files.readAllBytes(saved.toPath())));

        Files.write(saved.toPath(), "[{\"version\":1}]".getBytes());
        HomeActivity home = startHome();
        JSONArray served = new JSONArray(new String(Files.readAllBytes(
                new File(StorageServer.defaultRoot(), "externalrelease/lib/ammo.json").toPath())));
        assertEquals(served.toString(), new String(Files.readAllBytes(saved.toPath())));

        Profile profile = new Profile(1);
        profile.firearm.caliber = 0.308;
        app.getSharedPreferences("ProfileList", 0).edit().putString(profile.name, profile.toJson()).commit();
        home.findViewById(R.id.profiles_tile).performClick();
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = profiles.findViewById(R.id.profile_list);
        rows.getChildAt(0).findViewById(R.id.list_ammo).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> expected = new ArrayList<>();
        expected.add("Manual");
        for (int i = 1; i < served.length(); i++) {
            JSONObject entry = served.getJSONObject(i);
            if (entry.getDouble("caliber") == 0.308) expected.add(entry.getString("name"));
        }
        RecyclerView menu = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_list);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            offered.add(((TextView) menu.getChildAt(i).findViewById(R.id.list_menu_name)).getText().toString());
        }
        assertEquals(expected, offered);
    }
}
