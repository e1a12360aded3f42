/*
 * Checks how DeviceManager ranks scanned Bluetooth devices by their average RSSI, and how
 * getBestDevice prunes weak devices that have few samples.
 */
package com.gallavik.seventeen2.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    private DeviceManager manager;

    @Before
    public void setUp() {
        // initialize comes before getInstance, and deleteAll empties the device list so that each
        // test starts with no devices.
        DeviceManager.initialize(RuntimeEnvironment.getApplication());
        manager = DeviceManager.getInstance();
        manager.deleteAll();
    }

    /**
     * Each RSSI value is one insertDevice call, so repeated values for one address add up as that
     * device's samples.
     */
    private void insert(String address, int... rssis) {
        for (int rssi : rssis) {
            manager.insertDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), rssi);
        }
    }

    @Test
    public void bestDeviceIsStrongestAverageAndWeakFewSampleDevicesArePruned() {
        // The device averages are about -70, -50 and -60, and their mean is -60. Device 01 falls
        // below the mean with two samples, so it is removed; device 03 sits at the mean and stays.
        insert("AA:00:00:00:00:01", -70, -71);
        insert("AA:00:00:00:00:02", -50);
        insert("AA:00:00:00:00:03", -60);

        Device best = manager.getBestDevice();

        assertEquals("AA:00:00:00:00:02", best.getDeviceId());
        assertEquals(Integer.valueOf(-50), best.getAvgRssi());
        // -70 is below the -60 average with few samples, so it is gone for later calls.
        assertNull(manager.findDeviceWithDeviceId("AA:00:00:00:00:01"));
        // The lowercase address still finds the device, so the lookup ignores case.
        assertEquals("AA:00:00:00:00:03", manager.findDeviceWithDeviceId("aa:00:00:00:00:03").getDeviceId());
    }

    @Test
    public void deviceWithTenSamplesStaysEvenBelowAverage() {
        // Ten samples keep device 01 even though its -80 average is below the -60 mean of the two
        // devices.
        insert("AA:00:00:00:00:01", -80, -80, -80, -80, -80, -80, -80, -80, -80, -80);
        insert("AA:00:00:00:00:02", -40);

        assertEquals("AA:00:00:00:00:02", manager.getBestDevice().getDeviceId());
        assertEquals(10, manager.findDeviceWithDeviceId("AA:00:00:00:00:01").getRssiArray().size());
    }

    @Test
    public void noDeviceGivesNull() {
        // With no devices, there is no best device and the overall average is 0.
        assertNull(manager.getBestDevice());
        assertEquals(0, manager.calculateAvgRssiOfAllDevices());
    }
}
