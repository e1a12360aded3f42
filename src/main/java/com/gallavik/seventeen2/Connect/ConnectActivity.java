/*
 * Runs the pairing screen for a BLE light stick. It scans for devices whose names match a list
 * from the server settings, connects to the best candidate through mService, and then walks
 * Connect_State forward as replies arrive in handleMessageFromService. Those replies are byte
 * arrays, turned into hex strings and split into fields. Stored and device PINs decide whether the
 * handshake runs a colour-matching challenge (ConnectingSyncLv2) and key creation, or goes
 * straight to key confirmation (ConnectingSyncLv4). refreshView maps each state to the visible
 * widgets, and for some states it also sends the next request. A static Timer posts a timeout to
 * BleConnectionHandler 15 seconds after each connect attempt unless the GATT CONNECTED event
 * cancels it first.
 */
package com.gallavik.seventeen2.Connect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.qualcomm.libraries.vmupgrade.UpgradeError;
import com.qualcomm.libraries.vmupgrade.UploadProgress;
import com.qualcomm.libraries.vmupgrade.codes.ResumePoints;
import com.gallavik.seventeen2.Base.Constants;
import com.gallavik.seventeen2.Common.CustomViews.CircularProgressView;
import com.gallavik.seventeen2.Common.CustomViews.DoneButton;
import com.gallavik.seventeen2.Common.Service.BLEService;
import com.gallavik.seventeen2.Device.Device;
import com.gallavik.seventeen2.Device.DeviceManager;
import com.gallavik.seventeen2.Helper.BlueToothHelper;
import com.gallavik.seventeen2.Helper.DownloadHelper;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.Helper.ServerSettingParser;
import com.gallavik.seventeen2.R;
import com.gallavik.seventeen2.gaiaotau.activities.ModelActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectActivity extends ModelActivity {
	/**
	 * Request code 1 is also the literal used for the Bluetooth-enable prompt in canUseBluetooth.
	 * The two do not collide: permission results come back through onRequestPermissionsResult,
	 * while the enable result comes back through onActivityResult.
	 */
	public static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
	/**
	 * Sent with the location settings intent. onActivityResult has no case for 2, so nothing runs
	 * directly when the user returns from settings. The banner is refreshed by checkPermissionUI
	 * in onResume instead.
	 */
	public static final int PERMISSION_REQUEST_LOCATION_SOURCE_SETTINGS = 2;
	private static final String TAG = "ConnectActivity";
	/**
	 * The current handshake step. doBack, onKeyDown and onConnectionStateHasChanged treat
	 * Connecting and ConnectingSyncLv1 to Lv4 as "busy". Most writes are followed by refreshView.
	 * The CONNECTING and CONNECTED branches of onConnectionStateHasChanged are not, so the screen
	 * keeps its previous look there.
	 */
	Connect_State connect_state = Connect_State.Ready;
	/**
	 * 1000 * 15 = 15000 ms. It is scheduled each time a connect attempt starts and cancelled when
	 * the GATT state becomes CONNECTED.
	 */
	private final static int BLE_CONNECTION_TIMEOUT = 1000 * 15; /* 15초 */
	Toast mToast;

	private ArrayList<ScanInfo> mScanResults = new ArrayList<>();
	private HashSet<String> mScanAddress = new HashSet<>();

	public static final String REQUEST_DEVICE_ADDRESS = "REQUEST_DEVICE_ADDRESS";
	public static final String FACTORY_FIRMWARE_INITIALIZING = "";

	/**
	 * The what-code that TimerTaskForBLEService posts and BleConnectionHandler handles as a
	 * connection timeout.
	 */
	public static final int RESULT_BLE_CONNECTION_TIMEOVER = 10;
	/**
	 * This field is static, so one pending timeout task is shared across instances. Every
	 * scheduling site first calls stop and cancel on the previous task, so at most one timeout can
	 * be pending.
	 */
	private static TimerTaskForBLEService ttForBleServcie;

	/**
	 * These service UUIDs are looked for in the legacy scan record, and only to log which kind of
	 * device was seen.
	 */
	public static UUID UART_UUID_1010 =    UUID.fromString("00005500-D102-11E1-9B23-00025B00A5A5");
	public static UUID UART_UUID_1020 =    UUID.fromString("00001100-D102-11E1-9B23-00025B00A5A5");

	private BLEService leService;
	private BluetoothAdapter mBtAdapter;
	private BleConnectionHandler mConnectionHandler;
	/**
	 * One static Timer thread serves all timeouts. A java.util.TimerTask can be scheduled only
	 * once, which is why every attempt creates a new TimerTaskForBLEService rather than
	 * rescheduling the old one.
	 */
	private static Timer timer = new Timer();

	/**
	 * processBLEConnection checks this before each attempt and increments it afterwards. Calls
	 * with counts 0, 1 and 2 connect. A call that finds 3 marks the pairing Failed. The count is
	 * reset to 0 by refreshView(Connected) and by both scan-completion paths.
	 */
	private final int MAX_RETRY_COUNT = 3;
	private int mConnectionRetryCount = 0;
	/**
	 * Filled from the REQUEST_DEVICE_ADDRESS extra. While it is non-null, onServiceConnected
	 * connects straight to that address and skips scanning. It is set to null by every deliberate
	 * disconnect, by doReconnect and by the timeout handler, so a later service connection does
	 * not reconnect automatically.
	 */
	private String mLastDeviceAddress = null;   /* 마지막으로 연결한 Peer의 address */

	/**
	 * Set true before every deliberate disconnect and false when a scan hands a device to the
	 * connect step.
	 */
	private boolean mIsForceDisconnect = false; /* 사용자가 직접 버튼을 눌러 연결을 끊는 경우 */

	private String mFirmwareVersion = "1.0.0";
	/**
	 * Holds "major.minor", built first from the B4 reply and then overwritten from the B7 reply
	 * using the same byte positions.
	 */
	private String mB7FirmwareVersion = "";

	/**
	 * Holds the full hex dump of the last AD reply in "%02X " form, for example "A5 01 02 01 01 12
	 * 34 ", with a trailing space after each byte.
	 */
	private String mADPinReg = ""; /* BLE service에서 받은 ad Pin Reg (pin이 생성되어 있는지, 아직 생성되지 않았는지 여부)*/

	/**
	 * Keeps the progress sweep looping. startProgress sets it, stopProgress clears it, and the
	 * animation-finished callback restarts the sweep only while it is true.
	 */
	private boolean mRepeatProgress;
	/**
	 * True from a successful startScan until stopScan or checkBLEConnection. It blocks a second
	 * scan, and it tells the 5-second check in startScan whether the scan is still running. If
	 * onPause or a connection-state change stopped the scan first, that check does nothing.
	 */
	private boolean mScanning;   

	private CircularProgressView progressView;
	AnimationDrawable aniFrame;

	String lastDeviceAddress=null;

	private boolean mIsScanning = false;
	/**
	 * Used only on API levels below LOLLIPOP, where startScan falls back to
	 * BluetoothAdapter.startLeScan.
	 */
	private final LeScanCallback mBLEScanCallback = new LeScanCallback();

	/**
	 * When true, a good battery reading in a B2/B3 reply ends the activity with result code 3
	 * instead of continuing with requestB4.
	 */
	boolean mIsFactoryFirmwareInitializing = false;

	Runnable mCheckBLEConRunnable = new Runnable() {
		@Override
		public void run() {
			checkBLEConnection();
		}
	};

	/**
	 * Scan callback for LOLLIPOP and later. The scanner already filters by device name, but each
	 * result is checked again by name (ignoring case) and signal strength before it becomes a
	 * candidate.
	 */
	private ScanCallback mScanCallback = new ScanCallback() {

		@Override
		public void onScanResult(final int callbackType, final ScanResult result) {
			super.onScanResult(callbackType, result);

			@SuppressLint("MissingPermission") BluetoothDevice device = result.getDevice();
			@SuppressLint("MissingPermission") String deviceName = device.getName();
			int rssi = result.getRssi();

			// A null name is dropped, and so is any signal at -80 dBm or weaker. For example, -79
			// is accepted while -80 and -85 are not.
			if (deviceName != null && rssi > -80) {
				for (String searchName : BlueToothHelper.getInstance().searchNames) {
					if (searchName.equalsIgnoreCase(deviceName)) {
						// DeviceManager collects the candidates; startScan's delayed check later
						// asks it for the best one.
						DeviceManager.getInstance().insertDevice(device, rssi);
						break;
					}
				}
			}
		}

		@Override
		public void onBatchScanResults(final List<ScanResult> results) {
			super.onBatchScanResults(results);

			// Uses the same name and RSSI filter as onScanResult, so delivery in batches yields
			// the same candidates as delivery one at a time.
			for (ScanResult result : results) {
				@SuppressLint("MissingPermission") BluetoothDevice device = result.getDevice();
				@SuppressLint("MissingPermission") String deviceName = device.getName();
				int rssi = result.getRssi();

				if (deviceName != null && rssi > -80) {
					for (String searchName : BlueToothHelper.getInstance().searchNames) {
						if (searchName.equalsIgnoreCase(deviceName)) {
							DeviceManager.getInstance().insertDevice(device, rssi);
							break;
						}
					}
				}
			}
		}
		@Override
		public void onScanFailed(final int errorCode) {

		}
	};

	/**
	 * A second binding path that stores a BLEService in leService. With an address it shows
	 * Connecting, arms the 15 s timeout and connects on the UI thread. Without one it only
	 * initializes the service, showing Failed if that fails. In both cases the logging callback is
	 * registered afterwards.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		private BLEService.ICallback mCallback = new BLEService.ICallback() {
			@Override
			public void sendData(String msg) {
				Log.d("mymy", "MainActivity, Service Callback : " + msg);
			}
		};

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			leService = ((BLEService.LocalBinder) service).getService();
			if (mLastDeviceAddress != null) {
				connect_state = Connect_State.Connecting;
				refreshView(connect_state);
				// stop removes a timeout message that may already be queued, then cancel keeps the
				// old task from firing, so only the new 15 s window counts.
				if (ttForBleServcie != null) {
					ttForBleServcie.stop();
					ttForBleServcie.cancel();
					ttForBleServcie = null;
				}
				ttForBleServcie = new TimerTaskForBLEService();
				timer.schedule(ttForBleServcie, BLE_CONNECTION_TIMEOUT);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						leService.connect(mLastDeviceAddress);
					}
				});
			} else if (!leService.initialize()) {
				Log.d("mymy", "Unable to initialize Bluetooth");
				connect_state = Connect_State.Failed;
				Log.e("ConnectActivity", "Failed 44");
				refreshView(connect_state);
			}
			leService.registerCallback(mCallback);
			Log.d("mymy", "Service Connected, ConnectActivity");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			leService = null;
			Log.d("mymy", "Service Disconnected, MainActivity");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("LifeCycle", "onCreate");
		colorViewBg1 = (LinearLayout) findViewById(R.id.color_view_bg1);
		colorViewBg2 = (LinearLayout) findViewById(R.id.color_view_bg2);
		colorViewBg3 = (LinearLayout) findViewById(R.id.color_view_bg3);
		colorViewBg4 = (LinearLayout) findViewById(R.id.color_view_bg4);
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
		setContentView(R.layout.activity_connect);

		// The scan animation reset and the font setup both look up views in the activity_connect
		// layout.
		initScanAnimation();
		refreshUI();

		// This may show the Bluetooth-enable prompt, the location permission request and the
		// location-settings dialog.
		checkPermission();

		// DeviceManager must be ready before any scan callback calls insertDevice.
		DeviceManager.initialize(this);
		mConnectionHandler = new BleConnectionHandler();
		
		// The list is cleared before it is refilled so it is not duplicated on re-creation. Both
		// the ScanFilter list in startScan and all three scan callbacks read these names.
		BlueToothHelper.getInstance().clearSearchName();
		ArrayList<String> searchNames = ServerSettingParser.getInstance().getSearchNames(Constants.KPOP_GROUP_NAME);

		for (String name : searchNames) {
			BlueToothHelper.getInstance().addSearchName(name);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra leaves mLastDeviceAddress null, which sends the screen through the
			// normal Start-then-scan flow instead of a direct connect.
			mLastDeviceAddress = intent.getStringExtra(REQUEST_DEVICE_ADDRESS);
			mIsFactoryFirmwareInitializing = intent.getBooleanExtra(FACTORY_FIRMWARE_INITIALIZING, false);
		}
	}

	/**
	 * canUseBluetooth has side effects: it stores mBtAdapter and, if Bluetooth is off, launches
	 * the enable prompt. Coarse location is requested only when Bluetooth is already on. If it is
	 * off, a successful enable result calls this method again from onActivityResult. The
	 * location-provider dialog is shown independently of Bluetooth.
	 */
	private void checkPermission() {
		if (canUseBluetooth()) {
			// Android M Permission check
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
			}
		}
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Only the network location provider is checked, so a device with just GPS enabled still
		// gets the settings dialog.
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
		} else {
			AlertDialog dialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.kSTRING_LOCATION_SOURCE_SETTINGS_INFO))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PERMISSION_REQUEST_LOCATION_SOURCE_SETTINGS);
						}
					})
					.setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {

						}
					});
			dialog = builder.create();
			dialog.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
			dialog.show();
		}
		checkPermissionUI();
	}

	/**
	 * Hides the banner first and then shows it again if the network provider is off or coarse
	 * location is denied; both cases use the same text. It runs at the end of refreshView because
	 * refreshView hides the same banner while resetting the screen.
	 */
	private void checkPermissionUI() {
		TextView permission_fail_textview = (TextView) findViewById(R.id.connect_permission_fail);
		permission_fail_textview.setVisibility(View.GONE);
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
		} else {
			permission_fail_textview.setVisibility(View.VISIBLE);
			permission_fail_textview.setText(getString(R.string.kSTRING_LOCATION_PERMISSION_FAIL));
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
			permission_fail_textview.setVisibility(View.VISIBLE);
			permission_fail_textview.setText(getString(R.string.kSTRING_LOCATION_PERMISSION_FAIL));
		}
	}

	/**
	 * Loads three font files from assets on each call and applies them to the titles and buttons,
	 * then refreshes the permission banner.
	 */
	public void refreshUI() {
		Typeface typeface_light =  Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
		Typeface typeface_regular =  Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
		Typeface typeface_bold =  Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");

		AutofitTextView navi_titleview = (AutofitTextView) findViewById(R.id.connect_navititleview);
		AutofitTextView title_view = (AutofitTextView) findViewById(R.id.place_titleview);
		AutofitTextView subtitle_view = (AutofitTextView) findViewById(R.id.connect_subtitleview);
		AutofitTextView info_view = (AutofitTextView) findViewById(R.id.connect_infotitleview);
		AutofitTextView permission_fail_view = (AutofitTextView) findViewById(R.id.connect_permission_fail);
		DoneButton done_button = (DoneButton) findViewById(R.id.connect_done_button);
		DoneButton retry_button = (DoneButton) findViewById(R.id.connect_retry_button);
		DoneButton start_button = (DoneButton) findViewById(R.id.connect_start_button);

		navi_titleview.setTypeface(typeface_bold);
		title_view.setTypeface(typeface_light);
		subtitle_view.setTypeface(typeface_regular);
		info_view.setTypeface(typeface_regular);
		permission_fail_view.setTypeface(typeface_regular);
		retry_button.setTypeface(typeface_bold);
		start_button.setTypeface(typeface_bold);

		checkPermissionUI();
	}

	@Override
	public void finish() {
		super.finish();
		// The exit animation is set after super.finish so it applies to this activity's closing
		// transition.
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_COARSE_LOCATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d("퍼미션", "권한 획득");
			}
			else {
				Log.d("퍼미션", "권한 실패");
			}
			return;
		}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e("LifeCycle", "onStart");
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("LifeCycle", "onResume");
		initSkinImage();
		checkPermissionUI();
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.e("LifeCycle", "onStop");
	}
	@Override
	protected void onPause() {
		super.onPause();
		// stopScan uses mBtAdapter without a null check. This guard skips it when no adapter was
		// found or Bluetooth is off.
		if (mBtAdapter != null && mBtAdapter.isEnabled()) {
			stopScan();
		}
		Log.e("LifeCycle", "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("LifeCycle", "onDestroy");
		// The timer and its task are static and outlive the activity. Cancelling here keeps a late
		// timeout from being posted to this destroyed activity's handler.
		if (ttForBleServcie != null) {
			ttForBleServcie.stop();
			ttForBleServcie.cancel();
			ttForBleServcie = null;
		}
	}
	  

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_DATA_AVAILABLE");
		intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		intentFilter.addAction("not support rxtx");
		intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_FIRMWARE_VERSION");
		intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_REQUEST_B7_FIRMWARE_VERSION");
		intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_REQUEST_AD_PIN_REG");

		return intentFilter;
	}

	  /* Bluetooth Adapter */
	public boolean canUseBluetooth() {
		final BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBtAdapter = bm.getAdapter();

		if (mBtAdapter == null) {
			return false;
		}

		if (!mBtAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Request code 1; the result is handled in the case 1 branch of onActivityResult.
			startActivityForResult(enableIntent, 1);
			return false;
		}

		return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
				if (resultCode == RESULT_OK) {  // 블루투스 활성화를 선택한 경우
					Log.d("bluetoot", "OK");
					// Bluetooth is now on, so running checkPermission again reaches the
					// coarse-location request that was skipped before.
					checkPermission();
				} else { // 취소를 선택한 경우
					Log.d("bluetoot", "Cancel");
				}
                break;
        }
    }

	@Override
	protected void onServiceConnected() {
		// Acts only when the service is not already connected and an address was passed in. In
		// that case it shows Connecting, arms the 15 s timeout and then connects by address, so
		// the timeout covers the whole attempt.
		if (mService == null || mService.getConnectionState() != BluetoothGatt.STATE_CONNECTED) {
			if (mLastDeviceAddress != null) {
				connect_state = Connect_State.Connecting;
				refreshView(connect_state);
				{
					if (ttForBleServcie != null) {
						ttForBleServcie.stop();
						ttForBleServcie.cancel();
						ttForBleServcie = null;
					}
					ttForBleServcie = new TimerTaskForBLEService();
					timer.schedule(ttForBleServcie, BLE_CONNECTION_TIMEOUT);
				}

				if (mLastDeviceAddress != null) {
					connect_state = Connect_State.Connecting;
					refreshView(connect_state);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mService.connectWithAddress(mLastDeviceAddress);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onServiceDisconnected() {

	}

	/**
	 * The usual order is: Ready, then Connecting (scan and GATT connect), then ConnectingSyncLv1
	 * (the service reports a supported stick). Next, when the B7 PINs are blank, ConnectingSyncLv2
	 * runs the colour challenge and ConnectingSyncLv3 creates the key. Then ConnectingSyncLv4
	 * confirms the key, and Connected follows. Failed can be entered from any step.
	 */
	public enum Connect_State {
        Ready,
        Connecting,
		ConnectingSyncLv1,
		ConnectingSyncLv2,
		ConnectingSyncLv3,
		ConnectingSyncLv4,
        Connected,
        Failed
    }


	/**
	 * Fetches the frame animation from the scan image and resets the circular progress to 0 on a
	 * transparent background.
	 */
	public void initScanAnimation() {
		ImageView imageView = (ImageView) findViewById(R.id.scan_animation_imageview);
		imageView.setBackgroundResource(R.drawable.scan_animation);
		aniFrame = (AnimationDrawable) imageView.getBackground();
		progressView = (CircularProgressView)findViewById(R.id.circularProgressView);
		progressView.setProgress(0);
		progressView.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Picks the entry for the current skin index from the local skin_version.json and loads that
	 * background file from the app's files directory. A JSON error or an index out of range is
	 * caught and only printed. Without the JSON file, the bundled loading image is used. It runs
	 * in onResume, so a skin change shows on return.
	 */
	public void initSkinImage() {
		int current_skin_idx = GeneralHelper.from(this).getCurrentSkinIdx();
		ImageView bg_imageview = (ImageView)findViewById(R.id.connect_bg_imageview);
		JSONObject json_version = DownloadHelper.getInstance(this).loadLocalVersion("skin_version.json");

		if (json_version != null) {
			try {
				String background_name = "";
				JSONArray jsonArray = json_version.getJSONArray("images");
				JSONObject jsonObject = jsonArray.getJSONObject(current_skin_idx);
				background_name = jsonObject.getString("backgroundName");
				mImageLoader.displayImage("file://" + this.getFilesDir() + "/" + background_name, bg_imageview);
				Log.d("MainActivity", "load from local disk");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			bg_imageview.setImageResource(R.drawable.app_loading_img);
		}
	}

	public void doBack(View v) {
		// While any connecting state is active the tap is ignored, so the handshake cannot be left
		// halfway.
		if (connect_state == Connect_State.Connecting ||
				connect_state == Connect_State.ConnectingSyncLv1||
				connect_state == Connect_State.ConnectingSyncLv2||
				connect_state == Connect_State.ConnectingSyncLv3||
				connect_state == Connect_State.ConnectingSyncLv4) {
			return;
		}

		finish();
	}
	/* 연결하는동안에는 뒤로가기 안되게 막음 */
	  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back in the same busy states that doBack ignores. Other keys,
		// and Back in other states, go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && (
				connect_state == Connect_State.Connecting ||
						connect_state == Connect_State.ConnectingSyncLv1||
						connect_state == Connect_State.ConnectingSyncLv2||
						connect_state == Connect_State.ConnectingSyncLv3||
						connect_state == Connect_State.ConnectingSyncLv4)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void doDone(View v) {
		// The result is set before doBack. If a connecting state blocks the finish, the activity
		// stays open with RESULT_OK already recorded.
		setResult(RESULT_OK);
		doBack(null);
	}

	public void doEnd(View v) {
		// The LED-off request goes first. The disconnect follows 500 ms later through
		// addDoEndDelay. If mHandler is null nothing is posted, and no disconnect happens.
		mService.requestLedOff();
		addDoEndDelay();
	}

	private void addDoEndDelay() {
		if (mHandler != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					addDoEnd();
				}
			}, 500);
		}
	}
	private void addDoEnd() {
		mIsForceDisconnect = true;
		// Clearing the address keeps a later service connection from reconnecting to this device
		// on its own.
		mLastDeviceAddress = null;
		mService.disconnectDevice();
		connect_state = Connect_State.Ready;
		refreshView(connect_state);
	}

	public void doNext(View v) {
		mService.requestLedOff();
		// Both values are tile positions from 0 to 3. For example, if randomColorMake chose 2 and
		// the user tapped the third tile, 2 == 2 and the key-creation request is sent. With no
		// tile tapped, the choice stays -1, never matches, and the pairing fails.
		if(mChoiseColorNum == mRandomColorNum)	{
			Log.d("test", "mChoiseColorNum == mRandomColorNum true");
			connect_state = Connect_State.ConnectingSyncLv3;
			refreshView(connect_state);
			mService.requestADReg();

		}
		else	{
			Log.d("test", "mChoiseColorNum == mRandomColorNum false");
			mService.requestLedOff();
			connect_state = Connect_State.Failed;
			refreshView(connect_state);

			showAlertViewNoTitle("잘못된 색상을 선택하여 연결을 해지 합니다", this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mIsForceDisconnect = true;
					mLastDeviceAddress = null;
					mService.disconnectDevice();
					connect_state = Connect_State.Ready;
					refreshView(connect_state);
				}
			});
		}
	}

	public void doReconnect(View v) {
		// When already connected, the user must confirm in a dialog before the link is dropped.
		// Otherwise it rescans directly.
		if (connect_state == Connect_State.Connected) {
			// 기기를 연결하고 있는 상태로, 팝업을 띄운다.
			AlertDialog dialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.kSTRING_ALERT_OK));
			builder.setMessage(getString(R.string.kSTRING_CONNECT_RETRY))
	                .setCancelable(false)
	                .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
	                    public void onClick(final DialogInterface dialog, final int id) {
							// The disconnect is sent first. The rescan starts 1000 ms later, after
							// the address is cleared and bonding is removed, so the old link does
							// not compete with the new scan.
							mService.disconnectDevice();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										public void run() {
											mIsForceDisconnect = true;
											mLastDeviceAddress = null;
											connect_state = Connect_State.Connecting;
											refreshView(connect_state);
											BlueToothHelper.getInstance().removeBonding();
											startScan();
											startProgress();
										}
									}, 1000);
								}
							});
	                    }
	                })
	                .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
	                    public void onClick(final DialogInterface dialog, final int id) {

	                    }
	                });
			dialog = builder.create();
			dialog.show();
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A Handler made with no arguments binds to the current thread's looper;
					// inside runOnUiThread that is the main thread, so the delayed block can touch
					// views.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							mIsForceDisconnect = true;
							mLastDeviceAddress = null;
							connect_state = Connect_State.Connecting;
							refreshView(connect_state);
							BlueToothHelper.getInstance().removeBonding();
							startScan();
							startProgress();
						}
					}, 1000);
				}
			});
		}
	}

	public void doStart(View v) {
		// refreshView(Connecting) already calls startProgress, which sets mRepeatProgress. The
		// later startProgress call therefore returns at once. If startScan fails the pairing, the
		// state is Failed and the sweep has already been stopped.
		connect_state = Connect_State.Connecting;
		refreshView(connect_state);

		// Bonding is removed before scanning so the new pairing starts without a stale bond.
		BlueToothHelper.getInstance().removeBonding();

		startScan();
		startProgress();
	}

    /**
     * The guard keeps a second call from restarting the animation, and keeps it off once startScan
     * has failed the pairing. The finish callback restarts
     * the 1500 ms sweep for as long as mRepeatProgress stays true, so stopProgress is the only way
     * to end the loop.
     */
    public void startProgress() {
    	if (mRepeatProgress || connect_state == Connect_State.Failed) {
    		return;
    	}
    	mRepeatProgress = true;
    	HashMap<String, Object> ui_format = ServerSettingParser.getInstance().getUIFormat(Constants.KPOP_GROUP_NAME);
    	// When the server UI format has entries, progress_tint_color must be a string
    	// Color.parseColor accepts, such as "#F7CAC9". When the map is empty, rgb(247, 202, 201)
    	// is used, which is the same 0xF7, 0xCA, 0xC9 colour.
    	if (ui_format.size() > 0) {
			String progress_tint_color = (String)ui_format.get("progress_tint_color");
			progressView.setProgressColor(Color.parseColor(progress_tint_color));
    	}
    	else {
    		progressView.setProgressColor(Color.rgb(247, 202, 201));
    	}
    	progressView.setProgress(0);
		// One sweep from 0 to 100 takes 1500 ms. The finish callback resets it to empty and starts
		// another sweep while mRepeatProgress is true.
		progressView.setProgress(100, true, 1500);
		progressView.setBackgroundAlphaEnabled(true);
		progressView.setProgressAnimationCallback(new CircularProgressView.OnProgressChangeAnimationCallback() {
	         @Override
			public void onProgressChanged(float progress) {

	         }

	         @Override
	         public void onAnimationFinished(float progress) {
				 progressView.resetProgress(false);
	        	 if (mRepeatProgress) {
	        		 progressView.setProgress(100, true, 1500);
	        	 }
	         }
	     });
    }
    public void stopProgress() {
    	// The flag is cleared before the reset so that any pending finish callback sees false and
    	// does not start another sweep.
    	mRepeatProgress = false;
		progressView.resetProgress(false);
    }
    /**
     * Every state starts from a reset in which all buttons, the colour picker and the banners are
     * hidden. Each branch then shows its own widgets. In connecting states the start button is
     * visible but has alpha 0, so it keeps its space in the layout without being seen. Some
     * branches have side effects besides drawing, so calling this again repeats them.
     */
    public void refreshView(Connect_State state) {

		DoneButton done_button = (DoneButton) findViewById(R.id.connect_done_button);
		DoneButton retry_button = (DoneButton) findViewById(R.id.connect_retry_button);
		DoneButton start_button = (DoneButton) findViewById(R.id.connect_start_button);

		TextView title_view = (TextView) findViewById(R.id.place_titleview);
		TextView subtitle_view = (TextView) findViewById(R.id.connect_subtitleview);
		TextView info_view = (TextView) findViewById(R.id.connect_infotitleview);
		TextView permission_fail_view = (TextView) findViewById(R.id.connect_permission_fail);
		ImageView state_imageview = (ImageView) findViewById(R.id.connect_state_imageview);
		DoneButton color_choise_btn = (DoneButton) findViewById(R.id.color_choise_btn);
		DoneButton color_end_btn = (DoneButton) findViewById(R.id.color_choise_end_btn);
		LinearLayout colorlayout = (LinearLayout) findViewById(R.id.color_choise_view);
		TextView colorinfo = (TextView) findViewById(R.id.color_choise_info);

		subtitle_view.setVisibility(View.VISIBLE);

		/* activity에 표시될 것들 표시 여부 초기화 작업 */
		done_button.setAlpha(1.f);
		retry_button.setAlpha(1.f);
		start_button.setAlpha(1.f);
		info_view.setVisibility(View.GONE);
		permission_fail_view.setVisibility(View.GONE);
		done_button.setVisibility(View.GONE);
		retry_button.setVisibility(View.GONE);
		start_button.setVisibility(View.GONE);
		colorlayout.setVisibility(View.GONE);
		colorinfo.setVisibility(View.GONE);
		color_choise_btn.setVisibility(View.GONE);
		color_end_btn.setVisibility(View.GONE);
		/* activity에 표시될 것들 표시 여부 초기화 작업 END*/

		if (state == Connect_State.Ready) {
			state_imageview.setImageResource(R.drawable.icon_bluetooth_rd);
			start_button.setVisibility(View.VISIBLE);
			start_button.setText(getString(R.string.kSTRING_CONNECT_START));
            title_view.setText(getString(R.string.kSTRING_CONNECT_MODE_READY_TITLE));
			subtitle_view.setText(getString(R.string.kSTRING_CONNECT_MODE_READY_SUBTITLE));
		}
		else if(state == Connect_State.Connected) {
			state_imageview.setImageResource(R.drawable.icon_finish);
			done_button.setVisibility(View.VISIBLE);
			retry_button.setVisibility(View.VISIBLE);
			done_button.setText(getString(R.string.kSTRING_CONNECT_CONNECTED));
			retry_button.setText(getString(R.string.kSTRING_CONNECT_RETRY));
			title_view.setText(getString(R.string.kSTRING_CONNECT_MODE_CONNECTED_TITLE));
			subtitle_view.setText(getString(R.string.kSTRING_CONNECT_MODE_CONNECTED_SUBTITLE));
			// Reaching Connected ends the retry sequence and the progress sweep.
			mConnectionRetryCount = 0;
			stopProgress();
		}
		else if(state == Connect_State.Connecting) {
			state_imageview.setImageResource(R.drawable.icon_connect);
			start_button.setVisibility(View.VISIBLE);
			start_button.setAlpha(0.f);
			title_view.setText(getString(R.string.kSTRING_CONNECT_MODE_CONNECTING_TITLE));
			subtitle_view.setText(getString(R.string.kSTRING_CONNECT_MODE_CONNECTING_SUBTITLE));
			startProgress();
		}
		else if(state == Connect_State.ConnectingSyncLv1) {
			state_imageview.setImageResource(R.drawable.icon_connect);
			start_button.setVisibility(View.VISIBLE);
			start_button.setAlpha(0.f);
			title_view.setText(getString(R.string.kSTRING_CONNECT_MODE_CONNECTING_TITLE));
			subtitle_view.setText(getString(R.string.kSTRING_CONNECT_MODE_CONNECTING_SUBTITLE));
		}
		else if(state == Connect_State.ConnectingSyncLv2) {
			state_imageview.setImageResource(R.drawable.icon_connect);
			start_button.setVisibility(View.VISIBLE);
			start_button.setAlpha(0.f);
			subtitle_view.setVisibility(View.GONE);
			color_choise_btn.setVisibility(View.VISIBLE);
			color_end_btn.setVisibility(View.VISIBLE);
			colorlayout.setVisibility(View.VISIBLE);
			colorinfo.setVisibility(View.VISIBLE);
			stopProgress();
			// Each entry into ConnectingSyncLv2 draws a new colour challenge and sends its LED
			// code through requestA5, so a second refresh in this state replaces the challenge.
			randomColorMake();

		}
		else if(state == Connect_State.ConnectingSyncLv3) {
			state_imageview.setImageResource(R.drawable.icon_connect);
			start_button.setVisibility(View.VISIBLE);
			start_button.setAlpha(0.f);
			title_view.setText(getString(R.string.kSTRING_CONNECT_MODE_CONNECTING_TITLE));
			subtitle_view.setText(getString(R.string.kSTRING_CONNECT_CREATING_KEY));
		}

		else if(state == Connect_State.ConnectingSyncLv4) {
			state_imageview.setImageResource(R.drawable.icon_connect);
			start_button.setVisibility(View.VISIBLE);
			start_button.setAlpha(0.f);
			title_view.setText(getString(R.string.kSTRING_CONNECT_MODE_CONNECTING_TITLE));
			subtitle_view.setText(getString(R.string.kSTRING_CONNECT_CHECKING_KEY));
			// Entering ConnectingSyncLv4 sends the stored PINs for confirmation. They come either
			// from an AD key-creation reply or from a B7 reply that matched them. The answer is an
			// AD reply with request kind 2.
			GeneralHelper generalHelper = GeneralHelper.getInstance(this);
			 int pin1 = generalHelper.getPin1();
			 int pin2 = generalHelper.getPin2();
			mService.requestADConfirm(pin1,pin2);

		}
		else if(state == Connect_State.Failed) {
			Log.e("ConnectActivity", "Failed 11");
			state_imageview.setImageResource(R.drawable.icon_exclam);
			info_view.setVisibility(View.VISIBLE);
			retry_button.setVisibility(View.VISIBLE);
			retry_button.setText(getString(R.string.kSTRING_CONNECT_RETRY));
			title_view.setText(getString(R.string.kSTRING_CONNECT_MODE_FAILED_TITLE));
			subtitle_view.setText(getString(R.string.kSTRING_CONNECT_MODE_FAILED_SUBTITLE));
			info_view.setText(getString(R.string.kSTRING_CONNECT_MODE_FAILED_INFO));
			stopProgress();
		}
		// Restores the permission banner that the reset above hid, if a permission or the location
		// provider is still missing.
		checkPermissionUI();
    }


	private LinearLayout colorViewBg1;
	private LinearLayout colorViewBg2;
	private LinearLayout colorViewBg3;
	private LinearLayout colorViewBg4;

	/**
	 * Maps each of the four tiles to a pair index in colorArray. Tile t shows
	 * colorArray[mRandomList.get(t) * 2 + 1], and its LED code is at index * 2 + 0.
	 */
	List<Integer> mRandomList;
	/* LED로 보낼 색상 코드, 화면에 표시할 색상 순서의 쌍 */
	int[] colorArray = new int[]{

			0x01,0xffff0000,
			0x03,0xffffff00,
			0xa,0xff00ff00,
			0x14,0xff0000ff};
	/**
	 * -1 means nothing was drawn or chosen. randomColorMake sets the target to 0 to 3 and resets
	 * the choice to -1, so a tap from an earlier round cannot count.
	 */
	int mRandomColorNum = -1;
	int mChoiseColorNum = -1;

	private void randomColorMake() {
		View color1= findViewById(R.id.color_view1);
		View color2= findViewById(R.id.color_view2);
		View color3= findViewById(R.id.color_view3);
		View color4= findViewById(R.id.color_view4);
		LinearLayout colorViewBg1 = (LinearLayout) findViewById(R.id.color_view_bg1);
		LinearLayout colorViewBg2 = (LinearLayout) findViewById(R.id.color_view_bg2);
		LinearLayout colorViewBg3 = (LinearLayout) findViewById(R.id.color_view_bg3);
		LinearLayout colorViewBg4 = (LinearLayout) findViewById(R.id.color_view_bg4);
		// Refills mRandomList with a shuffled order of the pair indexes; the tiles below depend on
		// it holding four entries.
		making_lottonumber();

		Random rand = new Random();
		// nextInt(4) gives 0 to 3, one value per tile, so the target is always one of the tiles
		// shown.
		mRandomColorNum = rand.nextInt(4);
		mChoiseColorNum = -1;

		color1.setBackgroundColor(colorArray[mRandomList.get(0)*2+1]);
		color2.setBackgroundColor(colorArray[mRandomList.get(1)*2+1]);
		color3.setBackgroundColor(colorArray[mRandomList.get(2)*2+1]);
		color4.setBackgroundColor(colorArray[mRandomList.get(3)*2+1]);

		colorViewBg1.setBackgroundColor(Color.TRANSPARENT);
		colorViewBg2.setBackgroundColor(Color.TRANSPARENT);
		colorViewBg3.setBackgroundColor(Color.TRANSPARENT);
		colorViewBg4.setBackgroundColor(Color.TRANSPARENT);

		// Example: if mRandomList is [2, 0, 3, 1] and the target is 0, tile 1 shows colorArray[5],
		// and the LED code sent is colorArray[4], which is 0xa.
		int a5Color = colorArray[mRandomList.get(mRandomColorNum)*2+0];
		Log.d("test", "a5Color = " + a5Color);
		mService.requestA5(a5Color);

		// Each tile listener records its position as the choice and paints only that tile's frame
		// in the tile's own colour. doNext later compares that position with the target.
		color1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mChoiseColorNum = 0;
				LinearLayout colorViewBg1 = (LinearLayout) findViewById(R.id.color_view_bg1);
				LinearLayout colorViewBg2 = (LinearLayout) findViewById(R.id.color_view_bg2);
				LinearLayout colorViewBg3 = (LinearLayout) findViewById(R.id.color_view_bg3);
				LinearLayout colorViewBg4 = (LinearLayout) findViewById(R.id.color_view_bg4);

				colorViewBg1.setBackgroundColor(colorArray[mRandomList.get(0)*2+1]);
				colorViewBg2.setBackgroundColor(Color.TRANSPARENT);
				colorViewBg3.setBackgroundColor(Color.TRANSPARENT);
				colorViewBg4.setBackgroundColor(Color.TRANSPARENT);
			}
		});
		color2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mChoiseColorNum = 1;
				LinearLayout colorViewBg1 = (LinearLayout) findViewById(R.id.color_view_bg1);
				LinearLayout colorViewBg2 = (LinearLayout) findViewById(R.id.color_view_bg2);
				LinearLayout colorViewBg3 = (LinearLayout) findViewById(R.id.color_view_bg3);
				LinearLayout colorViewBg4 = (LinearLayout) findViewById(R.id.color_view_bg4);

				colorViewBg1.setBackgroundColor(Color.TRANSPARENT);
				colorViewBg2.setBackgroundColor(colorArray[mRandomList.get(1)*2+1]);
				colorViewBg3.setBackgroundColor(Color.TRANSPARENT);
				colorViewBg4.setBackgroundColor(Color.TRANSPARENT);
			}
		});
		color3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mChoiseColorNum = 2;
				LinearLayout colorViewBg1 = (LinearLayout) findViewById(R.id.color_view_bg1);
				LinearLayout colorViewBg2 = (LinearLayout) findViewById(R.id.color_view_bg2);
				LinearLayout colorViewBg3 = (LinearLayout) findViewById(R.id.color_view_bg3);
				LinearLayout colorViewBg4 = (LinearLayout) findViewById(R.id.color_view_bg4);

				colorViewBg1.setBackgroundColor(Color.TRANSPARENT);
				colorViewBg2.setBackgroundColor(Color.TRANSPARENT);
				colorViewBg3.setBackgroundColor(colorArray[mRandomList.get(2)*2+1]);
				colorViewBg4.setBackgroundColor(Color.TRANSPARENT);
			}
		});
		color4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mChoiseColorNum = 3;
				LinearLayout colorViewBg1 = (LinearLayout) findViewById(R.id.color_view_bg1);
				LinearLayout colorViewBg2 = (LinearLayout) findViewById(R.id.color_view_bg2);
				LinearLayout colorViewBg3 = (LinearLayout) findViewById(R.id.color_view_bg3);
				LinearLayout colorViewBg4 = (LinearLayout) findViewById(R.id.color_view_bg4);

				colorViewBg1.setBackgroundColor(Color.TRANSPARENT);
				colorViewBg2.setBackgroundColor(Color.TRANSPARENT);
				colorViewBg3.setBackgroundColor(Color.TRANSPARENT);
				colorViewBg4.setBackgroundColor(colorArray[mRandomList.get(3)*2+1]);
			}
		});
	}

	/**
	 * This draws until the set holds 4 distinct indexes out of colorArray.length / 2. That needs
	 * at least four colour pairs, or the loop never ends. With exactly four pairs, the result
	 * always holds each of 0 to 3 once; the list is shuffled, so the tiles change order.
	 */
	private String making_lottonumber() {
		Set<Integer> set = new HashSet<Integer>();

		while (set.size() != 4) {
			set.add((int) (Math.random() * (colorArray.length / 2)));
		}
		mRandomList = new ArrayList<Integer>(set);
		Collections.shuffle(mRandomList);

		return mRandomList.toString();
	}

	/**
	 * One scan entry holding an address and its signal strength.
	 */
	private class ScanInfo {
		public String address;
		public int rssi;

		public ScanInfo(String address, int rssi) {
			this.address = address;
			this.rssi = rssi;
		}
	}

	/**
	 * DeviceManager is also emptied, so the best device chosen after a scan can only be one seen
	 * during that scan.
	 */
	private void clearScanResults() {
		mScanResults.clear();
		mScanAddress.clear();

		DeviceManager.getInstance().deleteAll();
	}

	/**
	 * Ends the scan flag and connects to the best candidate if there is one. Unlike startScan's
	 * delayed check, it does not arm the 15 s timeout.
	 */
	private void checkBLEConnection() {
		mScanning = false;

		Device nearBy = DeviceManager.getInstance().getBestDevice();
		
		if(nearBy == null) {
			connect_state = Connect_State.Failed;
			Log.e("ConnectActivity", "Failed 22");
			refreshView(connect_state);
			invalidateOptionsMenu();
		} else {
			// The device id is saved before connecting; processBLEConnection later looks the
			// device up by this saved id.
			GeneralHelper.from(this).setLastDevice(nearBy.getDeviceId());

			mConnectionRetryCount = 0;
			mIsForceDisconnect = false;
			mService.connectToDevice(nearBy.getBleDevice());
		}
	}

	private void processBLEConnection() {
		// At the limit, the pending timeout is cancelled because Failed is being shown now, and no
		// further connect is made.
		if(mConnectionRetryCount >= MAX_RETRY_COUNT) {
			if (ttForBleServcie != null) {
				ttForBleServcie.stop();
				ttForBleServcie.cancel();
				ttForBleServcie = null;
			}
			connect_state = Connect_State.Failed;
			Log.e("ConnectActivity", "Failed 33");
			refreshView(connect_state);
			invalidateOptionsMenu();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {		
					GeneralHelper generalHelper = GeneralHelper.from(ConnectActivity.this);
					// The device is looked up by the id stored just before this call. If it is no
					// longer in DeviceManager, or mService is null, this attempt sends nothing,
					// but the timeout below is still armed.
					Device device = DeviceManager.getInstance().findDeviceWithDeviceId(generalHelper.getLastDevice());
					
					if (device != null && mService != null) {
						mService.connectToDevice(device.getBleDevice());
					}
				}
			});
			
			if (ttForBleServcie != null) {
				ttForBleServcie.stop();
				ttForBleServcie.cancel();
				ttForBleServcie = null;
			}
			
			ttForBleServcie = new TimerTaskForBLEService();
			timer.schedule(ttForBleServcie, BLE_CONNECTION_TIMEOUT);
			
			// The increment comes after scheduling. With a limit of 3, the calls with counts 0, 1
			// and 2 connect, and the next one fails.
			mConnectionRetryCount++;
			Log.d("kschoi", "BLE Connection RetryCount : " + mConnectionRetryCount);
		}
	}

	private String getScanAddress() {
		String address = "";
		int max_rssi = -100;
		for(ScanInfo info : mScanResults) {
			Log.d("kschoi", "Scan List address, rssi : " +  info.address + ", " + info.rssi);
			if(info.rssi > max_rssi) {
				max_rssi = info.rssi;
				address = info.address;
			}
		}
		
		return address;
	}

	private void startScan() {
		// A second tap while scanning only shows a toast; it does not restart the scan or the
		// 5-second check.
		if (mScanning) {
			Toast.makeText(getApplicationContext(), "Now Scanning..", Toast.LENGTH_SHORT).show();;
			return;
		}

		/***
		 * Android M Permission check
		 */
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Without fine location, no scan starts and the pairing fails, so Start can be tapped
			// again. When a rationale is due, it returns without asking.
			connect_state = Connect_State.Failed;
			refreshView(connect_state);
			invalidateOptionsMenu();
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 34);
			return;
		}


		// With Bluetooth off, canUseBluetooth asks to switch it on and the pairing fails.
		if (!canUseBluetooth()) {
			connect_state = Connect_State.Failed;
			refreshView(connect_state);
			invalidateOptionsMenu();
			return;
		}

		// Old candidates are removed before scanning so they cannot win the best-device choice.
		clearScanResults();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Low-latency mode scans continuously. On M and later, report delay 0 asks for each
			// result to be delivered right away, and CALLBACK_TYPE_ALL_MATCHES reports every
			// advertisement, not just the first.
			ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				settings = new ScanSettings.Builder()
						.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
						.setReportDelay(0)
						.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
						.build();
			}

			List<ScanFilter> filters = new ArrayList<>();
			
			// One exact-name filter is added per search name. If the list is empty, the filter
			// list is empty and the scanner reports every device, but the callback then rejects
			// all of them because no name matches.
			for( String searchName : BlueToothHelper.getInstance().searchNames ) {
				ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName(searchName).build();
				filters.add(scanFilter);
			}
			
			mBtAdapter.getBluetoothLeScanner().startScan(filters, settings, mScanCallback);
		} else {
			/* LOLLIPOP 미만에서는 기존 LE 스캔 사용 */
			mBtAdapter.startLeScan(mBLEScanCallback);
		}
		
		mScanning = true;
		
		Handler handler = new Handler(); 
	    // 5000 ms after the start, if this scan is still running, it stops and picks the best
	    // candidate. With none, the pairing fails. With one, its id is saved and
	    // processBLEConnection connects and arms the 15 s timeout.
	    handler.postDelayed(() -> {
			 if (mScanning) {
			     stopScan();

				 Device nearBy = DeviceManager.getInstance().getBestDevice();
				 
				 if(nearBy == null) {
					 connect_state = Connect_State.Failed;
					 Log.e("ConnectActivity",  "Failed Connection");
						refreshView(connect_state);
			        invalidateOptionsMenu();
				 } else {
					 GeneralHelper.from(this).setLastDevice(nearBy.getDeviceId());

					 mConnectionRetryCount = 0;
					 mIsForceDisconnect = false;
					 			        
			        /* 연결 타임아웃 설정 */
					 processBLEConnection();
				 }
			 }
		}, 5000);
    }
	
	private void stopScan() {
		// The flag is cleared first so that the delayed check in startScan becomes a no-op even if
		// the scan was stopped by onPause or by a connection-state change.
		mScanning = false;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBtAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
		} else {
			/* LOLLIPOP 미만에서는 기존 LE 스캔 사용 */
			mBtAdapter.stopLeScan(mBLEScanCallback);
		}
	}

	/**
	 * Created in onCreate on the main thread, so the no-argument Handler constructor binds it to
	 * the main looper. The timeout from the Timer thread is therefore handled where the views can
	 * be changed.
	 */
	public class BleConnectionHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case RESULT_BLE_CONNECTION_TIMEOVER:
					connect_state = Connect_State.Failed;
					Log.e("ConnectActivity", "Failed 55");
					refreshView(connect_state);
					invalidateOptionsMenu();
					// Clearing the address keeps a later service connection from retrying the
					// device that just timed out.
					mLastDeviceAddress = null;
					break;
			}
		}
	}

	private void processConnectionTimeOver() {
		// Only queues a message. This runs on the Timer's thread and must not touch views.
		if (mConnectionHandler != null) {
			mConnectionHandler.sendEmptyMessage(RESULT_BLE_CONNECTION_TIMEOVER);
		}
	}

	private void processConnectionTimeOverRemove() {
		if (mConnectionHandler != null) {
			// Drops a timeout that the timer already posted but the handler has not yet run.
			mConnectionHandler.removeMessages(RESULT_BLE_CONNECTION_TIMEOVER);
		}
	}

	private class TimerTaskForBLEService extends TimerTask {
		/**
		 * Timer runs this on its own background thread, so it only posts a message. The UI change
		 * happens in BleConnectionHandler.
		 */
		public void run() {
			processConnectionTimeOver();
		}

		public void stop() {
			// Removes a queued timeout message. The caller also cancels the task, which together
			// cover both the already-fired case and the not-yet-fired case.
			processConnectionTimeOverRemove();
		}
	}

	@Override
	protected void handleMessageFromService(Message msg) {
		final StringBuilder message = new StringBuilder("Handle a message from BLE service: ");

		switch (msg.what) {
			case BLEService.MSG_CONNECTION_STATE:
                final int state = (int) msg.obj;
				// The state change is handled before the label is built for the log.
				onConnectionStateHasChanged(state);
				String stringState = "UNKNOWN";
				if(state == BluetoothGatt.STATE_CONNECTED) {
					stringState = "CONNECTED";
				}
				else if(state == BluetoothGatt.STATE_CONNECTING) {
					stringState = "CONNECTING";
				}
				else if(state == BluetoothGatt.STATE_DISCONNECTING) {
					stringState = "DISCONNECTING";
				}
				else if(state == BluetoothGatt.STATE_DISCONNECTED) {
					stringState = "DISCONNECTED";
				}
				Log.d(TAG, message + "CONNECTION_STATE_HAS_CHANGED: " + stringState);
				break;

			case 1: // GAIA_SUPPORT
				message.append("GAIA_SUPPORT: ").append((int) msg.obj == 1);
				break;

			case 2: // UPGRADE_SUPPORT
				message.append("UPGRADE_SUPPORT: ").append((int) msg.obj == 1);
				break;

			case BLEService.MSG_UPGRADE_FINISHED:
				message.append("UPGRADE_FINISHED");
				break;

			case BLEService.MSG_UPGRADE_CONFIRMATION:
				int type = (int) msg.obj;
				askForConfirmation(type);
				message.append("UPGRADE_REQUEST_CONFIRMATION").append(": type is ").append(type);
				break;

			case BLEService.MSG_UPGRADE_STEP:
				int status = (int) msg.obj;
				message.append("UPGRADE_STEP_HAS_CHANGED").append(": ").append(ResumePoints.getLabel(status));
				break;

			case BLEService.MSG_UPGRADE_ERROR:
				UpgradeError error = (UpgradeError) msg.obj;
				message.append("UPGRADE_ERROR");
				break;

			case BLEService.MSG_UPGRADE_PROGRESS:
				UploadProgress progress = (UploadProgress) msg.obj;
				message.append("UPGRADE_UPLOAD_PROGRESS");
				break;

			case 8: // DEVICE_BOND_STATE_HAS_CHANGED
				final int bondState = (int) msg.obj;
				message.append("DEVICE_BOND_STATE_HAS_CHANGED");
				break;

			case 9: // RWCP_SUPPORTED
				boolean supported = (boolean) msg.obj;
				message.append("RWCP_SUPPORTED: ").append(supported);
				break;

			case 10: // RWCP_ENABLED
				boolean isEnabled = (boolean) msg.obj;
				message.append("RWCP_ENABLED: ").append(isEnabled);
				break;

			case 11: // TRANSFER_FAILED
				message.append("TRANSFER_FAILED");
				break;

			case 12: // MTU_SUPPORTED
				message.append("MTU_SUPPORTED: ").append((boolean) msg.obj);
				break;

			case 13: // MTU_UPDATED
				message.append("MTU_UPDATED: size=").append((int) msg.obj);
				break;
			case 0xFFA5: // A5
				Log.d(TAG, "recv A5");
				break;
			case 0xFFAD: { // AD
				Log.d(TAG, "recv AD");
				byte[] data3 = (byte[]) msg.obj;
				// Replies shorter than 7 bytes end the handling right there. The fields read below
				// are bytes 3 to 6.
				if (data3 == null || data3.length < 7) return;
				StringBuilder st = new StringBuilder(data3.length);
				// "%02X" formats a byte as unsigned, so each byte becomes two hex digits from 00
				// to FF. Splitting on spaces then puts byte i at array index i.
				for(byte byteChar : data3)// 각 바이트를 16진수 문자열로 변환
					st.append(String.format("%02X ", byteChar));
				Log.d("문자열 : ", st.toString());
				// [3] 결과, [4] 요청 종류(1: 키 생성, 2: 키 확인), [5] PIN1, [6] PIN2
				String string = new String(st);
				String[] data_array3 = string.split(" ");
				mADPinReg = string;
				// Example: bytes 3 to 6 equal to 01 01 12 34 give result 1, kind 1 and PINs 18 and
				// 52. Those PINs are stored and the state moves to ConnectingSyncLv4, which sends
				// them back for confirmation.
				Integer intADRegData  = Integer.parseInt(data_array3[3], 16) ;
				Integer intADData  = Integer.parseInt(data_array3[4], 16) ;
				Integer intADPin1  = Integer.parseInt(data_array3[5], 16) ;
				Integer intADPin2  = Integer.parseInt(data_array3[6], 16) ;
				String adResult = intADRegData.toString();
				String adRequestKind = intADData.toString();
				String data3_pin1 = intADPin1.toString();
				String data4_pin2 = intADPin2.toString();
				// Kind 1 is key creation. Result 1 stores the PINs and moves on, and result 0
				// disconnects with an alert. Any other result changes nothing.
				if (Integer.parseInt(adRequestKind) == 1)	{
					if(Integer.parseInt(adResult) == 1)	{

						GeneralHelper generalHelper = GeneralHelper.getInstance(this);
						generalHelper.setPin1(Integer.parseInt(data3_pin1));
						generalHelper.setPin2(Integer.parseInt(data4_pin2));
						connect_state = Connect_State.ConnectingSyncLv4;

						refreshView(connect_state);
					}
					if(Integer.parseInt(adResult) == 0)	{
						/* 키 생성에 실패한 경우 연결을 끊는다 */
						mIsForceDisconnect = true;
						mLastDeviceAddress = null;
						mService.disconnectDevice();
						connect_state = Connect_State.Failed;
						refreshView(connect_state);
						showAlertViewNoTitle(getResources().getString(R.string.kSTRING_ALERT_CONNECT_LV3_FAIL), this, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								connect_state = Connect_State.Ready;
								refreshView(connect_state);
							}
						});
					}

				}
				Log.d("문자열","data1 = " + adResult);
				// Kind 2 is key confirmation. Result 1 completes the pairing, and results 2, 3 and
				// 4 disconnect, each with its own alert that returns to Ready. Any other result
				// changes nothing.
				if (Integer.parseInt(adRequestKind) == 2)	{
					if(Integer.parseInt(adResult) == 1)	{
						connect_state = Connect_State.Connected;
						refreshView(connect_state);
					}
					if(Integer.parseInt(adResult) == 2)	{
						mIsForceDisconnect = true;
						mLastDeviceAddress = null;
						mService.disconnectDevice();
						connect_state = Connect_State.Failed;
						refreshView(connect_state);
						showAlertViewNoTitle(getResources().getString(R.string.kSTRING_ALERT_CONNECT_LV4_FAIL2), this, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								connect_state = Connect_State.Ready;
								refreshView(connect_state);
							}
						});
					}
					if(Integer.parseInt(adResult) == 3)	{
						mIsForceDisconnect = true;
						mLastDeviceAddress = null;
						mService.disconnectDevice();
						connect_state = Connect_State.Failed;
						refreshView(connect_state);
						showAlertViewNoTitle(getResources().getString(R.string.kSTRING_ALERT_CONNECT_LV4_FAIL3), this, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								connect_state = Connect_State.Ready;
								refreshView(connect_state);
							}
						});
					}
					if(Integer.parseInt(adResult) == 4)	{
						mIsForceDisconnect = true;
						mLastDeviceAddress = null;
						mService.disconnectDevice();
						connect_state = Connect_State.Failed;
						refreshView(connect_state);
						showAlertViewNoTitle(getResources().getString(R.string.kSTRING_ALERT_CONNECT_LV4_FAIL4), this, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								connect_state = Connect_State.Ready;
								refreshView(connect_state);
							}
						});
					}
				}
				break;
			}
			case 0xFFB2: // B2
			case 0xFFB3: // B3
				Log.d(TAG, "recv B2");
				byte[] data1 = (byte[]) msg.obj;
				// Replies shorter than 4 bytes are ignored. The battery value is byte 3, converted
				// to a percentage by getPercentValue.
				if (data1 != null && data1.length >= 4){
					StringBuilder stringBuilder = new StringBuilder(data1.length);
					for(byte byteChar : data1)// 각 바이트를 16진수 문자열로 변환
						stringBuilder.append(String.format("%02X ", byteChar));
					Log.d("문자열 : ", stringBuilder.toString());

					String b2Data = new String(stringBuilder);
					String[] data_array = b2Data.split(" ");
					// The Protocol check type is set when the GATT link connects, so this branch
					// belongs to the pairing flow. A low battery blocks pairing with a dialog that
					// turns the LED off, disconnects and closes the screen. Otherwise pairing
					// continues with requestB4, or the activity finishes with result 3 in the
					// factory-initialising case.
					if (GeneralHelper.getInstance(this).batteryCheckType.equals(GeneralHelper.BatteryCheckType.BatteryCheckType_Protocol)){
						int batteryValue = Integer.parseInt(data_array[3], 16);
						int batteryPercent = GeneralHelper.getInstance(this).getPercentValue(batteryValue);
						if (batteryPercent < Constants.BATTERY_LOW_VALUE.intValue()) {
							AlertDialog dialog = null;
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
							builder.setMessage(getString(R.string.kSTRING_ALERT_BATTERY_WARNING))
									.setCancelable(false)
									.setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int id) {
											mService.requestLedOff();
											mService.disconnectDevice();
											ConnectActivity.this.finish();
										}
									});
							dialog = builder.create();
							dialog.show();
						}
						else {
							if (mIsFactoryFirmwareInitializing) {
								setResult(3, new Intent());
								finish();
							}
							else {
								mService.requestB4();
							}
						}
					}
					else if (GeneralHelper.getInstance(this).batteryCheckType.equals(GeneralHelper.BatteryCheckType.BatteryCheckType_Menu)) {
						int batteryValue = Integer.parseInt(data_array[3], 16);
						int batteryPercent = GeneralHelper.getInstance(this).getPercentValue(batteryValue);
						showAlertView(getString(R.string.kSTRING_ALERT_BATTERY_PREFIX) + batteryPercent + getString(R.string.kSTRING_ALERT_BATTERY_SUFFIX), getString(R.string.kSTRING_ALERT_BATTERY_INFO), this);
					}
				}
				break;

			case 0xFFB4: // B4
				Log.d(TAG, "recv B4");
				byte[] data2 = (byte[]) msg.obj;
				// Replies shorter than 5 bytes end the handling here.
				if (data2 == null || data2.length < 5) return;
				StringBuilder st2 = new StringBuilder(data2.length);
				for(byte byteChar : data2)// 각 바이트를 16진수 문자열로 변환
					st2.append(String.format("%02X ", byteChar));
				Log.d("문자열 : ", st2.toString());
				// [3], [4]: 펌웨어 버전

				String str2 = new String(st2);
				String[] data_array2 = str2.split(" ");

				// Only the second hex digit of bytes 3 and 4 is used. For example, bytes 0x01 and
				// 0x13 give "01" and "13", then '1' and '3', so the version is "1.3". A first
				// digit above 0 is ignored.
				int majorVersion = Integer.parseInt(String.valueOf(data_array2[3].charAt(1)).trim(), 16);
				int minorVersion = Integer.parseInt(String.valueOf(data_array2[4].charAt(1)), 16);

				mB7FirmwareVersion = majorVersion+"."+minorVersion;
				// After the version, requestB7 is sent; the B7 reply carries the PINs that decide
				// the next step.
				mService.requestB7();
				break;
			case 0xFFB7: // B7
				byte[] data4 = (byte[]) msg.obj;
				// Replies shorter than 12 bytes end the handling here. Bytes 10 and 11 are the
				// PINs the device holds.
				if (data4 == null || data4.length < 12) return;

				StringBuilder b7String = new StringBuilder(data4.length);
				for(byte b7Data : data4)// 각 바이트를 16진수 문자열로 변환
					b7String.append(String.format("%02X ", b7Data));
				Log.d("문자열 : ", b7String.toString());
				// [3], [4]: 펌웨어 버전, [10], [11]: 기기에 저장된 PIN1, PIN2
				String st5 = new String(b7String);
				String[] data_array5 = st5.split(" ");

				mB7FirmwareVersion = Integer.parseInt(String.valueOf(data_array5[3].charAt(1)).trim(), 16)
						+ "." + Integer.parseInt(String.valueOf(data_array5[4].charAt(1)), 16);
				Log.d(TAG, "mB7FirmwareVersion = " + mB7FirmwareVersion);

				int pin1 = Integer.parseInt(data_array5[10], 16) ;
				int pin2 = Integer.parseInt(data_array5[11], 16) ;
				String b7Pin1 = Integer.toString(pin1);
				String b7Pin2 = Integer.toString(pin2);

				GeneralHelper generalHelper = GeneralHelper.getInstance(this);
				int storedPin1 = generalHelper.getPin1();
				int storedPin2 = generalHelper.getPin2();

				// A stored pair of 0 and 0 means the app has no PIN yet. A device pair of 0 and 0
				// means the device holds none.
				boolean isFirstPairing = false;
				if ((storedPin1 == 0) && (storedPin2 == 0)) {
					isFirstPairing = true;
				}

				boolean isBLEPairDataClear = false;
				if (Integer.parseInt(b7Pin1)==0 && Integer.parseInt(b7Pin2)==0) {
					isBLEPairDataClear = true;
				}

				boolean isPairMatch = false;
				if ((storedPin1 == Integer.parseInt(b7Pin1)) && (storedPin2 == Integer.parseInt(b7Pin2))) {
					isPairMatch = true;
				}

				// When the PINs match and both sides are 0, a new key is created through the
				// colour challenge. When they match but are non-zero, the stored key is confirmed
				// directly.
				if (isPairMatch) { // 기존 PIN 번호와 현재 BLE 페어링 데이터가 일치할 경우
					if (isFirstPairing && isBLEPairDataClear) {
						// 초기 설치되어 아무 PIN이 없는 경우 정상 진입
						Log.d(TAG, "b7 case1");
						connect_state = Connect_State.ConnectingSyncLv2;
						refreshView(connect_state);
					} else {
						// 저장된 PIN이 기기와 일치하면 키 확인 단계로 진행
						Log.d(TAG, "b7 case2");
						connect_state = Connect_State.ConnectingSyncLv4;
						refreshView(connect_state);
					}

				} else { // 기존 PIN 번호와 현재 BLE 페어링 데이터가 일치하지 않을 경우
					// The device has no PIN but the app does, for example stored 18 and 52 against
					// device 0 and 0. The user decides: yes clears the app's PINs and starts the
					// colour challenge, no disconnects and returns to Ready.
					if (isBLEPairDataClear){
						// Case 3: 기기의 페어 정보가 지워진 경우, 앱에 저장된 PIN 정보를 지우고 다시 페어링할지 묻는다
						Log.d(TAG, "b7 case3");
						stopProgress();

						showAlertViewNoTitle(getResources().getString(R.string.kSTRING_ALERT_CONNECT_B7_CASE3), this,
								getResources().getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										GeneralHelper generalHelper = GeneralHelper.getInstance(ConnectActivity.this);
										generalHelper.setPin1(0);
										generalHelper.setPin2(0);

										connect_state = Connect_State.ConnectingSyncLv2;
										refreshView(connect_state);
									}
								}, getResources().getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mIsForceDisconnect = true;
								mLastDeviceAddress = null;
								mService.disconnectDevice();
								connect_state = Connect_State.Ready;
								refreshView(connect_state);
							}
						});

					} else {
						// Both of these cases disconnect. Case 4 is when the app has no PIN but
						// the device does; case 5 is when both hold different PINs. Each shows its
						// own alert before returning to Ready.
						if (isFirstPairing) {
							// Case 4: 앱에는 PIN이 없는데 기기에 페어 데이터가 존재하는 경우
							Log.d(TAG, "b7 case4");
							mIsForceDisconnect = true;
							mLastDeviceAddress = null;
							mService.disconnectDevice();
							connect_state = Connect_State.Failed;
							refreshView(connect_state);
							showAlertViewNoTitle(getResources().getString(R.string.kSTRING_ALERT_CONNECT_B7_CASE4), this, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									connect_state = Connect_State.Ready;
									refreshView(connect_state);
								}
							});
						}else {
							// Case 5: 앱과 기기에 모두 PIN 정보가 있으나 서로 다른 경우
							Log.d(TAG, "b7 case5");
							mIsForceDisconnect = true;
							mLastDeviceAddress = null;
							mService.disconnectDevice();
							connect_state = Connect_State.Failed;
							refreshView(connect_state);
							showAlertViewNoTitle(getResources().getString(R.string.kSTRING_ALERT_CONNECT_B7_CASE5), this, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									connect_state = Connect_State.Ready;
									refreshView(connect_state);
								}
							});

						}
					}
				}
				break;

			case 0xFFC5: // C5
				Log.d(TAG, "recv C5");
				break;
			case 0xFFC6: // C6
				Log.d(TAG, "recv C6");
				break;
			case 0xFFC7: // C7
				Log.d(TAG, "recv C7");
				break;
			case 0xFFC8: // C8
				Log.d(TAG, "recv C8");
				break;
			case 0xFFC9: // C9
				Log.d(TAG, "recv C9");
				break;
			case 0xFFCA: // CA
				Log.d(TAG, "recv CA");
				break;
			case 0xFFC3:
				Log.d(TAG, "recv get seat");
				break;

			// Both stick types lead into the same first sync step. The next reply from the device
			// drives the flow from there.
			case BLEService.MSG_LIGHT_STICK_1010:
				Log.d("", "LIGHT STICK 1010 SUPPORTED");
				connect_state = Connect_State.ConnectingSyncLv1;
				refreshView(connect_state);
				break;
			case BLEService.MSG_LIGHT_STICK_1020:
				Log.d("", "LIGHT STICK 1020 SUPPORTED");
				connect_state = Connect_State.ConnectingSyncLv1;
				refreshView(connect_state);
				break;

			default:
				message.append("UNKNOWN MESSAGE: ").append(msg);
				break;
		}
	}

	private void onConnectionStateHasChanged(final int state) {

		// Any connection-state change ends the scan, so the delayed check in startScan cannot
		// start a second connect.
		stopScan();

		if(state == BluetoothGatt.STATE_DISCONNECTED) {

			// A drop in the middle of the handshake stops the sweep and waits for the alert to be
			// dismissed before showing Ready. Otherwise Ready is shown at once.
			if (connect_state == Connect_State.Connecting ||
					connect_state == Connect_State.ConnectingSyncLv1||
					connect_state == Connect_State.ConnectingSyncLv2||
					connect_state == Connect_State.ConnectingSyncLv3||
					connect_state == Connect_State.ConnectingSyncLv4) {
				stopProgress();
				showAlertViewNoTitle(getResources().getString(R.string.kSTRING_ALERT_BATTERY_WARNING), this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						connect_state = Connect_State.Ready;
						refreshView(connect_state);
					}
				});
			} else {
				connect_state = Connect_State.Ready;
				stopProgress();
				refreshView(connect_state);
			}
		} else if(state == BluetoothGatt.STATE_CONNECTING) {
			connect_state = Connect_State.Connecting;

		} else if(state == BluetoothGatt.STATE_CONNECTED) {
			// The link is up, so the 15 s timeout is cancelled before it can mark the pairing
			// Failed.
			if (ttForBleServcie != null) {
				ttForBleServcie.stop();
				ttForBleServcie.cancel();
				ttForBleServcie = null;
			}
			GeneralHelper generalHelper = GeneralHelper.getInstance(this);
			// Makes the next B2/B3 reply follow the pairing path, either the low-battery stop or
			// requestB4, rather than the menu path.
			generalHelper.batteryCheckType = GeneralHelper.BatteryCheckType.BatteryCheckType_Protocol;

			connect_state = Connect_State.Connecting;
		}
	}

	/**
	 * Answers a confirmation request of the upgrade process.
	 *
	 * <p>
	 *     Every known confirmation type is accepted immediately.
	 * </p>
	 *
	 * @param confirmation the type of the confirmation.
	 */
	private void askForConfirmation(final int confirmation) {

		// Confirmation types other than these four get no answer.
		switch (confirmation) {
			case BLEService.CONFIRMATION_TRANSFER_COMPLETE:
				Log.d("ConnectActivity", "TRANSFER_COMPLETE");
				mService.sendConfirmation(confirmation, true);
				break;

			case 2:
				mService.sendConfirmation(confirmation, true);
				break;

			case 3:
				mService.sendConfirmation(confirmation, true);
				Log.d("ConnectActivity", "IN_PROGRESS");
				break;

			case 4:
				mService.sendConfirmation(confirmation, true);
				break;
		}
	}

	/*--------------------------------------------------------------------------------------------*/
	/**
	 * Legacy scan callback used below LOLLIPOP.
	 */
	private class LeScanCallback implements BluetoothAdapter.LeScanCallback {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Uses the same name and RSSI filter as the newer scan callback. The UUID checks only
			// log the device kind, and the device is inserted whichever UUID is present.
			String deviceName = device.getName();

			if (deviceName != null && rssi > -80) {
				for (int i = 0; i < BlueToothHelper.getInstance().searchNames.size(); i++) {
					if (BlueToothHelper.getInstance().searchNames.get(i).equalsIgnoreCase(deviceName)) {
						Log.d("mymy", "insertDevice:" + deviceName);
						if (BlueToothHelper.getInstance().parseUUIDs(scanRecord).contains(UART_UUID_1010)) {
							Log.d("mymy","this device is 1010:" + device.getName());
						}else if (BlueToothHelper.getInstance().parseUUIDs(scanRecord).contains(UART_UUID_1020)) {
							Log.d("mymy","this device is 1020:" + device.getName());
						}
						DeviceManager.getInstance().insertDevice(device, rssi);

						break;
					}
				}
			}
		}
	}

}
