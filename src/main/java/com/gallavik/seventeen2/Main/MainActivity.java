/*
 * Drives the home screen of an app that controls a Bluetooth light device. Start-up fetches server
 * addresses and app settings, lets the user confirm a concert, then runs the in-app update or the
 * permission checks. A poster web view reports page events through a JavaScript bridge, and
 * entering a concert starts an MQTT handler whose text commands become LED requests. Device
 * replies arrive in handleMessageFromService, which chains further requests: B4 reads the firmware
 * version, followed by a firmware update, or a seat-file download and the C5, C7, C9 write chain,
 * or the C6, C8, CA read chain. Shared flags coordinate these asynchronous steps.
 */
package com.gallavik.seventeen2.Main;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.utils.L;
import com.qualcomm.libraries.vmupgrade.UpgradeError;
import com.qualcomm.libraries.vmupgrade.UploadProgress;
import com.qualcomm.libraries.vmupgrade.codes.ResumePoints;
import com.gallavik.seventeen2.AWS.AWSIOTEventCallback;
import com.gallavik.seventeen2.AWS.AWSIOTHandler;
import com.gallavik.seventeen2.Base.Constants;
import com.gallavik.seventeen2.Common.Animation.ControlView_Animation;
import com.gallavik.seventeen2.Common.Animation.LeftView_Animation;
import com.gallavik.seventeen2.Common.CustomViews.Left_ListView_Adapter;
import com.gallavik.seventeen2.Common.Service.BLEService;
import com.gallavik.seventeen2.Connect.ConnectActivity;
import com.gallavik.seventeen2.FirmwareUpdate.FirmwareV1UpdateActivity;
import com.gallavik.seventeen2.FirmwareUpdate.FirmwareV2UpdateActivity;
import com.gallavik.seventeen2.Helper.APICallTester;
import com.gallavik.seventeen2.Helper.APIClient;
import com.gallavik.seventeen2.Helper.AndroidBridge;
import com.gallavik.seventeen2.Helper.AnimationHelper;
import com.gallavik.seventeen2.Helper.CustomJavaScriptListener;
import com.gallavik.seventeen2.Helper.DownloadHelper;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.Helper.MarketVersionChecker;
import com.gallavik.seventeen2.Helper.ServerSettingParser;
import com.gallavik.seventeen2.Helper.WebViewClientImpl;
import com.gallavik.seventeen2.Permission.PermissionCameraActivity;
import com.gallavik.seventeen2.Permission.PermissionBluetoothActivity;
import com.gallavik.seventeen2.Permission.PermissionLocationActivity;
import com.gallavik.seventeen2.Place.PlaceActivity;
import com.gallavik.seventeen2.Place.PlaceResultActivity;
import com.gallavik.seventeen2.QnA.QnAActivity;
import com.gallavik.seventeen2.R;
import com.gallavik.seventeen2.Settings.SettingsActivity;
import com.gallavik.seventeen2.Skin.SkinActivity;
import com.gallavik.seventeen2.Splash.SplashActivity;
import com.gallavik.seventeen2.Stadium.StadiumActivity;
import com.gallavik.seventeen2.gaiaotau.Utils;
import com.gallavik.seventeen2.gaiaotau.activities.ModelActivity;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits mService, mImageLoader and the service callbacks (handleMessageFromService,
 * onServiceConnected, onServiceDisconnected) from ModelActivity. As a CustomJavaScriptListener it
 * receives poster page events in onCallFromJavaScript and pushes state back to the page with
 * callToJavaScript.
 */
public class MainActivity extends ModelActivity implements CustomJavaScriptListener {

    static private final String TAG = "MainActivity";

    /**
     * Message codes handled by UpdateCheckHandler. The factory firmware path posts the bare value
     * 3, so a new code added here must not take 3.
     */
    final int RESULT_DO_NOT_NEED_APP_UPDATE = 0;
    final int RESULT_NEED_APP_UPDATE = 1;
    final int RESULT_NEED_FIRMWARE_UPDATE = 2;

    /**
     * Only onRequestPermissionsResult checks this code. It shares the value 11 with the QnA
     * activity request, but that one arrives through onActivityResult, so the two never meet.
     */
    final int REQUEST_SMS_CALL_STATE = 11;

    /**
     * Records why the C5, C7, C9 write chain is running. The C5 and C7 reply handlers continue
     * only for DATE_CHECK or NEW_JSON_SEAT. The C9 handler picks its success message from the
     * value and then resets it to NONE.
     */
    final int C5_STATE_NONE = 0; //초기화 요청 없음
    final int C5_STATE_DATE_CHECK = 1; //콘서트 날짜 체크에 의한 초기화
    final int C5_STATE_NEW_JSON_SEAT = 2; //새 좌석 json 다운로드 후 초기화

    /**
     * Both open flags are set at the start of their open or close methods, before the animation
     * finishes, so touch handlers already see the target state during a slide.
     */
    boolean isOpenLeftView = false; //왼쪽 슬라이더 오픈유무 설정
    boolean isOpenControlView = false; //제어 화면 오픈유무 설정
    /**
     * Refreshed from the service in onResume and from MSG_CONNECTION_STATE. While it is false,
     * most menu items, LED buttons and device requests either return early or redirect to device
     * search.
     */
    boolean isConnected = false; //디바이스 서비스 연결 유무
    /**
     * Set only after the B4 firmware reply has been parsed, and cleared on disconnect. MQTT
     * commands are acted on only while it is true; otherwise each one produces a disconnected
     * toast.
     */
    boolean isConnectedFully = false; //디바이스 서비스 연결 완료 여부
    /**
     * Guards the one-time layout measurement in onWindowFocusChanged, which needs real view sizes
     * and must not reposition the panel on later focus changes.
     */
    boolean isFirstLaunched = false; //런처 실행 여부

    boolean isPush;

    Context mContext;

    private ListView leftListView; //앱의 왼쪽 메뉴 리스트뷰
    private Left_ListView_Adapter leftListAdapter; // 리스트뷰를 보여줄 어메이더터
    private RelativeLayout baseView; //전체 화면을 담당하는 베이스뷰
    private RelativeLayout leftView; //왼쪽 리스트뷰를 담당하는 뷰

    private RelativeLayout controlView; //컨트롤 뷰 담당 레이아웃

    /**
     * Touch-down offsets inside the dragged view. Subtracting them from raw screen coordinates
     * keeps the grabbed point under the finger while the view moves.
     */
    float oldXvalue; //옛날 x방향의 값 설정
    float oldYvalue; //y방향의 값 설정
    /**
     * Measured once in getRelativeLayoutInfo. openLeftView slides baseView to this x position, so
     * the value stays 0 until the first window focus.
     */
    float leftViewWidth; //왼쪽 슬라이더의 넓 이값 설정

    private WebView mWebView;

    Toast mToast;

    private AWSIOTHandler iot_handler;

    private String mConcertStadiumName;
    private String mConcertStadiumServerAddr;

    byte[] value;

    /**
     * Set when the QnA screen asks for a factory reset while no device is connected. The next
     * openConnectActivity passes it to ConnectActivity, and both overloads clear it afterwards.
     */
    boolean mIsFactoryFirmwareInitializing = false;
    /**
     * Comma-separated decimal byte values collected over one reply chain. The C6 or C5 reply
     * replaces the contents, and the following two replies each append a comma and their own
     * values.
     */
    private String mInteractiveData = "";

    /**
     * Kept as 'major.minor' text. The B4 reply overwrites the default, and the firmware checks
     * compare it to the server value by exact string equality.
     */
    private String mFirmwareVersion = "1.0.0"; // 디바이스 펌웨어의 버전
    /**
     * Passed to the update screens as the new version. checkVersion fills it from the saved
     * settings; the other firmware requests fill it from the response's version field.
     */
    private String mServerVersion = "1.0.0"; // 서버에 저장된 펌웨어의 버전
    /**
     * True between onResume and onPause. The CA reply handler shows its reset or mismatch dialogs
     * only while it is true.
     */
    private boolean mIsResume = false;
    /**
     * Created in onCreate on the main thread, so messages sent from the store-check thread or from
     * HTTP callbacks are handled on the UI thread.
     */
    private UpdateCheckHandler mUpdateHandler;
    private Handler mHandler;
    private String mFirmwareFileName = "";
    private String mFirmwareFilePath = "";

    /**
     * While true, onResume skips refreshMainUI. getVersionCheck sets it, and UpdateCheckHandler
     * clears it once a result arrives.
     */
    private boolean mIsDoingAppVersionCheck = false;

    private int mC5state = C5_STATE_NONE;

    /**
     * These three flags keep the loading overlay up for at least two seconds. The two-second timer
     * and the download each set their flag, and whichever finishes second hides the overlay. A
     * failure seen before the timer fires is reported by the timer instead.
     */
    private boolean isTwoSecond = false; // 다운로드 시작 후 2초가 지났는지 체크
    private boolean isDownloadEnd = false; // json 체크 및 다운로드 완료 여부
    private boolean isDownloadFail = false; // 현재 시점 json 다운로드 실패 여부
    private boolean isStartUpServer = false; // 서버 시작했을때 여부
    private boolean isStartedBleService = false; // bleService  시작
    /**
     * Filled from the app settings response. doBackgroundVersionCheck compares it with the saved
     * seat file version, and the seat download saves it only on success.
     */
    private String mNewSeatFileVersion =""; // 서버로부터 seat.json 파일버전정보 획득

    private BluetoothAdapter mBtAdapter; //블루투스 어댑터 설정
    private BLEService leService;
    /**
     * Drags the bottom control panel vertically between fully open (baseView height minus panel
     * height) and collapsed (baseView height minus top bar height), then snaps it open or closed
     * on release.
     */
    private RelativeLayout.OnTouchListener controlTouchListener = new RelativeLayout.OnTouchListener() { //컨트롤 뷰 터치 리스너 설정
        public boolean onTouch(View v, MotionEvent event) { //터치 시
            // Returning false leaves the touch unhandled, so the panel cannot be dragged while the
            // left menu is open or no device is connected.
            if(isOpenLeftView) //왼쪽 메뉴가 열려 있으면
                return false; //펑션 종료

            if(isConnected == false) //연결 안되어 있으면
                return false; //펑션 종료

            RelativeLayout controlTopview = (RelativeLayout)findViewById(R.id.control_top_layout); //제어 꼭대기 뷰 설정

            // Raw Y counts from the top of the screen, while setY is relative to the parent below
            // the status bar. The status bar height is therefore subtracted from every target
            // position.
            int statusBarHeightId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
            float statusBarHeight = mContext.getResources().getDimensionPixelSize(statusBarHeightId);

            if(event.getAction() == MotionEvent.ACTION_DOWN ) { //터치시
                oldYvalue = event.getY(); //터치된 이전 Y 좌표값 설정
            } else if(event.getAction() == MotionEvent.ACTION_MOVE) { //마우스 혹은 손가락이 움직일때
                // Example with base height 1000, panel 600 and top bar 100: a target y of 350 is
                // clamped to 400 (fully open), 950 is clamped to 900 (collapsed), and 700 is used
                // as it is.
                if(event.getRawY() - oldYvalue - statusBarHeight <= baseView.getHeight() - controlView.getHeight()) { //가장 마지막 위치값보다 Statubar Height 작거나 같으면,

                    v.setY(baseView.getHeight() - controlView.getHeight()); //해당 컨트롤뷰의 높이에 오프셋 적용
                } else if(event.getRawY() - oldYvalue - statusBarHeight > baseView.getHeight() - controlTopview.getHeight()) { //가장 마지막 위치값보다 Statusbar Height 높으면,

                    v.setY(baseView.getHeight() - controlTopview.getHeight()); //해당 컨트롤 높이에 컨트롤 꼭대기 뷰 오프셋 적용
                } else {
                    v.setY(event.getRawY() - oldYvalue - statusBarHeight); //이전 Y좌표에 포인트 Y좌표 빼기 Statusbar Height 빼줌
                }

            } else if(event.getAction() == MotionEvent.ACTION_UP) { //마우스 혹은 손가락을 땔때
                // In the same example, an open panel stays open if released at y ≤ 500 (one top
                // bar below fully open) and otherwise collapses. A closed panel opens once
                // released at y ≤ 800 (two top bars above the bottom). Only the calls that change
                // state pass true, so the top bar restyling runs just when the panel switches.
                if(isOpenControlView) { //컨트롤 뷰가 열린 상태이면,
                    if(v.getY() <= baseView.getHeight() - controlView.getHeight() + controlTopview.getHeight()) {
                        openControlView(false);
                    } else {
                        closeControlView(true);
                    }

                } else { //닫혀있는 상태가 해당 되면,
                    if(v.getY() <= baseView.getHeight() - controlTopview.getHeight() * 2) { //터치 땐 Y좌표가 베이스 뷰 높이에 오프셋된 값보다 작이면,
                        openControlView(true);
                    } else { //크면,
                        closeControlView(false);
                    }
                }

            }

            // Consuming the DOWN event keeps the MOVE and UP events of the same gesture coming to
            // this listener.
            return true; //펑션 종료
        }
    };

    /**
     * Set on the web view. A horizontal drag moves baseView, which holds the web view, clamped
     * between 0 and the menu width. Release at or past half the menu width opens the menu fully;
     * anything less closes it.
     */
    private RelativeLayout.OnTouchListener touchPosterListener = new RelativeLayout.OnTouchListener() { //슬라이딩 뷰의 터치 설정
        public boolean onTouch(View v, MotionEvent event) { //터치시 펑션 호출
            leftView = (RelativeLayout)findViewById(R.id.left_layout);
            baseView = (RelativeLayout)findViewById(R.id.base_layout);

            if(event.getAction() == MotionEvent.ACTION_DOWN) { //누를때

                oldXvalue = event.getX(); //터치 이전의 좌표값 설정
            } else if(event.getAction() == MotionEvent.ACTION_MOVE) //이동 시
            {

                if(event.getRawX() - oldXvalue >= leftView.getWidth()) { //가장 마지막 좌표값보다 크거나 같으면

                    // The web view stays at x 0 inside baseView; only baseView shifts, which
                    // reveals the menu behind it.
                    v.setX(0);
                    baseView.setX(leftView.getWidth());
                } else if(event.getRawX() - oldXvalue <= 0) { //가장 마지막 좌표값보다 작거나 같으면,

                    v.setX(0);
                    baseView.setX(0);
                } else {

                    v.setX(0);
                    baseView.setX(event.getRawX() - oldXvalue);
                }
            } else if(event.getAction() == MotionEvent.ACTION_UP) { //손가락 떼기
                if(baseView.getX() >= leftView.getWidth() / 2.0F) {
                    openLeftView(250);
                } else {
                    closeLeftView(250);
                }
            }

            // The event is still given to the web view, so page scrolling and taps keep working
            // while the drag is tracked here.
            v.onTouchEvent(event);

            return true;
        }
    };

    /**
     * Same drag, applied to baseView itself. Example with a 600-pixel menu: a finger 300 pixels
     * right of its grab point puts baseView at x 300, exactly half, so releasing there opens the
     * menu; at 299 it closes.
     */
    private RelativeLayout.OnTouchListener touchListener = new RelativeLayout.OnTouchListener() { //슬라이딩 뷰 터치 시 펑션 호출
        public boolean onTouch(View v, MotionEvent event) { //슬라이딩 뷰를 터치해서 움직여줄 변수 설정
         leftView = (RelativeLayout)findViewById(R.id.left_layout);

            if(event.getAction() == MotionEvent.ACTION_DOWN) { //화면 누를 시
                oldXvalue = event.getX(); //해당 문지른 좌표값 리터

            } else if(event.getAction() == MotionEvent.ACTION_MOVE) { //창을 움직일 때,
                if(event.getRawX() - oldXvalue >= leftView.getWidth()) { //움직일 값이 슬라이딩 뷰의 가로 사이즈보다 크거나 같으면,
                    v.setX(leftView.getWidth());

                } else if(event.getRawX() - oldXvalue <= 0) { //가장 마지막 값보다 작으면,

                    v.setX(0);
                } else {

                    v.setX(event.getRawX() - oldXvalue);
                }

            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                if(v.getX() >= leftView.getWidth() / 2.0F) {
                    openLeftView(250);
                } else {
                    closeLeftView(250);
                }
            }

            return true;
        }
    };


    /**
     * Sets up the screen with SplashActivity launched on top, resets the connection and download
     * flags, and prepares the views and bundled settings. Three seconds later it shows the battery
     * notice, whose OK starts the server start-up chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_main);

        // Both handlers are made here on the main thread, so their messages and delayed runnables
        // run on the UI thread.
        mUpdateHandler = new UpdateCheckHandler();
        mHandler = new Handler();

        // The splash screen covers this activity while initialisation continues underneath it.
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);

        mIsResume = false;
        mContext = MainActivity.this;
        value = new byte[20];

        isConnected = false;
        isConnectedFully = false;
        isStartUpServer  = false;
        isStartedBleService  = false;
        mC5state = C5_STATE_NONE;

        // Runs before any cached JSON is read. When the app version differs from the saved one,
        // the cached version files are deleted so they are fetched again.
        lastAppVersionCheck();
        APIClient.setContext(getApplicationContext());
        ServerSettingParser.init(this);
        // initBaseView comes before initControlView and initListView because the drag listeners
        // read baseView. refreshUI and refreshBottomTitle need the layout already inflated.
        initBaseView();
        initWebView();
        initListView(); //리스트뷰 만들기
        initControlView(); //컨트롤 뷰 만들
        refreshUI();
        refreshBottomTitle();

        GeneralHelper.getInstance(this).setOpenSourceListUrl("file:///android_asset/html/aos_open_source.html");

        // The access-rights page follows the app language. ko, ja and zh get their own pages;
        // every other code, including en, gets the English page.
        String url = "file:///android_asset/html/aos_access_right_eng.html";
        String lang = GeneralHelper.getInstance(mContext).getLanguage();
        if (lang.equalsIgnoreCase("ko")) {
            url = "file:///android_asset/html/aos_access_right_kor.html";
        }else if (lang.equalsIgnoreCase("ja")) {
            url = "file:///android_asset/html/aos_access_right_jpn.html";
        }else if (lang.equalsIgnoreCase("zh")) {
            url = "file:///android_asset/html/aos_access_right_chn.html";
        }else if (lang.equalsIgnoreCase("en")) {
            url = "file:///android_asset/html/aos_access_right_eng.html";
        }else {
            url = "file:///android_asset/html/aos_access_right_eng.html";
        }
        GeneralHelper.getInstance(this).setPermissionGuideUrl(url);

        // 처음 진입시 asset의 설정값을 적용함
        String serverText = Utils.loadSettingFromAsset(mContext);
        ServerSettingParser.getInstance().setServerSetting(serverText);

        // The Handler created inside runs on the main looper. The three-second delay lets the
        // splash screen show before the non-cancellable battery dialog appears.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showBatteryNotice();
                    }
                },3000);
            }
        });

    }


    /**
     * Nothing is fetched from the network until the user taps OK here, since StartUpServer is
     * reached only through this button.
     */
    public void showBatteryNotice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE))
                .setMessage(getString(R.string.kSTRING_BATTERY_GUIDE))
                .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener(){
                    // 확인 버튼 클릭시 설정
                    public void onClick(DialogInterface dialog, int whichButton){

                        StartUpServer();
                    }
                } );
        AlertDialog dialog = builder.create();    // 알림창 객체 생성
        dialog.show();    // 알림창 띄우기

    }



    /**
     * Thin setters that save server addresses and the group name in GeneralHelper, where later API
     * calls and the next launch read them.
     */
    public void SetFrontServerUrl(String frontServerUrl)
    {
        GeneralHelper.getInstance(this).setFrontServerUrl(frontServerUrl);
    }
    public void SetKPOPGroupName(String kpopGourpName)
    {
        GeneralHelper.getInstance(this).setKPOPGroupName(kpopGourpName);
    }
    public void SetMainServerUrl(String mainServerUrl)
    {
        GeneralHelper.getInstance(this).setMainServerUrl(mainServerUrl);
    }

    /**
     * First network step: asks the front server for this product's entry. Success stores the
     * returned group and front server and continues to concert selection. Failure falls back to
     * stored or default addresses without concert selection. Both paths end with
     * connectLastDevice.
     */
    public void StartUpServer(){
        isStartUpServer = true;
        APIClient.frontServerUrl(new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A missing key throws before any value is stored. The catch then also skips
                    // getMainServerUrl and connectLastDevice, so nothing further happens.
                    String availableIndex = response.getString("index");
                    String availableGroupName = response.getString("name");
                    String availableFrontServerUrl = response.getString("frontServerUrl");

                    SetKPOPGroupName(availableGroupName);
                    SetFrontServerUrl(availableFrontServerUrl);
                    // getMainServerUrl may open a dialog and connectLastDevice may open its own
                    // right after it, so both prompts can be on screen at once.
                    getMainServerUrl();


                    // 10.1. lastest reconnnect 디바이스가 있으면 연결 유도
                    connectLastDevice();

                } catch (Exception e) {
                    e.printStackTrace( );
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The default group name is used. Each URL falls back to the value saved on an
                // earlier run, or to Constants.ROOT_SERVER when the saved value is empty.
                SetKPOPGroupName(Constants.KPOP_GROUP_NAME);
                // 2. 저장된 주소값을 가져온다.
                 String sOldUrl = GeneralHelper.getInstance(MainActivity.this).getFrontServerUrl();
                if(sOldUrl.length() > 0) {
                    // 3. url을 저장한다.
                    SetFrontServerUrl(sOldUrl);
                }
                else{
                    SetFrontServerUrl(Constants.ROOT_SERVER);
                }

                // 2. 저장된 주소값을 가져온다.
                String sMainUrl = GeneralHelper.getInstance(MainActivity.this).getMainServerUrl();
                if(sMainUrl.length() > 0) {
                    // 3. url을 저장한다.
                    SetMainServerUrl(sMainUrl);
                }
                else{
                    SetMainServerUrl(Constants.ROOT_SERVER);
                }

                // 10.1. lastest reconnnect 디바이스가 있으면 연결 유도
                connectLastDevice();
            }
        },Constants.PRODUCT_INDEX);

    }

    /**
     * If a stadium was chosen earlier, asks whether to keep it. OK makes its stored address the
     * main server and downloads the app settings. No shows the server's schedule list, which is
     * also shown when no stadium name is saved.
     */
    public void getMainServerUrl(){
        // 2. 저장된 주소값을 가져온다.
        String sOldUrl = GeneralHelper.getInstance(this).getSelectConcertStadiumServerAddr();
        String sOldConcertStadiumName = GeneralHelper.getInstance(this).getSelectConcertStadiumName();
        // A null or empty saved name counts as no earlier choice and goes straight to the schedule
        // list.
        if(sOldConcertStadiumName!=null && sOldConcertStadiumName.length() >0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getString(R.string.kSTRING_SELECT_CONCERT_CONFIRM))
                    .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                    .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener(){
                        // 확인 버튼 클릭시 설정
                        public void onClick(DialogInterface dialog, int which){
                            dialog.dismiss();
                            SetMainServerUrl(sOldUrl);
                            downloadServerSetting();
                        }
                    }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showConcertScheduleList();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setTitle(sOldConcertStadiumName);
            dialog.show();
        }
        else {
            showConcertScheduleList();
        }
    }



    public void connectLastDevice(){

        // The reconnect prompt appears only when a service exists and is not connected.
        if (mService != null && mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) { // 연결상태가 아니면,
            String lastDeviceAddress = GeneralHelper.from(this).getLastDevice();
            Log.d("lastDeviceAddress", "" + lastDeviceAddress);
            // Declining forgets the saved address, so the prompt does not come back on the next
            // start. Accepting opens ConnectActivity with that address under request code 10.
            if (lastDeviceAddress != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                builder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT))
                        .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                        .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                            // 확인 버튼 클릭시 설정
                            public void onClick(DialogInterface dialog, int whichButton) {
                                openConnectActivity(lastDeviceAddress);
                            }
                        }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        GeneralHelper.from(MainActivity.this).setLastDevice(null);
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Fetches the concert schedules. With none, it uses the front server as the main server, saves
     * an empty stadium name and downloads settings at once. Otherwise it shows a single-choice
     * list whose OK asks for confirmation before saving the choice and downloading settings.
     */
    public void showConcertScheduleList(){
        APIClient.concertSchedules(new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {

                try {
                    Log.d("test", "ConcertSchedules: "  + response.getString("schedules"));

                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    // The schedules key must hold an array. Anything else throws JSONException,
                    // which is only logged, so no dialog appears.
                    final JSONArray schedules = response.getJSONArray("schedules");

                    //보유한 콘서트 없다면 바로 기본 리소스 다운로드를 시작한다.
                    if(schedules.length() == 0) {
                        String sSeverUrl =  GeneralHelper.getInstance(MainActivity.this).getFrontServerUrl();
                        SetMainServerUrl(sSeverUrl);
                        GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumName("");
                        GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumServerAddr(sSeverUrl);
                        downloadServerSetting();
                        return;
                    }

                    // Items are listed by name in server order, so a tapped position indexes the
                    // same entry of schedules.
                    final List<String> listItems = new ArrayList<String>();
                    for(int i = 0; i < schedules.length(); i++){
                        listItems.add(schedules.getJSONObject(i).getString("name"));
                    }
                    builder.setTitle(getString(R.string.kSTRING_STADIUM_SELECT));


                    builder.setCancelable(false).
                            setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener(){
                                // OK uses mConcertStadiumName and mConcertStadiumServerAddr as
                                // filled by the item listener. If nothing was tapped, they keep
                                // their previous values, which are null on first use.
                                public void onClick(DialogInterface dialog, int item){


                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                                    builder.setMessage(getString(R.string.kSTRING_SELECT_CONCERT_CONFIRM))
                                            .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                                            .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener(){
                                                // 확인 버튼 클릭시 설정
                                                public void onClick(DialogInterface dialog, int which){
                                                    // Confirming makes the chosen address the main
                                                    // server and saves both name and address, so
                                                    // getMainServerUrl offers the same stadium on the
                                                    // next start.
                                                    SetMainServerUrl(mConcertStadiumServerAddr);
                                                    GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumName(mConcertStadiumName);
                                                    GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumServerAddr(mConcertStadiumServerAddr);
                                                    downloadServerSetting();
                                                }
                                            }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                                        // No repeats the schedule request, so the user is asked
                                        // again until a stadium is confirmed.
                                        public void onClick(DialogInterface dialog, int which) {
                                            showConcertScheduleList();
                                        }
                                    });

                                    AlertDialog confirmDialog = builder.create();
                                    confirmDialog.setTitle(mConcertStadiumName);
                                    confirmDialog.show();
                                }
                            });
                    // Index -1 starts with no item selected. A tap stores that schedule's name and
                    // url for the OK handler. A schedule without one of these keys leaves that
                    // value null after the logged exception.
                    builder.setSingleChoiceItems(listItems.toArray(new String[listItems.size()]), -1,  new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int item){
                            JSONObject schedule = null;
                            try {
                                schedule = schedules.getJSONObject(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String sConcertStadiumName = null;
                            try {
                                sConcertStadiumName = schedule.getString("name");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String sConcertStadiumAddress = null;
                            try {
                                sConcertStadiumAddress = schedule.getString("url");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            mConcertStadiumName = sConcertStadiumName;
                            mConcertStadiumServerAddr = sConcertStadiumAddress;

                        }
                    });
                    builder.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                // The previous toast is cancelled first, so repeated failures replace one message
                // instead of queuing several. The later failure handlers use the same pattern.
                if(mToast != null){
                    mToast.cancel();
                }
                mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT );
                mToast.show();
                return;
            }
        });

    }

    /**
     * Returns true only when an adapter exists and is enabled. When Bluetooth is off, it starts
     * the system enable request with request code 1 and returns false, so the caller skips its
     * location checks this time.
     */
    public boolean canUseBluetooth(){
        //1. 블루트스 사용가능여부
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            return false;
        }else {
            if(mBtAdapter.isEnabled()) {
                return true;
            }else {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTIntent, 1);
            }
        }
        return false;
    }

    /**
     * Runs only with Bluetooth on. A disabled network location provider leads to the location
     * settings screen (request code 2). With the provider on but location permission denied, it
     * explains the need and then requests the permission with code 5.
     */
    private void checkPermission()
    {
        //2.위치정보가 사용가능한지 확인한다.
        if(canUseBluetooth()) {
            // 위치정보 동작하지 않는다면 설정을 유도한다.
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean isEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isEnabled == false) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.kSTRING_LOCATION_SOURCE_SETTINGS_INFO))
                        .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                        .setPositiveButton(getString(R.string.kSTRING_ALERT_SETTING), new DialogInterface.OnClickListener() {
                            // 확인 버튼 클릭시 설정
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 2);
                            }
                        }).setNegativeButton(getString(R.string.kSTRING_ALERT_CANCEL), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                dialog.show();
            } else {
                // 위치정보설정이 되어있더라도 위치정보가 허용되지 있지 않는다면 허용을 유도한다.
                // 위치 권한 설정을 안한상태
                if (GeneralHelper.getInstance(this).hasLocationPermissions(this) == PackageManager.PERMISSION_DENIED) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                    builder.setMessage(getString(R.string.kSTRING_LOCATIONALLOW_GUIDE))
                            .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                            .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                                // 확인 버튼 클릭시 설정
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // 위치허용 요청한다.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        // From Android 10 (API 29), background location is
                                        // requested together with fine and coarse location; older
                                        // versions ask only for the two.
                                        List<String> listPermission = new ArrayList<>();
                                        listPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
                                        listPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                                        listPermission.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                                        ActivityCompat.requestPermissions(MainActivity.this, listPermission.toArray(new String[listPermission.size()]), 5);
                                    } else {
                                        List<String> listPermission = new ArrayList<>();
                                        listPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
                                        listPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                                        ActivityCompat.requestPermissions(MainActivity.this, listPermission.toArray(new String[listPermission.size()]), 5);
                                    }
                                }
                            });
                    AlertDialog dialog = builder.create();    // 알림창 객체 생성
                    dialog.show();    // 알림창 띄우기
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Compares the installed versionName with the one saved at the last launch. On any difference
     * it deletes the cached main, skin and seat JSON files and saves the installed version.
     */
    private void lastAppVersionCheck()
    {
        // 1. 최근 실행한 앱정보가 업데이트 되었는지 여부를 확인한다.
        GeneralHelper generalHelper = GeneralHelper.from(this);

        String lastAppVer = generalHelper.getLastAppVersionCheck();
        // If the package lookup fails, the version stays empty. An empty version still differs
        // from a non-empty saved value, so the caches are cleared.
        String currentAppVer = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            currentAppVer = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        // 2. 앱 버젼이 다르면
        if(!TextUtils.equals(lastAppVer, currentAppVer)) {
            // cache된 파일을 모두 지운다.
            DownloadHelper.getInstance(mContext).removeLocalVersion("main_version.json");
            DownloadHelper.getInstance(mContext).removeLocalVersion("skin_version.json");
            DownloadHelper.getInstance(mContext).removeLocalVersion("current.json");

            // 3. 버젼을 갱신한다.
            generalHelper.setLastAppVersionCheck(currentAppVer);
        }
    }

    /**
     * Values other than 0 and 1 leave the control bar's visibility as it was.
     */
    private void checkHomeLightModeUI()
    {
        RelativeLayout controlTopview = (RelativeLayout)findViewById(R.id.control_top_layout); //제어 꼭대기 뷰 설정

        if(GeneralHelper.getInstance(MainActivity.this).getUseLightControl() ==1) // 서버설정이 제어 show 이면
            controlTopview.setVisibility(View.VISIBLE);
        else if(GeneralHelper.getInstance(MainActivity.this).getUseLightControl() ==0) // 서버설정이 제어 hide 이면
            controlTopview.setVisibility(View.GONE);
    }

    // 2. 서버로부터 스킨배경 정보를 획득한다.
    private void downloadSkinMeta()
    {
        Log.d("test", "\uc751\uc751 downloadSkinMeta");
        // Fetches the skin list. The file work runs on AsyncTask's shared background executor, so
        // disk writes and image downloads stay off the UI thread.
        APIClient.skinVersion(new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // 1. 파일의 버젼정보를 비교한다.
                            JSONObject localObj =  DownloadHelper.getInstance(MainActivity.this).loadLocalVersion("skin_version.json");
                            String sServerId = response.getString("version");
                            long serverUpdate = response.getLong("updated");

                            // The list is saved and marked for download when there is no local
                            // copy or its version string differs from the server's. The updated
                            // timestamp is read but takes no part in the comparison.
                            boolean doUpdate = false;
                            if(localObj != null) {
                                //정보가 변경된 경우. json 다시 받아옴.
                                String sLocalId = localObj.getString("version");
                                if(!TextUtils.equals(sServerId, sLocalId))
                                    doUpdate = true;
                            }else{
                                doUpdate = true;
                            }

                            // 2. 갱신여부 처리
                            if(doUpdate == true) {
                                // json 파일을 저장한다.
                                DownloadHelper.getInstance(MainActivity.this).writeFile(response.toString().getBytes(), "skin_version.json");

                                GeneralHelper.getInstance(mContext).setSkinDownload(true);
                                Log.d("test", "downloadSkinMeta setSkinDownload(true);");
                            }

                        } catch(Exception e) {
                            // Any failure, such as a missing key, clears the download flag, so the
                            // image loop below does not run.
                            e.printStackTrace();
                            GeneralHelper.getInstance(mContext).setSkinDownload(false);
                            Log.d("test", "downloadSkinMeta setSkinDownload(false);");
                        }

                        // 3. Flagged: every skin image comes down. The flag is cleared only when
                        // all did, so after a failure the next visit tries again.
                        if(GeneralHelper.getInstance(mContext).getSkinDownload()) {
                            try {
                                JSONArray skinArray = DownloadHelper.getInstance(MainActivity.this).loadLocalVersion("skin_version.json").getJSONArray("images");
                                // Each image is downloaded from the background image base URL plus
                                // its backgroundName and stored under that name, which refreshSkin
                                // later loads from the files directory.
                                for(int i = 0; i < skinArray.length(); i++) {
                                    String sBackName = skinArray.getJSONObject(i).getString("backgroundName");
                                    DownloadHelper.getInstance(MainActivity.this).doDownload(APIClient.getBackgroundImageUrl() + sBackName, sBackName);
                                }
                                GeneralHelper.getInstance(mContext).setSkinDownload(false);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if(mToast != null){
                    mToast.cancel();
                }
                mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT );
                mToast.show();
            }

        });
    }

    /**
     * Applies the same version check to the main profile and background images. On a new or
     * missing version it saves main_version.json and downloads both images; either way it then
     * displays the profile image from the files directory.
     */
    private void setMainImage()
    {
        Log.d("test", "setMainImage");
        APIClient.mainImageVersion(new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {

                try {
                    JSONObject localObj =  DownloadHelper.getInstance(MainActivity.this).loadLocalVersion("main_version.json");
                    final String sServerId = response.getString("version");
                    long serverUpdate = response.getLong("updated");
                    final String sProfilePath  = response.getString("profilePath");
                    final String sProfileName   = response.getString("profileName");
                    final String sBackPath  = response.getString("backgroundPath");
                    final String sBackName = response.getString("backgroundName");

                    // localObj and the response fields are read on the HTTP callback's thread
                    // before the background work starts. A missing field throws there, and nothing
                    // is downloaded.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                boolean doUpdate = false;
                                if(localObj != null) {
                                    String sLocalId = localObj.getString("version");
                                    if(!TextUtils.equals(sServerId, sLocalId))
                                        doUpdate = true;
                                }else {
                                    doUpdate = true;

                                }

                                if(doUpdate == true) {
                                    // json 파일을 저장한다.
                                    DownloadHelper.getInstance(MainActivity.this).writeFile(response.toString().getBytes(), "main_version.json");

                                    // 메인 이미지를 다운받는다.
                                    DownloadHelper.getInstance(MainActivity.this).doDownload(APIClient.getProfileImageUrl() + sProfilePath, sProfileName);
                                    DownloadHelper.getInstance(MainActivity.this).doDownload(APIClient.getBackgroundImageUrl() + sBackPath, sBackName);

                                }

                                // UI에 적용한다.

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    // Posted to the UI thread because views may only be touched
                                    // there.
                                    ImageView imageView = (ImageView)findViewById(R.id.imageView);
                                        mImageLoader.displayImage("file://" + mContext.getFilesDir().getPath() + "/" + sProfileName , imageView);
                                    }
                                });
                            } catch (Exception e1) {
                                // On failure the cached main_version.json is deleted, so the next
                                // call finds no local copy and downloads everything again.
                                e1.printStackTrace();

                                File local = new File(mContext.getFilesDir(), "main_version.json");
                                local.delete();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if(mToast != null){
                    mToast.cancel();
                }
                mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT );
                mToast.show();
            }

        });
    }

    /**
     * Reads the store version on a separate thread because it is a network call, then reports the
     * result through mUpdateHandler. The strings are compared lexicographically: market '1.9'
     * against installed '1.10' gives a positive result and reports an update. A null market
     * version reports none.
     */
    private void getVersionCheck(){
        mIsDoingAppVersionCheck = true;
        new Thread(){
            public void run(){

                String marketVersion = MarketVersionChecker.getMarketVersion(GeneralHelper.getInstance(MainActivity.this).getGoogleStoreUrl()); // 마켓
                String currentVersion = ""; // 앱
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),0);
                    currentVersion = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e){
                    e.printStackTrace();
                }
                Message msg = mUpdateHandler.obtainMessage();

                if(marketVersion != null && marketVersion.compareTo(currentVersion) > 0){
                    msg.what = RESULT_NEED_APP_UPDATE;
                } else{
                    msg.what = RESULT_DO_NOT_NEED_APP_UPDATE;
                }
                mUpdateHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Applies the regular asset font to the titles. The loading overlay gets a listener that
     * consumes every touch, so controls beneath it cannot be used while it is visible.
     */
    public void refreshUI(){ // UI 새로고침 기능의 메소드 생성
        //폰트를 여기서 세팅한다.
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf"); //라이트 폰트 설정
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf"); //레귤러 폰트 설정
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf"); //볼드 폰트 설정

        TextView controlTopTextView = (TextView)findViewById(R.id.main_controltitleview); //컨트롤 꼭대기 설정
        TextView controlleftTextView = (TextView)findViewById(R.id.main_lefttitleview); //컨트롤 왼쪽 텍스트뷰 설정
        TextView controlModeTextView = (TextView)findViewById(R.id.main_control_modetitleview); //컨트록 모드 텍스트뷰 설정
        TextView controlColorTextView = (TextView)findViewById(R.id.main_control_colortitleview); //컨트롤 컬러 텍스트뷰 설정
        TextView controlBrightnessTextView = (TextView)findViewById(R.id.main_control_brightnesstitleview); //컨트롤 밝기 텍스트뷰 설정
        LinearLayout mDownloadView = (LinearLayout) findViewById(R.id.downloadView);


        controlTopTextView.setTypeface(regularFont); //컨트롤 상단 타이트 글자 폰트 설정
        controlleftTextView.setTypeface(regularFont); //화면 좌측 글자 폰트 설정
        controlModeTextView.setTypeface(regularFont); //컨트롤 모드 폰트 설정
        controlColorTextView.setTypeface(regularFont); //컨트롤 색 폰트 설정
        controlBrightnessTextView.setTypeface(regularFont); //컨트롤 밝기 폰트 설정

        mDownloadView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    @Override
    public void finish() {

        this.overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
        super.finish();

    }

    /**
     * Reads isConnected, so callers must update that flag first.
     */
    public void refreshBottomTitle()
    {
        TextView controlTopTextView = (TextView)findViewById(R.id.main_controltitleview); //컨트롤 꼭대기 설정 // 상단에 연결상태 표시
        controlTopTextView.setText(isConnected ? getString(R.string.kSTRING_CONTROL_CONNECTED) : getString(R.string.kSTRING_CONTROL_DISCONNECTED));
    }
    // 앱 업데이트 관리자

    private AppUpdateManager appUpdateManager;
    // 업데이트 상태 알림을 위해 사용된다.
    private InstallStateUpdatedListener installStateUpdatedListener;

    /**
     * Runs only when the server enables in-app updates and checkInAppUpdate has already created
     * the manager. An immediate update the user left unfinished is started again with
     * UPDATE_REQUEST_CODE.
     */
    private void checkInAppUpdateOnResume() {
        if(GeneralHelper.getInstance(this).getAppUseInAppUpdate() == 1 ) {

            if (appUpdateManager != null) {
                appUpdateManager
                        .getAppUpdateInfo()
                        .addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {

                            @Override
                            public void onSuccess(AppUpdateInfo appUpdateInfo) {

                                // Only an update already in progress is resumed here.
                                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                                    try {
                                        // If an in-app update is already running, resume the update.

                                        appUpdateManager.startUpdateFlowForResult(
                                                appUpdateInfo,
                                                AppUpdateType.IMMEDIATE,
                                                MainActivity.this,
                                                UPDATE_REQUEST_CODE);

                                    } catch (IntentSender.SendIntentException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        });
            }
        }
    }

    // 새 버전이 있는지 확인한다.
    private static final int UPDATE_REQUEST_CODE = 530;

    /**
     * Creates the update manager and asks Google Play for update info. An available update starts
     * the immediate flow if that type is allowed; otherwise it starts the flexible flow, with a
     * listener that offers a restart once the download finishes. With no update, the permission
     * check runs instead, so it waits for this query.
     */
    private void checkInAppUpdate() {

        // 1.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        // 2. Returns an intent object that you use to check for an update.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // 3. update state listener
        installStateUpdatedListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState installState) {
                // Only the DOWNLOADED state is acted on; other install states pass without effect.
                if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                    // After the update is downloaded, show a notification
                    // and request user confirmation to restart the app.
                    popupSnackbarForCompleteUpdateAndUnregister();
                }
            }
        };

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // 4. 업데이트가 가능한 경우
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {

                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    // Request the update.

                    Toast.makeText(this, "isUpdateTypeAllowed[IMMEDIATE]", Toast.LENGTH_LONG).show();
                    startAppUpdateImmediate(appUpdateInfo);

                } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    // Request the update.

                    Toast.makeText(this, "isUpdateTypeAllowed[FLEXIBLE]", Toast.LENGTH_LONG).show();
                    // Registered before the flexible flow starts so that the DOWNLOADED state
                    // reaches it. popupSnackbarForCompleteUpdateAndUnregister, or a failed start,
                    // removes it again.
                    appUpdateManager.registerListener(installStateUpdatedListener);
                    startAppUpdateFlexible(appUpdateInfo);
                }
            } else {
                // When no update is available, including when an update is already in progress,
                // the flow continues to the Bluetooth and location checks.
                checkPermission();
            }
        });

    }

    private void startAppUpdateImmediate(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    UPDATE_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the flow cannot start, the listener registered for it is removed at once.
     */
    private void startAppUpdateFlexible(AppUpdateInfo appUpdateInfo) {
        try {

            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.FLEXIBLE,
                    this,
                    UPDATE_REQUEST_CODE);

        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            unregisterInstallStateUpdListener();
        }
    }

    /**
     * Displays the snackbar notification and call to action.
     */
    private void popupSnackbarForCompleteUpdateAndUnregister() {
        // LENGTH_INDEFINITE keeps the message on screen until acted on. RESTART calls
        // completeUpdate to install the downloaded update.
        Snackbar snackbar =
                Snackbar.make(
                        getWindow().getDecorView().findViewById(android.R.id.content),
                        "An update has just been downloaded.",
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RESTART", view -> appUpdateManager.completeUpdate());
        snackbar.show();

        // The listener is removed as soon as the snackbar is up, so later install states are not
        // handled.
        unregisterInstallStateUpdListener();
    }

    /**
     * Checks whether a downloaded update should be completed or a running update resumed.
     */
    private void checkNewAppVersionState() {
        // Unlike checkInAppUpdateOnResume, it does not check appUpdateManager for null, so
        // checkInAppUpdate must have run before this is called.
        appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(
                        appUpdateInfo -> {
                            //FLEXIBLE:
                            // If the update is downloaded but not installed,
                            // notify the user to complete the update.
                            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                                popupSnackbarForCompleteUpdateAndUnregister();
                            }

                            //IMMEDIATE:
                            if (appUpdateInfo.updateAvailability()
                                    == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                                // If an in-app update is already running, resume the update.
                                startAppUpdateImmediate(appUpdateInfo);
                            }
                        });
    }

    /**
     * Does nothing until both the manager and the listener exist, so onDestroy and the retry path
     * can call it even when no update check ran.
     */
    private void unregisterInstallStateUpdListener() {
        if (appUpdateManager != null && installStateUpdatedListener != null)
            appUpdateManager.unregisterListener(installStateUpdatedListener);
    }


    /**
     * Refreshes the main screen unless an app version check is pending. It then re-reads the
     * connection state from the service, because other screens may have connected or disconnected
     * the device. Finally it rebuilds the titles and menu and resumes an interrupted in-app
     * update.
     */
    @Override
    protected void onResume() { //On Resume 단계
        super.onResume();
        mIsResume = true;
        if(mIsDoingAppVersionCheck == false) {
            refreshMainUI();
        }
        // The device counts as connected only when the service exists and reports STATE_CONNECTED;
        // a missing service counts as disconnected.
        if(mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            isConnected = true;
        }else {
            isConnected = false;
        }
        refreshUI();
        refreshBottomTitle();
        updateLeftListView();
        // 앱 업데이트 관리자
        checkInAppUpdateOnResume();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResume = false;

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // 앱 업데이트 관리자
        unregisterInstallStateUpdListener();

        // The update listener is removed before the activity is torn down, so the manager no
        // longer calls back into it.
        super.onDestroy();
    }

    /**
     * Back goes to the home screen without finishing this activity.
     */
    @Override
    public void onBackPressed(){

        Log.d("CDA", "onBackPressed Called");
        Intent setIntent = new Intent(Intent.ACTION_MAIN);
        setIntent.addCategory(Intent.CATEGORY_HOME);
        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(setIntent);
    }


    /**
     * Indexes below 100 pick an entry from the cached skin list. With no cached list, they use the
     * bundled drawable at temperature01_0 plus the index. Indexes of 100 and above use the
     * background from main_version.json. Example: index 2 without a cached list shows the resource
     * id two past temperature01_0.
     */
    public void refreshSkin()
    {
        int skinIdx = GeneralHelper.from(MainActivity.this).getCurrentSkinIdx();
        ImageView mainImageView = (ImageView)findViewById(R.id.main_bg_imageview);
        ImageButton openButton = (ImageButton)findViewById(R.id.main_navi_left_button);
        Log.d("skinIdx", ""+skinIdx);
        if(skinIdx < 100) {
            JSONObject localObj = DownloadHelper.getInstance(mContext).loadLocalVersion("skin_version.json");
            // UI처리다
            if(localObj != null){
                try {
                    JSONArray skinArray = localObj.getJSONArray("images");
                    // An index beyond the cached list throws and is only logged, leaving the
                    // current image in place.
                    JSONObject skinObject = skinArray.getJSONObject(skinIdx);
                    String sBackName = skinObject.getString("backgroundName");

                    mImageLoader.displayImage("file://" + getFilesDir() + "/" + sBackName, mainImageView);
                    Log.d(TAG, "load from local disk");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else{
                int imageRid = R.drawable.temperature01_0+skinIdx;
                mainImageView.setImageResource(imageRid);
                Log.d(TAG, "load from resource");
            }
            openButton.setImageResource(R.drawable.actionbar_menu);
        }
        else {
            setSkinBackground();
            openButton.setImageResource(R.drawable.actionbar_menu);
        }
    }

    /**
     * Falls back to the bundled loading image when there is no cached main_version.json or when
     * reading it throws.
     */
    private void setSkinBackground()
    {
        try {
            JSONObject localObj = DownloadHelper.getInstance(this).loadLocalVersion("main_version.json");
            ImageView mainView = (ImageView)findViewById(R.id.main_bg_imageview);
            if(localObj != null) {

                String sBackName  = localObj.getString("backgroundName");
                File local = new File(getFilesDir(), "main_version.json");
                if(local.exists()) {
                    mImageLoader.displayImage("file://" + getFilesDir().getPath() + "/" + sBackName, mainView);
                }else {
                    local.delete();
                    mainView.setImageResource(R.drawable.app_loading_img);
                }

            }
            else{
                mainView.setImageResource(R.drawable.app_loading_img);
            }
        } catch (Exception e) {
            ImageView mainView = (ImageView)findViewById(R.id.main_bg_imageview);
            mainView.setImageResource(R.drawable.app_loading_img);

            e.printStackTrace();
        }
    }

    public void updateLeftListView()
    {
        //UI쓰레드를 실행한다.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new adapter is built on each call because the connection state is passed to
                // its constructor. Running on the UI thread lets any caller use this method.
                leftListAdapter = new Left_ListView_Adapter(getApplicationContext(), isConnected); //어뎁터 새로 고침
                leftListView = (ListView)findViewById(R.id.left_listview); // 왼쪽 리스트뷰 설정
                leftListView.setAdapter(leftListAdapter); // 리스트뷰를 위한 대한 갱신된 어댑터 세팅
            }
        });
    }

    /**
     * View sizes are known only after layout, so the first focus gain places the control panel and
     * reads the menu width. Later focus changes skip this.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(isFirstLaunched == false) { //  런치한적이 없으면,
            isFirstLaunched = true; // 런처를 설정하고,

            getRelativeLayoutInfo();
            checkHomeLightModeUI();
        }

    }

    private void getRelativeLayoutInfo() { //레이아웃 정보 리턴
        RelativeLayout controlTopview = (RelativeLayout)findViewById(R.id.control_top_layout); //제어 꼭대기 셋팅
        // Example with base height 1000 and top bar 100: the panel starts at y 900, showing only
        // its top bar.
        controlView.setY(baseView.getHeight() - controlTopview.getHeight()); //해당 컨트롤 뷰의 Y좌표값을 베이스 뷰의 높이에서, 컨트롤 꼭대기 뷰 높이를 오프셋 적용 한다.

        RelativeLayout leftLayout = (RelativeLayout)findViewById(R.id.left_layout); //왼쪽 리스트뷰 셋팅
        leftViewWidth = leftLayout.getWidth(); // 왼쪽 리스트뷰의 넓이 사이즈 리턴

        Log.d("leftviewWidth", "" + leftViewWidth);
    }

    /**
     * Builds the left menu. The click listener calls the open and do methods by position.
     * updateLeftListView later replaces the adapter while this listener stays in place.
     */
    public void initListView() { //리스트뷰 초기화
        leftListAdapter = new Left_ListView_Adapter(getApplicationContext(), isConnected); //어뎁터 설; 앱의 콘텍스트를 변수에 주고 넘어간다.
        leftListView = (ListView)findViewById(R.id.left_listview); //앱의 왼쪽 리스트 뷰 세팅
        leftListView.setAdapter(leftListAdapter); //왼쪽 리스트 뷰에 어뎁터 설정
        leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Menu positions: 0 connect or disconnect, 1 battery, 2 seat, 3 firmware, 4 Q&A, 5
                // settings, 6 skin, 7 API test.
                if(position == 0) { //연결되어 있는 기기에 대한 액션 아이콘 표시
                    // While connected, item 0 asks before disconnecting and also forgets the saved
                    // device, so no reconnect is offered later. While disconnected, it opens
                    // device search.
                    if(isConnected) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(getString(R.string.kSTRING_QUESTION_DISCONNECT))
                                .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                                .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener(){
                                    // 확인 버튼 클릭시 설정
                                    public void onClick(DialogInterface dialog, int whichButton){
                                        mService.disconnectDevice();
                                        GeneralHelper.from(MainActivity.this).setLastDevice(null);
                                    }
                                }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog dialog = builder.create();    // 알림창 객체 생성
                        dialog.show();    // 알림창 띄우기

                    } else {
                        openConnectActivity();
                    }
                } else if(position == 1){ // 두번째 아이템 설, 배터리 정보를 요청한다.
                    if(isConnected ==false){
                        showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this, new DialogInterface.OnClickListener(){
                            // 확인 버튼 클릭시 설정
                            public void onClick(DialogInterface dialog, int whichButton){
                                openConnectActivity();
                            }
                        });
                        return;
                    }
                    //요청전에 led_off 해줌
                    mService.requestLedOff();
                    // The LED is switched off first, and the battery query follows one second
                    // later. The wait overlay shown below stays up until the battery reply hides
                    // it.
                    if(mHandler != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doBattery(GeneralHelper.BatteryCheckType.BatteryCheckType_Menu);
                            }
                        }, 1000);
                    }

                    final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
                    mDownloadView.setVisibility(View.VISIBLE);
                    TextView mTextView = mDownloadView.findViewById(R.id.mTextView);
                    mTextView.setText(R.string.kSTRING_WAIT_PLEASE);

                }
                else if(position == 2){
                    doPlace(); //원아이템 설
                }else if(position == 3){ //3번째 아이템 설
                    doFirmware(null); //펌웨어 업데이트
                }else if(position == 4){ //4번째 아이템 설
                    openQnaActivity();
                }else if(position == 5){ //5번째 아이템 설정
                    openSettingsActivity();
                }
                else if(position == 6) openSkinActivity();
                else if(position == 7) openAPITestActivity();
            }
        });
        leftListAdapter.notifyDataSetChanged();
    }

    /**
     * Configures the poster web view with JavaScript, default caching and a wide viewport. The
     * bridge, exposed to page scripts as Android, passes page events back to onCallFromJavaScript.
     * The poster layout stays hidden until showPoster decides whether to show it.
     */
    public void initWebView()
    {
        //연동을  위한 웹뷰 초기화
        RelativeLayout posterLayout = (RelativeLayout) findViewById(R.id.poster_layout);
        posterLayout.setVisibility(View.GONE);

        mWebView = (WebView)findViewById(R.id.webview);
        // The web view gets the menu drag listener, so a horizontal swipe over the page still
        // opens the left menu.
        mWebView.setOnTouchListener(touchPosterListener);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);

        //웹뷰 캐시 기본정책으로 사용
        mWebView.getSettings().setAppCachePath(mContext.getCacheDir().getPath());
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        AndroidBridge bridge = new AndroidBridge(mWebView, this);
        bridge.setCustomJavascriptListener(this);
        // A scale of 1, together with overview mode and a wide viewport, lets the page zoom out to
        // fit the view width.
        mWebView.setInitialScale(1);

        // 웹뷰 컨텐츠 크기를 웹뷰 크기에 맞춰준다.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // 스크롤바를 컨텐츠 바깥쪽 오버레이로 표시한다.
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(false);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        mWebView.addJavascriptInterface(bridge, "Android");
        WebViewClientImpl webClient = new WebViewClientImpl(this);
        mWebView.setWebViewClient(webClient);
        // Page alert() calls become a non-cancellable native dialog. Returning true marks the
        // alert as handled, and result.confirm() on OK lets the script continue.
        mWebView.setWebChromeClient(new WebChromeClient(){
                                        @Override
                                        public boolean onJsAlert(WebView view, String url, String message, final JsResult  result) {
                                            new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.kSTRING_ALERT_TITLE)).setMessage(message).setPositiveButton(android.R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int wicht) {
                                                            result.confirm();
                                                        }
                                                    }).setCancelable(false).create().show();
                                            return true;
                                        }
                                    });


    }

    public void initBaseView() {//베이스 뷰를 초기화 하는 메소드 설정
        baseView = (RelativeLayout)findViewById(R.id.base_layout); //베이스 레이아웃 xml에서 정의해서 해당 값을 가져옴
        baseView.setOnTouchListener(touchListener); //베이스 뷰에 대해 터치 리스너 펑션 호출(터치 시 동작활 함수 호출)

        ImageView mainDimView = (ImageView)findViewById(R.id.main_dim_view); //딤 뷰 설정
        // The dim overlay starts faded out, using a zero-length animation so it is hidden
        // immediately.
        AnimationHelper.getInstance().alphaAnimation(mainDimView, false, 0); //딤 뷰에 대하여 false로 설정
    }

    /**
     * Sets up the control panel drag, the two sliders and the push switch. The sliders send
     * through mService, which must be bound before the user moves them.
     */
    public void initControlView() { //컨트롤 화면에 대한 뷰 초기화 설정
        controlView = (RelativeLayout)findViewById(R.id.control_layout); //컨트롤 뷰를  xml에서 정의 후 해당 변수에 설정
        controlView.setOnTouchListener(controlTouchListener); //컨트롤 터치 리스너 호출

        SeekBar colorSlider = (SeekBar)findViewById(R.id.control_color_slider);
        colorSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
           @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // Fires for programmatic changes too. The comparison with the last sent value drops
               // repeats, so each distinct value is sent once.
               if(colorValue != progress) {
                   colorValue = progress;
                   mService.requestColor(progress);
                   Log.d("colorSlider", "onProgressChanged : " + progress);
               }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar){

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });

        SeekBar brightnessSlider = (SeekBar)findViewById(R.id.control_brightness_slider);
        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(brightnessValue != progress) {
                    brightnessValue = progress;
                    mService.requestBrightness(progress);
                    Log.d("colorSlider", "onProgressChanged : " + progress);

                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar){

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });

        // Only stores the switch state in isPush.
        Switch mSwitch = (Switch)findViewById(R.id.main_push_switch);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isPush = isChecked;
                Log.d("푸시 알림", ""+isPush);
            }
        });
    }

    private void openControlView(boolean isAnimationEnd) { //컨트롤 뷰가 열릴때 애니메이션 설정
        isOpenControlView = true; //컨트롤 뷰 오픈 설정

        // Animates over 300 ms from the current y to base height minus panel height.
        // isOpenControlView is set before this so the end listener sees the new state.
        ControlView_Animation ani = new ControlView_Animation(controlView, controlView.getY(), baseView.getHeight() - controlView.getHeight());
        ani.setDuration(300);

        if(isAnimationEnd == true)
            ani.setAnimationListener(new openControlViewAnimationListener());
        controlView.startAnimation(ani);
    }

    /**
     * Reads isOpenControlView when the slide ends. Opening moves the top bar down by the title
     * height, turns the arrow to 180 degrees, fades out the title and mask, and fades in the dim
     * view. Closing reverses each step, which is why both open and close use this listener.
     */
    private final class openControlViewAnimationListener implements Animation.AnimationListener { //컨트롤 뷰 애니메이션 설정
        @Override
        public void onAnimationEnd(Animation animation) {
            RelativeLayout controlTopview = (RelativeLayout)findViewById(R.id.control_top_layout); //애니메이션 컨토롤 꼭대기 상단 뷰에 대한 변수 설정
            ImageButton openButton = (ImageButton)findViewById(R.id.control_open_button); // 버튼 변수 설정
            TextView controlTopTextView = (TextView)findViewById(R.id.main_controltitleview); //상단의 텍스트 뷰
            ImageView mainDimView = (ImageView)findViewById(R.id.main_dim_view);//중심 다임 뷰

            if(isOpenControlView) {
                AnimationHelper.getInstance().moveAnimation(controlTopview, 0, 0, 0, controlTopTextView.getHeight(), 250);
                AnimationHelper.getInstance().rotateAnimation(openButton, 0, 180, 250);
                AnimationHelper.getInstance().alphaAnimation(controlTopTextView, false, 250);
                AnimationHelper.getInstance().alphaAnimation(findViewById(R.id.control_mask_imageview), false, 250);
                AnimationHelper.getInstance().alphaAnimation(mainDimView, true, 250);


            } else {
                AnimationHelper.getInstance().moveAnimation(controlTopview, 0, 0, controlTopTextView.getHeight(), 0, 250);
                AnimationHelper.getInstance().rotateAnimation(openButton, 180, 0, 250);
                AnimationHelper.getInstance().alphaAnimation(controlTopTextView, true, 250);
                AnimationHelper.getInstance().alphaAnimation(findViewById(R.id.control_mask_imageview), true, 250);
                AnimationHelper.getInstance().alphaAnimation(mainDimView, false, 250);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    private void closeControlView(boolean isAnimationEnd){
        isOpenControlView = false;

        RelativeLayout controlTopview = (RelativeLayout)findViewById(R.id.control_top_layout);

        // Targets base height minus top bar height, the same collapsed y that
        // getRelativeLayoutInfo sets.
        ControlView_Animation ani = new ControlView_Animation(controlView, controlView.getY(), baseView.getHeight() - controlTopview.getHeight());
        ani.setDuration(300);

        if(isAnimationEnd == true)
            ani.setAnimationListener(new openControlViewAnimationListener());
        controlView.startAnimation(ani);

    }

    /**
     * Needs a network connection, replaces any previous MQTT handler and starts a new one.
     * Messages have the form command:value, and each is acted on only while isConnectedFully is
     * true; before that, a disconnected toast is shown instead.
     */
    private void startAwsIot()
    {
        //0. 인터넷연결상태를 체크한다.
        if(!GeneralHelper.getInstance(this).isNetworkConnected(this)){
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
            return;
        }
        // disconnectAwsIot also reloads the poster page, so callers load the playing page after
        // this method returns.
        disconnectAwsIot();
        iot_handler = new AWSIOTHandler(new AWSIOTEventCallback(){
            @Override
            public void onEvent(String msg) {
                Log.d("aws",msg);

                if(isConnectedFully) {

                    // "명령:값" 형식의 메시지
                    String[] parsingData = msg.split(":");
                    // Example: 'color:120' splits into 'color' and '120', marks the page as on and
                    // sends requestColor(120). 'turn off' needs no value and sends requestLedOff.
                    // Commands match ignoring case, and unknown ones do nothing.
                    String command = parsingData[0];
                    int delay = 0;
                    // Each accepted command first updates the page through callToJavaScript, so
                    // the page shows the same on or off state as the device.
                    if(command.equalsIgnoreCase("turn on")){
                        callToJavaScript("turn on");
                        mService.requestLedOn();
                    }else if(command.equalsIgnoreCase("turn off")){
                        callToJavaScript("turn off");
                        mService.requestLedOff();
                    }else if(command.equalsIgnoreCase("party")) {
                        callToJavaScript("turn on");
                        delay = Integer.parseInt(parsingData[1]);
                        mService.requestParty();
                    }else if(command.equalsIgnoreCase("twocolor")) {
                        callToJavaScript("turn on");
                        delay = Integer.parseInt(parsingData[1]);
                        mService.requestTwoColor();
                    }else if(command.equalsIgnoreCase("candle")) {
                        callToJavaScript("turn on");
                        delay = Integer.parseInt(parsingData[1]);
                        mService.requestCandle();
                    }else if(command.equalsIgnoreCase("colory")) {
                        callToJavaScript("turn on");
                        delay = Integer.parseInt(parsingData[1]);
                        mService.requestTherapy();
                    }else if(command.equalsIgnoreCase("rainbow")){
                        callToJavaScript("turn on");
                        delay = Integer.parseInt(parsingData[1]);
                        mService.requestRainbow();
                    }else if(command.equalsIgnoreCase("color")){
                        callToJavaScript("turn on");
                        int color = Integer.parseInt(parsingData[1]);
                        mService.requestColor(color);
                    }else if(command.equalsIgnoreCase("bright")){
                        callToJavaScript("turn on");
                        int bright = Integer.parseInt(parsingData[1]);
                        mService.requestBrightness(bright);
                    }
                    else if(command.equalsIgnoreCase("rgb")){
                        // For rgb, three values follow the command, e.g. 'rgb:255:0:0'.
                        callToJavaScript("turn on");
                        int r = Integer.parseInt(parsingData[1]);
                        int g = Integer.parseInt(parsingData[2]);
                        int b = Integer.parseInt(parsingData[3]);
                    }
                }else{
                    if(mToast != null){
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_CONTROL_DISCONNECTED), Toast.LENGTH_SHORT );
                    mToast.show();
                }
            }
        });
        iot_handler.startIoT(MainActivity.this);

    }


    /**
     * Closes the MQTT connection if there is one and loads the poster URL with the language
     * parameter. disconnectAwsIotAndGoFirstPage runs the same steps.
     */
    public void disconnectAwsIot(){
        if(iot_handler!=null) {
            iot_handler.disconnectMqtt();
            iot_handler = null;
        }
        if(mWebView!=null) {
            String sLang = GeneralHelper.getInstance(mContext).getLanguage();
            mWebView.loadUrl(APIClient.getPosterUrl()+"?lang="+sLang);
        }
    }
    public void disconnectAwsIotAndGoFirstPage(){
        if(iot_handler!=null) {
            iot_handler.disconnectMqtt();
            iot_handler = null;
        }
        if(mWebView!=null) {
            String sLang = GeneralHelper.getInstance(mContext).getLanguage();
            mWebView.loadUrl(APIClient.getPosterUrl() + "?lang=" + sLang);
        }
    }
    /**
     * Picks a bundled playing page by language code. ko, ja, zh and th have their own files; any
     * other code gets the English page.
     */
    public void loadPlayingPage(){
        String sLang = GeneralHelper.getInstance(mContext).getLanguage();
        if(sLang.equalsIgnoreCase("ko")) {
            mWebView.loadUrl("file:///android_asset/playing.html");
        } else if(sLang.equalsIgnoreCase("ja")) { // 일본
            mWebView.loadUrl("file:///android_asset/playing_jpn.html");
        } else if(sLang.equalsIgnoreCase("zh")) { // 중국어
            mWebView.loadUrl("file:///android_asset/playing_chn.html");
        } else if(sLang.equalsIgnoreCase("th")) { // 태국어
            mWebView.loadUrl("file:///android_asset/playing_tha.html");
        } else{
            mWebView.loadUrl("file:///android_asset/playing_eng.html");
        }
    }

    /**
     * Calls the page's changeState function with msg inside single quotes. The callers in this
     * class pass only 'turn on' or 'turn off'.
     */
    @Override
    public void callToJavaScript(String msg) {
        mWebView.loadUrl("javascript:changeState('" + msg + "')");
    }

    /**
     * Handles page events. enter-concert needs a connected device; otherwise it offers the saved
     * device or opens device search, and stops. exit-concert, exit-test-concert and goto-firstpage
     * close MQTT and reload the poster. enter-test-concert first asks the server whether test mode
     * is still on.
     */
    @Override
    public void onCallFromJavaScript(final String msg)
    {
        Log.d("kang", msg);
        if(msg.equalsIgnoreCase("enter-concert")) {
            //연결이 되어있지 않다면 대기한다.
            if(isConnected ==false) {
                // No still opens device search, so the concert is entered only after a later
                // connection and a new page event.
                final String lastDeviceAddress = GeneralHelper.from(this).getLastDevice();
                if(lastDeviceAddress != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                    builder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT))
                            .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                            .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                                // 확인 버튼 클릭시 설정
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    openConnectActivity(lastDeviceAddress);
                                }
                            }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            openConnectActivity();
                        }
                    });
                    AlertDialog dialog = builder.create();    // 알림창 객체 생성
                    dialog.show();    // 알림창 띄우기
                    return;
                }

                openConnectActivity();
                return;
            }

            // startAwsIot reloads the poster as part of disconnecting, so the playing page is
            // loaded after it.
            startAwsIot();
            loadPlayingPage();
        } else if(msg.equalsIgnoreCase("exit-concert")) {
            disconnectAwsIotAndGoFirstPage();
        }else if(msg.equalsIgnoreCase("enter-test-concert")) {

            // All listed fields are read before the decision. A response missing any of them
            // throws and is only logged, so nothing happens on screen.
            APIClient.posterVersion(new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {

                    try {
                        JSONObject localObj = DownloadHelper.getInstance(MainActivity.this).loadLocalVersion("main_version.json");
                        String sUpdated  = response.getString("updated");
                        String sImagePath = response.getString("imagePath");
                        String sName = response.getString("name");
                        String sHtml = response.getString("html");
                        String sUrl = response.getString("url");
                        boolean bShowType = response.getBoolean("showType");
                        String sVersion = response.getString("version");
                        String sTitle = response.getString("title");
                        String sSubTitle = response.getString("subtitle");
                        String sStartDate = response.getString("startdate");
                        String sEndDate = response.getString("enddate");
                        boolean bTestMode = response.getBoolean("testMode");
                        String sTestStartDate = response.getString("testStartDate");
                        String sTestEndDate = response.getString("testEndDate");

                        try {

                            // With test mode off, the user is told and the poster page reloads.
                            // With it on, the same connect-or-enter steps as enter-concert follow.
                            if(bTestMode ==false)
                            {
                                showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), "테스트 연동이 종료되었습니다.", MainActivity.this, new DialogInterface.OnClickListener(){
                                    // 확인 버튼 클릭시 설정
                                    public void onClick(DialogInterface dialog, int whichButton){
                                        Log.d("test", "confirm  test mode ended");
                                        String sLang = GeneralHelper.getInstance(mContext).getLanguage();
                                        mWebView.loadUrl(APIClient.getPosterUrl()+"?lang="+sLang);
                                    }
                                });
                            }
                            else if(!isConnected) { //연결이 되어있지 않다면 대기한다.

                                final String lastDeviceAddress = GeneralHelper.from(MainActivity.this).getLastDevice();
                                if(lastDeviceAddress != null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                                    builder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT))
                                            .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                                            .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                                                // 확인 버튼 클릭시 설정
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    openConnectActivity(lastDeviceAddress);
                                                }
                                            }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            openConnectActivity();
                                        }
                                    });
                                    AlertDialog dialog = builder.create();    // 알림창 객체 생성
                                    dialog.show();    // 알림창 띄우기
                                    return;
                                }

                                openConnectActivity();
                            } else {
                                startAwsIot();
                                loadPlayingPage();
                            }

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if(mToast != null){
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT );
                    mToast.show();
                }

            });

        }else if(msg.equalsIgnoreCase("exit-test-concert")) {

            disconnectAwsIotAndGoFirstPage();
        }else if(msg.equalsIgnoreCase("goto-firstpage")) {

            disconnectAwsIotAndGoFirstPage();
        }
    }


    private void openLeftView(int duration) { //왼쪽 슬라이딩 뷰 오픈
        isOpenLeftView = true; //왼쪽 슬라이딩 뷰오픈

        // isOpenLeftView is set first, so the control panel ignores touches during the slide.
        // baseView moves to leftViewWidth.
        LeftView_Animation ani = new LeftView_Animation(baseView, baseView.getX(), leftViewWidth); // 왼쪽 뷰 애니메이션 정의에 대한 베이스 뷰의 X좌표와 리 뷰의 넓이를 설정
        ani.setDuration(duration); //애니메이션의 시간 지정
        baseView.startAnimation(ani);
    }

    /**
     * A duration of 0, as passed from refreshMainUI, snaps the menu shut without a visible slide.
     */
    private void closeLeftView(int duration) { // 왼쪽 슬라이딩 뷰 닫기 설정
        isOpenLeftView = false; // 왼쪽 슬라이딩 뷰 열기라는 변수에 대해 fasle 설정

        LeftView_Animation ani = new LeftView_Animation(baseView, baseView.getX(), 0);
        ani.setDuration(duration);
        baseView.startAnimation(ani);
    }


    /**
     * Request codes: UPDATE_REQUEST_CODE for the in-app update flow, 10 for ConnectActivity, 11
     * for QnA, 112 for the permission guide, and 113 and 114 for the chained permission screens.
     */
    @Override //액티비티 컴포넌트에 대한 액티비티 실행
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPDATE_REQUEST_CODE) {

            // A cancelled or failed update flow restarts the whole check, so while an update
            // remains available the user is asked again.
            if (resultCode != RESULT_OK) {
                L.d("Update flow failed! Result code: " + resultCode);
                // If the update is canceled or fails,
                // You can request to start the update again.
                unregisterInstallStateUpdListener();
                checkInAppUpdate();
            }

        }else if (requestCode == 10) {
            // 연결 화면의 결과
            Log.d("test", "[MainActivity]onActivityResult OK");
            // A successful connection starts the reply chain with the B4 request. Result code 3
            // starts factory firmware initialisation instead.
            if (resultCode == RESULT_OK) {
                Log.d("test", "onActivityResult RESULT_OK");
                mService.requestB4();
            }
            else if(resultCode == 3) {
                FirmwareInitializeStart();
            }else {
                Log.d("test", "onActivityResult FAIL");

            }
        }else if (requestCode == 11) {
            Log.d("test", "RESULT_ACTIVITY_QNA");
            // When connected, the factory firmware download starts at once. Otherwise the flag set
            // here goes to the next ConnectActivity, opened either with the saved device or for a
            // new search.
            if (resultCode == RESULT_OK) {
                if(isConnected ==true) {
                    FirmwareInitializeStart();
                }else {
                    mIsFactoryFirmwareInitializing = true;

                    final String lastDeviceAddress = GeneralHelper.from(this).getLastDevice();
                    if(lastDeviceAddress != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                        builder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT))
                                .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                                .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                                    // 확인 버튼 클릭시 설정
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        openConnectActivity(lastDeviceAddress);
                                    }
                                }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                openConnectActivity();
                            }
                        });
                        AlertDialog dialog = builder.create();    // 알림창 객체 생성
                        dialog.show();    // 알림창 띄우기
                        return;
                    }

                    openConnectActivity();

                }
            }
        }else if (requestCode == 112) { // 위치권한 가이드 결과값
            // Accepting records consent and copies the server guide version as the local one, so
            // downloadServerSetting skips the guide until the server version changes.
            if (resultCode == RESULT_OK) { // 동의
                GeneralHelper.getInstance(this).setAgreeLocalPermissionGuide(1); // 동의함으로 저장
                String sVer = GeneralHelper.getInstance(this).getServerPermissionGuideVersion();
                GeneralHelper.getInstance(this).setLocalPermissionGuideVersion(sVer); // 저장된 적용 로컬 버전 업데이트

                checkPermission();

            }
        } else if (requestCode == 113) {
            // Each permission screen's OK opens the next one: 113 leads to the location screen
            // (114), and 114 leads to the camera screen (115).
            if (resultCode == RESULT_OK) {
                startActivityForResult(new Intent(this, PermissionLocationActivity.class), 114);
            }
        } else if (requestCode == 114)
        {
            if (resultCode == RESULT_OK){

                startActivityForResult(new Intent(this, PermissionCameraActivity.class), 115);
            }
        }
    }

    /**
     * Hands the factory-reset flag to ConnectActivity and then clears it, so it applies to one
     * connection attempt only.
     */
    public void openConnectActivity() {

        Intent intent = new Intent(MainActivity.this, ConnectActivity.class);
        intent.putExtra("", mIsFactoryFirmwareInitializing);
        startActivityForResult(intent, 10);

        mIsFactoryFirmwareInitializing = false;

    }

    /**
     * With a null address nothing is started, but the flag is still cleared.
     */
    public void openConnectActivity(String deviceaddress) {

        if(deviceaddress !=null) {

            Intent intent = new Intent(MainActivity.this, ConnectActivity.class);
            intent.putExtra("REQUEST_DEVICE_ADDRESS", deviceaddress);
            intent.putExtra("", mIsFactoryFirmwareInitializing);

            startActivityForResult(intent, 10);
        }

        mIsFactoryFirmwareInitializing = false;

    }


    public void openSkinActivity() {
        Intent intent = new Intent(this, SkinActivity.class);
        startActivity(intent);
    }

    public void openQnaActivity() {
        Intent intent = new Intent(this, QnAActivity.class);
        startActivityForResult(intent, 11);
    }

    public void openSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }
    public void openAPITestActivity() {
        Intent intent = new Intent(this, APICallTester.class);
        startActivity(intent);
    }

    /**
     * Without a stored concert date, the QR scanner or the stadium picker opens, chosen by the
     * server flag appUseQRcode. With a date, the seat result screen opens with hasBarcode set to
     * true.
     */
    public void openPlaceActivity(String concertDate) {

        //QR 정보가 없음. 좌석선택화면으로 바로 이동함.
        if(TextUtils.isEmpty(concertDate)) {

            if(GeneralHelper.getInstance(this).getAppUseQRcode() ==1){ //QR 코트 인식앱 사용여부
                //QR 사용일 경우, 바코드 인식 화면 이동
                Intent intent = new Intent(this, PlaceActivity.class);
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(this, StadiumActivity.class);
                startActivity(intent);
            }
        }
        //QR 정보가 이미 있음. 해당 좌석으로 이동함.
        else{
            Intent intent = new Intent(this, PlaceResultActivity.class);
            intent.putExtra("hasBarcode", true);
            startActivity(intent);
        }
    }

    public void doBack(View v){ //이전 버튼
        onBackPressed();
    }

    /**
     * While disconnected, the button opens device search instead of the panel.
     */
    public void doControlView(View v){

        if(isConnected ==false){
            openConnectActivity();
            return;
        }

        if(isOpenControlView == false){
            openControlView(true);
        } else {
            closeControlView(true);
        }
    }

    public void doLeftView(View v){ //왼쪽 뷰 오픈
        // Rebuilds the menu first so item 0 matches the current connection state. An open control
        // panel is closed before the menu slides out.
        updateLeftListView();

        if(isOpenLeftView) {
            closeLeftView(250);
        } else {
            if(isOpenControlView)
                closeControlView(true);
            openLeftView(250);
        } //왼쪽 슬라이더가 오픈 되어 있지 않으면, 오픈 되어 있다면 닫기
    }

    /**
     * Tries the YouTube app first. If it is not installed, ActivityNotFoundException sends the
     * same URL to any app that can view it.
     */
    public void doYoutube(View v)
    {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(GeneralHelper.getInstance(this).getYoutubeUrl()));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(GeneralHelper.getInstance(this).getYoutubeUrl()));
            startActivity(intent);
        }
    }

    public void doBattery(GeneralHelper.BatteryCheckType batteryCheckType){
        //배터리체크

        if(isConnected ==false){
            final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
            mDownloadView.setVisibility(View.GONE);
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this, new DialogInterface.OnClickListener(){
                // 확인 버튼 클릭시 설정
                public void onClick(DialogInterface dialog, int whichButton){
                    openConnectActivity();
                }
            });
            return;
        }
        // The type stored here tells the B2/B3 reply handler whether this is the post-connection
        // check or a menu request.
        GeneralHelper.getInstance(this).batteryCheckType = batteryCheckType;
        mService.requestB2();
    }

    /**
     * The reply arrives as 0xFFB3 and goes through the same handler as B2.
     */
    public void doCheerbongReset(){
        //연결 확인
        if(isConnected ==false){
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }

        mService.requestB3();
    }

    /**
     * Called from the battery reply handler; requests the firmware version half a second later.
     */
    private void addGetFirmwareVersion(){

        if(mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFirmwareVersion();
                }
            }, 500);
        }
    }

    /**
     * Queues a post-connection battery check one second later, using the protocol check type.
     */
    private void addGetBatteryInfo(){

        if(mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 2. 배터리값을 가져온다.
                    doBattery(GeneralHelper.BatteryCheckType.BatteryCheckType_Protocol);
                }
            }, 1000);
        }
    }

    public void getFirmwareVersion(){ //펌웨어 버전 받아올 경우에 대한 메소드 설정.
        Log.d("Main Activity", "getFirmwareVersion()");
        //연결 확인
        if(isConnected ==false){
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }
        mService.requestB4();
    }

    /**
     * Shows the overlay and starts the read chain: C6 after 500 ms, then each reply asks for the
     * next one, C8 and then CA. The CA reply hides the overlay.
     */
    private void getControlData(){ //컨트롤 데이터 가져옴

        final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
        mDownloadView.setVisibility(View.VISIBLE);
        getControlDataC6();
    }

    /**
     * Returns with an alert while disconnected. Each of the three read steps waits 500 ms before
     * sending its request.
     */
    private void getControlDataC6(){ //컨트롤 데이터 가져옴
        //연결 확인
        if(isConnected ==false){
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }
        if(mHandler != null) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestC6();
                }
            }, 500);
        }
    }
    private void getControlDataC8(){ //컨트롤 데이터 가져옴
        //연결 확인
        if(isConnected ==false){
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }
        if(mHandler != null) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestC8();
                }
            }, 500);
        }
    }
    private void getControlDataCA(){ //컨트롤 데이터 가져옴
        //연결 확인
        if(isConnected ==false){
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }
        if(mHandler != null) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestCA();
                }
            }, 500);
        }
    }

    /**
     * The reason is stored before the chain starts, because the C5, C7 and C9 reply handlers read
     * mC5state to decide whether to continue and which message to show.
     */
    private void setControlDataZero(int type){
        final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
        mDownloadView.setVisibility(View.VISIBLE);
        TextView mTextView = mDownloadView.findViewById(R.id.mTextView);
        mTextView.setText(R.string.kSTRING_WAIT_PLEASE);


        mC5state = type;
        setControlDataZeroC5();
    }

    private void setControlDataZeroC5(){ //기본모드 SET

        if(isConnected ==false){
            final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
            mDownloadView.setVisibility(View.GONE);
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }

        final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
        mDownloadView.setVisibility(View.VISIBLE);
        TextView mTextView = mDownloadView.findViewById(R.id.mTextView);
        mTextView.setText(R.string.kSTRING_WAIT_PLEASE);
        final StadiumActivity.ConcertAllData mConcertAllData = GeneralHelper.getInstance(MainActivity.this).getConcertAllData();

        // Without stored control data the write chain is not started, and the loading overlay
        // shown above is hidden again.
        if(mConcertAllData ==null || TextUtils.isEmpty(mConcertAllData.getControlData())) {
            mDownloadView.setVisibility(View.GONE);
            return;
        }

        if(mHandler != null) {

            // The concert data read above is what gets sent, even if the stored copy changes
            // during the 500 ms delay.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestZeroC5(mConcertAllData);
                }
            }, 500);
        }
    }

    /**
     * Second write step, reached from the C5 reply; the C7 reply then leads to C9.
     */
    private void setControlDataZeroC7(){ //기본모드 SET

        if(isConnected ==false){
            final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
            mDownloadView.setVisibility(View.GONE);
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }

        final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
        mDownloadView.setVisibility(View.VISIBLE);
        TextView mTextView = mDownloadView.findViewById(R.id.mTextView);
        mTextView.setText(R.string.kSTRING_WAIT_PLEASE);
        final StadiumActivity.ConcertAllData mConcertAllData = GeneralHelper.getInstance(MainActivity.this).getConcertAllData();

        if(mConcertAllData ==null || TextUtils.isEmpty(mConcertAllData.getControlData()))
            return;

        if(mHandler != null) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestZeroC7(mConcertAllData);
                }
            }, 500);
        }
    }
    /**
     * Last write step, reached from the C7 reply; the C9 reply handler ends the chain.
     */
    private void setControlDataZeroC9(){ //기본모드 SET

        if(isConnected ==false){
            final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
            mDownloadView.setVisibility(View.GONE);
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }

        final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
        mDownloadView.setVisibility(View.VISIBLE);
        TextView mTextView = mDownloadView.findViewById(R.id.mTextView);
        mTextView.setText(R.string.kSTRING_WAIT_PLEASE);
        final StadiumActivity.ConcertAllData mConcertAllData = GeneralHelper.getInstance(MainActivity.this).getConcertAllData();

        if(mConcertAllData ==null || TextUtils.isEmpty(mConcertAllData.getControlData()))
            return;

        if(mHandler != null) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestZeroC9(mConcertAllData);
                    Log.d("data c9", "data send!");
                }
            }, 500);
        }
    }

    /**
     * Opens the seat screen for the stored concert date once a device is connected; otherwise
     * offers device search.
     */
    public void doPlace(){ //자리 좌석으로 가는 플래스 보여줌.

        //연결 확인
        if(isConnected ==false){
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this, new DialogInterface.OnClickListener(){
                // 확인 버튼 클릭시 설정
                public void onClick(DialogInterface dialog, int whichButton){
                    openConnectActivity();
                }
            });
            return;
        }
        openPlaceActivity(GeneralHelper.from(this).getConcertDate());
    }

    /**
     * The View argument is not read, so the menu calls this with null.
     */
    public void doFirmware(View view){ //펌웨어 업데이트
        updateFirmware();
    }

    /**
     * Compares the device version with the firmware version that downloadServerSetting saved for
     * the connected model, not with the response's own version, which only has to be present. The
     * response supplies the file name and path. A model other than the two known ones leaves the
     * compared version empty.
     */
    public void checkVersion(){
        APIClient.firmwareVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A null or missing version ends the check without any message.
                    if(response.isNull("version")) return;

                    String sServerFirmwareVer = "";

                    if(GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1010){
                        sServerFirmwareVer = GeneralHelper.getInstance(MainActivity.this).getFirmwareV1();
                    }else if(GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1020){
                        sServerFirmwareVer = GeneralHelper.getInstance(MainActivity.this).getFirmwareV2();
                    }

                    final String fileName = response.getString("name");
                    final String filePath = response.getString("path");

                    mServerVersion = sServerFirmwareVer;

                    // 펌웨어버전 업테이트
                    if(!sServerFirmwareVer.equals(mFirmwareVersion)) { //펌웨어 버전이 같지 않다면 업데이트가 필요하다는 것임.
                        // Exact string comparison: '1.4' against '1.5' differs and offers the
                        // update, whose screen is chosen by the connected model.
                        showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRMWARE_NEED), MainActivity.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1010) {
                                    Intent intent = new Intent(MainActivity.this, FirmwareV1UpdateActivity.class);
                                    intent.putExtra("FIRMWARE_FILE_NAME", fileName);
                                    intent.putExtra("FIRMWARE_FILE_PATH", filePath);
                                    intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                                    intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                                    intent.putExtra("", mIsFactoryFirmwareInitializing);
                                    startActivity(intent);
                                }else if(GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1020){
                                    Intent intent = new Intent(MainActivity.this, FirmwareV2UpdateActivity.class);
                                    intent.putExtra("FIRMWARE_FILE_NAME", fileName);
                                    intent.putExtra("FIRMWARE_FILE_PATH", filePath);
                                    intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                                    intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                                    intent.putExtra("", mIsFactoryFirmwareInitializing);
                                    startActivity(intent);
                                }
                            }
                        });
                    } else { // 펌웨어 업데이트 필요가 없다.
                        showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRMWARE_RECENT), MainActivity.this);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if(mToast != null){
                    mToast.cancel();
                }
                mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT );
                mToast.show();
            }
        });
    }

    /**
     * Fetches the firmware file info and passes it to the UI thread through mUpdateHandler, where
     * RESULT_NEED_FIRMWARE_UPDATE shows the confirmation.
     */
    public void startFirmwareUpdate(){
        APIClient.firmwareVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response.isNull("version")) return;
                    final String fileName = response.getString("name");
                    final String filePath = response.getString("path");
                    mServerVersion = response.getString("version");

                    FirmwareInfo firmwareInfo = new FirmwareInfo();
                    firmwareInfo.name = fileName;
                    firmwareInfo.path = filePath;

                    Message msg = mUpdateHandler.obtainMessage();
                    msg.what = RESULT_NEED_FIRMWARE_UPDATE;
                    msg.obj = firmwareInfo;
                    mUpdateHandler.sendMessage(msg);

                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
            }
        });

    }
    /**
     * Like startFirmwareUpdate, but asks for the initialisation firmware and posts message 3,
     * whose dialog opens the update screen with the factory flag set to true.
     */
    public void FirmwareInitializeStart(){
        APIClient.firmwareInitializeVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response.isNull("version")) return;
                    final String fileName = response.getString("name");
                    final String filePath = response.getString("path");
                    mServerVersion = response.getString("version");

                    FirmwareInfo firmwareInfo = new FirmwareInfo();
                    firmwareInfo.name = fileName;
                    firmwareInfo.path = filePath;

                    Message msg = mUpdateHandler.obtainMessage();
                    msg.what = 3; // 공장 초기화 펌웨어 업데이트 필요
                    msg.obj = firmwareInfo;
                    mUpdateHandler.sendMessage(msg);

                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
            }
        });

    }

    /**
     * Shows the overlay, arms the two-second timer and fetches the app settings. On success it
     * stores every setting, installs the server control format or the bundled one, shows the
     * poster, and chooses between the in-app update check and the permission guide or check. On
     * failure it starts the C6 read chain.
     */
    public void downloadServerSetting(){
        final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
        mDownloadView.setVisibility(View.VISIBLE);
        //2초 체크를 걸고
        isTwoSecond = false;
        isDownloadEnd = false;
        isDownloadFail = false;

        if(mHandler != null) {

            mHandler.postDelayed(mDownloadCheckRunnable, 2000);
        }

        //appsettings
        APIClient.appSettingVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    //append setting
                    String sFirmwareVersionV1 = response.getString("firmwareVersionV1");
                    // Dots are removed before parsing, so '1.2.3' becomes 123.
                    int iFirmwareVersionV1 = Integer.parseInt(sFirmwareVersionV1.replace(".", ""));
                    String sFirmwareVersionV2 = response.getString("firmwareVersionV2");
                    int iFirmwareVersionV2 = Integer.parseInt(sFirmwareVersionV2.replace(".", ""));
                    String sFirmwareVersionCurrent = mFirmwareVersion.replace(".", "");
                    int iFirmwareVersionCurrent = Integer.parseInt(sFirmwareVersionCurrent);
                    mNewSeatFileVersion = response.getString("seatFileVersion");
                    final int appUseQRcode = response.getInt("appUseQRcode");
                    final int appUseLightControl = response.getInt("appUseLightControl");
                    final int appUseFirmwareInit = response.getInt("appUseFirmwareInit");
                    // The server key minimumUpdate sets the in-app update flag tested below and in
                    // checkInAppUpdateOnResume.
                    final int appUseInAppUpdate = response.getInt("minimumUpdate");
                    final int appUsePoster = response.getInt("appUsePoster");

                    final int appSeatMethodType = response.getInt("seatMethodType"); //seatMethodType
                    String sMainSkinVersion = response.getString("mainSkinVersion");
                    String sMemberSkinVersion = response.getString("memberSkinVersion");

                    String sYoutubeUrl = response.getString("youtubeUrl");
                    String sGoogleStoreUrl = response.getString("androidAppStoreUrl");

                    String privacyUrl = response.getString("privacyUrl");
                    String aosPermissionGuideUrl = response.getString("aosPermissionGuideUrl");
                    String aosOpensourceUrl = response.getString("aosOpensourceUrl");
                    String aosPermissionGuideVersion = response.getString("aosPermissionGuideVersion");

                    String lightStickControlFormatData = response.getString("lightStickControlFormat");

                    // A non-empty control format from the server replaces the parser's setting;
                    // otherwise the bundled asset setting is loaded again.
                    if(lightStickControlFormatData!= null && lightStickControlFormatData !="null" && lightStickControlFormatData.length() > 0)
                    {
                        ServerSettingParser.getInstance().setServerSetting(lightStickControlFormatData);

                    }
                    else{
                        String serverText = Utils.loadSettingFromAsset(mContext);
                        ServerSettingParser.getInstance().setServerSetting(serverText);
                    }

                    GeneralHelper.getInstance(MainActivity.this).setAppUseQRcode(appUseQRcode);
                    GeneralHelper.getInstance(MainActivity.this).setUseLightControl(appUseLightControl);
                    GeneralHelper.getInstance(MainActivity.this).setAppUseFirmwareInit(appUseFirmwareInit);
                    GeneralHelper.getInstance(MainActivity.this).setAppUseInAppUpdate(appUseInAppUpdate);
                    GeneralHelper.getInstance(MainActivity.this).setSeatMethodType(appSeatMethodType);
                    GeneralHelper.getInstance(MainActivity.this).setMainSkinVersion(sMainSkinVersion);
                    GeneralHelper.getInstance(MainActivity.this).setMemberSkinVersion(sMemberSkinVersion);
                    GeneralHelper.getInstance(MainActivity.this).setYoutubeUrl(sYoutubeUrl);
                    GeneralHelper.getInstance(MainActivity.this).setGoogleStoreUrl(sGoogleStoreUrl);
                    GeneralHelper.getInstance(MainActivity.this).setAppUsePoster(appUsePoster);
                    GeneralHelper.getInstance(MainActivity.this).setServerPermissionGuideVersion(aosPermissionGuideVersion);

                    String sFirmwareV1 = response.getString("firmwareVersionV1");
                    GeneralHelper.getInstance(MainActivity.this).setFirmwareV1(sFirmwareV1);

                    String sFirmwareV2 = response.getString("firmwareVersionV2");
                    GeneralHelper.getInstance(MainActivity.this).setFirmwareV2(sFirmwareV2);

                    showPoster();

                    // If the timer has already fired, the overlay is hidden here. Otherwise the
                    // timer hides it when it fires, since isDownloadEnd is now true.
                    isDownloadEnd = true;
                    if(isTwoSecond){
                        final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
                        mDownloadView.setVisibility(View.GONE);
                    }

                    if(appUseInAppUpdate ==1) {
                        // 앱 업데이트 관리자
                        checkInAppUpdate();
                    }else {
                        // The permission check runs directly only when the guide was accepted
                        // before and the server and local guide versions match, or either version
                        // is missing. Otherwise the guide opens with request code 112, whose OK
                        // result leads to checkPermission.
                        int agreeLocalPermissionGuide = GeneralHelper.getInstance(MainActivity.this).getAgreeLocalPermissionGuide();
                        String sServerPermissionGuideVersion = GeneralHelper.getInstance(MainActivity.this).getServerPermissionGuideVersion();
                        String sLocalPermissionGuideVersion = GeneralHelper.getInstance(MainActivity.this).getLocalPermissionGuideVersion();

                        // 사용자 위치권한 가이드 페이지 버전이 변경되었다면, 가이드 페이지 재노출 유도
                        if(agreeLocalPermissionGuide !=0 && (sServerPermissionGuideVersion==null || sLocalPermissionGuideVersion==null || sServerPermissionGuideVersion.equalsIgnoreCase(sLocalPermissionGuideVersion))) {
                            checkPermission();
                        }
                        else {
                            Intent intent = new Intent(MainActivity.this, PermissionBluetoothActivity.class);
                            startActivityForResult(intent, 112);
                        }
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure the C6 read chain still starts. The network toast appears now if the
                // timer has fired; otherwise the timer shows the data download alert later.
                isDownloadEnd = true;

                Log.d("test", "getControlData 33 ");
                getControlData();

                if(isTwoSecond){
                    final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
                    mDownloadView.setVisibility(View.GONE);
                    if(mToast != null){
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT );
                    mToast.show();
                }else{
                    isDownloadFail = true;
                }
            }
        });
    }

    /**
     * When the server enables posters, shows the layout and loads the poster URL with the
     * language. If the saved server and local poster versions differ, it downloads the poster
     * data, replaces playing.html in the files directory with the html field, and saves the new
     * version as both. When posters are disabled, the layout is hidden and emptied.
     */
    public void showPoster() {

        if(GeneralHelper.getInstance(this).getAppUsePoster() ==1){

            RelativeLayout posterLayout = (RelativeLayout) findViewById(R.id.poster_layout);
            posterLayout.setVisibility(View.VISIBLE);

            String sLanguage = GeneralHelper.getInstance(mContext).getLanguage();
            // 언어 파라미터 전달
            mWebView.loadUrl(APIClient.getPosterUrl()+"?lang="+sLanguage);

            //서버 버전과 로컬 버전이 다르면 포스터 정보를 갱신한다.
            if(!GeneralHelper.getInstance(this).getPosterServerVersion().equalsIgnoreCase(GeneralHelper.getInstance(this).getPosterLocalVersion())) {
                //서버로부터 포스터 웹페이지 정보를 획득한다.
                APIClient.posterVersion(new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {

                        try {
                            String sUpdated = response.getString("updated");
                            String sImagePath = response.getString("imagePath");
                            String sName = response.getString("name");
                            String sHtml = response.getString("html");
                            String sUrl = response.getString("url");
                            boolean bShowType = response.getBoolean("showType");
                            String sVersion = response.getString("version");
                            String sTitle = response.getString("title");
                            String sSubTitle = response.getString("subtitle");
                            String sStartDate = response.getString("startdate");
                            String sEndDate = response.getString("enddate");
                            boolean bTestMode = response.getBoolean("testMode");
                            String sTestStartDate = response.getString("testStartDate");
                            String sTestEndDate = response.getString("testEndDate");

                            try {
                                // The old file is deleted before writing, so an empty html field
                                // leaves no playing.html at all.
                                String filesDirPath = mContext.getFilesDir().getPath();
                                File local = new File(filesDirPath, "playing.html");
                                if (local.exists()) {
                                    local.delete();
                                }
                                // html 파일을 저장한다.
                                if (sHtml.length() > 0)
                                    DownloadHelper.getInstance(MainActivity.this).writeFile(sHtml.getBytes(), "playing.html");

                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            //포스터 로컬 버전을 갱신한다.
                            GeneralHelper.getInstance(MainActivity.this).setPosterServerVersion(sVersion);
                            // The server version is saved first and then copied to the local
                            // version, so the two match until a later change.
                            String sLatestPosterVersion = GeneralHelper.getInstance(MainActivity.this).getPosterServerVersion();
                            GeneralHelper.getInstance(MainActivity.this).setPosterLocalVersion(sLatestPosterVersion);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (mToast != null) {
                            mToast.cancel();
                        }
                        mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT);
                        mToast.show();
                    }

                });
            }
        }
        else{
            // Removing the child views empties the poster area as well as hiding it.
            RelativeLayout posterLayout = (RelativeLayout) findViewById(R.id.poster_layout);
            posterLayout.setVisibility(View.GONE);

            // 강제로 웹페이지를 로딩실패 시킨다.
            posterLayout.removeAllViews();
        }

    }

    /**
     * Fires two seconds after a download starts. It marks the minimum time as passed and, if the
     * download has already ended, hides the overlay and reports any failure recorded while it
     * waited.
     */
    Runnable mDownloadCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if(MainActivity.this != null){
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Stuff that updates the UI
                        isTwoSecond = true;
                        if(isDownloadEnd){
                            final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
                            mDownloadView.setVisibility(View.GONE);

                            if(isDownloadFail){
                                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED), MainActivity.this);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Runs after the B4 reply. A firmware mismatch for the connected model leads to
     * startFirmwareUpdate. Otherwise a changed seat file version starts a new seat download,
     * cancelling one still running, and an unchanged version starts the C6 read chain. Example:
     * device '1.3' with server '1.4' takes the firmware path even when the seat file also changed.
     */
    public void doBackgroundVersionCheck(){
        final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
        mDownloadView.setVisibility(View.VISIBLE);
        //2초 체크를 걸고
        isTwoSecond = false;
        isDownloadEnd = false;
        isDownloadFail = false;
        if(mHandler != null) {

            mHandler.postDelayed(mDownloadCheckRunnable, 2000);
        }

        String sVersion = "";
        //펌웨어 버전을 비교한다.
        if(GeneralHelper.getInstance(this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1010) {
            sVersion = GeneralHelper.getInstance(this).getFirmwareV1();
        }else if(GeneralHelper.getInstance(this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1020) {
            sVersion = GeneralHelper.getInstance(this).getFirmwareV2();
        }
        // With neither known model connected, the compared version stays empty and differs from
        // the device version.
        if(!sVersion.equals(mFirmwareVersion)) {
            isDownloadEnd = true;
            if(isTwoSecond){
                mDownloadView.setVisibility(View.GONE);
            }
            startFirmwareUpdate();
            return;
        } else {
            //json 버전을 비교한다.
            String sOldSeatFileVersion = GeneralHelper.getInstance(this).getSeatFileVersion();
            Log.d("test", "old json ver = " + sOldSeatFileVersion);
            Log.d("test", "new json ver = " + mNewSeatFileVersion);

            if(!TextUtils.equals(sOldSeatFileVersion,mNewSeatFileVersion)) {

                Log.d("test", "mDownloadConcertSeatsTask.execute(); 1");
                // Only a running task is cancelled; a finished one is simply replaced.
                if(mDownloadConcertSeatsTask != null && mDownloadConcertSeatsTask.getStatus()== AsyncTask.Status.RUNNING)
                    mDownloadConcertSeatsTask.cancel(true);

                mDownloadConcertSeatsTask = new DownloadConcertSeatsTask();
                mDownloadConcertSeatsTask.execute();

                Log.d("test", "mDownloadConcertSeatsTask.execute(); 2");
            }
            else{
                isDownloadEnd = true;
                Log.d("test", "getControlData 22 ");
                getControlData();

                if(isTwoSecond){
                    mDownloadView.setVisibility(View.GONE);
                }
            }
        }
    }


    // 펌웨어 업데이트 정보를 체크한다.
    public void updateFirmware(){

        // Needs a connected device and a network before asking the server.
        if(isConnected ==false){
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }

        // 1. 네트워를 체크한다.
        if( !GeneralHelper.getInstance(this).isNetworkConnected(this)){
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
            return;
        }

        // 2. 서버 펌웨어 정보를 다운로드 받는다.
        checkVersion();

    }

    /**
     * Each LED button does nothing while disconnected and otherwise sends one mode request to the
     * service.
     */
    public void doLedOff(View v){ //LED 끄는 메소드
        if(isConnected ==false)
            return;

        mService.requestLedOff();

    }

    public void doLedOn(View v){ //LED 켜는 메소드
        if(isConnected ==false)
            return;
        mService.requestLedOn();
    }

    public void doParty(View v){ //파티 LED 켜기

        if(isConnected ==false)
            return;

        mService.requestParty();
    }

    public void doTherapy(View v){ //테라피 모드 표시
        if(isConnected ==false)
            return;

        mService.requestTherapy();
    }

    public void doTwoColor(View v){ //2-color모드를 표시
        if(isConnected==false)
            return;

        mService.requestTwoColor();
    }

    public void doCandle(View v){ //캔들 모드를 표시
        if(isConnected ==false)
            return;

        mService.requestCandle();
    }

    public void doRainbow(View v){ //레인보우모드를 표시
        if(isConnected ==false)
            return;

        mService.requestRainbow();
    }





    /**
     * Carries the firmware file name and path from an HTTP callback to UpdateCheckHandler in
     * Message.obj.
     */
    private class FirmwareInfo
    {
        private String name;
        private String path;
    }

    //설정된 변수에 대한 메세지를 저장
    public class UpdateCheckHandler extends Handler
    {
        /**
         * Runs on the main thread. No app update goes on to refreshMainUI; an app update asks the
         * user first. The firmware cases show their confirmations using the FirmwareInfo in
         * msg.obj.
         */
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case RESULT_DO_NOT_NEED_APP_UPDATE:
                    prcessRegistBLEandRefreshUI();
                    break;
                case RESULT_NEED_APP_UPDATE:
                    mIsDoingAppVersionCheck = false;
                    showAppUpdateDialog();
                    break;
                case RESULT_NEED_FIRMWARE_UPDATE:
                    Log.d("test", "11111RESULT_NEED_FIRMWARE_UPDATE1111");
                    showFirmwareUpdateDialog(msg.obj);
                    break;
                case 3: // 공장 초기화 펌웨어 업데이트 필요
                    Log.d("test", "11111RESULT_NEED_FACTORY_FIRMWARE_UPDATE1111");
                    showFirmwareInitializeUpdateDialog(msg.obj);
                    break;
                default:
            }
        }
    };

    /**
     * Clears the version-check flag so onResume refreshes again, then refreshes the main screen.
     */
    private void prcessRegistBLEandRefreshUI(){
        mIsDoingAppVersionCheck = false;
        registBLEService();
        refreshMainUI();
    }

    /**
     * Rebuilds the menu, applies the skin and snaps the left menu shut without animation, then
     * starts the main image and skin list downloads.
     */
    private void refreshMainUI(){
        updateLeftListView();
        refreshSkin();
        closeLeftView(0);

        setMainImage();
        downloadSkinMeta();
    }



    private void registBLEService() {
    }

    /**
     * The market scheme opens the store page for this package name.
     */
    private void goMarket(){
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Update opens the store page; No continues as if no update were needed.
     */
    private void showAppUpdateDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(getString(R.string.kSTRING_ALERT_APP_UPDATE))
                .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                .setPositiveButton(getString(R.string.kSTRING_ALERT_APP_UPDATE_CONFIRM), new DialogInterface.OnClickListener(){
                    // 확인 버튼 클릭시 설정
                    public void onClick(DialogInterface dialog, int whichButton){
                        goMarket();
                    }
                }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                prcessRegistBLEandRefreshUI();
            }
        });
        AlertDialog dialog = builder.create();    // 알림창 객체 생성
        dialog.show();    // 알림창 띄우기


    }

    /**
     * OK opens the update screen for the connected model with the factory flag false. For any
     * other model nothing opens.
     */
    private void showFirmwareUpdateDialog(Object data){
        final FirmwareInfo firmwareInfo = (FirmwareInfo)data;
        final String name = firmwareInfo.name;
        final String path = firmwareInfo.path;

        mFirmwareFileName = firmwareInfo.name;
        mFirmwareFilePath = firmwareInfo.path;

        Log.d("test", "call showFirmwareUpdateDialog1");

        showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRMWARE_NEED), MainActivity.this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("test", "call showFirmwareUpdateDialog2");

                if(GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1010) {
                    Intent intent = new Intent(MainActivity.this, FirmwareV1UpdateActivity.class);
                    intent.putExtra("FIRMWARE_FILE_NAME", name);
                    intent.putExtra("FIRMWARE_FILE_PATH", path);
                    intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                    intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                    intent.putExtra("", false);
                    startActivity(intent);
                }else if(GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1020){
                    Intent intent = new Intent(MainActivity.this, FirmwareV2UpdateActivity.class);
                    intent.putExtra("FIRMWARE_FILE_NAME", name);
                    intent.putExtra("FIRMWARE_FILE_PATH", path);
                    intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                    intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                    intent.putExtra("", false);
                    startActivity(intent);
                }

            }
        });

    }

    /**
     * Same as showFirmwareUpdateDialog, but with the factory flag true and a No button that does
     * nothing.
     */
    private void showFirmwareInitializeUpdateDialog(Object data){
        FirmwareInfo firmwareInfo = (FirmwareInfo)data;
        final String name = firmwareInfo.name;
        final String path = firmwareInfo.path;

        mFirmwareFileName = firmwareInfo.name;
        mFirmwareFilePath = firmwareInfo.path;

        Log.d("test", "call showFirmwareUpdateDialog1");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
        builder.setMessage(getString(R.string.kSTRING_ALERT_FIRMWARE_INIT))
                .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener(){
                    // 확인 버튼 클릭시 설정
                    public void onClick(DialogInterface dialog, int whichButton){

                        if(GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1010) {
                            Intent intent = new Intent(MainActivity.this, FirmwareV1UpdateActivity.class);
                            intent.putExtra("FIRMWARE_FILE_NAME", name);
                            intent.putExtra("FIRMWARE_FILE_PATH", path);
                            intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                            intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                            intent.putExtra("", true);
                            startActivity(intent);
                        }else if(GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1020){
                            Intent intent = new Intent(MainActivity.this, FirmwareV2UpdateActivity.class);
                            intent.putExtra("FIRMWARE_FILE_NAME", name);
                            intent.putExtra("FIRMWARE_FILE_PATH", path);
                            intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                            intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                            intent.putExtra("", true);
                            startActivity(intent);
                        }
                    }
                }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();    // 알림창 객체 생성
        dialog.show();    // 알림창 띄우기


    }



    /**
     * Only request code 11 is examined; the location request made with code 5 is not handled by
     * this switch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode){
            case REQUEST_SMS_CALL_STATE:
                if(grantResults.length > 0){
                    int result = grantResults[0];
                }
                break;
        }
    }


    /**
     * Dispatches service messages. Connection changes update isConnected; upgrade and transport
     * notices are only appended to sb; the 0xFF-prefixed codes carry device replies as byte
     * arrays. Each reply is written out as space-separated two-digit hex and then split, so ret[i]
     * is the i-th byte as text.
     */
    @Override
    protected void handleMessageFromService(Message msg){

        StringBuilder sb = new StringBuilder("Handle a message from BLE service: ");
        boolean isGaiaSupported;
        boolean isUpgradeSupported;

        switch (msg.what){

            // The state integer goes to onConnectionStateHasChanged, which updates the flags and
            // the menu.
            case BLEService.MSG_CONNECTION_STATE:
                this.onConnectionStateHasChanged((Integer) msg.obj);
                break;

            case 1:
                isGaiaSupported = ((int) msg.obj) == 1;

                sb.append("GAIA_SUPPORT: ").append(isGaiaSupported);
                break;


            case 2:
                isUpgradeSupported = ((int) msg.obj) == 1;

                sb.append("UPGRADE_SUPPORT: ").append(isUpgradeSupported);
                break;


            case BLEService.MSG_UPGRADE_FINISHED:
                sb.append("UPGRADE_FINISHED");
                break;

            case BLEService.MSG_UPGRADE_CONFIRMATION:
                int confirmationType = (int) msg.obj;
                sb.append("UPGRADE_REQUEST_CONFIRMATION: type is ").append(confirmationType);
                break;

            case BLEService.MSG_UPGRADE_STEP:
                int positionSource = (int) msg.obj;
                sb.append("UPGRADE_STEP_HAS_CHANGED: ").append(ResumePoints.getLabel(positionSource));
                break;

            case BLEService.MSG_UPGRADE_ERROR:
                UpgradeError error = (UpgradeError) msg.obj;
                sb.append("UPGRADE_ERROR");
                break;

            case BLEService.MSG_UPGRADE_PROGRESS:
                UploadProgress upload_info = (UploadProgress) msg.obj;
                sb.append("UPGRADE_UPLOAD_PROGRESS");
                break;

            case 8:
                int bondingState = (int) msg.obj;
                sb.append("DEVICE_BOND_STATE_HAS_CHANGED");
                break;

            case 9:
                boolean isRwcpSupported = (boolean) msg.obj;
                sb.append("RWCP_SUPPORTED: ").append(isRwcpSupported);
                break;

            case 10:
                boolean isRwcpEnabled = (boolean) msg.obj;
                sb.append("RWCP_ENABLED: ").append(isRwcpEnabled);
                break;

            case 11:
                sb.append("TRANSFER_FAILED");
                break;

            case 12:
                boolean isMtuSupported = (boolean) msg.obj;
                sb.append("MTU_SUPPORTED: ").append(isMtuSupported);
                break;

            case 13:
                int mtuSize = (int) msg.obj;
                sb.append("MTU_UPDATED: size=").append(mtuSize);
                break;

            case 0xFFA5: // A5 응답
                Log.d(TAG, "recv A5");
                break;

            case 0xFFAD: // AD 응답
                Log.d(TAG, "recv AD");
                break;

            case 0xFFB7: // B7 응답
                break;

            case 0xFFC3: // 좌석 정보 응답
                Log.d(TAG, "recv get seat");
                break;

            // Battery replies from doBattery (B2) and doCheerbongReset (B3) share this parsing.
            case 0xFFB2: // B2 응답
            case 0xFFB3: // B3 응답
                Log.d(TAG, "recv B2");

                // A null payload returns at once, with no further handling.
                byte[] bReceivedData = (byte[]) msg.obj;

                if ( bReceivedData == null ) return;

                StringBuilder data = new StringBuilder(bReceivedData.length);
                for (byte byteChar : bReceivedData)
                    data.append(String.format("%02X ", byteChar));
                Log.d("문자열 : ", String.valueOf(data));

                String ret[] = new String(data).split(" ");
                // Example: bytes 01 02 03 40 give ret ['01','02','03','40'], so the reading is
                // ret[3] = 0x40 = 64, before GeneralHelper turns it into a percentage.
                int batteryValue = Integer.parseInt(ret[3], 16);
                int battery_percent = GeneralHelper.getInstance(this).getPercentValue(batteryValue);

                // For the post-connection (protocol) check, a level below
                // Constants.BATTERY_LOW_VALUE closes ConnectActivity (request 10) and shows a
                // warning whose OK switches the LED off and disconnects. A higher level requests
                // the firmware version next. A menu request hides the overlay and shows the
                // percentage.
                if(GeneralHelper.getInstance(this).batteryCheckType.equals(GeneralHelper.BatteryCheckType.BatteryCheckType_Protocol)) {

                    if(battery_percent<Constants.BATTERY_LOW_VALUE) {
                        //박스를 띄운다.
                        finishActivity(10);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE))
                                .setMessage(getString(R.string.kSTRING_ALERT_BATTERY_WARNING))
                                .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener(){
                                    // 확인 버튼 클릭시 설정
                                    public void onClick(DialogInterface dialog, int whichButton){
                                        mService.requestLedOff();
                                        mService.disconnectDevice();
                                    }
                                });
                        AlertDialog alert = builder.create();    // 알림창 객체 생성
                        alert.show();    // 알림창 띄우기
                    }else{
                        //펌웨어 정보를 요청한다.
                        addGetFirmwareVersion();
                    }
                } else if(GeneralHelper.getInstance(this).batteryCheckType.equals(GeneralHelper.BatteryCheckType.BatteryCheckType_Menu)) {
                    //박스를 띄운다.
                    final LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
                    mDownloadView.setVisibility(View.GONE);
                    showAlertView(getString(R.string.kSTRING_ALERT_BATTERY_PREFIX) + "" + battery_percent  + getString(R.string.kSTRING_ALERT_BATTERY_SUFFIX), getString(R.string.kSTRING_ALERT_BATTERY_INFO), MainActivity.this);
                }
                break;

            case 0xFFB4: // B4 응답
                Log.d(TAG, "recv B4");

                byte[] bReceivedData2 = (byte[]) msg.obj;

                if ( bReceivedData2 == null ) return;

                StringBuilder data2 = new StringBuilder(bReceivedData2.length);
                for (byte byteChar : bReceivedData2)
                    data2.append(String.format("%02X ", byteChar));
                Log.d("문자열 : ", String.valueOf(data2));

                String ret2[] = new String(data2).split(" ");
                // Only the second hex digit of bytes 3 and 4 is read: 01 and 05 give '1.5', and a
                // byte 12 would read as 2.
                mFirmwareVersion = Integer.parseInt(String.valueOf(ret2[3].charAt(1)).trim(), 16) + "." + Integer.parseInt(String.valueOf(ret2[4].charAt(1)), 16);

                // 3. 버젼값을 가져온후, 인터렉션 커맨드를 요청한다.
                isConnectedFully = true;
                // With the version known, the device counts as fully connected, and the firmware
                // and seat file checks follow.
                doBackgroundVersionCheck();
                break;

            case 0xFFC6: // C6 응답

                Log.d(TAG, "recv C6");
                byte[] bReceivedData_C6 = (byte[]) msg.obj;

                if ( bReceivedData_C6 == null ) return;

                StringBuilder data_C6 = new StringBuilder(bReceivedData_C6.length);
                for (byte byteChar : bReceivedData_C6)
                    data_C6.append(String.format("%02X ", byteChar));
                Log.d("문자열 : ", String.valueOf(data_C6));

                String ret_C6[] = new String(data_C6).split(" ");
                StringBuffer interactiveData_C6 = new StringBuffer();
                // Payload bytes run from index 4 to the one before last. Example: a 7-byte reply
                // whose bytes 4 and 5 are 0A and 14 gives '10,20'. A comma follows each value
                // while i < length - 2, so none trails the last value.
                for(int i=4; i<ret_C6.length - 1; i++){
                    interactiveData_C6.append(Integer.parseInt(ret_C6[i], 16));
                    if( ( ret_C6.length - 2 ) > i){
                        interactiveData_C6.append(",");
                    }
                }
                // C6 starts the read chain, so it replaces any earlier data; C8 and CA then append
                // to it.
                mInteractiveData = interactiveData_C6.toString();
                Log.d("data_c6", "" + mInteractiveData);
                getControlDataC8();
                break;

            case 0xFFC8: // C8 응답

                Log.d(TAG, "recv C8");
                byte[] bReceivedData_C8 = (byte[]) msg.obj;

                if ( bReceivedData_C8 == null ) return;

                StringBuilder data_C8 = new StringBuilder(bReceivedData_C8.length);
                for (byte byteChar : bReceivedData_C8)
                    data_C8.append(String.format("%02X ", byteChar));
                Log.d("문자열 : ", String.valueOf(data_C8));

                String ret_C8[] = new String(data_C8).split(" ");
                StringBuffer interactiveData_C8 = new StringBuffer();
                for(int i=4; i<ret_C8.length - 1; i++){
                    interactiveData_C8.append(Integer.parseInt(ret_C8[i], 16));
                    if( ( ret_C8.length - 2 ) > i){
                        interactiveData_C8.append(",");
                    }
                }
                mInteractiveData += ",";
                mInteractiveData += interactiveData_C8.toString();
                Log.d("data_c8", "" + bReceivedData_C8);
                getControlDataCA();
                break;

            case 0xFFCA: // CA 응답

                Log.d(TAG, "recv CA");
                // The overlay is hidden before the payload is checked, so it closes even when the
                // reply is null.
                final LinearLayout mDownloadView4 = (LinearLayout)findViewById(R.id.downloadView);
                mDownloadView4.setVisibility(View.GONE);

                byte[] bReceivedData_CA = (byte[]) msg.obj;

                if ( bReceivedData_CA == null ) return;

                StringBuilder data_CA = new StringBuilder(bReceivedData_CA.length);
                for (byte byteChar : bReceivedData_CA)
                    data_CA.append(String.format("%02X ", byteChar));
                Log.d("문자열 : ", String.valueOf(data_CA));

                String ret_CA[] = new String(data_CA).split(" ");
                StringBuffer interactiveData_CA = new StringBuffer();
                for(int i=4; i<ret_CA.length - 1; i++){
                    interactiveData_CA.append(Integer.parseInt(ret_CA[i], 16));
                    if( ( ret_CA.length - 2 ) > i){
                        interactiveData_CA.append(",");
                    }
                }
                mInteractiveData += ",";
                mInteractiveData += interactiveData_CA.toString();
                //success 값으로 데이터 검증한다.

                GeneralHelper generalHelper = GeneralHelper.getInstance(this);
                StadiumActivity.ConcertAllData concertAllData = generalHelper.getConcertAllData();

                Log.d("data", "ACTION_REQUEST_INTERACTIVE_DATA mInteractiveData = " + mInteractiveData);

                String controlData = concertAllData.getControlData();
                Log.d("data", "ACTION_REQUEST_INTERACTIVE_DATA mConcertAllData.getControlData() = " + controlData);

                if(concertAllData != null && !TextUtils.isEmpty(controlData)) {
                    String[] localInteractiveData = concertAllData.getControlDataOrignal().split(",");
                    // Byte 3 is read as decimal text, so '01' gives 1, the success value.
                    String success = ret_CA[3];
                    if(Integer.parseInt(success) ==1 ){
                        Log.e("data", "ACTION_REQUEST_INTERACTIVE_DATA");
                        // On success, if GeneralHelper.isControlDataZero finds data in the device,
                        // ticketValidData is true and the screen is in front, a reset runs with
                        // C5_STATE_DATE_CHECK. Otherwise the expected data is rebuilt from the
                        // local concert data and compared with what the device sent.
                        if(!GeneralHelper.getInstance(this).isControlDataZero(mInteractiveData) && generalHelper.ticketValidData() &&mIsResume == true)
                        {
                            Log.d("test", "addInteractiveData C5_STATE_DATE_CHECK ");
                            setControlDataZero(C5_STATE_DATE_CHECK);
                        }
                        else {
                            // 로컬 콘서트 데이터로 예상 제어 데이터를 다시 만들어 디바이스 데이터와 비교한다.
                            String modelName = GeneralHelper.getInstance(this).connectedModelName.valueOf();
                            HashMap<String, Object> mProductSetting =  ServerSettingParser.getInstance().getProductSetting(Constants.KPOP_GROUP_NAME, modelName);

                            if(mProductSetting.size() > 0) {
                                Object controlFormat = mProductSetting.get("control_format");

                                // control_format is split on '#'. Whether field 4 equals 1 is
                                // passed as a boolean to orderingControlData, together with the
                                // concert's date index as a byte.
                                String formatResult[] = ((String)controlFormat).split("#");
                                String cellCountIndexAtLocalJson = formatResult[4];
                                byte sendableCountIndex = (byte)concertAllData.getDateIndex();
                                String rebuildData[] = ServerSettingParser.getInstance().orderingControlData(localInteractiveData, sendableCountIndex, Integer.parseInt(cellCountIndexAtLocalJson) ==1);
                                StringBuffer interactiveData_Rebuild = new StringBuffer();
                                // Values are parsed and joined with commas in the same format as
                                // mInteractiveData, so a plain string comparison finds any
                                // difference. Parsing also drops leading zeros, e.g. ['010','20']
                                // becomes '10,20'.
                                for (int j = 0; rebuildData.length > j; j++) {
                                    interactiveData_Rebuild.append(Integer.parseInt(rebuildData[j], 10));
                                    if (rebuildData.length > j + 1) {
                                        interactiveData_Rebuild.append(",");
                                    }
                                }


                                boolean isSameConcertDataInformation = false;
                                if (interactiveData_Rebuild.toString().compareTo(mInteractiveData) == 0) {
                                    Log.e("data", "same ok");
                                    isSameConcertDataInformation = true;
                                } else {
                                    Log.e("data", "wrong");
                                    isSameConcertDataInformation = false;
                                }
                                // A mismatch seen while the screen is in front only shows a
                                // warning; nothing is written to the device.
                                if(isSameConcertDataInformation == false && mIsResume ==true) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                    builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE)).setMessage(getString(R.string.kSTRING_ALERT_DIFFERENT_INTERACTIVIE_DATA)).setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                                            .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                                                // 확인 버튼 클릭시 설정
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            });
                                    AlertDialog dialog = builder.create();    // 알림창 객체 생성
                                    dialog.show();    // 알림창 띄우기
                                }
                            }
                        }
                    }
                    else{
                        //갱신 실패시
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE))
                                .setMessage(getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_READ_FAIL))
                                .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener(){
                                    // 확인 버튼 클릭시 설정
                                    public void onClick(DialogInterface dialog, int whichButton){
                                    }
                                });
                        AlertDialog dialog = builder.create();    // 알림창 객체 생성
                        dialog.show();    // 알림창 띄우기
                    }
                }
                break;


            // Write-chain reply: its data replaces mInteractiveData, and C7 follows only while a
            // reset is in progress.
            case 0xFFC5: // C5 응답
                Log.d(TAG, "recv C5");
                byte[] bReceivedData_C5 = (byte[]) msg.obj;

                if ( bReceivedData_C5 == null ) return;

                StringBuilder data_C5 = new StringBuilder(bReceivedData_C5.length);
                for (byte byteChar : bReceivedData_C5)
                    data_C5.append(String.format("%02X ", byteChar));
                Log.d("문자열 : ", String.valueOf(data_C5));

                String ret_C5[] = new String(data_C5).split(" ");
                StringBuffer interactiveData_C5 = new StringBuffer();
                for(int i=4; i<ret_C5.length - 1; i++){
                    interactiveData_C5.append(Integer.parseInt(ret_C5[i], 16));
                    if( ( ret_C5.length - 2 ) > i){
                        interactiveData_C5.append(",");
                    }
                }

                mInteractiveData = interactiveData_C5.toString();

                if(mC5state == C5_STATE_NEW_JSON_SEAT || mC5state == C5_STATE_DATE_CHECK) {
                    setControlDataZeroC7();
                }
                break;


            case 0xFFC7: // C7 응답
                Log.d(TAG, "recv C7");
                byte[] bReceivedData_C7 = (byte[]) msg.obj;

                if ( bReceivedData_C7 == null ) return;

                StringBuilder data_C7 = new StringBuilder(bReceivedData_C7.length);
                for (byte byteChar : bReceivedData_C7)
                    data_C7.append(String.format("%02X ", byteChar));
                Log.d("문자열 : ", String.valueOf(data_C7));

                String ret_C7[] = new String(data_C7).split(" ");
                StringBuffer interactiveData_C7 = new StringBuffer();
                for(int i=4; i<ret_C7.length - 1; i++){
                    interactiveData_C7.append(Integer.parseInt(ret_C7[i], 16));
                    if( ( ret_C7.length - 2 ) > i){
                        interactiveData_C7.append(",");
                    }
                }
                mInteractiveData += ",";
                mInteractiveData += interactiveData_C7.toString();
                Log.d("data_c7", "" + bReceivedData_C7);
                // C9 follows only while a reset is in progress, as with C5.
                if(mC5state == C5_STATE_NEW_JSON_SEAT || mC5state == C5_STATE_DATE_CHECK) {
                    setControlDataZeroC9();
                }

                break;

            case 0xFFC9: // C9 응답
                Log.d(TAG, "recv C9");

                byte[] bReceivedData_C9 = (byte[]) msg.obj;

                if ( bReceivedData_C9 == null ) return;

                StringBuilder data_C9 = new StringBuilder(bReceivedData_C9.length);
                for (byte byteChar : bReceivedData_C9)
                    data_C9.append(String.format("%02X ", byteChar));
                Log.d("문자열 : ", String.valueOf(data_C9));

                String ret_C9[] = new String(data_C9).split(" ");
                StringBuffer interactiveData_C9 = new StringBuffer();
                for(int i=4; i<ret_C9.length - 1; i++){
                    interactiveData_C9.append(Integer.parseInt(ret_C9[i], 16));
                    if( ( ret_C9.length - 2 ) > i){
                        interactiveData_C9.append(",");
                    }
                }
                mInteractiveData += ",";
                mInteractiveData += interactiveData_C9.toString();

                // Ends the write chain. It hides the overlay, replaces the stored concert data
                // with an empty ConcertAllData, shows the message for the reason in mC5state, and
                // resets the state to NONE.
                final LinearLayout mDownloadView3 = (LinearLayout)findViewById(R.id.downloadView);
                mDownloadView3.setVisibility(View.GONE);

                String success_C9 = ret_C9[0];
                //콘서트 데이터를 초기화한다.
                GeneralHelper.getInstance(this).setConcertAllData(new StadiumActivity.ConcertAllData());

                if(mC5state == C5_STATE_DATE_CHECK) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE))
                            .setMessage(getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_DEFAULT_WRITE_SUCCESS))
                            .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                            .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener(){
                                // 확인 버튼 클릭시 설정
                                public void onClick(DialogInterface dialog, int whichButton){
                                }
                            });
                    AlertDialog dialog = builder.create();    // 알림창 객체 생성
                    dialog.show();    // 알림창 띄우기
                }
                if(mC5state == C5_STATE_NEW_JSON_SEAT) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE))
                            .setMessage(getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_NEW_JSON_SUCCESS))
                            .setCancelable(false)// 뒤로 버튼 클릭시 취소 가능 설정
                            .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener(){
                                // 확인 버튼 클릭시 설정
                                public void onClick(DialogInterface dialog, int whichButton){
                                }
                            });

                    AlertDialog dialog = builder.create();    // 알림창 객체 생성
                    dialog.show();    // 알림창 띄우기
                }
                mC5state = C5_STATE_NONE;
                break;

            default:
                sb
                        .append("UNKNOWN MESSAGE: ")
                        .append(msg);
        }

    }

    /**
     * Only records that the service is bound; the device connection itself is reported through
     * MSG_CONNECTION_STATE.
     */
    @Override
    protected void onServiceConnected(){

        isStartedBleService  = true;
    }

    @Override
    protected void onServiceDisconnected(){
        isStartedBleService  = false;

        Log.d("kang", "MainActivity onServiceDisconnected ");
    }

    /**
     * Connecting sets isConnected and rebuilds the menu. Disconnecting also clears
     * isConnectedFully, so MQTT commands stop until the next B4 reply. Intermediate states change
     * nothing, and the top title is refreshed only in onCreate and onResume.
     */
    private void onConnectionStateHasChanged(int state) {

        switch(state){
            case BluetoothProfile.STATE_CONNECTED:


                isConnected = true;
                updateLeftListView();
                break;

            case BluetoothProfile.STATE_CONNECTING:
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                isConnected = false;
                isConnectedFully =false;
                updateLeftListView();

                break;

            case BluetoothProfile.STATE_DISCONNECTING:
                break;

            default:

        }
    }

    /**
     * Last slider values sent. Both start at 0, so a first move to 0 sends nothing.
     */
    int colorValue;
    int brightnessValue;

    /**
     * Kept so that a running seat download can be cancelled before a new one starts.
     */
    private DownloadConcertSeatsTask mDownloadConcertSeatsTask;

    /**
     * Downloads the seat file to current.json off the UI thread. Afterwards, on the UI thread, it
     * finishes the overlay wait. On success it saves the new seat file version and starts the C5
     * write chain; on failure it starts the C6 read chain.
     */
    private class DownloadConcertSeatsTask extends AsyncTask<Object, Integer, Long> {
        protected Long doInBackground(Object... ignore) {
            // Returns 0 on success and -1 when the download throws; the flag, not this result,
            // carries the outcome to onPostExecute.
            long totalSize = 0;
            isDownloadFail = false;
            try {
                Log.d("test", "doDownload");
                DownloadHelper.getInstance(MainActivity.this).doDownload(APIClient.getConcertSeatUrl(), "current.json");
            } catch (Exception e) {
                e.printStackTrace();
                totalSize = -1;
                isDownloadFail = true;
            }
            finally{
                if(totalSize == -1)
                    isDownloadFail = true;
            }
            return totalSize;
        }
        protected void onProgressUpdate(Integer... values) {

        }
        protected void onPostExecute(Long result) {
            isDownloadEnd = true;
            if(isTwoSecond){
                LinearLayout mDownloadView = (LinearLayout)findViewById(R.id.downloadView);
                mDownloadView.setVisibility(View.GONE);
                if(isDownloadFail){
                    showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED), MainActivity.this);
                }
            }

            // The seat version is saved only after a successful download, so a failure leaves the
            // old version and the next check tries again.
            if(isDownloadFail == false){

                // 버젼정보를 업데이트 한다.
                GeneralHelper.getInstance(MainActivity.this).setSeatFileVersion(mNewSeatFileVersion);

                Log.d("test", "setControlDataZero C5_STATE_NEW_JSON_SEAT ");
                setControlDataZero(C5_STATE_NEW_JSON_SEAT);
            }
            else {
                Log.d("test", "getControlData 11 ");
                getControlData();
            }
        }
    }
}
