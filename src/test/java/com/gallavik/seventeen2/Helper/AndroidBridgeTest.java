/*
 * Checks that AndroidBridge.callbackHandler, called on another thread, posts the page message to
 * the main looper. The listener only receives it once that looper runs, and then it runs on the
 * main thread.
 */
package com.gallavik.seventeen2.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {

    @Test
    public void pageMessageFromAnotherThreadReachesTheListenerOnTheMainThread() throws Exception {
        // Null arguments are enough for this path.
        AndroidBridge bridge = new AndroidBridge(null, null);
        final List<String> received = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();
        bridge.setCustomJavascriptListener(new CustomJavaScriptListener() {
            @Override
            public void callToJavaScript(String msg) {
            }

            @Override
            public void onCallFromJavaScript(String msg) {
                received.add(msg);
                threads.add(Thread.currentThread());
            }
        });

        Thread page = new Thread(() -> bridge.callbackHandler("enter-concert"));
        page.start();
        page.join();
        // The message is only posted, so nothing arrives until the main looper is idled.
        assertTrue(received.isEmpty());

        ShadowLooper.idleMainLooper();
        assertEquals(List.of("enter-concert"), received);
        assertEquals(android.os.Looper.getMainLooper().getThread(), threads.get(0));
    }
}
