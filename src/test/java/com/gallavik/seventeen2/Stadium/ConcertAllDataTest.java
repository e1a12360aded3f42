/*
 * Pins how ConcertAllData reorders its control data. Exactly 40 comma-separated fields are
 * rearranged into device order with the date index placed inside, and values wrap to signed bytes.
 * Any other count comes back unchanged, and getControlDataOrignal always returns the input as set.
 */
package com.gallavik.seventeen2.Stadium;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConcertAllDataTest {

    /**
     * fields(n) gives "0,1,...,n-1", so each output value names the input position it came from.
     */
    private static String fields(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(i == 0 ? "" : ",").append(i);
        return sb.toString();
    }

    @Test
    public void reordersIntoDeviceOrderWithTheDateIndex() {
        StadiumActivity.ConcertAllData data = new StadiumActivity.ConcertAllData();
        data.setControlData(fields(40));
        data.setDateIndex(9);
        // Position 11 carries the date index; field 39 is left out, and fields 0 and 9 appear
        // twice.
        assertEquals("0,1,2,16,15,3,10,24,11,12,13,9,14,17,18,19,20,21,22,23,6,7,8,9,37,38,"
                + "25,26,27,28,29,30,31,32,33,34,35,36,4,5", data.getControlData());
        assertEquals(fields(40), data.getControlDataOrignal());
    }

    @Test
    public void valuesWrapToSignedBytes() {
        StadiumActivity.ConcertAllData data = new StadiumActivity.ConcertAllData();
        // Only the first field changes to 200; the other 39 stay 1 to 39.
        data.setControlData("200" + fields(40).substring(1));
        data.setDateIndex(300);
        String[] out = data.getControlData().split(",");
        assertEquals("-56", out[0]);
        // 200 wraps to 200 - 256 = -56, and the date index 300 wraps to 300 - 256 = 44 at position
        // 11.
        assertEquals("44", out[11]);
    }

    @Test
    public void otherThanFortyFieldsIsReturnedUnchanged() {
        StadiumActivity.ConcertAllData data = new StadiumActivity.ConcertAllData();
        data.setControlData(fields(39));
        // With 39 fields nothing is reordered or wrapped.
        assertEquals(fields(39), data.getControlData());
        data.setControlData("");
        // An empty string is also returned as it is.
        assertEquals("", data.getControlData());
    }
}
