/*
 * Shows the splash layout, then finishes itself after SPLASH_TIME through a delayed post to a
 * handler.
 */
package com.gallavik.seventeen2.Splash;

import android.os.Bundle;
import android.os.Handler;

import com.gallavik.seventeen2.Base.BaseActivity;
import com.gallavik.seventeen2.R;

/**
 * Shows the loading picture over MainActivity for a moment, then closes.
 */
public class SplashActivity extends BaseActivity {

    /**
     * The delay in milliseconds, which is two seconds.
     */
    private static final int SPLASH_TIME = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The handler is created on the thread that runs onCreate, so finish runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SPLASH_TIME);
    }
}
