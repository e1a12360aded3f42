package com.gallavik.seventeen2.FirmwareUpdate;

import com.gallavik.seventeen2.Helper.APIClient;

/**
 * The firmware update of the 1020 light stick: the same steps as the 1010 one, from its own
 * firmware folders.
 */
public class FirmwareV2UpdateActivity extends FirmwareV1UpdateActivity {

    @Override
    protected String getFirmwareUrl(boolean isFactoryInit) {
        return isFactoryInit ? APIClient.getFactoryFirmwareUrlV2() : APIClient.getFirmwareUrlV2();
    }
}
