/*
 * Runs the app's cloud jobs under Robolectric against a local StorageServer and
 * RemoteConfigServer. The jobs covered are the home screen's ammo library download and the ammo
 * picker that reads it, the remote-config update dialogs and DFU flag, and UpdateActivity's
 * firmware check and download. setUp must run first: it points AndroidHost at the server's URL,
 * clears remote config and signs out. tearDown stops the server and clears config again, so no key
 * a test put reaches the next test. Background work is awaited by draining the main looper until a
 * condition holds. Files the app saved are compared byte for byte with the ones served from
 * StorageServer.defaultRoot().
 */
package us.galtenor.revicops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
        // Serves the files under defaultRoot(); the tests read their expected bytes from that same
        // root, such as externalrelease/lib/ammo.json.
        storage = new StorageServer(StorageServer.defaultRoot());
        // Must run before any activity is built, so that the requests the app makes go to this
        // server.
        AndroidHost.prepare(app, storage.getBaseUrl());
        RemoteConfigServer.reset();
        // Every test starts signed out of FirebaseAuth.
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp, and clears any remote-config keys the test put.
        storage.stop();
        RemoteConfigServer.reset();
    }

    /**
     * Polls done. Each round idles the main looper, so that callbacks posted by worker threads
     * run, then sleeps 20 ms to let those threads move on. The deadline is checked before each
     * idle, so it fails with "timed out" once 10 s have passed; a condition that is already true
     * returns at once.
     */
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
        // Builds the row view from the adapter and clicks it, passing the position as both the
        // position and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Returns the intent the click fired, or null if nothing was started; callers hand it to
        // buildActivity.
        return shadowOf(home).getNextStartedActivity();
    }

    HomeActivity startHome() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits until home's responseTime turns nonzero, the point these tests treat as its
        // startup fetches having answered, so later checks see saved files and shown dialogs.
        waitFor(() -> home.responseTime != 0);
        return home;
    }

    @Test
    public void homeDownloadsANewerAmmoLibraryAndThePickerOffersTheCaliber() throws Exception {
        // The saved ammo library sits under the app's directory in external storage, where home
        // reads and writes it.
        File saved = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + app.getPackageName() + "/ammo.json");
        saved.getParentFile().mkdirs();
        // The first array element carries the library version. A saved version 2 is left as it
        // was, so the served library is not newer than 2.
        String same = "[{\"version\":2},{\"name\":\"Kept\",\"caliber\":0.308}]";
        Files.write(saved.toPath(), same.getBytes());
        startHome();
        assertEquals(same, new String(Files.readAllBytes(saved.toPath())));

        // An older saved version 1 is replaced. The check compares against JSONArray.toString of
        // the served file, so the app writes the compact JSON form.
        Files.write(saved.toPath(), "[{\"version\":1}]".getBytes());
        HomeActivity home = startHome();
        JSONArray served = new JSONArray(new String(Files.readAllBytes(
                new File(StorageServer.defaultRoot(), "externalrelease/lib/ammo.json").toPath())));
        assertEquals(served.toString(), new String(Files.readAllBytes(saved.toPath())));

        Profile profile = new Profile(1);
        profile.firearm.caliber = 0.308;
        // commit writes at once, so ProfilesActivity finds this 0.308 profile under its name in
        // "ProfileList" when it starts.
        app.getSharedPreferences("ProfileList", 0).edit().putString(profile.name, profile.toJson()).commit();
        home.findViewById(R.id.profiles_tile).performClick();
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = profiles.findViewById(R.id.profile_list);
        // Clicking the first row's ammo field opens the picker as a popup window, read below
        // through the latest popup.
        rows.getChildAt(0).findViewById(R.id.list_ammo).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The expected list is "Manual" first, then every served entry whose caliber is exactly
        // 0.308, in file order. Index 0 is skipped because it holds only the version.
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
        // Equal lists mean the picker offers the matching entries in library order and nothing
        // from other calibers.
        assertEquals(expected, offered);
    }

    @Test
    public void remoteConfigOffersAnOptionalUpdateAndAForcedOneThatReturnsOnResume() throws Exception {
        // A latest version of "0.9" shows no dialog, so it is not newer than the app's own
        // version.
        RemoteConfigServer.put("android_latest_version_name", "0.9");
        startHome();
        assertNull(ShadowDialog.getLatestDialog());
        RemoteConfigServer.remove("android_latest_version_name"); // read as "": no update
        startHome();
        assertNull(ShadowDialog.getLatestDialog());

        // "1.1" is newer: an optional dialog shows with a visible negative button, and clicking
        // that button closes it.
        RemoteConfigServer.put("android_latest_version_name", "1.1");
        startHome();
        AlertDialog optional = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, optional.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(optional.isShowing());

        // The forced flag is set while "1.1" stays in place. The dialog then has no negative
        // button, and its positive button opens the app's market page.
        RemoteConfigServer.put("android_forced_app_update", "1");
        // The controller is kept so the same activity can be paused and resumed below.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog forced = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // While the forced update still applies, every resume shows a new dialog instance rather
        // than reusing the old one.
        controller.pause().resume();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(forced, again);
        assertTrue(again.isShowing());

        RemoteConfigServer.reset(); // the app is current: the forced flag is cleared
        // A new home fetches the cleared config. After that, resuming the earlier activity leaves
        // the latest dialog the same object, so no dialog was shown.
        startHome();
        android.app.Dialog last = ShadowDialog.getLatestDialog();
        controller.pause().resume();
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    /** A scope whose connect answers its device type and firmware version. */
    static class FakeScope extends DeviceCommand {
        final DeviceInfo info = new DeviceInfo();
        /**
         * Lets a test check whether a screen tried to connect at all.
         */
        int connects;

        FakeScope(int deviceType, int firmwareVersion) {
            super("Scope");
            info.deviceType = deviceType;
            info.firmwareVersion = firmwareVersion;
        }

        @Override public boolean connect(final ConnectionListener listener, Callback callback) {
            connects++;
            new Handler(Looper.getMainLooper()).post(() -> listener.onConnected(info));
            return true;
        }
        @Override public void setEnabled(boolean enabled) {}
        @Override public boolean calibrate(int d, CalibrateCallback p, Callback c) { return false; }
        @Override public boolean uploadProfiles(ArrayList<Profile> l, UploadCallback p, Callback c) { return false; }
        @Override public boolean sendFirmware(ByteSource s, ProgressCallback p, Callback c) { return false; }
        @Override public boolean syncProfiles(SyncCallback p, Callback c) { return false; }
        @Override public void start() {}
        @Override public void cancel() {}
        @Override public void reset() {}
    }

    @Test
    public void dfuFlagIsSavedAndTheUpdateScreenHonoursIt() throws Exception {
        // Home saves AllowDFU in the "ProfilesActivity" preferences.
        SharedPreferences prefs = app.getSharedPreferences("ProfilesActivity", 0);
        FakeScope scope = new FakeScope(1, 5);
        AppUtils.getGaltenorApp(app).setCommand(scope);
        // "0" reads as not allowed. The getBoolean default of true below proves false was actually
        // written.
        RemoteConfigServer.put("android_allow_DFU", "0");
        HomeActivity home = startHome();
        assertFalse(prefs.getBoolean("AllowDFU", true));
        // Snapshot of the connect count, used below to show the update screen did not connect.
        int connects = scope.connects;
        // Drawer position 3 opens UpdateActivity.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, drawerItem(home, 3)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With DFU disallowed, the screen shows the latest-firmware text straight away.
        assertEquals(update.getString(R.string.latest_firmware),
                ((TextView) update.findViewById(R.id.update_text)).getText().toString());
        assertEquals(connects, scope.connects);

        RemoteConfigServer.put("android_allow_DFU", "yes"); // unreadable: allowed
        startHome();
        // The default of false here proves the unreadable value saved true.
        assertTrue(prefs.getBoolean("AllowDFU", false));
    }

    static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void firmwareCheckSaysLatestOrDownloadsAndOffersTheUpdate() throws Exception {
        // Device type 1 with firmware 6 is already current, so the screen ends on the
        // latest-firmware text.
        AppUtils.getGaltenorApp(app).setCommand(new FakeScope(1, 6));
        UpdateActivity latest = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        TextView latestText = latest.findViewById(R.id.update_text);
        waitFor(() -> latestText.getText().toString().equals(latest.getString(R.string.latest_firmware)));

        // Device type 16 with firmware 5 makes the screen download scope_handheld_6.bin into its
        // files directory and then show the update button with the ready text.
        AppUtils.getGaltenorApp(app).setCommand(new FakeScope(16, 5));
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        TextView button = update.findViewById(R.id.update_button);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(update.getString(R.string.ready_to_update),
                ((TextView) update.findViewById(R.id.update_text)).getText().toString());
        assertArrayEquals(bytes(new File(StorageServer.defaultRoot(), "externalrelease/fw/scope_handheld_6.bin")),
                bytes(new File(update.getFilesDir(), "scope_handheld_6.bin")));
        button.performClick();
        // Clicking the update button shows a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void internalFeaturesUseTheSelectorAndTheInternalFiles() throws Exception {
        // InternalFeatures makes the selector visible, and the files then come from
        // internalrelease rather than externalrelease.
        app.getSharedPreferences("ProfilesActivity", 0).edit().putBoolean("InternalFeatures", true).commit();
        AppUtils.getGaltenorApp(app).setCommand(new FakeScope(1, 6));
        for (int run = 0; run < 2; run++) { // the self-test file is kept for the second run
            UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
            View selector = update.findViewById(R.id.selector);
            assertEquals(View.VISIBLE, selector.getVisibility());
            // Open the selector, then pick the self-test entry, which leads to
            // scope_pmr_selftest.bin.
            selector.performClick();
            update.findViewById(R.id.selfTest).performClick();
            TextView button = update.findViewById(R.id.update_button);
            // On the second run the file is already in the files directory, and the button still
            // appears with the same bytes in place.
            waitFor(() -> button.getVisibility() == View.VISIBLE);
            assertArrayEquals(bytes(new File(StorageServer.defaultRoot(), "internalrelease/fw/scope_pmr_selftest.bin")),
                    bytes(new File(update.getFilesDir(), "scope_pmr_selftest.bin")));
        }
    }
}
