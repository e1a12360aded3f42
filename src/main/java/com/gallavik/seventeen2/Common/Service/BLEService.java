/*
 * Keeps one GATT connection to the light stick and turns each request method into a frame, queued
 * so that only one characteristic write is outstanding at a time. GATT callbacks arrive on a
 * Binder thread and are posted to the main looper, where state changes, write confirmations and
 * notifications are handled in order. Callbacks from a GATT object other than the current one are
 * ignored. After services are found, notifications are enabled and a battery check is sent.
 * Replies are forwarded to the screen's handler, except the D2 and D3 replies, which drive the
 * firmware upgrade state kept in the mUpgrade fields.
 */
package com.gallavik.seventeen2.Common.Service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.gallavik.seventeen2.Connect.ConnectActivity;
import com.gallavik.seventeen2.Helper.DownloadHelper;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.Stadium.StadiumActivity;
import com.qualcomm.libraries.vmupgrade.UpgradeError;
import com.qualcomm.libraries.vmupgrade.UploadProgress;
import com.qualcomm.libraries.vmupgrade.codes.ResumePoints;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Talks to the light stick over its BLE UART service and hands the replies to the screen in front.
 *
 * <p>UART: the service UUIDs are ConnectActivity.UART_UUID_1020 / UART_UUID_1010. In each, the
 * characteristic whose UUID is the service UUID + 1 in the first field (…1101… / …5501…) takes the
 * request frames (write), and + 2 (…1102… / …5502…) notifies the reply frames.
 *
 * <p>Frames both ways: [0] 0xFF, [1] opcode, [2] payload length, [3..] payload, last byte 0x7E.
 * Requests: A1 LED (1 on, 0 off), A2 mode (1 party, 2 therapy, 3 two colour, 4 candle,
 * 5 rainbow), A3 colour, A4 brightness, A5 colour check (LED colour code), AD key (1 create;
 * 2 check + PIN1 + PIN2), B2 / B3 battery (B3 also turns the LED off), B4 version, B7 pair data,
 * C5 / C7 / C9 control data writes (values), C6 / C8 / CA control data reads,
 * D0 upgrade start (file length, 4 bytes big-endian), D1 upgrade data, D2 upgrade end,
 * D3 upgrade commit (1) or abort (0).
 *
 * <p>Messages to the screen: what 0 connection state (obj Integer, BluetoothProfile.STATE_*),
 * 19 / 20 light stick 1010 / 1020 found, 0xFF00 | opcode each reply (obj the frame bytes);
 * upgrade: 5 step (obj Integer, ResumePoints), 7 UploadProgress, 4 confirmation request
 * (obj Integer type; answer with sendConfirmation), 3 finished, 6 UpgradeError.
 * Messages go to the handler that was added last and not yet removed (ModelActivity adds its
 * handler when bound and on resume, removes it when destroyed).
 */
public class BLEService extends Service {
    private static final String TAG = "BLEService";

    public static final UUID UART_TX_UUID_1020 = UUID.fromString("00001101-D102-11E1-9B23-00025B00A5A5");
    public static final UUID UART_RX_UUID_1020 = UUID.fromString("00001102-D102-11E1-9B23-00025B00A5A5");
    public static final UUID UART_TX_UUID_1010 = UUID.fromString("00005501-D102-11E1-9B23-00025B00A5A5");
    public static final UUID UART_RX_UUID_1010 = UUID.fromString("00005502-D102-11E1-9B23-00025B00A5A5");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it on the reply characteristic turns on notifications from the light stick.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int MSG_CONNECTION_STATE = 0;
    public static final int MSG_UPGRADE_FINISHED = 3;
    public static final int MSG_UPGRADE_CONFIRMATION = 4;
    public static final int MSG_UPGRADE_STEP = 5;
    public static final int MSG_UPGRADE_ERROR = 6;
    public static final int MSG_UPGRADE_PROGRESS = 7;
    public static final int MSG_LIGHT_STICK_1010 = 19;
    public static final int MSG_LIGHT_STICK_1020 = 20;

    /** Confirmation asked once the whole file is on the light stick. */
    public static final int CONFIRMATION_TRANSFER_COMPLETE = 1;

    /**
     * Payload bytes per D1 frame, so each data frame is 16 + 4 = 20 bytes. A 100-byte file goes
     * out as six full chunks and one chunk of 4 bytes.
     */
    private static final int UPGRADE_CHUNK = 16;

    public interface ICallback {
        void sendData(String msg);
    }

    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own lock because screens add and remove handlers from their own threads while
     * sendToActivity reads the list on the main thread; only the last entry receives messages.
     */
    private final ArrayList<Handler> mHandlers = new ArrayList<Handler>();
    private ICallback mCallback;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mTx;
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Frames waiting to be written, in request order. mWriting is the frame handed to GATT and not
     * yet confirmed, or null when nothing is in flight. Both change only under the queue's lock.
     */
    private final LinkedList<byte[]> mWriteQueue = new LinkedList<byte[]>();
    private byte[] mWriting;

    /**
     * mUpgrading is set by startUpgrade and cleared on finish, abort, rejection or disconnection.
     * The fields below track the bytes confirmed written against the file length and the last
     * percent reported.
     */
    private boolean mUpgrading;
    private int mUpgradeLength;
    private int mUpgradeSent;
    private int mUpgradePercent;
    private long mUpgradeStart;

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        closeGatt();
        super.onDestroy();
    }

    public void registerCallback(ICallback callback) {
        mCallback = callback;
    }

    /**
     * Removing first keeps a handler in the list only once and moves a re-added handler to the
     * end, so a screen that resumes becomes the receiver again.
     */
    public void addHandler(Handler handler) {
        synchronized (mHandlers) {
            mHandlers.remove(handler);
            mHandlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        synchronized (mHandlers) {
            mHandlers.remove(handler);
        }
    }

    /**
     * Looks up the adapter lazily and keeps it once found. Returns false when there is no
     * Bluetooth manager, which makes connect fail.
     */
    public boolean initialize() {
        if (mBluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                mBluetoothAdapter = manager.getAdapter();
            }
        }
        return mBluetoothAdapter != null;
    }

    /**
     * Fails without attempting anything on a null address or a missing adapter; otherwise the
     * address is resolved to a device and connected as in connectToDevice.
     */
    public boolean connect(String address) {
        if (address == null || !initialize()) {
            return false;
        }
        return connectToDevice(mBluetoothAdapter.getRemoteDevice(address));
    }

    public boolean connectWithAddress(String address) {
        return connect(address);
    }

    /**
     * Any previous GATT is closed first, so its queued frames are dropped and its later callbacks
     * no longer match mGatt. STATE_CONNECTING is reported before connectGatt is called. A true
     * result only means the attempt started; the outcome comes through onConnectionStateChange.
     */
    public boolean connectToDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        closeGatt();
        setConnectionState(BluetoothProfile.STATE_CONNECTING);
        mGatt = device.connectGatt(this, false, mGattCallback);
        return mGatt != null;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * When connected, only disconnect is requested here; the GATT is closed and STATE_DISCONNECTED
     * is reported when the callback confirms the disconnection.
     */
    public void disconnectDevice() {
        if (mGatt == null) {
            return;
        }
        if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            mGatt.disconnect();
        } else {
            // Not connected yet: no disconnection will be reported, so the attempt ends here.
            closeGatt();
            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /* ---------------------------------------------------------------- requests */

    public void requestLedOn() { send(0xA1, 1); }
    public void requestLedOff() { send(0xA1, 0); }
    public void requestParty() { send(0xA2, 1); }
    public void requestTherapy() { send(0xA2, 2); }
    public void requestTwoColor() { send(0xA2, 3); }
    public void requestCandle() { send(0xA2, 4); }
    public void requestRainbow() { send(0xA2, 5); }
    public void requestColor(int color) { send(0xA3, color); }
    public void requestBrightness(int brightness) { send(0xA4, brightness); }
    public void requestA5(int colorCode) { send(0xA5, colorCode); }
    public void requestADReg() { send(0xAD, 1); }
    /**
     * The payload is 2, pin1, pin2, each cut to one byte: requestADConfirm(3, 7) sends FF AD 03 02
     * 03 07 7E.
     */
    public void requestADConfirm(int pin1, int pin2) { send(0xAD, 2, pin1, pin2); }
    public void requestB2() { send(0xB2); }
    public void requestB3() { send(0xB3); }
    public void requestB4() { send(0xB4); }
    public void requestB7() { send(0xB7); }
    public void requestC6() { send(0xC6); }
    public void requestC8() { send(0xC8); }
    public void requestCA() { send(0xCA); }

    /** Writes values 0 to 15 of data.getControlData(). */
    public void requestC5(StadiumActivity.ConcertAllData data) { send(0xC5, controlValues(data, 0, false)); }
    /** Writes values 16 to 31 of data.getControlData(). */
    public void requestC7(StadiumActivity.ConcertAllData data) { send(0xC7, controlValues(data, 16, false)); }
    /** Writes values 32 to 39 of data.getControlData(). */
    public void requestC9(StadiumActivity.ConcertAllData data) { send(0xC9, controlValues(data, 32, false)); }
    /** Writes as many zeros as requestC5 writes values. */
    public void requestZeroC5(StadiumActivity.ConcertAllData data) { send(0xC5, controlValues(data, 0, true)); }
    public void requestZeroC7(StadiumActivity.ConcertAllData data) { send(0xC7, controlValues(data, 16, true)); }
    public void requestZeroC9(StadiumActivity.ConcertAllData data) { send(0xC9, controlValues(data, 32, true)); }

    /**
     * Splits the comma-separated control data and takes up to 16 values starting at from, or that
     * many zeros. With 40 values, from 32 gives 8 (indexes 32 to 39). With 20 values, from 32
     * gives an empty payload and a 4-byte frame. A value that is not an integer throws
     * NumberFormatException out of the request method.
     */
    private static int[] controlValues(StadiumActivity.ConcertAllData data, int from, boolean zero) {
        String[] values = data.getControlData().split(",");
        int to = Math.min(values.length, from + 16);
        int[] out = new int[Math.max(0, to - from)];
        for (int i = 0; i < out.length; i++) {
            out[i] = zero ? 0 : Integer.parseInt(values[from + i].trim());
        }
        return out;
    }

    /* ---------------------------------------------------------------- firmware upgrade */

    /**
     * Sends the firmware file to the light stick. Progress and the result come as messages 5, 7,
     * 4 (answer with sendConfirmation), then 3 or 6.
     */
    public void startUpgrade(File file) {
        byte[] data;
        try {
            data = readFile(file);
        } catch (IOException e) {
            data = null;
        }
        // A read error and a file under 2 bytes are both reported as FILE_ERROR, before any frame
        // is sent.
        if (data == null || data.length < 2) {
            sendToActivity(MSG_UPGRADE_ERROR, new UpgradeError(UpgradeError.FILE_ERROR));
            return;
        }
        // mTx is set only once the UART characteristics are found, so a connected GATT without
        // them also counts as not connected.
        if (mConnectionState != BluetoothProfile.STATE_CONNECTED || mTx == null) {
            sendToActivity(MSG_UPGRADE_ERROR, new UpgradeError(UpgradeError.NOT_CONNECTED));
            return;
        }
        mUpgrading = true;
        mUpgradeLength = data.length;
        mUpgradeSent = 0;
        // -1 matches no real percent, so the first confirmed D1 frame always reports progress,
        // even at 0%.
        mUpgradePercent = -1;
        mUpgradeStart = SystemClock.uptimeMillis();
        sendToActivity(MSG_UPGRADE_STEP, ResumePoints.DATA_TRANSFER);
        int n = data.length;
        // The file length goes out in 4 bytes, most significant first: 70000 (0x00011170) is sent
        // as 00 01 11 70.
        send(0xD0, (n >> 24) & 0xFF, (n >> 16) & 0xFF, (n >> 8) & 0xFF, n & 0xFF);
        // Every frame of the upgrade is queued at once. The write queue paces them, and progress
        // is counted in onUpgradeFrameWritten as each write is confirmed.
        for (int off = 0; off < n; off += UPGRADE_CHUNK) {
            int len = Math.min(UPGRADE_CHUNK, n - off);
            int[] chunk = new int[len];
            for (int i = 0; i < len; i++) {
                // The byte is widened with its sign, e.g. 0xF0 becomes -16, and send casts it back
                // to the same byte.
                chunk[i] = data[off + i];
            }
            send(0xD1, chunk);
        }
        send(0xD2);
    }

    /**
     * Ignored when no upgrade is running. Accepting sends D3 1 and waits for the D3 reply in
     * onUpgradeReply; refusing ends the upgrade at once with ABORTED.
     */
    public void sendConfirmation(int type, boolean accept) {
        if (!mUpgrading) {
            return;
        }
        if (accept) {
            sendToActivity(MSG_UPGRADE_STEP, ResumePoints.COMMIT);
            send(0xD3, 1);
        } else {
            mUpgrading = false;
            send(0xD3, 0);
            sendToActivity(MSG_UPGRADE_ERROR, new UpgradeError(UpgradeError.ABORTED));
        }
    }

    /**
     * The stream is closed whether or not reading succeeds.
     */
    private static byte[] readFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return DownloadHelper.readAll(in);
        } finally {
            in.close();
        }
    }

    /**
     * Called with each frame whose write GATT confirmed; only the D1 and D2 frames of a running
     * upgrade change anything here.
     */
    private void onUpgradeFrameWritten(byte[] frame) {
        if (!mUpgrading) {
            return;
        }
        int opcode = frame[1] & 0xFF;
        if (opcode == 0xD1) {
            mUpgradeSent += frame[2] & 0xFF;
            // Percent of bytes confirmed so far, computed in long so the product cannot overflow:
            // 16 of 2000 bytes gives 0, and 1008 gives 50. A message goes out only when the whole
            // percent changes.
            int percent = (int) (mUpgradeSent * 100L / mUpgradeLength);
            if (percent != mUpgradePercent) {
                mUpgradePercent = percent;
                long elapsed = SystemClock.uptimeMillis() - mUpgradeStart;
                // The remaining time is extrapolated from the rate so far: 1000 of 4000 bytes sent
                // after 2000 ms leaves an estimate of 6000 ms.
                long remaining = elapsed * (mUpgradeLength - mUpgradeSent) / Math.max(1, mUpgradeSent);
                sendToActivity(MSG_UPGRADE_PROGRESS, new UploadProgress(percent, remaining));
            }
        } else if (opcode == 0xD2) {
            // Once D2 is written all data has been handed over; the light stick's D2 reply then
            // decides the result.
            sendToActivity(MSG_UPGRADE_STEP, ResumePoints.VALIDATION);
        }
    }

    /** Handles the light stick's answers to the upgrade frames; true when the frame was one. */
    private boolean onUpgradeReply(byte[] frame) {
        // D2 and D3 replies are consumed here even when no upgrade is running, so they never reach
        // the screen.
        int opcode = frame[1] & 0xFF;
        if (opcode != 0xD2 && opcode != 0xD3) {
            return false;
        }
        if (!mUpgrading) {
            return true;
        }
        // The first payload byte must be 1 for success, and a reply with no payload counts as a
        // failure. An accepted D2 asks the screen for confirmation; an accepted D3 finishes the
        // upgrade.
        boolean ok = frame.length > 3 && frame[3] == 1;
        if (!ok) {
            mUpgrading = false;
            sendToActivity(MSG_UPGRADE_ERROR, new UpgradeError(UpgradeError.REJECTED));
        } else if (opcode == 0xD2) {
            sendToActivity(MSG_UPGRADE_STEP, ResumePoints.TRANSFER_COMPLETE);
            sendToActivity(MSG_UPGRADE_CONFIRMATION, CONFIRMATION_TRANSFER_COMPLETE);
        } else {
            mUpgrading = false;
            sendToActivity(MSG_UPGRADE_FINISHED, null);
        }
        return true;
    }

    /* ---------------------------------------------------------------- frames and GATT */

    private void send(int opcode, int... payload) {
        // The frame is built before the connection check and then queued. requestLedOn gives FF A1
        // 01 01 7E, and requestB2, with no payload, gives FF B2 00 7E.
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) opcode;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
        }
        frame[frame.length - 1] = (byte) 0x7E;
        // Without a GATT or the TX characteristic the request is dropped rather than kept, so
        // nothing is sent later when a connection is made.
        if (mGatt == null || mTx == null) {
            Log.d(TAG, String.format("not connected, request %02X dropped", opcode));
            return;
        }
        // Only a caller that finds no write in flight starts writing; later frames wait for
        // onCharacteristicWrite.
        synchronized (mWriteQueue) {
            mWriteQueue.add(frame);
            if (mWriting != null) {
                return;
            }
        }
        writeNext();
    }

    /** GATT takes one write at a time: the next frame goes out when the last one is confirmed. */
    private void writeNext() {
        // Taking the next frame and marking it in flight happen under one lock. An empty queue
        // sets mWriting to null, which lets the next send start writing again.
        byte[] frame;
        synchronized (mWriteQueue) {
            frame = mWriteQueue.poll();
            mWriting = frame;
        }
        if (frame == null) {
            return;
        }
        if (mGatt == null || mTx == null) {
            clearQueue();
            return;
        }
        mTx.setValue(frame);
        // If GATT refuses the write, no confirmation will come, so the queue is emptied to let
        // later requests start afresh. The refused frame and any waiting frames are lost.
        if (!mGatt.writeCharacteristic(mTx)) {
            Log.d(TAG, "write failed");
            clearQueue();
        }
    }

    private void clearQueue() {
        synchronized (mWriteQueue) {
            mWriteQueue.clear();
            mWriting = null;
        }
    }

    /**
     * Clearing mTx makes send drop requests until services are found on a new connection.
     */
    private void closeGatt() {
        clearQueue();
        mTx = null;
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * Reports each state both to the string callback and to the screen's handler, e.g. "connection
     * state 2" for STATE_CONNECTED.
     */
    private void setConnectionState(int state) {
        mConnectionState = state;
        if (mCallback != null) {
            mCallback.sendData("connection state " + state);
        }
        sendToActivity(MSG_CONNECTION_STATE, state);
    }

    private void sendToActivity(final int what, final Object obj) {
        // The receiving screen is picked on the main thread, when the message is handed over.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The target is looked up at delivery time, so a screen that added its handler
                // after the message was posted still receives it; with no handler the message is
                // dropped.
                Handler target = null;
                synchronized (mHandlers) {
                    if (!mHandlers.isEmpty()) {
                        target = mHandlers.get(mHandlers.size() - 1);
                    }
                }
                if (target != null) {
                    target.obtainMessage(what, obj).sendToTarget();
                }
            }
        });
    }

    /**
     * The 1020 service is tried first, then 1010. The model found is stored in GeneralHelper and
     * the matching message is sent. Without either service, or without its two characteristics,
     * mTx stays null and requests are dropped.
     */
    private void onServicesFound(BluetoothGatt gatt) {
        GeneralHelper helper = GeneralHelper.getInstance(this);
        BluetoothGattService uart = gatt.getService(ConnectActivity.UART_UUID_1020);
        BluetoothGattCharacteristic rx = null;
        int found;
        if (uart != null) {
            helper.connectedModelName = GeneralHelper.DeviceModelName.LIGHT_STICK_1020;
            mTx = uart.getCharacteristic(UART_TX_UUID_1020);
            rx = uart.getCharacteristic(UART_RX_UUID_1020);
            found = MSG_LIGHT_STICK_1020;
        } else {
            uart = gatt.getService(ConnectActivity.UART_UUID_1010);
            if (uart == null) {
                Log.d(TAG, "no UART service");
                return;
            }
            helper.connectedModelName = GeneralHelper.DeviceModelName.LIGHT_STICK_1010;
            mTx = uart.getCharacteristic(UART_TX_UUID_1010);
            rx = uart.getCharacteristic(UART_RX_UUID_1010);
            found = MSG_LIGHT_STICK_1010;
        }
        if (mTx == null || rx == null) {
            Log.d(TAG, "no UART characteristics");
            mTx = null;
            return;
        }
        // Turns on notifications locally; the descriptor write below turns them on at the light
        // stick.
        gatt.setCharacteristicNotification(rx, true);
        sendToActivity(found, null);
        BluetoothGattDescriptor config = rx.getDescriptor(CLIENT_CONFIG_UUID);
        if (config != null) {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (gatt.writeDescriptor(config)) {
                return; // the battery check follows in onDescriptorWrite
            }
        }
        // Reached when there is no configuration descriptor or the descriptor write was refused,
        // so the battery check is sent at once. Otherwise it waits for onDescriptorWrite, so the
        // characteristic write does not start while the descriptor write is still in progress.
        requestB2();
    }

    private void onFrame(byte[] frame) {
        // Frames shorter than 2 bytes, or not starting with 0xFF, are dropped.
        if (frame == null || frame.length < 2 || (frame[0] & 0xFF) != 0xFF) {
            return;
        }
        if (onUpgradeReply(frame)) {
            return;
        }
        // The message code carries the opcode: a B2 battery reply arrives as 0xFFB2, with the
        // whole frame as obj.
        sendToActivity(0xFF00 | (frame[1] & 0xFF), frame);
    }

    /**
     * Each callback is posted to the main looper, so the connection, queue and upgrade state are
     * changed on one thread, in arrival order.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Callbacks from a GATT that connectToDevice or closeGatt has already replaced
                    // are ignored.
                    if (gatt != mGatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        setConnectionState(newState);
                        // STATE_CONNECTED is reported before services are known; requests sent
                        // before onServicesFound sets mTx are dropped.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Closing drops queued frames, and a running upgrade fails with
                        // NOT_CONNECTED before the disconnected state is reported.
                        closeGatt();
                        if (mUpgrading) {
                            mUpgrading = false;
                            sendToActivity(MSG_UPGRADE_ERROR, new UpgradeError(UpgradeError.NOT_CONNECTED));
                        }
                        setConnectionState(newState);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt && status == BluetoothGatt.GATT_SUCCESS) {
                        onServicesFound(gatt);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The battery check is sent whatever the descriptor write status is.
                    if (gatt == mGatt) {
                        requestB2();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mGatt) {
                        return;
                    }
                    byte[] written;
                    synchronized (mWriteQueue) {
                        // The frame just confirmed. It must be read before writeNext replaces
                        // mWriting with the next frame.
                        written = mWriting;
                    }
                    if (written != null) {
                        onUpgradeFrameWritten(written);
                    }
                    writeNext();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is copied here on the callback thread, because by the time the posted code
            // runs the characteristic may hold a later notification's bytes.
            final byte[] value = characteristic.getValue() == null ? null : characteristic.getValue().clone();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFrame(value);
                }
            });
        }

        // Overload that receives the notified bytes as an argument, so no copy is taken from the
        // characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final byte[] value) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFrame(value);
                }
            });
        }
    };
}
