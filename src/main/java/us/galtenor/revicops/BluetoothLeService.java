/*
 * A bound service that owns one BluetoothGatt client, connects to a device by address, and runs
 * GATT operations one at a time through a FIFO queue. Each read, write or descriptor callback
 * broadcasts its result as an Intent and then starts the next queued command. Writes longer than
 * the negotiated payload size are split into payload-sized commands. On Android P and later,
 * completed writes also drive a chunked OTA transfer held in static DeviceConnection fields
 * (pendingPayload, otaChunkSize, sentCharacteristic). initialize must succeed before connect, and
 * commands are accepted only while a client exists.
 */
package us.galtenor.revicops;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class BluetoothLeService extends Service {

    private final static String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * Counts the writes completed toward the current OTA chunk and is reset to 0 when the next
     * chunk is sent. The field is static, so it is shared across service instances.
     */
    static private int writeCount = 0;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Holds the address of the last connect call, so a repeat call for the same address reuses the
     * existing client.
     */
    private String bluetoothDeviceAddress;
    private BluetoothGatt bluetoothGatt;
    /**
     * The head of the queue is the command in flight. It stays there until its callback, or a
     * failed start, calls processNextCommand.
     */
    private LinkedList<GattCommand> commandQueue = new LinkedList<>();
    /**
     * Holds the bytes per write. 20 is the default ATT MTU of 23 minus its 3-byte header;
     * onMtuChanged raises it and a disconnect resets it.
     */
    private int mtuPayloadSize = 20;
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged");
            // Notifications do not answer a queued command, so the queue is not advanced here.
            broadcastCharacteristicValue("us.galtenor.revicops.ACTION_CHARACTERISTIC_CHANGED", BluetoothGatt.GATT_SUCCESS,
                    characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.d(TAG, "onCharacteristicRead");
            broadcastCharacteristic("us.galtenor.revicops.ACTION_CHARACTERISTIC_READ",
                    status, characteristic);
            processNextCommand();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // An OTA transfer is active while otaChunkSize is not -1. Each completed write is
            // counted as one payload (mtuPayloadSize bytes). Once the count covers otaChunkSize,
            // the next chunk of pendingPayload is sent; for example, a chunk size of 240 gives one
            // chunk per 12 writes of 20 bytes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (DeviceConnection.otaChunkSize != -1) {
                    writeCount++;
                }
                // The second test is needed because any count times the payload size is at least
                // -1, which would fire with no transfer active.
                if ((writeCount * mtuPayloadSize) >= DeviceConnection.otaChunkSize && DeviceConnection.otaChunkSize != -1) {
                    writeCount = 0;


                    if (DeviceConnection.pendingPayload != null) {
                        int length;
                        // The chunk length is the smaller of the remaining payload and
                        // otaChunkSize.
                        if (DeviceConnection.pendingPayload.length >= DeviceConnection.otaChunkSize) {
                            length = DeviceConnection.otaChunkSize;
                        } else {
                            length = DeviceConnection.pendingPayload.length;
                        }
                        byte[] payload = new byte[length];

                        System.arraycopy(DeviceConnection.pendingPayload, 0, payload, 0, length);

                        // The unsent tail stays in pendingPayload for the next round. A payload of
                        // one chunk or less is sent whole and cleared.
                        if (DeviceConnection.pendingPayload.length - DeviceConnection.otaChunkSize > 0) {
                            // Example with a 240-byte chunk size: 600 pending bytes send 240 and
                            // keep 360, then send 240 and keep 120, then the last 120 are sent
                            // whole and pendingPayload becomes null.
                            byte[] rest = new byte[DeviceConnection.pendingPayload.length - length];
                            System.arraycopy(DeviceConnection.pendingPayload, length, rest, 0, DeviceConnection.pendingPayload.length - length);
                            DeviceConnection.pendingPayload = rest;
                        } else {
                            DeviceConnection.pendingPayload = null;
                        }
                        // Pushes any Binder transactions pending on this thread to the driver
                        // before the pause.
                        Binder.flushPendingCommands();
                        long delay = 10;
                        // Chunks of 516 bytes or more wait 50 ms and smaller ones wait 10 ms. The
                        // sleep blocks the GATT callback thread.
                        if (DeviceConnection.otaChunkSize >= 516) {
                            delay = 50;
                        }
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "wait exception : " + e.getMessage());
                        }
                        // The finished write is still at the head of the queue here, so the
                        // chunk's payload-sized writes are only queued. processNextCommand below
                        // starts them in order, and their completions count toward the next chunk.
                        writeCharacteristic(DeviceConnection.sentCharacteristic, payload);

                    }

                }
            }

            // Runs for every write, whether or not an OTA transfer is active and on any SDK level.
            broadcastCharacteristic("us.galtenor.revicops.ACTION_CHARACTERISTIC_WRITE",
                    status, characteristic);
            processNextCommand();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // After a connect, the service asks for high connection priority and starts
                // service discovery. ACTION_GATT_SERVICES_DISCOVERED follows only on success.
                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                broadcastAction("us.galtenor.revicops.ACTION_GATT_CONNECTED");
                Log.i(TAG, "Connected to GATT server.");
                Log.i(TAG, "Attempting to connect service discovery:" +
                        bluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Writes after a reconnect use 20-byte payloads until a new MTU exchange reports a
                // larger size.
                mtuPayloadSize = 20;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastAction("us.galtenor.revicops.ACTION_GATT_DISCONNECTED");
            } else {
                Log.e(TAG, "We have a new state!!: " + newState);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            Log.d(TAG, "onDescriptorRead");
            broadcastDescriptor("us.galtenor.revicops.ACTION_DESCRIPTOR_READ",
                    status, descriptor);
            processNextCommand();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            Log.d(TAG, "onDescriptorWrite");
            broadcastDescriptor("us.galtenor.revicops.ACTION_DESCRIPTOR_WRITE",
                    status, descriptor);
            processNextCommand();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // For example, an MTU of 247 gives 244 payload bytes per write.
            mtuPayloadSize = mtu - 3;
            Log.d(TAG, "onMtuChanged " + mtuPayloadSize);
            // No queued command asks for the MTU; an exchange the peer or the system starts
            // leaves the command in flight at the queue's head.
            broadcastStatusValue("us.galtenor.revicops.ACTION_MTU_CHANGED", status, mtuPayloadSize);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction("us.galtenor.revicops.ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                // A failed discovery is only logged, so receivers never see a services-discovered
                // broadcast for it.
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }
    };
    private final IBinder binder = new LocalBinder();

    /**
     * Every broadcast helper uses the same extra keys: STATUS is the GATT status, UUID is a
     * characteristic UUID, and VALUE is an int or a byte array depending on the action.
     */
    private void broadcastStatusValue(String action,
                                      int status, int value) {
        Intent intent = new Intent(action);
        intent.putExtra("us.galtenor.revicops.EXTRA_STATUS", status);
        intent.putExtra("us.galtenor.revicops.EXTRA_VALUE", value);
        sendBroadcast(intent);
    }

    private void broadcastCharacteristic(String action,
                                         int status, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        intent.putExtra("us.galtenor.revicops.EXTRA_STATUS", status);
        intent.putExtra("us.galtenor.revicops.EXTRA_UUID", characteristic.getUuid().toString());
        sendBroadcast(intent);
    }

    private void broadcastCharacteristicValue(String action,
                                              int status, BluetoothGattCharacteristic characteristic, byte[] value) {
        Intent intent = new Intent(action);
        intent.putExtra("us.galtenor.revicops.EXTRA_STATUS", status);
        intent.putExtra("us.galtenor.revicops.EXTRA_UUID", characteristic.getUuid().toString());
        intent.putExtra("us.galtenor.revicops.EXTRA_VALUE", value);
        sendBroadcast(intent);
    }

    private void broadcastDescriptor(String action,
                                     int status, BluetoothGattDescriptor descriptor) {
        Intent intent = new Intent(action);
        intent.putExtra("us.galtenor.revicops.EXTRA_STATUS", status);
        // Descriptor broadcasts carry the UUID of the owning characteristic, not of the
        // descriptor, so receivers match them by characteristic.
        intent.putExtra("us.galtenor.revicops.EXTRA_UUID", descriptor.getCharacteristic().getUuid().toString());
        sendBroadcast(intent);
    }

    /**
     * If execute returns false, no callback will arrive for that command, so the queue is advanced
     * here to keep it from stalling. A command that starts stays at the head until its callback.
     */
    private void executeCommand(GattCommand command) {
        if (!command.execute()) {
            Log.d(TAG, command.getClass().getSimpleName() + " failed");
            processNextCommand();
        }
    }

    private void broadcastAction(String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * A command starts at once only when the queue was empty. Otherwise it runs after the ones
     * before it complete. Callers' threads and the GATT callback thread share the queue, so it is
     * changed only under the service's lock.
     */
    private synchronized void enqueueCommand(GattCommand command) {
        // offer on a LinkedList always succeeds. A size of 1 means no other command is in flight.
        if (commandQueue.offer(command)) {
            // execute if the command is the first one in the queue
            if (commandQueue.size() == 1) {
                executeCommand(command);
            }
        }
    }

    private synchronized void processNextCommand() {
        commandQueue.poll(); // remove command that just completed or failed

        GattCommand nextCommand = commandQueue.peek(); // get next command (without removing it)
        if (nextCommand != null) {
            executeCommand(nextCommand);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        // Commands need both an adapter and a client; without them the request is dropped with a
        // warning.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        enqueueCommand(new NotificationCommand(characteristic, enabled));
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Longer data is split in order. For example, 45 bytes with a 20-byte payload become
        // writes of 20, 20 and 5, each queued as a separate command.
        if (data.length <= mtuPayloadSize) {
            enqueueCommand(new WriteCommand(characteristic, data));
        } else {
            for (int idx = 0; idx < data.length; idx += mtuPayloadSize) {
                int length = Math.min(data.length - idx, mtuPayloadSize);
                byte[] chunk = new byte[length];
                System.arraycopy(data, idx, chunk, 0, length);
                enqueueCommand(new WriteCommand(characteristic, chunk));
            }
        }
    }

    /**
     * The BluetoothManager is looked up only once, while the adapter is read again on each call.
     * The method returns false if either is unavailable, and connect refuses to run without the
     * adapter.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager)
                    getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    public boolean connect(final String address) {

        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }


        // For the same address with a client still open, the existing client reconnects instead of
        // creating a new one.
        if (bluetoothDeviceAddress != null && address.equals(bluetoothDeviceAddress)
                && bluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            return bluetoothGatt.connect();
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // A client left from another address is closed before it is replaced.
        close();
        // With autoConnect false, this is a direct connection attempt, and all later events arrive
        // at gattCallback.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        bluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Clearing the queue drops pending commands. Setting bluetoothGatt to null makes later
     * notification and write requests return early until the next connect.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        commandQueue.clear();
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null when no client exists, and an empty or partial list if discovery has not
        // finished.
        if (bluetoothGatt == null) return null;

        return bluetoothGatt.getServices();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Same-process clients reach the service instance through LocalBinder.getService.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly. Here close() is invoked when the UI is
        // disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }

    private interface GattCommand {
        /**
         * Starts one asynchronous GATT operation and returns whether it began. Its completion
         * callback advances the queue.
         */
        boolean execute();
    }

    private class NotificationCommand implements GattCommand {
        private BluetoothGattCharacteristic characteristic;
        private boolean enable;

        NotificationCommand(BluetoothGattCharacteristic ch, boolean enable) {
            this.characteristic = ch;
            this.enable = enable;
        }

        @Override
        public boolean execute() {
            // Enables delivery on the local side first, then writes the descriptor under
            // BleUuids.DESCRIPTOR_UUID on the peer. That write's onDescriptorWrite completes the
            // command. If the local call fails, nothing is written and the command counts as
            // failed.
            boolean result = bluetoothGatt.setCharacteristicNotification(characteristic, enable);
            if (result) {
                BluetoothGattDescriptor descriptor = characteristic
                        .getDescriptor(BleUuids.DESCRIPTOR_UUID);
                descriptor.setValue(enable
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                result = bluetoothGatt.writeDescriptor(descriptor);
            }
            return result;
        }
    }

    private class WriteCommand implements GattCommand {
        private BluetoothGattCharacteristic characteristic;
        private byte[] value;

        WriteCommand(BluetoothGattCharacteristic ch, byte[] v) {
            this.characteristic = ch;
            this.value = v;
        }

        @Override
        public boolean execute() {
            // The value is set only when the command runs, not when it is queued. Because commands
            // run one at a time, queued chunks for the same characteristic do not overwrite each
            // other's data.
            characteristic.setValue(value);
            return bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    class LocalBinder extends Binder {
        /**
         * Returns the outer service so a bound component can call connect, writeCharacteristic and
         * the other public methods directly.
         */
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
