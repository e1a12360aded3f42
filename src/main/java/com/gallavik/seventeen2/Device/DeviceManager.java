/*
 * Keeps one process-wide list of scanned devices and merges repeated sightings by address, so each
 * address maps to one Device that accumulates RSSI samples. initialize must run before getInstance
 * returns anything but null. getBestDevice sorts devices strongest first, then permanently drops
 * those with fewer than ten samples and an average below the overall average. It returns the
 * strongest remaining device. List access is serialized by locking on the list.
 */
package com.gallavik.seventeen2.Device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class DeviceManager {

    private static DeviceManager mInstance;

    private ArrayList<Device> mScanDevices = new ArrayList<Device>();
    private HashSet<String> mScanAddress = new HashSet<String>();

    /**
     * Only the first call creates the instance; later calls keep the existing one.
     */
    public static void initialize(Context inContext) {
        if (mInstance == null) {
            mInstance = new DeviceManager();
        }
    }

    public static DeviceManager getInstance() {

        return mInstance;
    }

    public void insertDevice(BluetoothDevice inBLEDevice, Integer inRssi) {

        Log.d("DeviceManager", "InsertDevice");

        // Lookup ignores letter case, so addresses that differ only in case share one Device.
        Device lBLEDevice = findDeviceWithDeviceId(inBLEDevice.getAddress());
        if (lBLEDevice == null) {
            lBLEDevice = new Device(inBLEDevice);
            // The first sample is stored before the device is shared, so its average is never null.
            lBLEDevice.InsertRssi(inRssi);
            synchronized (mScanDevices) {
                mScanDevices.add(lBLEDevice);
            }

        } else {
            // A known device is updated under its own sample lock only, not the list lock.
            lBLEDevice.InsertRssi(inRssi);
        }
    }

    public Device findDeviceWithDeviceId(String inDeviceId) {
        Log.d("DeviceManager", "findDeviceWithDeviceId");
        Device lResultDevice = null;

        synchronized (mScanDevices) {
            for (int i = 0; i < mScanDevices.size(); i++) {
                Device lBLEDevice = mScanDevices.get(i);

                if (lBLEDevice.getDeviceId().compareToIgnoreCase(inDeviceId) == 0) {
                    lResultDevice = lBLEDevice;
                    break;
                }
            }
        }

        return lResultDevice;
    }

    public void deleteDevice(Device inDevice) {

        synchronized (mScanDevices) {
            mScanDevices.remove(inDevice);
        }

    }

    public void deleteAll() {

        synchronized (mScanDevices) {
            mScanDevices.clear();
        }

    }

    /**
     * Averages the per-device averages: -50, -70 and -90 sum to -210, giving -70.
     */
    public int calculateAvgRssiOfAllDevices() {

        Log.d("DeviceManager", "calculateAvgRssiOfAllDevices");
        Integer lSum = 0;
        Integer lAvg = 0;

        synchronized (mScanDevices) {
            for (int i = 0; i < mScanDevices.size(); i++) {
                Integer lAvgDeviceRssi = mScanDevices.get(i).getAvgRssi();
                lSum += lAvgDeviceRssi;
            }
            // An empty list returns the zero sum rather than dividing by zero.
            if (mScanDevices.size() > 0)
                lAvg = lSum / mScanDevices.size();
            else
                lAvg = lSum;
        }

        return lAvg;
    }

    public Device getBestDevice() {

        Log.d("DeviceManager", "getBestDevice");

        Device lResBLEDevice = null;

        synchronized (mScanDevices) {

            Collections.sort(mScanDevices, new AscendingDevice());
        }
        // The loop below walks this copy because removing from the same list during iteration
        // would throw ConcurrentModificationException.
        ArrayList<Device> cpy = new ArrayList<Device>();

        synchronized (mScanDevices) {
            cpy.addAll(mScanDevices);
        }

        // Taken over all devices before any are dropped, so weak devices still pull the threshold
        // down.
        Integer lAvg = calculateAvgRssiOfAllDevices();

        // Drop devices with few samples and a below-average signal
        for (Device lBleDevice : cpy) {
            // With an overall average of -70, a device with 4 samples at -80 is removed, while one
            // with 12 samples at -80 or 4 samples at -60 stays.
            if (lBleDevice.getRssiArray().size() < 10 && lBleDevice.getAvgRssi() < lAvg) {
                Log.d("SkipDevice", lBleDevice.getAvgRssi().toString());
                synchronized (mScanDevices) {
                    mScanDevices.remove(lBleDevice);
                }
            }
        }

        cpy.clear();

        synchronized (mScanDevices) {
            if (mScanDevices.size() > 0) {
                // Sorting again covers devices added or averages changed since the first sort, so
                // index 0 holds the highest average.
                Collections.sort(mScanDevices, new AscendingDevice());
                lResBLEDevice = mScanDevices.get(0);
                Log.d("BestDevice", lResBLEDevice.getAvgRssi().toString());
            }
        }

        // Null when no device remains after filtering.
        return lResBLEDevice;
    }
}
