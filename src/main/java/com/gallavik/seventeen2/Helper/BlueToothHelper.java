/*
 * Keeps one shared list of light-stick names that other code fills and clears. removeBonding uses
 * that list to pick which paired devices to unbond. parseUUIDs does not touch the list; it reads
 * service UUIDs out of a raw advertisement payload.
 */
package com.gallavik.seventeen2.Helper;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The BLE names of the light sticks to look for, and small Bluetooth tasks.
 */
public class BlueToothHelper {

    private static final String TAG = "BlueToothHelper";

    private static BlueToothHelper mInstance;

    /**
     * Public and mutable; addSearchName keeps entries unique by exact, case-sensitive match, while
     * removeBonding compares them ignoring case.
     */
    public ArrayList<String> searchNames = new ArrayList<String>();

    public static synchronized BlueToothHelper getInstance() {
        if (mInstance == null) {
            mInstance = new BlueToothHelper();
        }
        return mInstance;
    }

    public void addSearchName(String name) {
        if (!searchNames.contains(name)) {
            searchNames.add(name);
        }
    }

    public void clearSearchName() {
        searchNames.clear();
    }

    /**
     * The service UUIDs listed in an advertisement (16, 32 and 128 bit, complete or partial).
     */
    public List<UUID> parseUUIDs(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<UUID>();
        if (scanRecord == null) return uuids;
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        // Each advertisement structure is a length byte, a type byte and length-1 data bytes, so
        // at least two bytes are needed to start one.
        while (buffer.remaining() >= 2) {
            int length = buffer.get() & 0xFF;
            // A zero length marks the padding after the last structure, and a length past the end
            // means the record is cut short; both end the parse.
            if (length == 0 || length > buffer.remaining()) break;
            int type = buffer.get() & 0xFF;
            length -= 1;
            switch (type) {
                case 0x02: // 16-bit UUIDs
                case 0x03:
                    while (length >= 2) {
                        // Read little-endian, so bytes 0F 18 give 0x180F and the UUID
                        // 0000180f-0000-1000-8000-00805f9b34fb on the Bluetooth base UUID.
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort() & 0xFFFF)));
                        length -= 2;
                    }
                    break;
                case 0x04: // 32-bit UUIDs
                case 0x05:
                    while (length >= 4) {
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getInt() & 0xFFFFFFFFL)));
                        length -= 4;
                    }
                    break;
                case 0x06: // 128-bit UUIDs
                case 0x07:
                    while (length >= 16) {
                        // 128-bit UUIDs arrive least significant byte first, so the low half is
                        // read before the high half.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;
            }
            // Skips whatever the cases did not read: all data of other types, or leftover bytes
            // too few for one more UUID.
            buffer.position(buffer.position() + length);
        }
        return uuids;
    }

    /**
     * Drops the bonds of the paired devices whose name is a search name.
     */
    @SuppressLint("MissingPermission")
    public void removeBonding() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return;
        try {
            // One catch surrounds the whole loop, so an exception on one device ends the pass for
            // the devices after it.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                String name = device.getName();
                if (name == null) continue;
                for (String searchName : searchNames) {
                    if (searchName.equalsIgnoreCase(name)) {
                        // removeBond is not public API, so it is called by reflection.
                        device.getClass().getMethod("removeBond").invoke(device);
                        // Stops comparing once a name matches, so each device is unbonded at most
                        // once.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "removeBonding: " + e);
        }
    }
}
