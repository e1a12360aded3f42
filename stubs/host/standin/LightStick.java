// Test stand-in for the light stick, the BLE device the app pairs with; it runs on Robolectric's Bluetooth shadows.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.gallavik.seventeen2.Common.Service.BLEService;
import com.gallavik.seventeen2.Connect.ConnectActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The light stick, for tests.
 *
 * <pre>
 *   LightStick stick = LightStick.install(RuntimeEnvironment.getApplication());  // in @Before
 *   ... start ConnectActivity, tap Start, advance the main looper (the scan takes 5 s) ...
 *   stick.getShownColor();   // the colour the LED shows during the colour check: tap that tile
 * </pre>
 *
 * install() switches the Bluetooth adapter on, makes the app's BLEService bindable (Robolectric
 * does not bind services by itself), puts the stick in every BLE scan (name {@link #NAME},
 * address {@link #ADDRESS}, RSSI -50, the 1020 UART service UUID in its scan record) and lets it
 * accept GATT connections. {@link #current()} returns the last installed stick.
 * The tests still grant the location permissions and switch the network location provider on,
 * as a user would, for ConnectActivity to scan.
 *
 * It answers every request frame (BLEService's class comment lists them) from what it keeps:
 * battery (percent, default 90), firmware version (default 1.0), the two PINs of the key made by
 * an AD key creation (0/0 = no pair data), the 40 control data values (C5/C7/C9 write 16, 16, 8,
 * C6/C8/CA read them back), the LED state, and the colour shown by the A5 colour check.
 * AD key check answers 1 when both PINs match, 2 when the stick holds no key, 3 when PIN1 differs,
 * 4 when PIN2 differs. A firmware upgrade (D0..D3) takes the file; its first two bytes become the
 * version that the next B4 / B7 report.
 *
 * Settings for the error paths: setBattery(5) (low battery), setPins(a, b) (pair data that
 * differs from the app's), setKeyCreationFails(true), setPinCheckResult(n) (forces the AD check
 * answer), setSilent(true) (found by the scan, but never connects or answers), setModel1010(true)
 * (a 1010 stick: its GATT offers the 1010 UART service and characteristics instead of the 1020
 * ones; the scan record still names the 1020 service, which ConnectActivity only logs).
 * All calls run on the main (test) thread.
 */
public class LightStick {

    public static final String NAME = "SEVENTEEN2_STICK";
    public static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private static LightStick sCurrent;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Random mRandom = new Random();
    private final BluetoothDevice mDevice;

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mRx;

    private int mBattery = 90;
    private int mMajor = 1;
    private int mMinor = 0;
    private int mPin1;
    private int mPin2;
    private boolean mKeyCreationFails;
    private int mPinCheckResult;
    private boolean mSilent;
    private boolean mModel1010;

    private boolean mLedOn;
    private int mMode;
    private int mColor;
    private int mBrightness;
    private int mShownCode = -1;
    private final int[] mControlData = new int[40];
    private final List<Integer> mRequests = new ArrayList<Integer>();

    private int mUpgradeExpected;
    private ByteArrayOutputStream mUpgradeData;
    private boolean mUpgradeValid;

    /** LED colour codes of the colour check and the colours the LED shows for them. */
    private static final int[][] LED_COLORS = {
            {0x01, 0xffff0000}, {0x03, 0xffffff00}, {0x0a, 0xff00ff00}, {0x14, 0xff0000ff}};

    private LightStick(BluetoothDevice device) {
        mDevice = device;
    }

    public static LightStick install(Application app) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        BLEService service = Robolectric.setupService(BLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                service.onBind(new Intent(app, BLEService.class)));

        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        final LightStick stick = new LightStick(device);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(NAME);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                stick.accept(gatt);
            }
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), -50, SystemClock.elapsedRealtimeNanos()));
        sCurrent = stick;
        return stick;
    }

    public static LightStick current() {
        return sCurrent;
    }

    /** Advertising data + scan response: flags, the 128-bit UART service UUID, the complete name. */
    public static byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        long lsb = ConnectActivity.UART_UUID_1020.getLeastSignificantBits();
        long msb = ConnectActivity.UART_UUID_1020.getMostSignificantBits();
        for (int i = 0; i < 8; i++) out.write((int) (lsb >> (8 * i)));
        for (int i = 0; i < 8; i++) out.write((int) (msb >> (8 * i)));
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /* ---------------------------------------------------------------- settings */

    public void setBattery(int percent) { mBattery = percent; }
    public void setVersion(int major, int minor) { mMajor = major; mMinor = minor; }
    /** The pair data the stick holds; 0, 0 clears it. */
    public void setPins(int pin1, int pin2) { mPin1 = pin1; mPin2 = pin2; }
    public void setKeyCreationFails(boolean fails) { mKeyCreationFails = fails; }
    /** 0 = answer the AD key check from the PINs; 1 to 4 = always answer that. */
    public void setPinCheckResult(int result) { mPinCheckResult = result; }
    public void setSilent(boolean silent) { mSilent = silent; }
    public void setModel1010(boolean model1010) { mModel1010 = model1010; }

    /* ---------------------------------------------------------------- state */

    public BluetoothDevice getDevice() { return mDevice; }
    public boolean isConnected() { return mGatt != null && shadowOf(mGatt).isConnected(); }
    public int getBattery() { return mBattery; }
    public String getVersion() { return mMajor + "." + mMinor; }
    public int getPin1() { return mPin1; }
    public int getPin2() { return mPin2; }
    public boolean isLedOn() { return mLedOn; }
    /** 0 none, 1 party, 2 therapy, 3 two colour, 4 candle, 5 rainbow. */
    public int getMode() { return mMode; }
    public int getColor() { return mColor; }
    public int getBrightness() { return mBrightness; }
    /** The LED colour code of the last colour check, -1 before any. */
    public int getShownCode() { return mShownCode; }
    /** The ARGB colour the LED shows for the last colour check, 0 before any. */
    public int getShownColor() {
        for (int[] pair : LED_COLORS) {
            if (pair[0] == mShownCode) return pair[1];
        }
        return 0;
    }
    /** The 40 control data values, 0..255, in the order written. */
    public int[] getControlData() { return mControlData.clone(); }
    /** The opcodes of every request frame received, in order. */
    public List<Integer> getRequests() { return new ArrayList<Integer>(mRequests); }

    /* ---------------------------------------------------------------- GATT */

    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService uart = new BluetoothGattService(mModel1010 ? ConnectActivity.UART_UUID_1010 : ConnectActivity.UART_UUID_1020,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(mModel1010 ? BLEService.UART_TX_UUID_1010 : BLEService.UART_TX_UUID_1020,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(mModel1010 ? BLEService.UART_RX_UUID_1010 : BLEService.UART_RX_UUID_1020,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(BLEService.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        uart.addCharacteristic(rx);
        shadowGatt.addDiscoverableService(uart);
        shadowGatt.allowCharacteristicNotification(rx);

        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        // Sits between the GATT shadow and the app's callback to see the frames the app writes.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] frame = characteristic.getValue() == null ? null : characteristic.getValue().clone();
                app.onCharacteristicWrite(g, characteristic, status);
                if (frame != null) {
                    onFrame(frame);
                }
            }
        });
        mGatt = gatt;
        mAppCallback = app;
        mRx = rx;
        if (!mSilent) {
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    shadowGatt.notifyConnection(ADDRESS);
                }
            });
        }
    }

    private void reply(int opcode, int... payload) {
        final byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) opcode;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) frame[3 + i] = (byte) payload[i];
        frame[frame.length - 1] = (byte) 0x7E;
        final BluetoothGatt gatt = mGatt;
        final BluetoothGattCallback app = mAppCallback;
        final BluetoothGattCharacteristic rx = mRx;
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (gatt != mGatt || !shadowOf(gatt).isConnected()) return;
                rx.setValue(frame);
                app.onCharacteristicChanged(gatt, rx, frame);
            }
        });
    }

    private void onFrame(byte[] frame) {
        if (mSilent || frame.length < 4 || (frame[0] & 0xFF) != 0xFF) return;
        int opcode = frame[1] & 0xFF;
        int[] p = new int[Math.min(frame[2] & 0xFF, frame.length - 4)];
        for (int i = 0; i < p.length; i++) p[i] = frame[3 + i] & 0xFF;
        mRequests.add(opcode);

        switch (opcode) {
            case 0xA1: mLedOn = p.length > 0 && p[0] == 1; reply(opcode, 1); break;
            case 0xA2: mMode = p.length > 0 ? p[0] : 0; mLedOn = true; reply(opcode, 1); break;
            case 0xA3: mColor = p.length > 0 ? p[0] : 0; mLedOn = true; reply(opcode, 1); break;
            case 0xA4: mBrightness = p.length > 0 ? p[0] : 0; reply(opcode, 1); break;
            case 0xA5: mShownCode = p.length > 0 ? p[0] : -1; mLedOn = true; reply(opcode, 1); break;
            case 0xAD:
                if (p.length > 0 && p[0] == 1) {
                    if (mKeyCreationFails) {
                        reply(opcode, 0, 1, 0, 0);
                    } else {
                        mPin1 = 1 + mRandom.nextInt(255);
                        mPin2 = 1 + mRandom.nextInt(255);
                        reply(opcode, 1, 1, mPin1, mPin2);
                    }
                } else if (p.length > 2 && p[0] == 2) {
                    int result;
                    if (mPinCheckResult != 0) result = mPinCheckResult;
                    else if (mPin1 == 0 && mPin2 == 0) result = 2;
                    else if (p[1] != mPin1) result = 3;
                    else if (p[2] != mPin2) result = 4;
                    else result = 1;
                    reply(opcode, result, 2, p[1], p[2]);
                }
                break;
            case 0xB3: mLedOn = false; // falls through: B3 answers like B2
            case 0xB2: reply(opcode, mBattery); break;
            case 0xB4: reply(opcode, mMajor, mMinor); break;
            case 0xB7: reply(opcode, mMajor, mMinor, 0, 0, 0, 0, 0, mPin1, mPin2); break;
            case 0xC5: case 0xC7: case 0xC9: {
                int from = (opcode - 0xC5) * 8;
                for (int i = 0; i < p.length && from + i < 40; i++) mControlData[from + i] = p[i];
                reply(opcode, withResult(Arrays.copyOfRange(mControlData, from, Math.min(40, from + p.length))));
                break;
            }
            case 0xC6: case 0xC8: case 0xCA: {
                int from = (opcode - 0xC6) * 8;
                reply(opcode, withResult(Arrays.copyOfRange(mControlData, from, Math.min(40, from + 16))));
                break;
            }
            case 0xD0:
                mUpgradeExpected = p.length == 4 ? (p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3] : -1;
                mUpgradeData = new ByteArrayOutputStream();
                mUpgradeValid = false;
                break;
            case 0xD1:
                if (mUpgradeData != null) for (int b : p) mUpgradeData.write(b);
                break;
            case 0xD2:
                mUpgradeValid = mUpgradeData != null && mUpgradeData.size() == mUpgradeExpected && mUpgradeExpected >= 2;
                reply(opcode, mUpgradeValid ? 1 : 0);
                break;
            case 0xD3:
                if (p.length > 0 && p[0] == 1 && mUpgradeValid) {
                    byte[] file = mUpgradeData.toByteArray();
                    mMajor = file[0] & 0xFF;
                    mMinor = file[1] & 0xFF;
                    reply(opcode, 1);
                } else {
                    reply(opcode, 0);
                }
                mUpgradeData = null;
                mUpgradeValid = false;
                break;
            default:
                break;
        }
    }

    /** Result byte 01 (success) followed by the values. */
    private static int[] withResult(int[] values) {
        int[] out = new int[values.length + 1];
        out[0] = 1;
        System.arraycopy(values, 0, out, 1, values.length);
        return out;
    }
}
