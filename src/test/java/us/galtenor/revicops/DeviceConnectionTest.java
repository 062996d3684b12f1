/*
 * Drives DeviceConnection over a ScopeLink whose scope records every write, calibration and
 * firmware byte, and can be set to fail, stop answering or drop the link. Tests queue requests
 * through the DeviceCommand methods, then idle so the exchange runs. They then check the order of
 * success and failure callbacks collected in events and the state changes collected in
 * link.changes. The statics otaChunkSize and pendingPayload outlive each connection, so tearDown
 * puts them back between tests.
 */
package us.galtenor.revicops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DeviceConnection's request queue against the stand-in scope: nothing runs before the hello,
 * requests run one at a time in the order made, a failed one runs its failure listener and lets
 * the next run, and the connection's own ends (emergency stop, timeout, drops) are reported.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {
    private ScopeLink link;
    private DeviceConnection connection;
    /**
     * Every callback appends here, so the list shows the order in which the connection finished
     * requests.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        link = new ScopeLink();
        // The connection belongs to the link, so requests go to the link's scope.
        connection = link.connection;
    }

    @After
    public void tearDown() {
        // -1 is the value the firmware test expects once each update has ended.
        DeviceConnection.otaChunkSize = -1;
        DeviceConnection.pendingPayload = null;
    }

    /**
     * Returns a callback that records "<what> failed".
     */
    private DeviceCommand.Callback failure(String what) {
        return () -> events.add(what + " failed");
    }

    /**
     * Returns whether the connection accepted the request; on success the callback records
     * "calibrated <step>".
     */
    private boolean calibrate(int step) {
        return connection.calibrate(step, () -> events.add("calibrated " + step), failure("calibrate " + step));
    }

    /**
     * Fills the fields a profile upload sends, so the scope can store the profile and return it on
     * sync.
     */
    private static Profile profile(int id) {
        Profile profile = new Profile(id);
        profile.name = "P" + id;
        profile.firearm.caliber = 0.308;
        profile.firearm.zero = 100.0;
        profile.firearm.scopeHeight = 1.5;
        profile.firearm.twistRate = 10.0;
        profile.ammo.muzzleVelocity = 2650.0;
        profile.ammo.bulletWeight = 175.0;
        profile.ammo.bulletLength = 1.24;
        profile.ammo.coefficients.put("G7", 0.243);
        return profile;
    }

    @Test
    public void requestsAreRefusedUntilStartedAndAfterCancel() {
        // Before start, the connection is unbound and refuses every request.
        assertFalse(connection.isBound());
        assertFalse(calibrate(1));
        assertFalse(connection.syncProfiles(null, null));

        // start binds at once, and link.changes gets one entry for that change. cancel adds a
        // second entry.
        connection.start();
        assertTrue("bound at once", connection.isBound());
        assertEquals(Arrays.asList("true,false"), link.changes);
        ScopeLink.idle();

        connection.cancel();
        assertFalse(connection.isBound());
        assertEquals(Arrays.asList("true,false", "false,false"), link.changes);
        assertFalse(calibrate(1));
        ScopeLink.idle();
        // A request refused after cancel never reaches the scope.
        assertTrue(link.scope.calibrations.isEmpty());
    }

    @Test
    public void requestsMadeWhileConnectingWaitForTheHelloThenRunInOrder() {
        connection.start();
        DeviceCommand.DeviceInfo[] info = new DeviceCommand.DeviceInfo[1];
        // connect and the requests after it are accepted while the link is still coming up, but
        // nothing is written until the looper runs.
        assertTrue(connection.connect(i -> {
            info[0] = i;
            events.add("info");
        }, failure("connect")));
        assertTrue(calibrate(1));
        assertTrue(connection.syncProfiles(p -> events.add("synced " + p.size()), failure("sync")));
        assertTrue(link.scope.writes.isEmpty());

        ScopeLink.idle();
        // Byte 3 of a frame is the opcode, and 0x08 is the hello's opcode, so the hello goes out
        // before the queued requests.
        assertEquals(0x08, link.scope.writes.get(0)[3]);  // the hello goes first
        // The connect listener runs first, then the queued requests in the order they were made;
        // sync reports 0 because the scope holds no profiles yet.
        assertEquals(Arrays.asList("info", "calibrated 1", "synced 0"), events);
        assertEquals(Integer.valueOf(1), info[0].deviceType);
        assertEquals(Integer.valueOf(2), info[0].hardwareVersion);
        assertEquals(Integer.valueOf(5), info[0].firmwareVersion);
        // All four details come from the scope's reply to the hello.
        assertEquals("the scope's own calibration is reported", Boolean.TRUE, info[0].calibrated);
    }

    @Test
    public void requestsRunOneAtATimeInTheOrderMade() {
        // Brings the connection to its state after the hello.
        link.connected();
        assertTrue(calibrate(1));
        assertTrue(calibrate(2));
        assertTrue(connection.uploadProfiles(new ArrayList<>(Arrays.asList(profile(3), profile(4))),
                () -> events.add("uploaded"), failure("upload")));
        assertTrue(connection.syncProfiles(p -> events.add("synced " + p.get(0).id + "," + p.get(1).id),
                failure("sync")));
        assertTrue(calibrate(3));
        ScopeLink.idle();
        // The upload finishes before the sync starts, so the sync reads back profiles 3 and 4 in
        // upload order.
        assertEquals(Arrays.asList("calibrated 1", "calibrated 2", "uploaded", "synced 3,4",
                "calibrated 3"), events);
        assertEquals(Arrays.asList(1, 2, 3), link.scope.calibrations);
    }

    @Test
    public void anErrorFrameFailsOnlyTheRequestInFlight() {
        link.connected();
        // The scope answers the next request with an error frame of code 2. Only calibrate 1
        // fails, the queue goes on, and the connection stays bound with no new state change.
        link.scope.failNextWith = 2;
        calibrate(1);
        calibrate(2);
        connection.syncProfiles(p -> events.add("synced"), failure("sync"));
        ScopeLink.idle();
        assertEquals(Arrays.asList("calibrate 1 failed", "calibrated 2", "synced"), events);
        assertTrue(connection.isBound());
        assertEquals(Arrays.asList("true,false"), link.changes);
    }

    @Test
    public void anEmergencyStopFromTheScopeEndsTheConnection() {
        link.connected();
        // 0x80 is the emergency-stop error code, which unbinds the connection instead of failing
        // just the one request.
        link.scope.failNextWith = 0x80;
        calibrate(1);
        ScopeLink.idle();
        assertFalse(connection.isBound());
        assertEquals(Arrays.asList("true,false", "false,false"), link.changes);
    }

    @Test
    public void aScopeThatDoesNotAnswerInTimeEndsTheConnection() {
        link.connected();
        // With no answer, the connection ends after 5000 ms: still bound at 4999 ms, unbound at
        // 5000.
        link.scope.answering = false;
        calibrate(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertTrue(connection.isBound());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(connection.isBound());
        assertEquals(Arrays.asList("true,false", "false,false"), link.changes);
    }

    @Test
    public void aLinkDroppedBeforeTheHelloIsRetriedThreeTimesThenGivenUp() {
        link.scope.answering = false;  // the hello stays unanswered
        connection.start();
        ScopeLink.idle();
        // Each drop before the hello opens one more GATT, so after drop n there are n + 1. The
        // fourth drop gives up and unbinds.
        for (int drop = 1; drop <= 3; drop++) {
            link.scope.disconnect();
            ScopeLink.idle();
            assertTrue(connection.isBound());
            assertEquals(drop + 1, shadowOf(link.scope.device).getBluetoothGatts().size());
        }
        assertEquals(Arrays.asList("true,false"), link.changes);
        link.scope.disconnect();
        ScopeLink.idle();
        assertFalse(connection.isBound());
        assertEquals(Arrays.asList("true,false", "false,false"), link.changes);
    }

    @Test
    public void firmwareGoesInBlocksOfTheSizeTheScopeAsksForWithProgress() {
        link.connected();
        // For each block size a 2500-byte image goes out with one progress report per block, which
        // is ceil(2500 / size): 11 reports for 240, 5 for 600 and 3 for 1024. The last report is
        // always 100.
        for (int blockSize : new int[]{240, 600, 1024}) {
            link.scope.blockSize = blockSize;
            byte[] image = ScopeLink.pattern(2500);
            List<Integer> progress = new ArrayList<>();
            assertTrue(connection.sendFirmware(ScopeLink.source(image), progress::add, failure("update")));
            ScopeLink.idle();
            assertArrayEquals("blocks of " + blockSize, image, link.scope.firmware.toByteArray());
            assertEquals(100, (int) progress.get(progress.size() - 1));
            assertEquals((2500 + blockSize - 1) / blockSize, progress.size());
            assertEquals(-1, DeviceConnection.otaChunkSize);
        }
        assertTrue(events.isEmpty());
        // After a larger MTU a chunk takes fewer writes, and all chunks still go.
        link.scope.exchangeMtu(247);
        byte[] image = ScopeLink.pattern(2500);
        assertTrue(connection.sendFirmware(ScopeLink.source(image), null, failure("update")));
        ScopeLink.idle();
        assertArrayEquals(image, link.scope.firmware.toByteArray());
        // A source that ends before its size fails the update and sends no more of it: a request
        // made meanwhile runs. The queue goes on after the update.
        link.scope.blockSize = 240;
        // The source claims 600 bytes but yields only 300, so with blocks of 240 the second block
        // cannot be filled. The progress callback queues calibrate(1) after the first block, and
        // that request runs only after the failure is reported.
        assertTrue(connection.sendFirmware(ScopeLink.source(ScopeLink.pattern(300), 600), p -> calibrate(1), failure("update")));
        ScopeLink.idle();
        assertEquals(Arrays.asList("update failed", "calibrated 1"), events);
    }
}
