/*
 * Exercises GaltenorProtocol on its own, with a TransportSink that stores each outgoing byte array
 * and a ProtocolListener that logs each callback and keeps the last profiles, device info and
 * settings. Replies are built in the scope's frame layout and fed through onBytesReceived. Each
 * test pairs a request with the frame that answers it, fails it, or never comes so that it times
 * out. Most tests begin with hello(fw): nothing but the hello goes out before its ack, and the
 * firmware version in that ack picks the profile layout and timeouts. Frames are checked byte by
 * byte: 8-byte header with marker bytes, little-endian sequence, opcode and 24-bit field, then the
 * payload.
 */
package us.galtenor.revicops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * GaltenorProtocol's rules: the frames it builds, the TLVs of profiles and scope details, the CRC,
 * and what it does with replies that are wrong, split or missing. The transport and listener here
 * only record what they get.
 */
@RunWith(RobolectricTestRunner.class)
public class GaltenorProtocolTest {
    /** What the protocol sent (frame or chunked) and told its listener, in order. */
    private final List<byte[]> sent = new ArrayList<>();
    /**
     * One "length/bytesPerChunk" entry per sendChunked call. sent holds whole and chunked frames
     * alike, so this list tells them apart.
     */
    private final List<String> chunked = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private ArrayList<Profile> profiles;
    /**
     * The six device details in callback order, with the Boolean calibrated as 1, 0 or null so the
     * whole set compares as one array.
     */
    private Integer[] info;
    private GaltenorProtocol.DeviceSettings settings;
    private GaltenorProtocol protocol;

    @Before
    public void setUp() {
        protocol = new GaltenorProtocol(new GaltenorProtocol.TransportSink() {
            @Override
            public void sendFrame(byte[] bytes) {
                sent.add(bytes);
            }

            @Override
            public void sendChunked(byte[] bytes, int bytesPerChunk) {
                sent.add(bytes);
                chunked.add(bytes.length + "/" + bytesPerChunk);
            }
        }, new GaltenorProtocol.ProtocolListener() {
            @Override public void onProfiles(ArrayList<Profile> p) { profiles = p; events.add("profiles"); }
            @Override public void onError(GaltenorProtocol.ErrorCode code) { events.add("error " + code); }
            @Override public void onFailure() { events.add("failure"); }
            @Override public void onTimeout() { events.add("timeout"); }
            @Override public void onProfileUploaded() { events.add("uploaded"); }
            @Override public void onCompleted() { events.add("completed"); }
            @Override public void onSettings(GaltenorProtocol.DeviceSettings s) { settings = s; events.add("settings"); }
            @Override public void onSettingsSaved() { events.add("settings saved"); }
            @Override public void onCalibrated() { events.add("calibrated"); }
            @Override public void onBlockSize(int size) { events.add("block size " + size); }
            @Override public void onDeviceInfo(Integer deviceType, Integer sn, Integer hw, Integer fw,
                                               Integer profileCount, Boolean calibrated) {
                info = new Integer[]{deviceType, sn, hw, fw, profileCount,
                        calibrated == null ? null : calibrated ? 1 : 0};
                events.add("info");
            }
        });
    }

    /**
     * Keeps only the low 8 bits of each value, so values such as 0xD2 can be written as ints.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    /** A reply frame as a scope builds it: markers, sequence, opcode, 24-bit field, payload. */
    private static byte[] reply(int sequence, int opcode, int field, byte[] payload) {
        // Layout: 0x52, 16-bit sequence, opcode, 3-byte field low byte first, 0x43, then the
        // payload. For example, reply(0x1234, 0x88, 0, empty) gives 52 34 12 88 00 00 00 43.
        // Replies with a payload pass its length as the field.
        ByteBuffer frame = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) 0x52).putShort((short) sequence).put((byte) opcode);
        frame.put((byte) field).put((byte) (field >> 8)).put((byte) (field >> 16)).put((byte) 0x43);
        frame.put(payload);
        return frame.array();
    }

    /**
     * A bare reply whose field carries a value rather than a length, such as an error code or a
     * block size.
     */
    private static byte[] reply(int opcode, int field) {
        return reply(0, opcode, field, new byte[0]);
    }

    /**
     * Tag byte, 16-bit little-endian length, then the value. For example, tlv(0x36, 6, 0) gives 36
     * 02 00 06 00.
     */
    private static byte[] tlv(int tag, byte... value) {
        byte[] tlv = new byte[3 + value.length];
        tlv[0] = (byte) tag;
        tlv[1] = (byte) value.length;
        tlv[2] = (byte) (value.length >> 8);
        System.arraycopy(value, 0, tlv, 3, value.length);
        return tlv;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /**
     * Four bytes of the IEEE-754 float, low byte first, as the profile TLVs carry floats.
     */
    private static byte[] floatBytes(float value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
    }

    private byte[] last() {
        return sent.get(sent.size() - 1);
    }

    /** A hello answered with firmware version fw, so that uploads take that firmware's layout. */
    private void hello(int fw) {
        protocol.sendHello(0);
        // The ack's field of 5 is the payload length: a 3-byte TLV header plus the 2-byte version.
        protocol.onBytesReceived(reply(0, 0x88, 5, tlv(0x36, (byte) fw, (byte) 0)));
        // Clearing events leaves only the calling test's own callbacks.
        events.clear();
    }

    /**
     * Sets every field the upload layout reads, with values that the expected TLVs below spell
     * out.
     */
    private static Profile completeProfile(int id, String name) {
        Profile profile = new Profile(id);
        profile.name = name;
        profile.metric = 0;
        profile.firearm.caliber = 0.308;
        profile.firearm.zero = 100.0;
        profile.firearm.zeroSI = 91.0;
        profile.firearm.zeroOffset = 0.5;
        profile.firearm.scopeHeight = 1.5;
        profile.firearm.twistRate = 10.0;
        profile.firearm.twistDirection = Firearm.TwistDirection.Left;
        profile.ammo.muzzleVelocity = 2650.0;
        profile.ammo.bulletWeight = 175.0;
        profile.ammo.bulletLength = 1.24;
        profile.ammo.chronoDistance = 15.0;
        profile.ammo.dragFunction = AmmoProfile.DragModel.G7;
        profile.ammo.coefficients.clear();
        profile.ammo.coefficients.put("G7", 0.25);
        return profile;
    }

    // Frames

    @Test
    public void requestFramesCarryMarkersSequenceOpcodeAndTheLittleEndian24BitField() {
        // Before the hello's ack the sequence is 0, and the hello's argument 45 fills the field.
        protocol.sendHello(45);
        assertArrayEquals(bytes(0x52, 0, 0, 0x08, 45, 0, 0, 0x43), last());
        // The ack's sequence 0x1234 then appears as 34 12 in each following frame.
        protocol.onBytesReceived(reply(0x1234, 0x88, 0, new byte[0]));

        // Every frame after the hello carries the sequence the scope gave in its HelloAck.
        assertTrue(protocol.calibrate(3));
        assertArrayEquals(bytes(0x52, 0x34, 0x12, 0x16, 3, 0, 0, 0x43), last());
        protocol.onBytesReceived(reply(0x1234, 0x96, 0, new byte[0]));
        // 0x0A0415 spreads over the three field bytes low first, giving 15 04 0A.
        assertTrue(protocol.sendOverTheAirUpdate(0x0A0415));
        assertArrayEquals(bytes(0x52, 0x34, 0x12, 0x14, 0x15, 0x04, 0x0A, 0x43), last());
        // A reply of opcode 0x94 reports its field, 240, through onBlockSize.
        protocol.onBytesReceived(reply(0x94, 240));
        assertTrue(protocol.requestProfileSync());
        assertArrayEquals(bytes(0x52, 0x34, 0x12, 0x01, 0, 0, 0, 0x43), last());
        assertEquals(Arrays.asList("info", "calibrated", "block size 240"), events);
    }

    @Test
    public void dataFlowFramesCarryTheBlockAndGoOutChunkedOnApi28AndUp() {
        hello(5);
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        // Sends image[100..150) as a data frame: 8 header bytes plus 50 bytes of block gives 58,
        // sent with 4 bytes per chunk.
        assertTrue(protocol.sendData(image, 100, 50));
        byte[] frame = last();
        assertEquals(58, frame.length);
        assertEquals(0x20, frame[3]);
        assertArrayEquals(Arrays.copyOfRange(image, 100, 150), Arrays.copyOfRange(frame, 8, 58));
        assertEquals(Arrays.asList("58/4"), chunked);

        // Other frames go out whole.
        protocol.onBytesReceived(reply(0xA1, 0));
        protocol.calibrate(1);
        assertEquals(1, chunked.size());
        assertEquals(Arrays.asList("completed"), events);
    }

    @Test
    public void oneRequestAtATimeStartingWithTheHelloWhichGoesOutAnyway() {
        // Nothing but the hello goes out until the scope has answered the hello.
        assertFalse(protocol.calibrate(1));
        assertFalse(protocol.requestProfileSync());
        assertTrue(sent.isEmpty());
        hello(5);
        sent.clear();

        // While calibrate is in flight, every other request is refused and sends nothing.
        assertTrue(protocol.calibrate(1));
        assertFalse(protocol.requestProfileSync());
        assertFalse(protocol.calibrate(2));
        assertFalse(protocol.sendOverTheAirUpdate(10));
        assertFalse(protocol.sendData(new byte[4], 0, 4));
        assertFalse(protocol.uploadProfiles(new ArrayList<Profile>()));
        assertFalse(protocol.requestSettings());
        assertEquals(1, sent.size());
        // The hello is the exception and goes out even with a request in flight.
        protocol.sendHello(0);
        assertEquals(2, sent.size());

        // The hello's ack ends what was in flight; the next request may go.
        protocol.onBytesReceived(reply(0x88, 0));
        assertTrue(protocol.requestProfileSync());
    }

    @Test
    public void settingsAreSentAsOneByteTlvsOfThoseSetAndReadBack() {
        hello(5);
        // Only the fields that are set are sent, each as a one-byte TLV. Two TLVs of 4 bytes each
        // make the field 8.
        GaltenorProtocol.DeviceSettings out = new GaltenorProtocol.DeviceSettings();
        out.brightness = 7;
        out.sleepTime = 30;
        assertTrue(protocol.sendSettings(out));
        assertArrayEquals(bytes(0x52, 0, 0, 0x18, 8, 0, 0, 0x43, 0x39, 1, 0, 7, 0x3A, 1, 0, 30), last());
        // Opcode 0x98 acknowledges the saved settings and ends the request.
        protocol.onBytesReceived(reply(0x98, 0));

        assertTrue(protocol.requestSettings());
        // In this reply, 0x37 with value 6 reads as Green and 0x38 as reticle brightness. The 0x39
        // value is two bytes long, so it is skipped, and the unknown tag 0x77 is ignored.
        byte[] payload = join(tlv(0x37, (byte) 6), tlv(0x38, (byte) 3), tlv(0x39, (byte) 1, (byte) 2),
                tlv(0x77, (byte) 9));
        protocol.onBytesReceived(reply(0, 0x9A, payload.length, payload));
        assertEquals(Arrays.asList("settings saved", "settings"), events);
        assertEquals(GaltenorProtocol.ReticleColor.Green, settings.reticleColor);
        assertEquals(Integer.valueOf(3), settings.reticleBrightness);
        assertNull("a value not one byte long is skipped", settings.brightness);
        // sleepTime stays null because the reply has no TLV for it.
        assertNull(settings.sleepTime);
    }

    // TLVs and CRC

    @Test
    public void crc16IsCcittWithInitialFfff() {
        // "123456789" is the standard check input, and 0x29B1 is the CCITT check value when the
        // CRC starts from 0xFFFF.
        byte[] check = "123456789".getBytes();
        assertEquals(0x29B1, AppUtils.crc16(check, 0, check.length));
        // With zero length no byte is processed, so the initial value 0xFFFF comes back.
        assertEquals(0xFFFF, AppUtils.crc16(check, 3, 0));
        byte[] framed = join(new byte[]{9, 9}, check, new byte[]{9});
        // Only the given range counts: offset 2 skips the two leading 9s, and the trailing 9 falls
        // outside the length.
        assertEquals(0x29B1, AppUtils.crc16(framed, 2, check.length));
    }

    @Test
    public void helloAckTlvsGiveTheScopeDetailsAndBadOnesAreLeftOut() {
        protocol.sendHello(0);
        // Tags 0x33, 0x34, 0x35, 0x36, 0x32 and 0x4E fill device type, serial, hardware version,
        // firmware version, profile count and calibrated. The serial D2 04 is little-endian 1234,
        // and the unknown tag 0x99 is ignored.
        byte[] payload = join(tlv(0x33, (byte) 16), tlv(0x34, (byte) 0xD2, (byte) 0x04),
                tlv(0x35, (byte) 3), tlv(0x36, (byte) 6, (byte) 0), tlv(0x32, (byte) 4),
                tlv(0x4E, (byte) 1), tlv(0x99, (byte) 1, (byte) 2, (byte) 3));
        protocol.onBytesReceived(reply(0, 0x88, payload.length, payload));
        assertArrayEquals(new Integer[]{16, 1234, 3, 6, 4, 1}, info);

        // A TLV of the wrong length is reported as missing, and a missing one as null.
        protocol.sendHello(0);
        // 0x33 carries two bytes where one is expected, so device type comes back null.
        payload = join(tlv(0x33, (byte) 1, (byte) 0), tlv(0x36, (byte) 5, (byte) 0));
        protocol.onBytesReceived(reply(0, 0x88, payload.length, payload));
        assertArrayEquals(new Integer[]{null, null, null, 5, null, null}, info);
    }

    @Test
    public void profileUploadTlvsForFirmwareAbove4() {
        hello(5);
        Profile profile = completeProfile(0x0102, "Alpha");
        assertTrue(protocol.uploadProfiles(new ArrayList<>(Arrays.asList(profile))));
        byte[] frame = last();
        // Firmware 5 layout in order: the id 0x0102 as 02 01, the raw name bytes, two zero floats
        // and a 16-bit 2650. Then come floats, the drag wire code followed by its coefficient,
        // one-byte values, the caliber, and the zero as a 16-bit 100. The last TLVs are floats
        // again and a twist direction of 1 for Left.
        byte[] body = join(
                tlv(0x01, (byte) 0x02, (byte) 0x01),
                tlv(0x1F, "Alpha".getBytes()),
                tlv(0x0A, floatBytes(0f)), tlv(0x09, floatBytes(0f)),
                tlv(0x08, (byte) (2650 & 0xFF), (byte) (2650 >> 8)),
                tlv(0x0F, floatBytes(175f)), tlv(0x0E, floatBytes(1.24f)),
                tlv(0x03, join(new byte[]{5}, floatBytes(0.25f))),  // G7 is wire code 5
                tlv(0x18, (byte) 15), tlv(0x06, (byte) 5),
                tlv(0x02, floatBytes(0.308f)),
                tlv(0x13, (byte) 100, (byte) 0),
                tlv(0x14, floatBytes(0.5f)), tlv(0x16, floatBytes(1.5f)), tlv(0x0C, floatBytes(10f)),
                tlv(0x0D, (byte) 1));
        // The CRC covers only the body. Its TLV 0x21 and the units TLV 0x22 come after it, with
        // metric 0 giving units 0.
        int crc = AppUtils.crc16(body, 0, body.length);
        byte[] payload = join(body, tlv(0x21, (byte) crc, (byte) (crc >> 8)), tlv(0x22, (byte) 0));
        // The header's field is the payload length.
        assertArrayEquals(join(bytes(0x52, 0, 0, 0x10, payload.length, 0, 0, 0x43), payload), frame);
    }

    @Test
    public void profileUploadForFirmware4AndBelowLeavesOutPowderAndUnits() {
        hello(4);
        Profile profile = completeProfile(1, "A");
        profile.ammo.powderFactor = 1.5;
        profile.ammo.powderTemperature = 59.0;
        // Powder factor and temperature are set here so that their absence from the frame is
        // shown.
        protocol.uploadProfiles(new ArrayList<>(Arrays.asList(profile)));
        byte[] frame = last();
        List<Integer> tags = new ArrayList<>();
        // Walks the TLVs from byte 8 on, skipping 3 plus each value length, and records every tag.
        for (int pos = 8; pos < frame.length; ) {
            tags.add(frame[pos] & 0xFF);
            pos += 3 + ((frame[pos + 1] & 0xFF) | (frame[pos + 2] & 0xFF) << 8);
        }
        // Firmware 4 drops 0x0A, 0x09 and the units TLV 0x22, so the CRC TLV 0x21 comes last.
        assertEquals(Arrays.asList(0x01, 0x1F, 0x08, 0x0F, 0x0E, 0x03, 0x18, 0x06, 0x02, 0x13,
                0x14, 0x16, 0x0C, 0x0D, 0x21), tags);
    }

    @Test
    public void zeroingDistanceFollowsTheProfileUnitsAndTheUnitsCodeAddsTheZeroUnit() {
        hello(5);
        Profile profile = completeProfile(1, "A");
        profile.metric = 1;
        profile.firearm.zeroUnitModified = 0;  // zero entered in yards in a metric profile: SI sent
        // With zeroUnitModified 0 in a metric profile, the zero TLV carries zeroSI, 91, and the
        // last byte, the unit code, is 3.
        protocol.uploadProfiles(new ArrayList<>(Arrays.asList(profile)));
        byte[] frame = last();
        int zeroAt = indexOfTag(frame, 0x13);
        assertEquals(91, frame[zeroAt + 3]);
        assertEquals(3, frame[frame.length - 1]);  // metric 1 -> unit code 3
        // The upload ack ends the first upload so that the second one is accepted.
        protocol.onBytesReceived(reply(0x90, 0));

        profile.firearm.zeroUnitModified = 1;  // metric 1 + 1 -> unit code 2, zero sent as is
        // With zeroUnitModified 1 the zero goes as entered, 100, and the unit code becomes 2.
        protocol.uploadProfiles(new ArrayList<>(Arrays.asList(profile)));
        frame = last();
        assertEquals(100, frame[indexOfTag(frame, 0x13) + 3]);
        assertEquals(2, frame[frame.length - 1]);
    }

    /**
     * Expects a well-formed payload starting at byte 8. Returns the position of the tag byte, so
     * +3 reaches the value.
     */
    private static int indexOfTag(byte[] frame, int tag) {
        for (int pos = 8; pos < frame.length; ) {
            if ((frame[pos] & 0xFF) == tag) return pos;
            pos += 3 + ((frame[pos + 1] & 0xFF) | (frame[pos + 2] & 0xFF) << 8);
        }
        throw new AssertionError("no TLV " + tag);
    }

    @Test
    public void profileSyncReadsBackTheUploadedProfilesAndDropsOnesWithABadCrc() {
        hello(5);
        ArrayList<Profile> upload = new ArrayList<>(Arrays.asList(
                completeProfile(7, "Alpha"), completeProfile(9, "Bravo")));
        protocol.uploadProfiles(upload);
        byte[] uploaded = last();
        protocol.onBytesReceived(reply(0x90, 0));
        // The uploaded payload without its header is replayed as the sync reply, so the parser
        // reads exactly what the builder wrote.
        byte[] held = Arrays.copyOfRange(uploaded, 8, uploaded.length);

        assertTrue(protocol.requestProfileSync());
        protocol.onBytesReceived(reply(0, 0x81, held.length, held));
        assertEquals(Arrays.asList("uploaded", "profiles"), events);
        assertEquals(2, profiles.size());
        assertEquals(7, profiles.get(0).id);
        assertEquals(9, profiles.get(1).id);
        assertEquals(2650.0, profiles.get(0).ammo.muzzleVelocity, 0);
        assertEquals(AmmoProfile.DragModel.G7, profiles.get(0).ammo.dragFunction);
        // Compared within 1e-6 because the coefficient travels as a float.
        assertEquals(0.25, profiles.get(0).ammo.coefficients.get("G7"), 1e-6);

        // The first profile's name is damaged on the way: its CRC no longer matches.
        held[indexOfTag(uploaded, 0x1F) - 8 + 3] ^= 0x20;
        protocol.requestProfileSync();
        protocol.onBytesReceived(reply(0, 0x81, held.length, held));
        assertEquals(1, profiles.size());
        assertEquals(9, profiles.get(0).id);
    }

    // Replies split, wrong or missing

    @Test
    public void aReplySplitOverSeveralNotificationsIsJoined() {
        protocol.sendHello(0);
        byte[] payload = join(tlv(0x33, (byte) 1), tlv(0x35, (byte) 2), tlv(0x36, (byte) 5, (byte) 0));
        byte[] frame = reply(0, 0x88, payload.length, payload);
        // After 3 bytes the header is incomplete. After 12 bytes the header is complete but only 4
        // of the 13 payload bytes have come, so nothing is reported until the last part arrives.
        protocol.onBytesReceived(Arrays.copyOfRange(frame, 0, 3));   // part of the header
        protocol.onBytesReceived(Arrays.copyOfRange(frame, 3, 12));  // the rest and some payload
        assertTrue(events.isEmpty());
        protocol.onBytesReceived(Arrays.copyOfRange(frame, 12, frame.length));
        assertEquals(Arrays.asList("info"), events);
        // Tags missing from the reply come back null.
        assertArrayEquals(new Integer[]{1, null, 2, 5, null, null}, info);
    }

    @Test
    public void anErrorFrameOrAnUnknownOpcodeIsReportedWithItsCode() {
        hello(5);
        protocol.calibrate(1);
        // 0xA0 is the error frame and its field is the code: 2 gives CRCError and 0x80
        // EmergencyStop. Other codes such as 0x42 give Invalid, and an unknown opcode such as 0x77
        // gives Unknown.
        protocol.onBytesReceived(reply(0xA0, 2));
        protocol.calibrate(1);
        protocol.onBytesReceived(reply(0xA0, 0x80));
        protocol.calibrate(1);
        protocol.onBytesReceived(reply(0xA0, 0x42));
        protocol.calibrate(1);
        protocol.onBytesReceived(reply(0x77, 1));
        assertEquals(Arrays.asList("error CRCError", "error EmergencyStop", "error Invalid",
                "error Unknown"), events);
        assertTrue("each error ends the request in flight", protocol.calibrate(1));
    }

    @Test
    public void anAckThatDoesNotAnswerTheRequestInFlightIsAFailure() {
        hello(5);
        protocol.calibrate(1);
        // An ack of the wrong kind calls onFailure and still ends the request.
        protocol.onBytesReceived(reply(0x90, 0));  // ProfileUploadAck
        protocol.requestProfileSync();
        protocol.onBytesReceived(reply(0xA1, 0));  // Completed answers only DataFlow
        protocol.requestProfileSync();
        protocol.onBytesReceived(reply(0x96, 0));  // CalibrateAck
        assertEquals(Arrays.asList("failure", "failure", "failure"), events);
        assertTrue(protocol.calibrate(1));
    }

    @Test
    public void badMarkersFailAndClearWhatWasBufferedButADeEfHeaderIsDroppedQuietly() {
        hello(5);
        protocol.calibrate(1);
        // 0x53 is not the start marker, so the frame fails the request in flight and clears what
        // was buffered.
        protocol.onBytesReceived(bytes(0x53, 0, 0, 0x96, 0, 0, 0, 0x43));
        assertEquals(Arrays.asList("failure"), events);
        assertTrue(protocol.calibrate(1));

        // DE .. EF: dropped, the request stays in flight and its real ack still counts.
        protocol.onBytesReceived(bytes(0xDE, 1, 2, 3, 4, 5, 6, 0xEF));
        // The DE..EF header left calibrate in flight, so sync is still refused.
        assertFalse(protocol.requestProfileSync());
        protocol.onBytesReceived(reply(0x96, 0));
        assertEquals(Arrays.asList("failure", "calibrated"), events);
    }

    @Test
    public void aPayloadLongerThan1024IsAFailure() {
        hello(5);
        protocol.requestProfileSync();
        // A field of 1025 is over the 1024 payload limit and fails at once, without waiting for
        // the payload.
        protocol.onBytesReceived(reply(0x81, 1025));
        assertEquals(Arrays.asList("failure"), events);
        assertTrue(protocol.requestProfileSync());
    }

    @Test
    public void aRequestNotAnsweredInTimeTimesOutAndAnAnsweredOneDoesNot() {
        hello(5);
        protocol.calibrate(1);
        // The default timeout is 5000 ms: nothing at 4999 ms, the timeout at 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("timeout"), events);
        assertTrue("the timeout ends the request", protocol.calibrate(1));

        // This ack answers the calibrate sent in the assert above. Answering stops its timer, so
        // 20 s of idling brings no second timeout.
        protocol.onBytesReceived(reply(0x96, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(Arrays.asList("timeout", "calibrated"), events);

        // Uploads to firmware above 4 get 10 s, data blocks 8 s.
        hello(5);
        // An upload to firmware 5 times out after 10000 ms, not 5000.
        protocol.uploadProfiles(new ArrayList<>(Arrays.asList(completeProfile(1, "A"))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // Sent after the upload has timed out. A data block times out after 8000 ms, giving the
        // second timeout.
        protocol.sendData(new byte[8], 0, 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        assertEquals(Arrays.asList("timeout", "timeout"), events);
    }
}
