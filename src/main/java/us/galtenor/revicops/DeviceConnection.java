/*
 * Manages one Bluetooth LE device through BluetoothLeService: start() binds the service, which
 * connects to the stored address, and the service's broadcasts move the connection state from
 * Disconnect through GattConnect and Discover to ScopeHello. When discovery finds the expected
 * service and both characteristics, a GaltenorProtocol is created with this object as both its
 * listener and its transport, and a hello exchange runs first. Public operations become
 * PendingRequest objects in one FIFO queue whose head is the request in flight. Protocol reply
 * callbacks complete the head, failures finish it, and either way the queue advances to the next
 * request.
 */
package us.galtenor.revicops;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

class DeviceConnection
        extends DeviceCommand
        implements GaltenorProtocol.ProtocolListener, GaltenorProtocol.TransportSink {
    private static final String TAG = DeviceConnection.class.getSimpleName();

    // OTA
    public static BluetoothGattCharacteristic sentCharacteristic = null;
    /**
     * Static, so one value is shared by every DeviceConnection: it holds the part of a split frame
     * that sendChunked has not yet written, and it is cleared when an OTA data transfer finishes.
     */
    public static byte[] pendingPayload = null;
    /**
     * The chunk size set by the last sendChunked call; it is -1 at first and goes back to -1 after
     * the final OTA block is acknowledged.
     */
    public static int otaChunkSize = -1;

    private final Context context;
    private final String address;

    private BluetoothLeService gattService;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * Created only when service discovery finds both characteristics; every request's execute()
     * and the notification path use it, so none of them may run before discovery.
     */
    private GaltenorProtocol protocol;

    /**
     * Filled from the device's hello reply and handed to connect() listeners; a completed
     * calibration sets its calibrated flag.
     */
    private DeviceInfo helloData;

    /**
     * The head is the request in flight, and the protocol callbacks cast the head to the request
     * type that their reply answers. Only reset() clears it, so a disconnect leaves pending
     * requests in place.
     */
    private LinkedList<PendingRequest> requestQueue = new LinkedList<>();

    private enum ConnectionState {
        Disconnect,
        GattConnect,
        Discover,
        ScopeHello
    }
    private ConnectionState state = ConnectionState.Disconnect;
    /**
     * Counts rebind attempts after a GATT disconnect that comes before hello; only start() resets
     * it, and once it reaches 3 no further retry is made.
     */
    private int retryCount;

    DeviceConnection(Context context, BluetoothDevice device) {
        // The colon-free address has twelve hex digits, so substring(6) keeps the last six, and
        // the display name is the device name followed by those digits.
        super(device.getName() + " " +
                device.getAddress().replace(":", "").substring(6));
        this.context = context;
        this.address = device.getAddress();
    }

    /**
     * Returns false only when no service is bound; otherwise the request is queued and true is
     * returned. The request runs at once only when hello is done and it is the sole queued item;
     * otherwise advanceQueue starts it later, so requests added while connecting run after hello
     * completes.
     */
    private boolean enqueue(PendingRequest request) {
        if (!bound) {
            return false;
        }
        if (requestQueue.offer(request)) {
            if (state == ConnectionState.ScopeHello && requestQueue.size() == 1) {
                request.execute();
            }
        }
        return true;
    }

    /**
     * Does nothing while bound. Otherwise it resets the retry count and state, binds the service
     * and reports (true, false) to the listener. The queue is left as it is, so requests still
     * pending from an earlier connection run after the next hello.
     */
    @Override
    public void start() {
        if (!bound) {
            Log.d(TAG, "*** CONNECT ***");
            retryCount = 0;
            state = ConnectionState.Disconnect;
            bindService();
            if (listener != null) {
                listener.onConnectionChanged(true, false);
            }
        }
    }

    /**
     * Tears down the binding and receiver and reports (false, false); queued requests stay in
     * place and their failure listeners are not called.
     */
    @Override
    public void cancel() {
        if (bound) {
            Log.d(TAG, "*** DISCONNECT ***");
            unbindService();
            state = ConnectionState.Disconnect;
            if (listener != null) {
                listener.onConnectionChanged(false, false);
            }
        }
    }

    /**
     * Drops every queued request, including the one in flight, without calling any callback.
     */
    @Override
    public void reset() {
        requestQueue.clear();
    }

    /**
     * Setting bound before binding makes a second call a no-op. The connection continues in
     * onServiceConnected, and the receiver is registered for the five actions that gattReceiver
     * handles.
     */
    private void bindService() {
        if (!bound) {
            Log.d(TAG, "service bind");
            bound = true;
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("us.galtenor.revicops.ACTION_GATT_CONNECTED");
            intentFilter.addAction("us.galtenor.revicops.ACTION_GATT_DISCONNECTED");
            intentFilter.addAction("us.galtenor.revicops.ACTION_GATT_SERVICES_DISCOVERED");
            intentFilter.addAction("us.galtenor.revicops.ACTION_CHARACTERISTIC_CHANGED");
            intentFilter.addAction("us.galtenor.revicops.ACTION_CHARACTERISTIC_WRITE");
            Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
            context.bindService(gattServiceIntent,
                    serviceConnection, Context.BIND_AUTO_CREATE);
            context.registerReceiver(gattReceiver, intentFilter);
        }
    }

    /**
     * Clearing bound first stops advanceQueue from starting further requests; the GATT service is
     * closed before the receiver is unregistered and the binding is released.
     */
    private void unbindService() {
        if (bound) {
            Log.d(TAG, "service unbind");
            bound = false;
            if (gattService != null) {
                gattService.close();
                gattService = null;
            }
            context.unregisterReceiver(gattReceiver);
            context.unbindService(serviceConnection);
       }
    }

    /**
     * Two connections are equal when their Bluetooth addresses match, and hashCode uses the same
     * address.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DeviceConnection) {
            DeviceConnection device = (DeviceConnection)obj;
            return address.equals(device.address);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    /**
     * finish() calls the head's failure listener, then advanceQueue removes the head and starts
     * the next request; an empty queue is left alone.
     */
    private void failCurrentRequest() {
        PendingRequest request = requestQueue.peek();
        if (request != null) {
            request.finish();
        }
    }

    /**
     * The head is always removed, even when unbound, but the new head is started only while bound;
     * otherwise it waits until the next connection's hello completes.
     */
    private void advanceQueue() {
        requestQueue.poll();
        if (bound) {
            PendingRequest request = requestQueue.peek();
            if (request != null) {
                Log.d(TAG, "process request " + request.getClass().getSimpleName());
                request.execute();
            }
        }
    }

    /**
     * The device's reply to an OTA start gives the block size for splitting the firmware, and the
     * head must be the OtaStartRequest that asked for it.
     */
    @Override
    public void onBlockSize(int blockSize) {
        Log.d(TAG, "serial protocol OTA update");
        OtaStartRequest request = (OtaStartRequest) requestQueue.peek();
        if (request != null) {
            request.onBlockSize(blockSize);
        }
    }

    /**
     * Replaces helloData with a new DeviceInfo built from the reply, then completes the
     * HelloRequest at the head, which sets the state to ScopeHello and starts queued work.
     */
    @Override
    public void onDeviceInfo(Integer deviceType, Integer sn, Integer hardwareVersion,
                             Integer firmwareVersion, Integer reservedProfiles, Boolean calibrated) {
        Log.d(TAG, "serial protocol hello");
        helloData                 = new DeviceInfo();
        helloData.deviceType      = deviceType;
        helloData.hardwareVersion = hardwareVersion;
        helloData.firmwareVersion = firmwareVersion;
        helloData.calibrated      = calibrated;
        HelloRequest request = (HelloRequest)requestQueue.peek();
        if (request != null) {
            request.complete();
        }
    }

    @Override
    public void onProfiles(ArrayList<Profile> profiles) {
        Log.d(TAG, "serial protocol sync complete");
        SyncRequest request = (SyncRequest)requestQueue.peek();
        if (request != null) {
            request.complete(profiles);
        }
    }

    /**
     * An emergency stop ends the whole connection; any other remote error fails only the current
     * request, and the queue moves on.
     */
    @Override
    public void onError(GaltenorProtocol.ErrorCode errorCode) {
        Log.d(TAG, "serial protocol remote error " + errorCode.toString());
        if (errorCode == GaltenorProtocol.ErrorCode.EmergencyStop) {
            cancel();
        } else {
            failCurrentRequest();
        }
    }

    /**
     * A protocol timeout drops the connection instead of failing a single request.
     */
    @Override
    public void onTimeout() {
        Log.d(TAG, "serial protocol timeout");
        cancel();
    }

    @Override
    public void onFailure() {
        Log.d(TAG, "serial protocol error");
        failCurrentRequest();
    }

    @Override
    public void onProfileUploaded() {
        Log.d(TAG, "serial protocol upload complete");
        UploadRequest request = (UploadRequest)requestQueue.peek();
        if (request != null) {
            request.complete();
        }
    }

    /**
     * Acknowledges one OTA data block; the OtaDataRequest at the head then either sends the next
     * block or finishes.
     */
    @Override
    public void onCompleted() {
        Log.d(TAG, "serial protocol data flow");

        OtaDataRequest request = (OtaDataRequest)requestQueue.peek();
        if (request != null) {
            request.complete();
        }
    }

    @Override
    public void onCalibrated() {
        Log.d(TAG, "serial protocol calibrate");
        CalibrateRequest request = (CalibrateRequest)requestQueue.peek();
        if (request != null) {
            request.complete();
        }
    }

    @Override
    public void onSettings(GaltenorProtocol.DeviceSettings settings) {
        Log.d(TAG, "serial protocol get settings");
        GetSettingsRequest request = (GetSettingsRequest)requestQueue.peek();
        if (request != null) {
            request.complete(settings);
        }
    }

    @Override
    public void onSettingsSaved() {
        Log.d(TAG, "serial protocol set settings");
        SetSettingsRequest request = (SetSettingsRequest)requestQueue.peek();
        if (request != null) {
            request.complete();
        }
    }

    /**
     * Uses the same teardown as cancel(), but passes the given flag as the listener's second
     * argument; when nothing is bound, nothing happens and the flag is not reported.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (bound) {
            Log.d(TAG, "*** DISCONNECT ***");
            unbindService();
            state = ConnectionState.Disconnect;
            if (listener != null) {
                listener.onConnectionChanged(false, enabled);
            }
        }
    }

    /**
     * The whole frame goes out in one characteristic write, and it is dropped when no GATT service
     * is bound.
     */
    @Override
    public void sendFrame(byte[] frame) {
        if (gattService != null) {
            gattService.writeCharacteristic(writeCharacteristic, frame);
        }
    }

    @Override
    public void sendChunked(byte[] frame, int multiple) {
        //
        // Write the first 1032 / multiple bytes now and keep the rest in pendingPayload
        //
        int chunkSize = 1032;
        // With multiple 0 the size stays 1032. Integer division gives 258 for multiple 4, so a
        // 600-byte frame is written as 258 bytes now, with 342 held in pendingPayload.
        if (multiple !=0) {
            chunkSize = 1032 / multiple;
        }
        otaChunkSize = chunkSize;
        // A frame no longer than the chunk size is written whole, and pendingPayload is left as it
        // was.
        if (frame.length > chunkSize) {
            byte[] toFrame = new byte[chunkSize];
            byte[] excess = new byte[frame.length - chunkSize];

            System.arraycopy(frame, 0, toFrame, 0, chunkSize);
            System.arraycopy(frame, chunkSize, excess, 0, frame.length - chunkSize);
            pendingPayload = excess;
            if (gattService != null) {
                // Records which characteristic carried the first part of a split frame; set
                // before writing, as the write's callback sends the rest there.
                sentCharacteristic = writeCharacteristic;
                gattService.writeCharacteristic(writeCharacteristic, toFrame);
                return;
            }
        }
        else if (gattService != null) {
            gattService.writeCharacteristic(writeCharacteristic, frame);
        }

    }

    /**
     * One queued operation: execute() starts it, a type-specific complete() ends it on success and
     * finish() ends it on failure. Each ending calls advanceQueue, which pops the head, so a
     * request may end only while it is the head. In each subclass, execute() treats a false return
     * from the protocol as an immediate failure.
     */
    private abstract class PendingRequest {
        Callback failureListener;
        PendingRequest(Callback failureListener) {
            this.failureListener = failureListener;
        }

        abstract void execute();

        /**
         * The failure listener is optional, and the queue advances whether or not one is set.
         */
        void finish() {
            if (failureListener != null) {
                failureListener.onFailure();
            }
            advanceQueue();
        }
    }

    private class CalibrateRequest extends PendingRequest {
        CalibrateCallback callback;
        int step;
        CalibrateRequest(int step, CalibrateCallback callback, Callback failureListener) {
            super(failureListener);
            this.callback = callback;
            this.step = step;
        }

        @Override
        public void execute() {
            if (!protocol.calibrate(step)) {
                finish();
            }
        }

        /**
         * Marks helloData as calibrated, so connect() listeners that run later see the new value.
         */
        void complete() {
            helloData.calibrated = true;
            if (callback != null) {
                callback.onCalibrated();
            }
            advanceQueue();
        }
    }

    private class GetSettingsRequest extends PendingRequest {
        SettingsCallback callback;

        DeviceConnection connection;

        /**
         * Built with no failure listener, so a failure only advances the queue.
         */
        protected GetSettingsRequest() {
            super(null);
        }

        @Override
        public void execute() {
            if (!connection.protocol.requestSettings()) {
                finish();
            }
        }

        void complete(GaltenorProtocol.DeviceSettings settings) {
            if (callback != null) {
                callback.onSettings(settings);
            }
            connection.advanceQueue();
        }
    }

    /**
     * Streams the firmware in blocks of chunkSize. Total is fixed from source.available() when the
     * request is built, and each onCompleted acknowledgement triggers the next block until sent
     * reaches total.
     */
    private class OtaDataRequest extends PendingRequest {
        ByteSource source;
        ProgressCallback progressCallback;
        int sent;
        int total;
        int chunkSize;

        OtaDataRequest(ByteSource source, int chunkSize, ProgressCallback progressCallback, Callback failureListener) {
            super(failureListener);
            this.source = source;
            this.progressCallback = progressCallback;
            this.sent = 0;
            this.total = source.available();
            this.chunkSize = chunkSize;
        }

        @Override
        public void execute() {
            // Each block is chunkSize bytes except the last: total 1000 with chunkSize 256 gives
            // blocks of 256, 256, 256 and 232.
            int length = total - sent >= chunkSize ?
                    chunkSize : total - sent;
            byte[] buffer = new byte[length];

            try {
                // A short read counts as a failure, just like an IOException.
                if (source.read(buffer,0,buffer.length) != buffer.length) {
                    finish();
                    return;
                }
            }
            catch (IOException exception) {
                finish();
                return;
            }

            if (!protocol.sendData(buffer,0,buffer.length)) {
                finish();
            }
            sent += buffer.length;
        }

        void complete() {
            // The percentage uses integer division on the count acknowledged so far: 512 of 1000
            // gives 51. It is reported after the next block has been started or the queue has
            // moved on.
            int percent = sent * 100 / total;

            Log.d(TAG, "OTA Data sent " + sent + " of " + total);
            // After the last block the static OTA fields return to their idle values.
            if (sent == total) {
                advanceQueue();
                otaChunkSize = -1;
                pendingPayload = null;
            } else {
                execute();
            }

            if (progressCallback != null) {
                progressCallback.onProgress(percent);
            }
        }
    }

    /**
     * Sends the device the firmware size; the device's block-size reply replaces this request with
     * an OtaDataRequest.
     */
    private class OtaStartRequest extends PendingRequest {
        ByteSource source;
        ProgressCallback progressCallback;

        OtaStartRequest(ByteSource source, ProgressCallback progressCallback, Callback failureListener) {
            super(failureListener);
            this.source = source;
            this.progressCallback = progressCallback;
        }

        @Override
        public void execute() {
            if (!protocol.sendOverTheAirUpdate(source.available())) {
                finish();
            }
        }

        /**
         * The data request is appended while this request is still the head, so enqueue does not
         * start it; advanceQueue then removes this request and runs the new head.
         */
        void onBlockSize(int blockSize) {
            enqueue(new OtaDataRequest(source, blockSize, progressCallback, failureListener));
            advanceQueue();
        }
    }

    private class SetSettingsRequest extends PendingRequest {
        GaltenorProtocol.DeviceSettings settings;
        SetSettingsCallback callback;

        DeviceConnection connection;
        protected SetSettingsRequest() {
            super(null);
        }

        @Override
        public void execute() {
            if (!connection.protocol.sendSettings(settings)) {
                finish();
            }
        }

        void complete() {
            if (callback != null) {
                callback.onSettingsSet();
            }
            connection.advanceQueue();
        }
    }

    private class UploadRequest extends PendingRequest {
        ArrayList<Profile> profiles;
        UploadCallback callback;
        UploadRequest(ArrayList<Profile> profiles, UploadCallback callback,
                      Callback failureListener) {
            super(failureListener);
            this.profiles = profiles;
            this.callback = callback;
        }

        @Override
        public void execute() {
            if (!protocol.uploadProfiles(profiles)) {
                finish();
            }
        }

        void complete() {
            if (callback != null) {
                callback.onUploaded();
            }
            advanceQueue();
        }
    }

    private class SyncRequest extends PendingRequest {
        SyncCallback callback;
        SyncRequest(SyncCallback callback, Callback failureListener) {
            super(failureListener);
            this.callback = callback;
        }

        @Override
        public void execute() {
            if (!protocol.requestProfileSync()) {
                finish();
            }
        }

        void complete(ArrayList<Profile> profiles) {
            if (callback != null) {
                callback.onSynced(profiles);
            }
            advanceQueue();
        }
    }

    /**
     * Put at the front of the queue by the discovery handler on every connection; it has no
     * failure listener.
     */
    private class HelloRequest extends PendingRequest {
        HelloRequest() {
            super(null);
        }
        @Override
        public void execute() {
            // The latitude is truncated toward zero to whole degrees: 45.9 becomes 45 and -33.9
            // becomes -33. Without a location fix, 0 is sent.
            Location location = AppUtils.getGaltenorApp(context).getLocation();
            if (location != null) {
                int latitude = (int)(location.getLatitude());
                protocol.sendHello(latitude);
            } else {
                protocol.sendHello(0);
            }
        }
        /**
         * The state reaches ScopeHello only here, which lets enqueue start requests directly from
         * then on.
         */
        void complete() {
            state = ConnectionState.ScopeHello;
            advanceQueue();
        }
    }

    /**
     * Needs no device round trip: it hands the stored hello data to the listener and moves
     * straight on, so connect() answers once the requests ahead of it have run.
     */
    private class StatusRequest extends PendingRequest {
        ConnectionListener connectionListener;
        StatusRequest(ConnectionListener connectionListener, Callback failureListener) {
            super(failureListener);
            this.connectionListener = connectionListener;
        }

        @Override
        public void execute() {
            connectionListener.onConnected(helloData);
            advanceQueue();
        }
    }

    /**
     * Each public operation only queues a request and returns enqueue's result: false means
     * nothing is bound, and the outcome arrives later through the callbacks.
     */
    @Override
    public boolean calibrate(int step, CalibrateCallback callback, Callback failureListener) {
        return enqueue(new CalibrateRequest(step, callback, failureListener));
    }

    @Override
    public boolean uploadProfiles(ArrayList<Profile> profiles, UploadCallback callback, Callback failureListener) {
        return enqueue(new UploadRequest(profiles, callback, failureListener));
    }

    @Override
    public boolean sendFirmware(ByteSource source, ProgressCallback progressCallback,
                              Callback failureListener) {
        return enqueue(new OtaStartRequest(source, progressCallback, failureListener));
    }

    @Override
    public boolean connect(ConnectionListener connectionListener, Callback failureListener) {
        return enqueue(new StatusRequest(connectionListener, failureListener));
    }

    @Override
    public boolean syncProfiles(SyncCallback callback, Callback failureListener) {
        return enqueue(new SyncRequest(callback, failureListener));
    }

    /**
     * Turns BluetoothLeService broadcasts into state changes. Non-success statuses for a
     * characteristic change or write fall through to failCurrentRequest at the end, while all
     * other cases return early.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("us.galtenor.revicops.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "gatt connected");
                state = ConnectionState.GattConnect;
                return;
            } else if ("us.galtenor.revicops.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "gatt disconnected");
                // Before hello completes, a disconnect triggers a full unbind and rebind, at most
                // three times per start(); after hello, or once the retries are used up, the
                // connection is cancelled.
                if (state != ConnectionState.ScopeHello && retryCount != 3) {
                    retryCount++;
                    Log.d(TAG, "gatt connect retry " + retryCount);
                    state = ConnectionState.Disconnect;
                    unbindService();
                    bindService();
                    return;
                }
                state = ConnectionState.Disconnect;
                cancel();
                return;
            } else if ("us.galtenor.revicops.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "gatt discovered");
                // Only the service with SERVICE_UUID is searched; if that service or either
                // characteristic is missing, the connection is cancelled.
                state = ConnectionState.Discover;
                List<BluetoothGattService> supportedGattServices =
                        gattService.getSupportedGattServices();
                for (BluetoothGattService service : supportedGattServices) {
                    if (service.getUuid().equals(BleUuids.SERVICE_UUID)) {
                        notifyCharacteristic =
                                service.getCharacteristic(BleUuids.NOTIFY_UUID);
                        writeCharacteristic =
                                service.getCharacteristic(BleUuids.WRITE_UUID);
                        break;
                    }
                }
                if (notifyCharacteristic != null && writeCharacteristic != null) {
                    gattService.setCharacteristicNotification(notifyCharacteristic, true);
                    protocol = new GaltenorProtocol(DeviceConnection.this, DeviceConnection.this);
                    HelloRequest request = new HelloRequest();
                    // The hello request goes to the front of the queue and runs at once, ahead of
                    // any requests queued while connecting.
                    requestQueue.offerFirst(request);
                    request.execute();
                    return;
                }
                cancel();
                return;
            } else if ("us.galtenor.revicops.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
                // A missing status counts as success. Only notifications from NOTIFY_UUID
                // are fed to the protocol.
                final int status = intent.getIntExtra("us.galtenor.revicops.EXTRA_STATUS",
                        BluetoothGatt.GATT_SUCCESS);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    UUID uuid = UUID.fromString(intent.getStringExtra("us.galtenor.revicops.EXTRA_UUID"));
                    if (uuid.equals(BleUuids.NOTIFY_UUID)) {
                        byte[] data = intent.getByteArrayExtra("us.galtenor.revicops.EXTRA_VALUE");
                        protocol.onBytesReceived(data);
                    }
                    return;
                }
            } else if ("us.galtenor.revicops.ACTION_CHARACTERISTIC_WRITE".equals(action)) {
                // A failed write fails the current request; a successful write needs no action
                // here.
                final int status = intent.getIntExtra("us.galtenor.revicops.EXTRA_STATUS",
                        BluetoothGatt.GATT_SUCCESS);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    return;
                }
            } else {
                return;
            }
            failCurrentRequest();
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Binding completes asynchronously, so the service can connect to the stored address only
        // once this callback runs; its progress then comes back as broadcasts.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d(TAG, "service connected");
            gattService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!gattService.initialize()) {
                // Without Bluetooth there is nothing to connect: the connection ends.
                cancel();
                return;
            }
            gattService.connect(address);
        }

        // Losing the service ends the connection.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "service disconnected");
            cancel();
        }
    };
}
