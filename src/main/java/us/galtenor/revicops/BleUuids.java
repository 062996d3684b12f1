/*
 * Holds the fixed Bluetooth UUIDs the app matches: a service, its notify and write characteristics
 * sharing one base, and a descriptor.
 */
package us.galtenor.revicops;

import java.util.UUID;

/**
 * Bluetooth characteristic and service UUIDs
 */
public class BleUuids {
    public final static UUID
        SERVICE_UUID = UUID.fromString("6d452485-7c33-da89-534b-5eeba7d21100"),
        NOTIFY_UUID = UUID.fromString("6d452485-7c33-da89-534b-5eeba7d21101"),
        WRITE_UUID = UUID.fromString("6d452485-7c33-da89-534b-5eeba7d21102"),
        DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
