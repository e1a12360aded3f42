/*
 * Wraps a Bluetooth device, using its address as the identifier, and collects received RSSI
 * samples with a running integer average. InsertRssi appends a sample, recomputes the average over
 * every stored sample, then sorts the samples ascending. The sample list is locked on itself for
 * each step, but the average field is written without a lock.
 */
package com.gallavik.seventeen2.Device;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;

public class Device implements Cloneable {

    private String deviceId;
    private BluetoothDevice device;
    /**
     * Stays null until the first InsertRssi or setAvgRssi call.
     */
    private Integer mAvgRssi;

    private ArrayList<Integer> mRssiArray = new ArrayList<>();

    public Device(BluetoothDevice inDevice) {
        device = inDevice;
        deviceId = inDevice.getAddress();
    }

    public BluetoothDevice getBleDevice() {
        return device;
    }

    public void setBleDevice(BluetoothDevice inDevice) {
        device = inDevice;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String inDeviceId) {
        deviceId = inDeviceId;
    }


    public Integer getAvgRssi() {
        return mAvgRssi;
    }

    public void setAvgRssi(Integer inAvgRssi) {
        mAvgRssi = inAvgRssi;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes alter the samples used for
     * the average.
     */
    public ArrayList<Integer> getRssiArray() {

        return mRssiArray;
    }

    public void InsertRssi(Integer inRssi) {


        synchronized (mRssiArray) {
            mRssiArray.add(inRssi);
        }

        // Recomputed over all samples, not folded in incrementally, so each insert costs time
        // proportional to the sample count.
        mAvgRssi = CalculateAvgRssi();

        synchronized (mRssiArray) {
            Collections.sort(mRssiArray);
        }

    }

    public Integer CalculateAvgRssi() {
        Integer lSum = 0;
        Integer lAvg = 0;

        synchronized (mRssiArray) {
            if (mRssiArray != null && !mRssiArray.isEmpty()) {
                for (Integer lRssi : mRssiArray) {
                    lSum = lSum + lRssi;
                }

                // Integer division truncates toward zero: samples -60 and -63 sum to -123, which
                // gives -61.
                lAvg = lSum / mRssiArray.size();
            }

        }
        return lAvg;
    }

}
