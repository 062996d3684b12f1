/*
 * Tests BluetoothLeService's writes through ScopeLink, which connects a DeviceConnection to a
 * simulated scope that records every write. sizes lists the lengths of the writes made after a
 * given index, and written joins their bytes, so each test compares them against a pattern frame.
 * Chunking state lives in static fields of DeviceConnection, which tearDown resets after every
 * test.
 */
package us.galtenor.revicops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BluetoothLeService's writes to the scope: one GATT write at a time, at most one ATT payload (20
 * bytes) each; and the chunked sending of long data blocks (API 28 and up), where the rest of a
 * frame is fed in as the writes before it complete.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    private ScopeLink link;

    @Before
    public void setUp() {
        link = new ScopeLink().connected();
        link.scope.answering = false;  // only the writes matter here
    }

    @After
    public void tearDown() {
        // The chunking state is static: leave none behind for other tests.
        DeviceConnection.otaChunkSize = -1;
        DeviceConnection.pendingPayload = null;
    }

    /**
     * Only writes after index from are counted, so those made while connecting are left out.
     */
    private List<Integer> sizes(int from) {
        List<Integer> sizes = new ArrayList<>();
        for (byte[] write : link.scope.writes.subList(from, link.scope.writes.size())) {
            sizes.add(write.length);
        }
        return sizes;
    }

    @Test
    public void dataLongerThanOnePayloadGoesOutIn20ByteWritesInOrder() {
        int from = link.scope.writes.size();
        byte[] frame = ScopeLink.pattern(50);
        link.connection.sendFrame(frame);
        // One write is in flight at a time: the next goes once the scope has confirmed it, not
        // when the scope changes the MTU meanwhile.
        assertEquals(1, link.scope.writes.size() - from);
        link.scope.exchangeMtu(247);
        assertEquals(1, link.scope.writes.size() - from);
        ScopeLink.idle();
        // 50 bytes go out as 20, 20 and 10; the 247-byte MTU does not enlarge the writes.
        assertEquals(Arrays.asList(20, 20, 10), sizes(from));
        assertArrayEquals(frame, link.written(from));

        from = link.scope.writes.size();
        // Exactly 20 bytes take one write, with no empty write after it.
        link.connection.sendFrame(ScopeLink.pattern(20));
        ScopeLink.idle();
        assertEquals(Arrays.asList(20), sizes(from));
    }

    @Test
    public void aChunkedFrameIsSentWholeEachByteOnceInOrder() {
        // The lengths sit around the 258-byte chunk: below it, at it, one past it, and several
        // chunks long.
        for (int length : new int[]{600, 258, 1032, 300, 250, 259}) {
            int from = link.scope.writes.size();
            byte[] frame = ScopeLink.pattern(length);
            link.connection.sendChunked(frame, 4);
            ScopeLink.idle();
            assertArrayEquals("a frame of " + length, frame, link.written(from));
            for (int size : sizes(from)) assertTrue(size <= 20);
        }
    }

    @Test
    public void aChunkedFrameLongerThanTheChunkKeepsTheRestUntilTheWritesBeforeItComplete() {
        int from = link.scope.writes.size();
        byte[] frame = ScopeLink.pattern(600);
        link.connection.sendChunked(frame, 4);  // 1032 / 4 = 258 bytes a chunk
        // Of the 600 bytes, the first 258 go out now and the remaining 342 wait in pendingPayload.
        assertEquals(258, DeviceConnection.otaChunkSize);
        assertArrayEquals(Arrays.copyOfRange(frame, 258, 600), DeviceConnection.pendingPayload);
        ScopeLink.idle();
        assertEquals(null, DeviceConnection.pendingPayload);
        assertEquals(600, link.written(from).length);
    }
}
