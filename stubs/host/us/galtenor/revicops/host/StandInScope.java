/*
 * Stand-in for the rifle scope, a Bluetooth LE device that can't be had here. It lives in
 * Robolectric's Bluetooth shadows, so the app's own Bluetooth code runs unchanged against it: it
 * advertises the scope service, offers the service's two characteristics when the app connects,
 * and answers the app's frames as a scope does, from what it receives and what it keeps (its
 * profiles, its calibration, the firmware sent to it). Replies go out as 20-byte notifications
 * posted to the main looper, and the GATT callbacks (connection, discovery, descriptor and
 * characteristic writes) are posted there too, as a device's callbacks arrive after the call that
 * caused them. Tests can make it fail the next request (failNextWith), hang (answering), drop the
 * link (disconnect) or stop advertising, and read what it got (writes, profiles, calibrations,
 * firmware).
 */
package us.galtenor.revicops.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import us.galtenor.revicops.BleUuids;

public class StandInScope {
    private static final int HELLO = 0x08, PROFILE_SYNC = 0x01, PROFILE_UPLOAD = 0x10,
            OTA = 0x14, CALIBRATE = 0x16, DATA_FLOW = 0x20, ERROR = 0xA0, COMPLETED = 0xA1;
    private static final int TAG_PROFILE_ID = 0x01, TAG_CRC = 0x21;

    public final BluetoothDevice device;
    public int deviceType = 1, serialNumber = 1234, hardwareVersion = 2, firmwareVersion = 5;
    public boolean calibrated;
    /** The block size this scope asks for in a firmware update. */
    public int blockSize = 240;
    /** Profiles kept by id, each as the TLVs from its ProfileID to its CRC. */
    public final Map<Integer, byte[]> profiles = new LinkedHashMap<>();
    /** The value of each calibrate request received, in order. */
    public final List<Integer> calibrations = new ArrayList<>();
    public ByteArrayOutputStream firmware;
    /** Each write the app made to the scope, in order. */
    public final List<byte[]> writes = new ArrayList<>();
    /** When set, the next request is answered with an Error frame carrying this code. */
    public Integer failNextWith;
    /** When false the scope takes the app's writes but answers nothing, as a scope that hangs. */
    public boolean answering = true;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private int firmwareSize;

    public StandInScope(Context context, String address, String name) {
        BluetoothAdapter adapter =
                ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** How often the scope advertises, on the main looper's clock. */
    public static final long ADVERTISING_INTERVAL_MS = 100;

    private ScanResult advertisement;
    private BluetoothLeScanner scanner;
    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            // Copied: a scan callback may stop its scan.
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /**
     * Starts advertising the scope service, as a scope that is switched on does: the scans running
     * now see it at once, and every scan sees it again each ADVERTISING_INTERVAL_MS while it runs.
     * (Robolectric's addScanResult replay is not used: it drops results for a scan started with
     * an empty filter list, which on a phone means all results.)
     */
    public void advertise(Context context) {
        BluetoothAdapter adapter =
                ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ByteBuffer record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        record.putLong(BleUuids.SERVICE_UUID.getLeastSignificantBits());
        record.putLong(BleUuids.SERVICE_UUID.getMostSignificantBits());
        // The rssi is fixed at -50 and the timestamp at 0 for every advertisement, where a phone
        // reports each one's measured signal strength and time of reception.
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0L);
        scanner = adapter.getBluetoothLeScanner();
        handler.removeCallbacks(advertising);
        advertising.run();
    }

    /** Stops advertising, as when the scope is switched off. */
    public void stopAdvertising() {
        handler.removeCallbacks(advertising);
    }

    /** The scope exchanges a new MTU, as a peer may at any time; the app hears it at once. */
    public void exchangeMtu(int mtu) {
        // Unlike the callbacks that onConnect posts, this one runs inside the call on the caller's
        // thread, where Android delivers GATT callbacks asynchronously.
        appCallback.onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS);
    }

    /** The link drops, as when the scope is switched off. */
    public void disconnect() {
        handler.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        received.reset();
        BluetoothGattService service =
                new BluetoothGattService(BleUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleUuids.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(BleUuids.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(BleUuids.DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);

        // Robolectric calls these back inside the app's call; a device answers later, so each
        // is posted to the main looper.
        appCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                handler.post(() -> appCallback.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                handler.post(() -> appCallback.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                handler.post(() -> appCallback.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                writes.add(value);
                handler.post(() -> appCallback.onCharacteristicWrite(g, c, status));
                receive(value);
            }
        });
        handler.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /** Joins the writes into frames and answers each whole one. */
    private void receive(byte[] bytes) {
        received.write(bytes, 0, bytes.length);
        byte[] buffer = received.toByteArray();
        while (buffer.length >= 8) {
            int opcode = buffer[3] & 0xFF;
            int parameter = (buffer[4] & 0xFF) | (buffer[5] & 0xFF) << 8 | (buffer[6] & 0xFF) << 16;
            int length = opcode == PROFILE_UPLOAD ? parameter
                    : opcode == DATA_FLOW && firmware != null
                    ? Math.min(blockSize, firmwareSize - firmware.size()) : 0;
            if (buffer.length < 8 + length) break;
            answer(buffer, opcode, parameter, Arrays.copyOfRange(buffer, 8, 8 + length));
            buffer = Arrays.copyOfRange(buffer, 8 + length, buffer.length);
        }
        received.reset();
        received.write(buffer, 0, buffer.length);
    }

    private void answer(byte[] request, int opcode, int parameter, byte[] payload) {
        if (!answering) return;
        if (failNextWith != null) {
            reply(request, ERROR, failNextWith, new byte[0]);
            failNextWith = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (opcode) {
            case HELLO:
                tlv(out, 0x33, deviceType, 1);
                tlv(out, 0x34, serialNumber, 2);
                tlv(out, 0x35, hardwareVersion, 1);
                tlv(out, 0x36, firmwareVersion, 2);
                tlv(out, 0x32, profiles.size(), 1);
                tlv(out, 0x4E, calibrated ? 1 : 0, 1);
                reply(request, opcode | 0x80, out.size(), out.toByteArray());
                break;
            case PROFILE_UPLOAD:
                keepProfiles(payload);
                reply(request, opcode | 0x80, 0, new byte[0]);
                break;
            case PROFILE_SYNC:
                for (byte[] profile : profiles.values()) out.write(profile, 0, profile.length);
                reply(request, opcode | 0x80, out.size(), out.toByteArray());
                break;
            case CALIBRATE:
                calibrations.add(parameter);
                calibrated = parameter == 3 || calibrated;
                reply(request, opcode | 0x80, 0, new byte[0]);
                break;
            case OTA:
                firmwareSize = parameter;
                firmware = new ByteArrayOutputStream();
                reply(request, opcode | 0x80, blockSize, new byte[0]);
                break;
            case DATA_FLOW:
                firmware.write(payload, 0, payload.length);
                reply(request, COMPLETED, 0, new byte[0]);
                break;
            default:
                reply(request, ERROR, 1, new byte[0]);
        }
    }

    /** Splits the upload's TLVs into profiles, each from its ProfileID TLV to its CRC TLV. */
    private void keepProfiles(byte[] payload) {
        int pos = 0, start = -1, id = 0;
        while (pos + 3 <= payload.length) {
            int tag = payload[pos] & 0xFF;
            int length = (payload[pos + 1] & 0xFF) | (payload[pos + 2] & 0xFF) << 8;
            if (tag == TAG_PROFILE_ID) {
                start = pos;
                id = (payload[pos + 3] & 0xFF) | (payload[pos + 4] & 0xFF) << 8;
            }
            pos += 3 + length;
            if (tag == TAG_CRC && start >= 0) {
                profiles.put(id, Arrays.copyOfRange(payload, start, pos));
                start = -1;
            }
        }
    }

    private static void tlv(ByteArrayOutputStream out, int tag, int value, int size) {
        out.write(tag);
        out.write(size);
        out.write(0);
        for (int i = 0; i < size; i++) out.write(value >> (8 * i));
    }

    private void reply(byte[] request, int opcode, int parameter, byte[] payload) {
        byte[] frame = new byte[8 + payload.length];
        frame[0] = 0x52;
        frame[1] = request[1];
        frame[2] = request[2];
        frame[3] = (byte) opcode;
        frame[4] = (byte) parameter;
        frame[5] = (byte) (parameter >> 8);
        frame[6] = (byte) (parameter >> 16);
        frame[7] = 0x43;
        System.arraycopy(payload, 0, frame, 8, payload.length);
        for (int i = 0; i < frame.length; i += 20) {
            final byte[] part = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            // Notifications reach the app whether or not it has written the notify
            // characteristic's descriptor, where a BLE peripheral sends them only after the client
            // enables them through that descriptor.
            handler.post(() -> {
                notifyCharacteristic.setValue(part);
                appCallback.onCharacteristicChanged(gatt, notifyCharacteristic);
            });
        }
    }
}
