package com.gallavik.seventeen2.Device;

import java.util.Comparator;

// Orders devices by average RSSI, strongest signal first.
class AscendingDevice implements Comparator<Device> {

    @Override
    public int compare(Device o1, Device o2) {

        // Operands are reversed to sort descending, so -40 comes before -70.
        return o2.getAvgRssi().compareTo(o1.getAvgRssi());

    }
}
