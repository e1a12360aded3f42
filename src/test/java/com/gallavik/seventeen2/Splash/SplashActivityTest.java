/*
 * Checks that SplashActivity is still open after 1000 ms and has finished by 2500 ms.
 */
package com.gallavik.seventeen2.Splash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavik.seventeen2.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 15: the splash screen shows for a moment, then closes. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void closesAfterItsMoment() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHost.run(1000);
        assertFalse(splash.isFinishing());
        // 1500 ms more brings the total to 2500 ms.
        AppHost.run(1500);
        assertTrue(splash.isFinishing());
    }
}
