/*
 * Frames requests to a device over a byte transport and decodes its replies, one request at a
 * time. Each send method builds an 8-byte header, plus an optional TLV payload, with buildFrame,
 * which records the opcode in state; transmit then hands the frame to the TransportSink and arms a
 * timeout on a Handler. onBytesReceived buffers partial input in pendingBytes and matches the
 * reply opcode against the request in flight. It then calls reset to return state to Invalid and
 * cancel the timers, and reports through ProtocolListener, decoding profiles, settings or device
 * info from TLVs where the reply carries them. The firmware version learned from a Hello reply
 * changes how uploadProfiles encodes profiles and how long it waits.
 */
package us.galtenor.revicops;

import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

class GaltenorProtocol {
    private static final String TAG = GaltenorProtocol.class.getSimpleName();

    /**
     * Gates the hex logging of frames and the posting of fakeCompletionRunnable in transmit.
     */
    static private final Boolean DEBUG = false;
    /**
     * All multi-byte fields, including the 24-bit ones and floats, are little-endian; e.g. the
     * short 0x0102 goes out as 02 01.
     */
    private static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    /**
     * Set only by parseDeviceInfo from a Hello reply and 0 until then, so uploadProfiles uses its
     * older encoding (no powder or IsMetric TLVs, 5 s timeout) until a Hello has been answered.
     */
    private int firmwareVersion;

    /**
     * onDeviceInfo receives null for any field whose TLV was absent from the reply or had an
     * unexpected length.
     */
    interface ProtocolListener {
        void onProfiles(ArrayList<Profile> profiles);
        void onError(ErrorCode errorCode);
        void onFailure();
        void onTimeout();
        void onProfileUploaded();
        void onCompleted();
        void onSettings(DeviceSettings settings);
        void onSettingsSaved();
        void onCalibrated();
        void onBlockSize(int size);
        void onDeviceInfo(Integer deviceType, Integer sn, Integer hwVersion, Integer fwVersion, Integer reservedProfiles, Boolean calibrated);
    }

    /**
     * sendChunked is used only for DataFlow frames on Android P and later, with 4 as
     * bytesPerChunk; every other frame goes through sendFrame.
     */
    interface TransportSink {
        void sendFrame(byte[] bytes);
        void sendChunked(byte[] bytes, int bytesPerChunk);
    }

    /**
     * A null field is left out of a SetSettings payload. After parseSettings, a field stays null
     * when the device did not report it or reported it with a length other than one byte.
     */
    static class DeviceSettings {
        Integer brightness;
        ReticleColor reticleColor;
        Integer reticleBrightness;
        Integer sleepTime;
    }

    /**
     * Each acknowledgement code is its request code with bit 0x80 set, e.g. ProfileSync 0x01 and
     * ProfileSyncAck 0x81. Invalid doubles as the idle value of state, meaning no request is in
     * flight.
     */
    static private enum Opcode {
        Invalid(0),
        ProfileSync(0x01),
        ProfileSyncAck(0x81),
        OperationSync(0x02),
        OperationSyncAck(0x82),
        BlackboxSync(0x04),
        BlackboxSyncAck(0x84),
        Hello(0x08),
        HelloAck(0x88),
        ProfileUpload(0x10),
        ProfileUploadAck(0x90),
        OperationUpload(0x12),
        OperationUploadAck(0x92),
        OverTheAirUpdate(0x14),
        OverTheAirUpdateAck(0x94),
        Calibrate(0x16),
        CalibrateAck(0x96),
        SetSettings(0x18),
        SetSettingsAck(0x98),
        GetSettings(0x1A),
        GetSettingsAck(0x9A),
        DataFlow(0x20),
        RemoteControl(0x40),
        Error(0xA0),
        Completed(0xA1);

        private final int code;

        /**
         * Filled once in the static block. fromCode falls back to Invalid for any byte not in the
         * table, and onBytesReceived treats such a reply as an error.
         */
        private static final SparseArray<Opcode> BY_CODE = new SparseArray<>();

        static {
            for (Opcode opcode : Opcode.values())
                BY_CODE.put(opcode.code(), opcode);
        }

        Opcode(int code) {
            this.code = code;
        }

        public static Opcode fromCode(int code) {
            Opcode opcode = BY_CODE.get(code);
            return opcode == null ? Invalid : opcode;
        }

        public int  code() { return code; }
    }

    /**
     * Decoded in onBytesReceived from the 24-bit header field of any reply whose opcode has no
     * case of its own, such as Error; an unlisted value maps to Invalid.
     */
    static enum ErrorCode {
        Invalid(0),
        Unknown(1),
        CRCError(2),
        Timeout(3),
        HeaderError(4),
        InvalidPacketSize(5),
        EmergencyStop(0x80);

        private final int code;
        private final static SparseArray<ErrorCode> BY_CODE = new SparseArray<>();

        static {
            for (ErrorCode errorCode : ErrorCode.values())
                BY_CODE.put(errorCode.code(), errorCode);
        }

        ErrorCode(int code) {
            this.code = code;
        }

        public static ErrorCode fromCode(int code) {
            ErrorCode errorCode = BY_CODE.get(code);

            return errorCode == null ? Invalid : errorCode;
        }

        public int code() { return code; }
    }

    /**
     * Carried as a one-byte value in the ReticleColor TLV of settings requests and replies;
     * unknown bytes decode to Invalid.
     */
    static enum ReticleColor {
        Invalid(0),
        White(1),
        Cyan(2),
        Magenta(3),
        Yellow(4),
        Blue(5),
        Green(6),
        Red(7);

        private final int code;
        private final static SparseArray<ReticleColor> BY_CODE = new SparseArray<>();

        static {
            for (ReticleColor reticleColor : ReticleColor.values())
                BY_CODE.put(reticleColor.code(), reticleColor);
        }

        ReticleColor(int code) {
            this.code = code;
        }

        public static ReticleColor fromCode(int code) {
            ReticleColor reticleColor = BY_CODE.get(code);

            return reticleColor == null ? Invalid : reticleColor;
        }

        public int code() { return code; }
    }

    /**
     * Maps between the one-byte drag model codes used in BC and BCPreference TLVs and
     * AmmoProfile.DragModel. toDragModel and fromDragModel are inverses for the ten listed models
     * and map anything else to Invalid.
     */
    static private enum DragModelCode {
        Invalid(0),
        G1(1),
        G2(2),
        G5(3),
        G6(4),
        G7(5),
        G8(6),
        GI(7),
        GL(8),
        RA4(9),
        Doppler(10);

        private final int code;
        private final static SparseArray<DragModelCode> BY_CODE = new SparseArray<>();

        static {
            for (DragModelCode dragModelCode : DragModelCode.values())
                BY_CODE.put(dragModelCode.code(), dragModelCode);
        }

        DragModelCode(int code) {
            this.code = code;
        }

        public static AmmoProfile.DragModel toDragModel(DragModelCode dragModelCode) {
            switch (dragModelCode) {
                case G1:
                    return AmmoProfile.DragModel.G1;
                case G2:
                    return AmmoProfile.DragModel.G2;
                case G5:
                    return AmmoProfile.DragModel.G5;
                case G6:
                    return AmmoProfile.DragModel.G6;
                case G7:
                    return AmmoProfile.DragModel.G7;
                case G8:
                    return AmmoProfile.DragModel.G8;
                case GI:
                    return AmmoProfile.DragModel.GI;
                case GL:
                    return AmmoProfile.DragModel.GL;
                case RA4:
                    return AmmoProfile.DragModel.RA4;
                case Doppler:
                    return AmmoProfile.DragModel.Doppler;
                default:
                    return AmmoProfile.DragModel.Invalid;
            }
        }

        public static DragModelCode fromCode(int code) {
            DragModelCode dragModelCode = BY_CODE.get(code);

            return dragModelCode == null ? Invalid : dragModelCode;
        }

        public static DragModelCode fromDragModel(AmmoProfile.DragModel dragModel) {
            switch (dragModel) {
                case G1:
                    return G1;
                case G2:
                    return G2;
                case G5:
                    return G5;
                case G6:
                    return G6;
                case G7:
                    return G7;
                case G8:
                    return G8;
                case GI:
                    return GI;
                case GL:
                    return GL;
                case RA4:
                    return RA4;
                case Doppler:
                    return Doppler;
                default:
                    return Invalid;
            }
        }

        public int code() { return code; }
    }

    /**
     * Tag byte of each TLV record, written as tag (1 byte), length (2 bytes, little-endian) and
     * value; e.g. a MuzzleVelocity of 2800 becomes 08 02 00 F0 0A. Unknown tag bytes decode to
     * Invalid, and the parsers skip such records by their length.
     */
    static private enum TlvTag {
        Invalid(0x00),
        ProfileID(0x01),
        Caliber(0x02),
        BC(0x03),
        DopplerRadarMach(0x04),
        DopplerRadarCD(0x05),
        BCPreference(0x06),
        Range(0x07),
        MuzzleVelocity(0x08),
        PowderTemperature(0x09),
        PowderFactor(0x0A),
        MVPreference(0x0B),
        TwistRate(0x0C),
        TwistDirection(0x0D),
        BulletLength(0x0E),
        BulletWeight(0x0F),
        WindSpeed(0x10),
        WindDirection(0x11),
        Humidity(0x12),
        ZeroingDistance(0x13),
        ZeroingOffset(0x14),
        ZeroingAngle(0x15),
        ScopeHeight(0x16),
        ScopeAngle(0x17),
        DistanceToChrono(0x18),
        Latitude(0x19),
        CompassDirection(0x1A),
        AmbientTemperature(0x1B),
        ManualTemperature(0x1C),
        TemperaturePreference(0x1D),
        AmbientPressure(0x1E),
        ProfileName(0x1F),
        ProfileAbbreviation(0x20),
        CRC(0x21),
        IsMetric(0x22),

        ProfileCount(0x32),
        GaltenorDeviceType(0x33),
        GaltenorDeviceSN(0x34),
        GaltenorDeviceHWversion(0x35),
        GaltenorDeviceFWVersion(0x36),
        ReticleColor(0x37),
        ReticleBrightness(0x38),
        DisplayBrightness(0x39),
        SleepTime(0x3A),

        SystemOnTime(0x3B),
        ShotCount(0x3C),

        MaxTemp(0x3D),
        MinTemp(0x3E),
        MaxPress(0x3F),
        MinPress(0x40),
        MaxTempLastUse(0x41),
        MinTempLastUse(0x42),
        MaxPressLastUse(0x43),
        MinPressLastUse(0x44),
        AcclXOffset(0x45),
        AcclYOffset(0x46),
        AcclZOffset(0x47),
        AcclXRange(0x48),
        AcclYRange(0x49),
        AcclZRange(0x4A),
        MagXOffset(0x4B),
        MagYOffset(0x4C),
        MagZOffset(0x4D),

        Calibrated(0x4E),

        DisplayPage(0x5A),
        DisplayUIVersion(0x5B);

        private final int code;
        private final static SparseArray<TlvTag> BY_CODE = new SparseArray<>();

        static {
            for (TlvTag tlvTag : TlvTag.values())
                BY_CODE.put(tlvTag.code(), tlvTag);
        }

        private TlvTag(int code) {
            this.code = code;
        }

        public static TlvTag fromCode(int code) {
            TlvTag tlvTag = BY_CODE.get(code);

            return tlvTag == null ? Invalid : tlvTag;
        }

        public int code() { return code; }
    }

    private ProtocolListener listener;
    private final TransportSink transport;
    /**
     * Opcode of the request in flight, set by buildFrame and put back to Invalid by reset. Every
     * request method except sendHello refuses to start, returning false, unless it is Invalid.
     */
    private Opcode state;
    /**
     * Written into bytes 1-2 of every frame, and replaced with the value from the HelloAck header
     * when a Hello is answered.
     */
    private Integer sequence = 0;
    /**
     * Bytes of an incomplete frame kept between onBytesReceived calls; the next chunk is appended
     * to them. Cleared by reset and by the drop path for frames with the other marker pair.
     */
    private byte[] pendingBytes;
    /**
     * True while a synthetic Completed frame from fakeCompletionRunnable is being handled. It
     * stops a second one from being injected and otherwise changes only logging in
     * onBytesReceived.
     */
    private boolean fakingCompletion = false;

    GaltenorProtocol(TransportSink transport, ProtocolListener listener) {
        this.transport = transport;
        this.listener = listener;
    }

    /**
     * Writes the tag, a length of 4 and a 4-byte float, returning the 7 bytes used so callers can
     * advance their offset.
     */
    private int writeFloatTlv(byte[] bytes, int offset, TlvTag tlvTag, float value) {
        int len = 1 + 2 + 4;

        writeByte(bytes, offset, tlvTag.code());
        writeShort(bytes, offset + 1, 4);
        writeFloat(bytes, offset + 3, value);

        return len;
    }

    /**
     * Takes an int but stores only its low byte, so 300 goes out as 44 (300 & 0xFF). Returns 4.
     */
    private int writeIntTlv(byte[] bytes, int offset, TlvTag tlvTag, int value) {
        int len = 1 + 2 + 1;

        writeByte(bytes, offset, tlvTag.code());
        writeShort(bytes, offset + 1, 1);
        writeByte(bytes, offset + 3, value);

        return len;
    }

    /**
     * The value is cast to a 16-bit short, so 70000 keeps only its low 16 bits (4464). Returns 5.
     */
    private int writeShortTlv(byte[] bytes, int offset, TlvTag tlvTag, int value) {
        int len = 1 + 2 + 2;

        writeByte(bytes, offset, tlvTag.code());
        writeShort(bytes, offset + 1, 2);
        writeShort(bytes, offset + 3, value);

        return len;
    }

    /**
     * Writes only the tag and a length for a value the caller fills in itself, as with the BC and
     * Doppler arrays; returns 3.
     */
    private int writeTlvHeader(byte[] bytes, int offset, TlvTag tlvTag, int length) {
        int len = 1 + 2;

        writeByte(bytes, offset, tlvTag.code());
        writeShort(bytes, offset + 1, length);

        return len;
    }

    /**
     * The length field is string.length(), and the return value is 3 plus that.
     */
    private int writeStringTlv(byte[] bytes, int offset, TlvTag tlvTag, String string) {
        int len = 1 + 2 + string.length();

        writeByte(bytes, offset, tlvTag.code());
        writeShort(bytes, offset + 1, string.length());
        System.arraycopy(string.getBytes(), 0, bytes, offset + 3, string.length());

        return len;
    }

    /**
     * Keeps the low 8 bits, so 0x1A3 stores 0xA3.
     */
    private void writeByte(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte)(value & 0xFF);
    }

    /**
     * Wrapping at offset makes putShort write straight into bytes[offset] and bytes[offset + 1].
     */
    private void writeShort(byte[] bytes, int offset, int value) {
        ByteBuffer r = ByteBuffer.wrap(bytes, offset, 2).order(BYTE_ORDER);
        r.putShort((short)value);
    }

    /**
     * Serializes the int little-endian into a scratch array and keeps its first three bytes, i.e.
     * the low 24 bits: 1024 becomes 00 04 00.
     */
    private void writeInt24(byte[] bytes, int offset, int value) {
        byte[] intBytes = new byte[4];
        ByteBuffer r = ByteBuffer.wrap(intBytes).order(BYTE_ORDER);
        r.putInt(value);

        bytes[offset] = intBytes[0];
        bytes[offset + 1] = intBytes[1];
        bytes[offset + 2] = intBytes[2];
    }

    private void writeFloat(byte[] bytes, int offset, float value) {
        ByteBuffer r = ByteBuffer.wrap(bytes, offset, 4).order(BYTE_ORDER);
        r.putFloat(value);
    }

    private byte readByte(byte[] bytes, int offset) {
        return bytes[offset];
    }

    /**
     * Masks off sign extension so that 0xF0 reads as 240 rather than -16.
     */
    private int readUnsignedByte(byte[] bytes, int offset) {
        byte b = readByte(bytes, offset);

        return b & 0xFF;
    }

    private short readShort(byte[] bytes, int offset) {
        ByteBuffer r = ByteBuffer.wrap(bytes, offset, 2).order(BYTE_ORDER);
        return r.getShort();
    }

    /**
     * Masks to 16 bits, so bytes FF FF read as 65535 rather than -1.
     */
    private int readUnsignedShort(byte[] bytes, int offset) {
        return readShort(bytes, offset) & 0xFFFF;
    }

    /**
     * Pads the three bytes with a zero high byte before reading a little-endian int; bytes 10 02
     * 00 give 0x000210 = 528.
     */
    private int readUInt24(byte[] bytes, int offset) {
        byte[] intBytes = new byte[4];
        intBytes[0] = bytes[offset];
        intBytes[1] = bytes[offset + 1];
        intBytes[2] = bytes[offset + 2];
        intBytes[3] = 0x00;

        ByteBuffer r = ByteBuffer.wrap(intBytes).order(BYTE_ORDER);
        int v = r.getInt();
        return v & 0xFFFFFF;
    }

    private float readFloat(byte[] bytes, int offset) {
        ByteBuffer r = ByteBuffer.wrap(bytes, offset, 4).order(BYTE_ORDER);
        return r.getFloat();
    }

    /**
     * length is the 24-bit payload length from the header, and above 1024 the exchange is aborted
     * with onFailure. If fewer than 8 + length bytes have arrived, the whole buffer, already
     * joined with earlier pending bytes, is kept for the next call. Example: length 20 needs 28
     * bytes, so a 20-byte buffer is stored and false returned.
     */
    private boolean hasFullFrame(byte[] bytes, int length) {
        if (length > 1024) {
            reset();
            listener.onFailure();

            return false;
        }

        if (bytes.length < 8 + length) {
            pendingBytes = bytes;

            return false;
        }

        return true;
    }

    /**
     * Layout: bytes 0 and 7 hold fixed marker values, bytes 1-2 the sequence, byte 3 the opcode,
     * bytes 4-6 a 24-bit field, then the payload. Setting state here marks a request as in flight,
     * so every caller changes state, including fakeCompletionRunnable, which restores it
     * afterwards.
     */
    private byte[] buildFrame(Opcode opcode, int subCommand, int length) {
        byte[] bytes = new byte[8 + length];

        bytes[0] = (byte)0x52;
        writeShort(bytes, 1, sequence);
        writeByte(bytes, 3, opcode.code());
        writeInt24(bytes, 4, subCommand);
        bytes[7] = (byte)0x43;

        state = opcode;

        return bytes;
    }

    /**
     * A timeoutMs of zero or less sends with no timer. Byte 3 is the opcode, so the DataFlow
     * checks read it straight from the built frame.
     */
    private void transmit(byte[] bytes, int timeoutMs) {
        if (DEBUG) Log.d(TAG, "transmitting " + bytes.length + " bytes: " + AppUtils.toHexString(bytes));

        if (timeoutMs > 0) {
            timeoutHandler.postDelayed(timeoutRunnable, timeoutMs);

            // DataFlow
            if (readByte(bytes, 3) == Opcode.DataFlow.code()) {
                if(DEBUG)
                    fakeHandler.postDelayed(fakeCompletionRunnable, timeoutMs - 200);
            }
        }

        // On Android P and later DataFlow frames go out in 4-byte chunks through sendChunked.
        // Every other frame, and DataFlow on older versions, goes in one sendFrame call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && readByte(bytes, 3) == Opcode.DataFlow.code()) {
            transport.sendChunked(bytes, 4);
        }
        else {
            transport.sendFrame(bytes);
        }
    }

    /**
     * Unlike the other requests, Hello is sent even while another request is in flight, replacing
     * it as the one expected, with its own timeout. latitude travels in the 24-bit field.
     */
    void sendHello(int latitude) {
        byte[] bytes = buildFrame(Opcode.Hello, latitude, 0);
        // Cancels the timer of any request being replaced, because buildFrame has already taken
        // over state for Hello.
        timeoutHandler.removeCallbacks(timeoutRunnable);

        transmit(bytes, 5000);
    }

    /**
     * Succeeds only from the idle state; the ProfileSyncAck reply is decoded by parseProfiles into
     * onProfiles.
     */
    boolean requestProfileSync() {
        if (state != Opcode.Invalid)
            return false;

        byte[] bytes = buildFrame(Opcode.ProfileSync, 0, 0);

        transmit(bytes, 5000);

        return true;
    }

    boolean sendSettings(DeviceSettings settings) {
        if (state != Opcode.Invalid)
            return false;

        // Each present setting adds a one-byte TLV of 1 + 2 + 1 = 4 bytes, so with all four set
        // the payload is 16 bytes.
        int payloadSize = 0;
        if (settings.brightness != null)
            payloadSize += 4;

        if (settings.reticleColor != null)
            payloadSize += 4;

        if (settings.reticleBrightness != null)
            payloadSize += 4;

        if (settings.sleepTime != null)
            payloadSize += 4;

        // Here the 24-bit header field carries the payload length, sized before any TLV is
        // written.
        byte[] bytes = buildFrame(Opcode.SetSettings, payloadSize, payloadSize);

        int pos = 8;
        if (settings.brightness != null)
            pos += writeIntTlv(bytes, pos, TlvTag.DisplayBrightness, settings.brightness);

        if (settings.reticleColor != null)
            pos += writeIntTlv(bytes, pos, TlvTag.ReticleColor, settings.reticleColor.code());

        if (settings.reticleBrightness != null)
            pos += writeIntTlv(bytes, pos, TlvTag.ReticleBrightness, settings.reticleBrightness);

        if (settings.sleepTime != null)
            pos += writeIntTlv(bytes, pos, TlvTag.SleepTime, settings.sleepTime);

        transmit(bytes, 5000);

        return true;
    }

    /**
     * The GetSettingsAck reply is decoded by parseSettings into onSettings.
     */
    boolean requestSettings() {
        if (state != Opcode.Invalid)
            return false;

        byte[] bytes = buildFrame(Opcode.GetSettings, 0, 0);

        transmit(bytes, 5000);

        return true;
    }

    /**
     * Maps the sum computed in uploadProfiles to the IsMetric byte: 0 stays 0, 1 becomes 3, 2
     * stays 2, 3 becomes 1. Anything else gives -1, which writeIntTlv stores as 0xFF.
     */
    private int unitCode(int metric) {
        if (metric == 0)
            return 0;

        if (metric == 1)
            return 3;

        if (metric == 2)
            return 2;

        if (metric == 3)
            return 1;

        return -1;
    }

    /**
     * Encodes every profile back to back as a run of TLVs ending in CRC, followed by IsMetric for
     * firmware above 4. The frame is allocated with 1024 payload bytes, so the encoded profiles
     * must fit in that. The header length is filled in, and the buffer trimmed, only after all
     * profiles are written. The ammo and firearm values read here are unboxed, so they must be
     * non-null.
     */
    boolean uploadProfiles(ArrayList<Profile> profiles) {
        if (state != Opcode.Invalid)
            return false;

        byte[] bytes = buildFrame(Opcode.ProfileUpload, 0, 1024);

        int offset = 8;
        for (Profile profile : profiles) {
            // Remembers where this profile's records begin, for the CRC below.
            int startOffset = offset;
            offset += writeShortTlv(bytes, offset, TlvTag.ProfileID, profile.id);
            offset += writeStringTlv(bytes, offset, TlvTag.ProfileName, profile.name);

            //Update with powder factor and temperature
            if(firmwareVersion > 4){
                // For firmware above 4, PowderFactor and PowderTemperature are both sent as 0 when
                // powderFactor is null.
                Float powderFactor = 0.0f;
                Float powderTemperature = 0.0f;
                if (profile.ammo.powderFactor != null) {
                    powderFactor = profile.ammo.powderFactor.floatValue();
                    powderTemperature = profile.ammo.powderTemperature.floatValue();
                }
                if(DEBUG) Log.d(TAG,"Powder Factor: " + profile.ammo.powderFactor);
                if(DEBUG) Log.d(TAG,"Powder Temperature: " + profile.ammo.powderTemperature);
                offset += writeFloatTlv(bytes, offset, TlvTag.PowderFactor, powderFactor);
                offset += writeFloatTlv(bytes, offset, TlvTag.PowderTemperature, powderTemperature);
            }
            offset += writeShortTlv(bytes, offset, TlvTag.MuzzleVelocity, profile.ammo.muzzleVelocity.intValue());
            offset += writeFloatTlv(bytes, offset, TlvTag.BulletWeight, profile.ammo.bulletWeight.floatValue());
            offset += writeFloatTlv(bytes, offset, TlvTag.BulletLength, profile.ammo.bulletLength.floatValue());

            // The BC TLV holds 5-byte entries, each a drag code then a float. The keys are walked
            // twice so the header length can be written before the entries; e.g. G1 and G7 keys
            // with values give 10 bytes. Keys whose model maps to Invalid, or whose value is null,
            // are skipped in both passes so the count matches.
            if (!profile.ammo.coefficients.isEmpty()) {
                int size = 0;

                // Each key must name an AmmoProfile.DragModel constant, because valueOf throws
                // IllegalArgumentException otherwise.
                Set<String> keys = profile.ammo.coefficients.keySet();

                //Guard to validate enum and Double values
                for (String key : keys) {
                    //Get the enum and coeffcient
                    DragModelCode code = DragModelCode.fromDragModel(AmmoProfile.DragModel.valueOf(key));
                    Double coefficient = profile.ammo.coefficients.get(key);

                    //If neither are nil add them
                    if(code == DragModelCode.Invalid || coefficient == null)
                        continue;

                    //Otherwise increment
                    size += 1;
                }

                offset += writeTlvHeader(bytes, offset, TlvTag.BC, size * 5);

                //Add coefficients
                for (String key : keys) {
                    //Get the enum and coeffcient
                    DragModelCode code = DragModelCode.fromDragModel(AmmoProfile.DragModel.valueOf(key));
                    Double coefficient = profile.ammo.coefficients.get(key);

                    //If either are nil skip this key
                    if(code == DragModelCode.Invalid || coefficient == null)
                        continue;

                    //Otherwise set the coeffcient
                    writeByte(bytes, offset, code.code());
                    writeFloat(bytes, offset + 1, profile.ammo.coefficients.get(key).floatValue());

                    offset += 5;
                }
            }

            offset += writeIntTlv(bytes, offset, TlvTag.DistanceToChrono, profile.ammo.chronoDistance.intValue());
            offset += writeIntTlv(bytes, offset, TlvTag.BCPreference, DragModelCode.fromDragModel(profile.ammo.dragFunction).code());
            // Doppler data goes out as two parallel float arrays sorted by key. DopplerRadarMach
            // holds the keys and DopplerRadarCD the value for each at the same index, so {0.9:
            // 0.3, 0.5: 0.2} sends 0.5, 0.9 and then 0.2, 0.3.
            if (!profile.ammo.dopplerData.isEmpty()) {
                ArrayList<Double> velocities = new ArrayList<>(profile.ammo.dopplerData.keySet());
                Collections.sort(velocities);

                offset += writeTlvHeader(bytes, offset, TlvTag.DopplerRadarMach, velocities.size() * 4);
                for (double velocity : velocities) {
                    writeFloat(bytes, offset, (float)velocity);
                    offset += 4;
                }

                offset += writeTlvHeader(bytes, offset, TlvTag.DopplerRadarCD, velocities.size() * 4);
                for (double velocity : velocities) {
                    double coefficient = profile.ammo.dopplerData.get(velocity);
                    writeFloat(bytes, offset, (float)coefficient);
                    offset += 4;
                }
            }

            offset += writeFloatTlv(bytes, offset, TlvTag.Caliber, profile.firearm.caliber.floatValue());

            //If Profile and Zeroing units do no match, use the SI Unit.
            if(profile.metric == 1 && profile.firearm.zeroUnitModified != 0 ||
                profile.metric == 0 && profile.firearm.zeroUnitModified == 0) {
                    //Normal path
                    offset += writeShortTlv(bytes, offset, TlvTag.ZeroingDistance, profile.firearm.zero.intValue());
            }
            else if (profile.metric == 1 && profile.firearm.zeroUnitModified == 0 ||
                     profile.metric == 0 && profile.firearm.zeroUnitModified != 0){
                    //Modified path for hybrid units
                    offset += writeShortTlv(bytes, offset, TlvTag.ZeroingDistance, profile.firearm.zeroSI.intValue());
            }

            // When metric is neither 0 nor 1, neither zeroing branch above matches, and no
            // ZeroingDistance TLV is written.
            offset += writeFloatTlv(bytes, offset, TlvTag.ZeroingOffset, profile.firearm.zeroOffset.floatValue());
            offset += writeFloatTlv(bytes, offset, TlvTag.ScopeHeight, profile.firearm.scopeHeight.floatValue());
            offset += writeFloatTlv(bytes, offset, TlvTag.TwistRate, profile.firearm.twistRate.floatValue());
            // Right is sent as 0 and any other direction as 1.
            offset += writeIntTlv(bytes, offset, TlvTag.TwistDirection, profile.firearm.twistDirection == Firearm.TwistDirection.Right ? 0 : 1);

            // crc16 covers this profile's TLVs from startOffset up to the CRC TLV itself, the same
            // range parseProfiles checks.
            int crc = AppUtils.crc16(bytes, startOffset, offset - startOffset);
            offset += writeShortTlv(bytes, offset, TlvTag.CRC, crc);

            // IsMetric follows the CRC, so the CRC does not cover it. metricMode adds
            // zeroUnitModified to metric; e.g. metric 1 with zeroUnitModified 1 gives 2, which
            // unitCode keeps as 2.
            if(firmwareVersion > 4) {
                int metricMode = profile.metric;

                //Add zeroing unit to the metric, for display
                if (profile.firearm.zeroUnitModified != null) {
                    metricMode += profile.firearm.zeroUnitModified;
                }

                if (DEBUG)
                    Log.d("Bluetooth", "Metric data send: " + metricMode);

                offset += writeIntTlv(bytes, offset, TlvTag.IsMetric, unitCode(metricMode));
            }
        }

        // The 24-bit header field becomes the payload length, counted from the end of the 8-byte
        // header.
        writeInt24(bytes, 4, offset - 8);

        byte[] newBytes = new byte[offset];
        System.arraycopy(bytes, 0, newBytes, 0, offset);

        // Firmware 5 and later gets 10 s for this reply, older firmware 5 s.
        int timeout = 5000;

        if(firmwareVersion < 5)
            timeout = 5000;
        else
            timeout = 10000;

        transmit(newBytes, timeout);

        return true;
    }

    /**
     * Sends chunkSize bytes starting at offset as one DataFlow payload, and offset + chunkSize
     * must lie within bytes. The 24-bit field stays 0. A Completed reply is reported as
     * onCompleted, and the 8 s timer covers the wait.
     */
    boolean sendData(byte[] bytes, int offset, int chunkSize) {
        if (state != Opcode.Invalid)
            return false;

        byte[] newBytes = buildFrame(Opcode.DataFlow, 0, chunkSize);
        System.arraycopy(bytes, offset, newBytes, 8, chunkSize);

        transmit(newBytes, 8000);

        return true;
    }

    /**
     * size travels in the 24-bit field with no payload. The 24-bit field of the
     * OverTheAirUpdateAck comes back as the block size for onBlockSize.
     */
    boolean sendOverTheAirUpdate(int size){
        if(state != Opcode.Invalid)
            return false;

        byte[] bytes = buildFrame(Opcode.OverTheAirUpdate, size, 0);

        transmit(bytes, 5000);

        return true;
    }

    boolean calibrate(int step) {
        if(state != Opcode.Invalid)
            return false;

        // step travels in the 24-bit field, with no payload.
        byte[] bytes = buildFrame(Opcode.Calibrate, step, 0);

        transmit(bytes, 5000);

        return true;
    }

    /**
     * Reassembles frames and dispatches replies. reqCom holds the request in flight before any
     * reset clears it, so each case can check that the reply answers it; a reply that does not
     * match falls out of the switch to onFailure. Replies carrying TLVs wait in hasFullFrame until
     * the whole payload is buffered. The other acknowledgements act on the header alone and drop
     * any bytes after it.
     */
    void onBytesReceived(byte[] bytes) {
        if (DEBUG) Log.d(TAG, "received " + bytes.length + " bytes: " + AppUtils.toHexString(bytes));

        Opcode reqCom = state;

        // Leftover bytes from a partial frame go first, so a frame split across calls is rebuilt
        // in order.
        if (pendingBytes != null) {
            byte[] combined = new byte[pendingBytes.length + bytes.length];
            System.arraycopy(pendingBytes, 0, combined, 0, pendingBytes.length);
            System.arraycopy(bytes, 0, combined, pendingBytes.length, bytes.length);

            if (DEBUG) Log.d(TAG, "combined " + combined.length + " bytes: " + AppUtils.toHexString(combined));

            bytes = combined;
        }

        // Fewer than 8 bytes cannot yet hold a header, so they are kept and the method waits.
        if (bytes.length < 8) {
            pendingBytes = bytes;

            return;
        }

        // Frames must carry the fixed marker bytes at positions 0 and 7. Input with the other
        // marker pair there is dropped without touching state or the timer; anything else aborts
        // the exchange.
        if (bytes[0] != (byte)0x52 || bytes[7] != (byte)0x43) {
            if (readUnsignedByte(bytes, 0) == 0xDE && readUnsignedByte(bytes, 7) == 0xEF) {
                pendingBytes = null;

                return;
            }

            reset();
            listener.onFailure();

            return;
        }

        Opcode opcode = Opcode.fromCode(readUnsignedByte(bytes, 3));
        // For replies that carry data this is the payload length; for other replies it carries a
        // value such as the block size or an error code.
        int length = readUInt24(bytes, 4);
        switch (opcode) {
            case HelloAck:
                if (!hasFullFrame(bytes, length))
                    return;

                // reset comes after the full-frame check, so a partial reply keeps pendingBytes
                // and the running timer.
                reset();
                if (reqCom == Opcode.Hello) {
                    // Takes the device's sequence number from the reply header for all later
                    // frames.
                    sequence = readUnsignedShort(bytes, 1);

                    parseDeviceInfo(bytes);

                    return;
                }

                break;
            case ProfileSyncAck:
                if (!hasFullFrame(bytes, length))
                    return;

                reset();

                if (reqCom == Opcode.ProfileSync) {
                    parseProfiles(bytes);

                    return;
                }

                break;
            case ProfileUploadAck:
                reset();
                if (reqCom == Opcode.ProfileUpload) {
                    listener.onProfileUploaded();

                    return;
                }

                break;
            case OverTheAirUpdateAck:
                reset();
                if(reqCom == Opcode.OverTheAirUpdate) {
                    if(DEBUG) Log.e(TAG,"Blocksize for OTA: " + length);
                    listener.onBlockSize(length);

                    return;
                }

                break;
            // Completed ends a DataFlow exchange. For any other request it is reported as
            // onFailure, and fakingCompletion is cleared.
            case Completed:
                reset();

                if (reqCom == Opcode.DataFlow) {
                    if(fakingCompletion)
                    {
                        Log.e(TAG, "Faking Completed!");
                    }
                    listener.onCompleted();

                    return;
                }

                if(fakingCompletion)
                    Log.e(TAG,"Faking Error -- reqCom: " + reqCom.name());

                listener.onFailure();
                fakingCompletion = false;

                return;
            case CalibrateAck:
                reset();

                if(reqCom == Opcode.Calibrate) {
                    listener.onCalibrated();
                    return;
                }

                break;
            case SetSettingsAck:
                reset();
                if (reqCom == Opcode.SetSettings) {
                    listener.onSettingsSaved();

                    return;
                }
                break;
            case GetSettingsAck:
                if (!hasFullFrame(bytes, length))
                    return;

                reset();
                if (reqCom == Opcode.GetSettings) {
                    parseSettings(bytes);
                    return;
                }
                break;
            // Any other opcode, including Error, unknown bytes (Invalid) and request opcodes, ends
            // the exchange with onError. The error code is taken from the 24-bit field; e.g. a
            // value of 2 gives CRCError.
            default:
                reset();
                listener.onError(ErrorCode.fromCode(length));

                return;
        }

        // Reached only when a known acknowledgement arrives for a request other than the one in
        // flight.
        listener.onFailure();
    }

    /**
     * Walks the TLVs from the end of the header to the end of the buffer; each record needs 3
     * header bytes, and a record whose length runs past the buffer ends the walk. Only one-byte
     * values for the four setting tags are taken, and other tags or lengths are skipped by their
     * length.
     */
    private void parseSettings(byte[] bytes) {
        int pos = 8;

        DeviceSettings deviceSettings = new DeviceSettings();
        while (pos + 3 <= bytes.length) {
            TlvTag tag = TlvTag.fromCode(readUnsignedByte(bytes, pos++));
            int len = readUnsignedShort(bytes, pos);
            pos += 2;
            if (pos + len > bytes.length)
                break;

            switch (tag) {
                case DisplayBrightness:
                    if (len == 1)
                        deviceSettings.brightness = readUnsignedByte(bytes, pos);

                    break;
                case ReticleColor:
                    if (len == 1)
                        deviceSettings.reticleColor = ReticleColor.fromCode(readUnsignedByte(bytes, pos));

                    break;
                case ReticleBrightness:
                    if (len == 1)
                        deviceSettings.reticleBrightness = readUnsignedByte(bytes, pos);

                    break;
                case SleepTime:
                    if (len == 1)
                        deviceSettings.sleepTime = readUnsignedByte(bytes, pos);

                    break;
                default:
                    break;
            }

            pos += len;
        }

        listener.onSettings(deviceSettings);
    }

    /**
     * Splits the TLV stream into profiles. Records before a ProfileID are ignored, a two-byte
     * ProfileID starts a profile, and a CRC record ends it. A profile is kept only when its CRC
     * matches; a mismatched one, or one with no closing CRC, is dropped without an error. Only BC,
     * BCPreference and MuzzleVelocity values are decoded into the profile.
     */
    private void parseProfiles(byte[] bytes) {
        int pos = 8;

        Profile profile = null;
        ArrayList<Profile> profiles = new ArrayList<>();

        int startPos = 0;
        while (pos + 3 <= bytes.length) {
            TlvTag tag = TlvTag.fromCode(readUnsignedByte(bytes, pos++));
            int len = readUnsignedShort(bytes, pos);
            pos += 2;
            if (pos + len > bytes.length)
                break;

            if (profile == null) {
                if (tag == TlvTag.ProfileID && len == 2) {
                    int profileID = readUnsignedShort(bytes, pos);
                    profile = new Profile(profileID);
                    // pos is at the ProfileID value, so pos - 3 is its tag byte, where the CRC
                    // range begins.
                    startPos = pos - 3;
                }
            }
            else {
                switch (tag) {
                    case BC:
                        // Consumes 5-byte entries while reducing len, so the pos += len after the
                        // switch skips only a remainder shorter than 5: a 12-byte BC reads two
                        // entries and skips 2 bytes.
                        while (len >= 5) {
                            int codeByte = readUnsignedByte(bytes, pos++);
                            DragModelCode dragModelCode = DragModelCode.fromCode(codeByte);
                            AmmoProfile.DragModel dragModel = DragModelCode.toDragModel(dragModelCode);
                            double coefficient = readFloat(bytes, pos);
                            pos += 4;
                            len -= 5;

                            if(dragModel != AmmoProfile.DragModel.Invalid)
                                profile.ammo.coefficients.put(dragModel.toString(), coefficient);
                        }

                        break;
                    case BCPreference:
                        if (len == 1) {
                            DragModelCode bc = DragModelCode.fromCode(readUnsignedByte(bytes, pos));
                            if(bc != DragModelCode.Invalid)
                                profile.ammo.dragFunction = DragModelCode.toDragModel(bc);
                        }
                        break;
                    case MuzzleVelocity:
                        if (len == 2)
                            profile.ammo.muzzleVelocity = (double)readUnsignedShort(bytes, pos);
                        break;
                    case CRC:
                        if (len == 2) {
                            int crc1 = readUnsignedShort(bytes, pos);
                            // pos - 3 is the CRC tag byte, so the length pos - startPos - 3 stops
                            // just before it, the same range uploadProfiles checksums.
                            int crc2 = AppUtils.crc16(bytes, startPos, pos - startPos - 3);
                            if (crc1 == crc2)
                                profiles.add(profile);

                            // The profile is closed even when its CRC fails, so a later ProfileID
                            // can start the next one.
                            profile = null;
                        }
                        break;
                    default:
                        break;
                }
            }

            pos += len;
        }

        listener.onProfiles(profiles);
    }

    /**
     * Collects device fields from the HelloAck TLVs and reports them in one onDeviceInfo call. A
     * two-byte firmware version is also stored in firmwareVersion, which later uploads depend on.
     */
    private void parseDeviceInfo(byte[] bytes){
        int pos = 8;

        Integer deviceType = null;
        Integer sn = null;
        Integer hwVersion = null;
        Integer fwVersion = null;
        Integer reservedProfiles = null;
        Boolean calibrated = null;
        while (pos + 3 <= bytes.length) {
            TlvTag tag = TlvTag.fromCode(readUnsignedByte(bytes, pos++));

            int len = readUnsignedShort(bytes, pos);
            pos += 2;

            if (pos + len > bytes.length) {
                Log.d(TAG, "TLV length exceeds data");
                break;
            }

            switch (tag) {
                case GaltenorDeviceType:
                    if (len == 1) {
                        deviceType = readUnsignedByte(bytes, pos);
                    } else {
                        Log.d(TAG, "GaltenorDeviceType TLV invalid length");
                    }

                    break;
                case GaltenorDeviceSN:
                    if (len == 2) {
                        sn = readUnsignedShort(bytes, pos);
                    } else {
                        Log.d(TAG, "GaltenorDeviceSN TLV invalid length");
                    }
                    break;
                case GaltenorDeviceHWversion:
                    if (len == 1) {
                        hwVersion = readUnsignedByte(bytes, pos);
                    } else {
                        Log.d(TAG, "GaltenorDeviceHWversion TLV invalid length");
                    }
                    break;
                case GaltenorDeviceFWVersion:
                    if (len == 2) {
                        fwVersion = readUnsignedShort(bytes, pos);
                        firmwareVersion = fwVersion;
                    } else {
                        Log.d(TAG, "GaltenorDeviceFWVersion TLV invalid length");
                    }
                    break;

                case ProfileCount:
                    if (len == 1) {
                        reservedProfiles = readUnsignedByte(bytes, pos);
                    } else {
                        Log.d(TAG, "ProfileCount TLV invalid length");
                    }
                    break;

                case Calibrated:
                    if (len == 1) {
                        int val = readUnsignedByte(bytes, pos);
                        calibrated = val != 0;
                    } else {
                        Log.d(TAG, "Calibrated TLV invalid length");
                    }
                    break;
                default:
                    Log.d(TAG, "Unknown TLV tag " + tag);
                    break;
            }
            pos += len;
        }
        listener.onDeviceInfo(deviceType, sn, hwVersion, fwVersion, reservedProfiles, calibrated);
    }

    /**
     * Returns to idle: drops buffered bytes, marks no request in flight and cancels both timers.
     * Each handled reply calls it before notifying the listener, so a callback may start the next
     * request at once.
     */
    private void reset() {
        pendingBytes = null;
        state = Opcode.Invalid;
        timeoutHandler.removeCallbacks(timeoutRunnable);
        fakeHandler.removeCallbacks(fakeCompletionRunnable);
    }

    /**
     * new Handler() binds to the Looper of the constructing thread, so this object must be created
     * on a thread with a Looper, and both runnables run there.
     */
    private final Handler timeoutHandler = new Handler();
    private final Handler fakeHandler = new Handler();
    /**
     * Fires when no reply ended the request in time; reset runs before onTimeout, so the protocol
     * is idle for whatever the listener does next.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (fakingCompletion)
                fakingCompletion = false;
            reset();
            listener.onTimeout();
        }
    };

    /**
     * Injects a synthetic Completed frame through onBytesReceived. buildFrame overwrites state, so
     * the request opcode is saved and restored; otherwise the Completed case would see Completed
     * as the request and report failure. Returns early if a synthetic completion is already being
     * handled.
     */
    private final Runnable fakeCompletionRunnable = new Runnable() {
        @Override
        public void run() {
            if (fakingCompletion)
                return;

            Opcode toSend = state;
            byte[] bytes = buildFrame(Opcode.Completed, 1024, 0);

            state = toSend;
            fakingCompletion = true;
            Log.e(TAG, "Faking completion, received : " + AppUtils.toHexString(bytes));
            Binder.flushPendingCommands();
            onBytesReceived(bytes);
        }
    };
}
