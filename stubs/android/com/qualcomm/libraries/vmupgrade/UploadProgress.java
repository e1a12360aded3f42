// Stand-in for the upgrade library's upload progress: what BLEService hands the screens with message 7.
package com.qualcomm.libraries.vmupgrade;

/**
 * How much of the firmware file has gone out to the light stick.
 */
public class UploadProgress {

    private final double mPercentage;
    private final long mRemainingTime;

    public UploadProgress(double percentage, long remainingTime) {
        mPercentage = percentage;
        mRemainingTime = remainingTime;
    }

    /** 0 to 100. */
    public double getPercentage() {
        return mPercentage;
    }

    /** Estimated milliseconds left. */
    public long getRemainingTime() {
        return mRemainingTime;
    }
}
