// Stand-in for the upgrade library's error report: what BLEService hands the screens with message 6.
package com.qualcomm.libraries.vmupgrade;

/**
 * Why a firmware upgrade stopped.
 */
public class UpgradeError {

    /** The light stick is not connected or its UART characteristic is missing. */
    public static final int NOT_CONNECTED = 1;
    /** The firmware file could not be read or is too short to hold a version. */
    public static final int FILE_ERROR = 2;
    /** The light stick refused the transferred file. */
    public static final int REJECTED = 3;
    /** The user declined a confirmation. */
    public static final int ABORTED = 4;

    private final int mError;

    public UpgradeError(int error) {
        mError = error;
    }

    public int getError() {
        return mError;
    }
}
