package com.gallavik.seventeen2.gaiaotau.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.gallavik.seventeen2.Base.BaseActivity;
import com.gallavik.seventeen2.Common.Service.BLEService;

/**
 * Base of the screens that talk to the light stick. It binds BLEService while the screen exists
 * and receives the service's messages on the main thread while it is the screen in front (the
 * service sends to the screen that most recently resumed or bound and has not been destroyed).
 */
public abstract class ModelActivity extends BaseActivity {

    /** The bound service; null until the binding is made. */
    protected BLEService mService;

    /** Main-thread handler that the service's messages reach. */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleMessageFromService(msg);
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((BLEService.LocalBinder) binder).getService();
            mService.addHandler(mHandler);
            ModelActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ModelActivity.this.onServiceDisconnected();
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, BLEService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mService != null) {
            mService.addHandler(mHandler);
        }
    }

    @Override
    protected void onDestroy() {
        if (mService != null) {
            mService.removeHandler(mHandler);
        }
        unbindService(mServiceConnection);
        mService = null;
        super.onDestroy();
    }

    protected abstract void handleMessageFromService(Message msg);

    protected abstract void onServiceConnected();

    protected abstract void onServiceDisconnected();
}
