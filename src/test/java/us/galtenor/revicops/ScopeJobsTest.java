package us.galtenor.revicops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.galtenor.revicops.host.AndroidHost;
import us.galtenor.revicops.host.StandInScope;
import us.galtenor.revicops.host.StorageServer;

/**
 * The scope's jobs, driven through the app's screens as the user drives them, with the stand-in
 * scope in Robolectric's Bluetooth shadows and the storage server for the cloud's files: scan and
 * connect, the home drawer's scope details, the connect screen (upload, read back, scan when no
 * scope, calibrate, edit a profile), calibration, the firmware update, the permission and
 * Bluetooth requests of the scan, a lost connection and an error from the scope.
 */
@RunWith(RobolectricTestRunner.class)
public class ScopeJobsTest {
    private Application app;
    /**
     * Serves the files under its default root; the update test reads the same root to compare
     * bytes.
     */
    private StorageServer storage;
    /**
     * The scope the app finds and talks to; tests set its fields before acting to change its
     * answers.
     */
    private StandInScope scope;
    /**
     * Each test gets its own stack, because JUnit makes a new instance for every test.
     */
    private final ScreenStack screens = new ScreenStack();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started fresh for each test and stopped in tearDown, so no server outlives a test.
        storage = new StorageServer(StorageServer.defaultRoot());
        AndroidHost.prepare(app, storage.getBaseUrl());
        // The listed name is this name plus the address's last three bytes: "Galtenor DDEEFF".
        scope = new StandInScope(app, "AA:BB:CC:DD:EE:FF", "Galtenor");
    }

    @After
    public void tearDown() {
        // Stops the server so its port and thread do not carry over into the next test.
        storage.stop();
    }

    private DeviceCommand command() {
        // Null whenever no scope is connected, which several tests assert after a disconnect.
        return AppUtils.getGaltenorApp(app).getCommand();
    }

    /** From the home screen, the action bar's connect button opens the scan; the stand-in is picked. */
    private HomeActivity connectFromHome() {
        // Launches the home screen only on an empty stack; otherwise home must already be on top,
        // or top() fails.
        HomeActivity home = screens.size() == 0
                ? screens.launch(HomeActivity.class) : screens.top(HomeActivity.class);
        screens.tap(R.id.action_bar_connect_layout);
        ScanActivity scan = screens.top(ScanActivity.class);
        // Advertising starts only after the scan is open, and settle lets the scan result reach
        // the list.
        scope.advertise(app);
        screens.settle();
        RecyclerView list = scan.findViewById(R.id.scope_list);
        View row = list.getLayoutManager().findViewByPosition(0);
        assertNotNull("the stand-in is listed", row);
        assertEquals("Galtenor DDEEFF",
                ((TextView) row.findViewById(R.id.list_scope_name)).getText().toString());
        // Picking a row ends the scan, and settle closes it back to the home screen while the
        // connection comes up.
        screens.tap(row);
        assertEquals(home, screens.top());
        return home;
    }

    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(scope.device).getBluetoothGatts();
        // Each connect creates a new GATT, so the last one in the shadow's list is the current
        // one.
        return gatts.get(gatts.size() - 1);
    }

    private String drawerDevice(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.nav_device)).getText().toString();
    }

    @Test
    public void scanListsTheScopeAndPickingItConnects() {
        HomeActivity home = connectFromHome();

        DeviceCommand command = command();
        assertNotNull(command);
        assertEquals("Galtenor DDEEFF", command.getName());
        assertTrue("service bound", command.isBound());
        assertTrue("GATT connected", shadowOf(gatt()).isConnected());
        DeviceCommand.DeviceInfo[] info = new DeviceCommand.DeviceInfo[1];
        // info is asserted with no settle after the call, so the callback has run by the time
        // connect returns.
        command.connect(i -> info[0] = i, null);
        assertNotNull("hello done", info[0]);
        assertEquals(Integer.valueOf(1), info[0].deviceType);
        assertEquals(Integer.valueOf(2), info[0].hardwareVersion);
        assertEquals(Integer.valueOf(5), info[0].firmwareVersion);
        assertEquals(Boolean.FALSE, info[0].calibrated);
        assertEquals(View.VISIBLE, home.findViewById(R.id.action_bar_connect).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.action_bar_device).getVisibility());
    }

    @Test
    public void homeDrawerShowsTheScopeWithItsHardwareAndFirmware() {
        // Set before connecting so the hello reports them; the drawer then reads A and M3.02,
        // where the defaults give B and M3.
        scope.hardwareVersion = 1;
        scope.firmwareVersion = 6;
        HomeActivity home = screens.launch(HomeActivity.class);
        // Before any connection the drawer shows the not-connected text.
        assertEquals("Device not connected", drawerDevice(home));

        // The stack already holds home, so connectFromHome reuses it.
        connectFromHome();
        screens.tap(R.id.action_bar_info);
        // The drawer's slide is driven by drawing, which pass does; without it the view would not
        // be shown yet.
        screens.pass(1000);  // the drawer slides in
        TextView device = home.findViewById(R.id.nav_device);
        assertTrue(device.isShown());
        assertEquals("Galtenor DDEEFF\nHW Version: A\nFW Version: M3.02", device.getText().toString());
    }

    /** A saved profile, as ProfilesActivity saves it; complete ones have every value filled in. */
    private Profile saveProfile(int id, String name, boolean complete) throws Exception {
        Profile profile = new Profile(id);
        profile.name = name;
        // An incomplete profile keeps every value null, and the connect screen then shows it as
        // not pickable.
        if (complete) {
            profile.firearm.caliber = 0.308;
            profile.firearm.caliberSI = 7.82;
            profile.firearm.zero = 100.0;
            profile.firearm.zeroSI = 91.44;
            profile.firearm.zeroOffsetSI = 0.0;
            profile.firearm.scopeHeight = 1.5;
            profile.firearm.scopeHeightSI = 3.81;
            profile.firearm.twistRate = 10.0;
            profile.firearm.twistRateSI = 25.4;
            profile.ammo.muzzleVelocity = 2650.0;
            profile.ammo.muzzleVelocitySI = 807.7;
            profile.ammo.bulletWeight = 175.0;
            profile.ammo.bulletWeightSI = 11.34;
            profile.ammo.bulletLength = 1.24;
            profile.ammo.bulletLengthSI = 3.15;
            profile.ammo.chronoDistanceSI = 0.0;
            profile.ammo.coefficients.put("G7", 0.243);
        }
        // Written as JSON under the profile's name with commit, which is synchronous, so the
        // connect screen finds it when it opens.
        app.getSharedPreferences("ProfileList", 0).edit().putString(name, profile.toJson()).commit();
        return profile;
    }

    /** The row of the list whose name is name. */
    private static View row(RecyclerView list, String name) {
        // Only attached children are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.connect_profile_name);
            // Children without a name view are skipped.
            if (text != null && text.getText().toString().equals(name)) return row;
        }
        // Fails the test rather than returning null when no row matches.
        throw new AssertionError("no row " + name);
    }

    private static boolean markedOnScope(RecyclerView list, String name) {
        // The on-scope mark is a separate view whose visibility shows whether the scope holds the
        // profile.
        return row(list, name).findViewById(R.id.connect_profile_on_scope).getVisibility() == View.VISIBLE;
    }

    private ConnectActivity openConnect() {
        // The connect tile is on the home screen, so home must be on top; with a scope connected
        // it opens the connect screen directly.
        screens.tap(R.id.connect_tile);
        return screens.top(ConnectActivity.class);
    }

    @Test
    public void connectUploadsThePickedProfilesAndMarksThoseTheScopeHolds() throws Exception {
        saveProfile(1, "Alpha", true);
        saveProfile(2, "Bravo", true);
        saveProfile(3, "Charlie", false);
        connectFromHome();
        ConnectActivity connect = openConnect();
        assertEquals("Galtenor DDEEFF\nHW Version: B\nFW Version: M3",
                ((TextView) connect.findViewById(R.id.connect_device)).getText().toString());
        RecyclerView list = connect.findViewById(R.id.connect_profile_list);
        // Three saved profiles give three rows.
        assertEquals(3, list.getChildCount());
        // Charlie is incomplete, so its pick control is disabled.
        assertTrue(!row(list, "Charlie").findViewById(R.id.connect_profile_pick).isEnabled());
        assertTrue(!markedOnScope(list, "Alpha"));

        screens.tap(row(list, "Alpha").findViewById(R.id.connect_profile_pick));
        screens.tap(row(list, "Bravo").findViewById(R.id.connect_profile_pick));
        // The progress dialog shows while the upload goes out and until the scope acks it.
        connect.findViewById(R.id.connect_upload).performClick();
        assertTrue(ScreenStack.dialog() != null);
        screens.settle();
        // settle runs the whole exchange, and the dialog is gone once the scope has acknowledged.
        assertNull(ScreenStack.dialog());

        // The scope holds the two picked profiles under their ids, 1 and 2; Charlie, not picked,
        // is absent.
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(scope.profiles.keySet()));
        assertTrue(markedOnScope(list, "Alpha"));
        assertTrue(markedOnScope(list, "Bravo"));
        assertTrue(!markedOnScope(list, "Charlie"));

        // Another time, the profiles the scope holds are read back and marked when the screen opens.
        screens.back();
        // Reopening the connect screen reads the marks back from the scope without another upload.
        connect = openConnect();
        list = connect.findViewById(R.id.connect_profile_list);
        assertTrue(markedOnScope(list, "Alpha"));
        assertTrue(markedOnScope(list, "Bravo"));
        assertTrue(!markedOnScope(list, "Charlie"));
    }

    @Test
    public void connectWithoutAScopeScansForOneAndACancelledScanClosesIt() {
        HomeActivity home = screens.launch(HomeActivity.class);
        // With no scope connected, the connect screen starts a scan at once.
        screens.tap(R.id.connect_tile);
        screens.top(ScanActivity.class);
        // Home, connect and scan.
        assertEquals(3, screens.size());
        // Backing out of the scan also closes the connect screen that started it, leaving home.
        screens.back();
        assertEquals(home, screens.top());

        // Picking the scope in the scan opened by the connect screen comes back to it, connected.
        screens.tap(R.id.connect_tile);
        scope.advertise(app);
        screens.settle();
        RecyclerView scopes = screens.top(ScanActivity.class).findViewById(R.id.scope_list);
        // Picking closes the scan and hands its result to the connect screen, which then shows the
        // scope.
        screens.tap(scopes.getLayoutManager().findViewByPosition(0));
        ConnectActivity connect = screens.top(ConnectActivity.class);
        assertEquals("Galtenor DDEEFF\nHW Version: B\nFW Version: M3",
                ((TextView) connect.findViewById(R.id.connect_device)).getText().toString());
    }

    @Test
    public void connectCalibrateButtonOpensCalibrate() {
        connectFromHome();
        openConnect();
        screens.tap(R.id.connect_calibrate);
        // Only checks that the calibrate screen ends up on top.
        screens.top(CalibrateActivity.class);
    }

    @Test
    public void connectTappedProfileOpensItAloneInProfiles() throws Exception {
        saveProfile(4, "Delta", true);
        connectFromHome();
        ConnectActivity connect = openConnect();
        screens.tap(row((RecyclerView) connect.findViewById(R.id.connect_profile_list), "Delta"));
        ProfilesActivity profiles = screens.top(ProfilesActivity.class);
        assertEquals("Delta", profiles.getIntent().getStringExtra("Profile"));
    }

    @Test
    public void calibrateRunsMountAlignAndCompleteWithAFrameForEach() {
        connectFromHome();
        openConnect();
        screens.tap(R.id.connect_calibrate);
        CalibrateActivity calibrate = screens.top(CalibrateActivity.class);
        assertTrue(calibrate.findViewById(R.id.mount_text).isShown());
        assertEquals(Arrays.asList(1), scope.calibrations);

        // Each press sends the next step: 2 for align, then 3 for complete.
        screens.tap(R.id.calibrate_button);
        assertTrue(calibrate.findViewById(R.id.align_text).isShown());
        assertEquals(Arrays.asList(1, 2), scope.calibrations);

        screens.tap(R.id.calibrate_button);
        assertTrue(calibrate.findViewById(R.id.complete_text).isShown());
        assertEquals(Arrays.asList(1, 2, 3), scope.calibrations);
        assertTrue(scope.calibrated);

        // The last press closes calibrate back to the connect screen, with no dialog left showing.
        screens.tap(R.id.calibrate_button);
        screens.top(ConnectActivity.class);
        assertNull(ScreenStack.dialog());
        // Paused, it holds no recycled image, as a screen still in sight may be drawn again.
        assertNull(((ImageView) calibrate.findViewById(R.id.mount_image)).getDrawable());
    }

    @Test
    public void calibrateWithTheScopeLostIsLeftByBackingOutOfEachScan() {
        HomeActivity home = connectFromHome();
        openConnect();
        screens.tap(R.id.connect_calibrate);
        scope.disconnect();
        screens.settle();
        ScreenStack.dialog().onBackPressed();  // the lost-connection dialog is cancelled
        // With the scope gone, the action bar's connect control opens a scan.
        screens.tap(R.id.action_bar_connect_layout);

        // Each Back leaves one scan and also closes the screen behind it, until home is left
        // alone.
        screens.back();
        screens.top(ScanActivity.class);  // opened by calibrate, with no scope
        screens.back();
        screens.top(ScanActivity.class);  // opened by the connect screen
        screens.back();
        assertEquals(home, screens.top());
        // Every screen above home has been closed and destroyed.
        assertEquals(1, screens.size());
    }

    @Test
    public void updateSendsTheCloudFirmwareTo100PercentThenDisconnectsWithoutTheLostDialog()
            throws Exception {
        HomeActivity home = connectFromHome();
        screens.tap(R.id.action_bar_info);
        ListView drawerList = home.findViewById(R.id.nav_list);
        // Clicked by position through the list, so no row view is needed.
        drawerList.performItemClick(null, 3, 3);  // "Check for Updates"
        screens.settle();
        UpdateActivity update = screens.top(UpdateActivity.class);
        TextView status = update.findViewById(R.id.update_text);
        // The firmware check goes over HTTP off the main thread, so this waits in real time until
        // the status shows the ready text.
        screens.settleUntil(() -> status.getText().toString().equals(
                update.getString(R.string.ready_to_update)));

        screens.tap(R.id.update_button);
        // The warning dialog must be confirmed before anything is sent.
        assertEquals("Do not move away or turn off the screen until update is complete. Otherwise,"
                + " you will need to restart the process again.", ScreenStack.dialogMessage());
        // Confirming sends the whole image, and settle runs every transfer step.
        screens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(update.getString(R.string.firmware_success), status.getText().toString());
        // The progress bar ends at exactly 100.
        assertEquals(100, (int) ((CircularProgressBar) update.findViewById(R.id.update_progress)).getProgress());
        // The same file the storage server serves, read from disk, so the comparison is against
        // the cloud's bytes.
        byte[] cloud = Files.readAllBytes(
                new File(StorageServer.defaultRoot(), "externalrelease/fw/scope_pmr_6.bin").toPath());
        assertTrue("the scope holds the cloud's firmware",
                Arrays.equals(cloud, scope.firmware.toByteArray()));
        // After the update the scope has disconnected, and the app holds no command.
        assertNull("disconnected", command());
        assertEquals(View.INVISIBLE, update.findViewById(R.id.action_bar_connect).getVisibility());
        // The disconnect after a finished update is expected, so unlike a lost link it shows no
        // dialog.
        assertNull("no lost-connection dialog", ScreenStack.dialog());
    }

    /**
     * The permission the scan asks for before it scans.
     */
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    private ScanActivity openScan() {
        // Launches home on an empty stack, so call it at most once per test.
        screens.launch(HomeActivity.class);
        screens.tap(R.id.action_bar_connect_layout);
        return screens.top(ScanActivity.class);
    }

    private static int listed(ScanActivity scan) {
        // Counts the adapter's items, not the attached rows.
        return ((RecyclerView) scan.findViewById(R.id.scope_list)).getAdapter().getItemCount();
    }

    @Test
    public void scanWithoutLocationPermissionAsksWithItsRationaleAndScansOnceGranted() {
        // Denied on the application, so checks made from any screen see it denied.
        shadowOf(app).denyPermissions(LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        // Advertising from the start, so only the missing permission stops a listing.
        scope.advertise(app);
        ScanActivity scan = openScan();
        assertEquals("Galtenor Ops requires access to your location to find devices over Bluetooth.",
                ScreenStack.dialogMessage());
        // While the rationale shows, no request has been made yet.
        assertNull("asked only after the rationale", shadowOf(scan).getLastRequestedPermission());

        screens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);  // "Next"
        assertEquals(LOCATION, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        screens.pass(StandInScope.ADVERTISING_INTERVAL_MS);
        assertEquals("no scan without the permission", 0, listed(scan));
        screens.answerPermission(true);
        screens.pass(StandInScope.ADVERTISING_INTERVAL_MS);
        assertEquals(1, listed(scan));
    }

    @Test
    public void scanLocationPermissionDeniedOffersToTryAgainOrOpenTheSettings() {
        shadowOf(app).denyPermissions(LOCATION);
        ScanActivity scan = openScan();
        // With the rationale flag false at first, the scan asks straight away, without a dialog.
        assertNull("no rationale when the system does not ask for one", ScreenStack.dialog());
        assertEquals(LOCATION, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);

        // Denied once: the system would show the rationale, so the user may try again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        // The flag is set before the answer, because the scan reads it while handling the denial
        // to choose which dialog to show.
        screens.answerPermission(false);
        assertEquals("Cannot continue without access to your location to find devices over Bluetooth.",
                ScreenStack.dialogMessage());
        assertEquals("Try again", ScreenStack.buttonText(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Back", ScreenStack.buttonText(DialogInterface.BUTTON_NEGATIVE));
        // Try again asks once more, so a fresh request is waiting for the next answer.
        screens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Denied for good: only the app's settings can grant it now.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, false);
        // A denial with no rationale means the request cannot be shown again.
        screens.answerPermission(false);
        assertEquals("SETTINGS", ScreenStack.buttonText(DialogInterface.BUTTON_POSITIVE));
        screens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The settings intent is not one of the app's screens, so ScreenStack keeps it in outside.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screens.outside.get(0).intent.getAction());
        // It targets this app's own details page.
        assertEquals("package:us.galtenor.revicops", screens.outside.get(0).intent.getDataString());
        // After opening the settings the scan has closed, leaving home.
        screens.top(HomeActivity.class);
    }

    @Test
    public void scanWithBluetoothOffRequestsItsEnableAndCancellingClosesTheScan() {
        // Bluetooth is switched off on the shadow adapter before the scan opens.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .setEnabled(false);
        openScan();
        // The enable request is the only intent sent outside the app.
        assertEquals(1, screens.outside.size());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, screens.outside.get(0).intent.getAction());
        // Cancelling the request closes the scan, and no connection is made.
        screens.answerOutside(Activity.RESULT_CANCELED);
        screens.top(HomeActivity.class);
        assertNull(command());
    }

    @Test
    public void aConnectionLostWhileConnectedShowsTheLostConnectionDialog() {
        HomeActivity home = connectFromHome();
        openConnect();
        // The link drops while the connect screen is open.
        scope.disconnect();
        screens.settle();
        // The lost-connection dialog shows, and the command is cleared at once.
        assertEquals("Lost connection to scope.", ScreenStack.dialogMessage());
        assertNull(command());
        // The action bar of the screen on top hides its connect indicator.
        assertEquals(View.INVISIBLE, screens.top().findViewById(R.id.action_bar_connect).getVisibility());

        // Confirming closes the connect screen, and home then shows no device.
        screens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("the connect screen closes", home, screens.top());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.action_bar_device).getVisibility());
        assertEquals("Device not connected", drawerDevice(home));
    }

    @Test
    public void anErrorFrameFailsTheCurrentRequestAndItsFailureListenerRuns() throws Exception {
        saveProfile(1, "Alpha", true);
        connectFromHome();
        ConnectActivity connect = openConnect();
        RecyclerView list = connect.findViewById(R.id.connect_profile_list);
        screens.tap(row(list, "Alpha").findViewById(R.id.connect_profile_pick));
        scope.failNextWith = 2;  // CRC error
        screens.tap(R.id.connect_upload);

        // The failure shows a toast and dismisses the progress dialog.
        assertEquals("Upload failed.", ShadowToast.getTextOfLatestToast());
        assertNull(ScreenStack.dialog());
        // The failed upload stored nothing.
        assertTrue(scope.profiles.isEmpty());
        // Only that request failed: the scope stays connected and answers the next one.
        assertNotNull(command());
        // A second upload of the same pick goes through on the same connection.
        screens.tap(R.id.connect_upload);
        assertEquals(Arrays.asList(1), new ArrayList<>(scope.profiles.keySet()));
        assertTrue(markedOnScope(list, "Alpha"));
    }
}
