/*
 * Checks APIClient URLs and requests against a ContentServer on a free port. Replies are collected
 * through a JsonHttpResponseHandler. The first test shows that version and seat requests go to the
 * main server URL, that the factory firmware path is chosen by the connected model when no product
 * settings exist, and that statistics go to the paths named in the product settings. The second
 * shows that requests are dropped when the main URL is empty, and that statistics are dropped when
 * product settings are missing.
 */
package com.gallavik.seventeen2.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gallavik.seventeen2.AppHost;
import com.gallavik.seventeen2.gaiaotau.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class APIClientTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only successful JSON replies are added, so a count here measures answered requests; failures
     * leave it unchanged.
     */
    private final List<JSONObject> answers = new ArrayList<>();
    private String main;

    private final JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            answers.add(response);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which is read back from the started server to
        // build the URL.
        main = "http://localhost:" + ContentServer.start(0).getAddress().getPort() + "/main/";
        APIClient.setContext(context);
        GeneralHelper.getInstance(context).setMainServerUrl(main);
        // Loads the product settings that the statistics paths are looked up from.
        ServerSettingParser.getInstance().setServerSetting(Utils.loadSettingFromAsset(context));
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    @Test
    public void requestsGoToTheMainServerAndStatisticsToTheProductPaths() {
        assertEquals(main + "download/firmwareV2/", APIClient.getFirmwareUrlV2());
        assertEquals(main + "download/memberskin/background/", APIClient.getBackgroundImageUrl());
        assertEquals(main + "poster/current", APIClient.getPosterUrl());

        // Three requests whose replies may arrive in any order, so only the count is awaited.
        APIClient.appSettingVersion(handler);
        APIClient.firmwareVersion(handler);
        APIClient.getSeatList(handler, 1, 1, 1);
        assertTrue(AppHost.waitFor(() -> answers.size() == 3));
        // Without product settings the connected model picks the factory path.
        ServerSettingParser.getInstance().setServerSetting("{}");
        GeneralHelper.getInstance(context).connectedModelName = GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC;
        APIClient.firmwareInitializeVersion(handler);
        assertTrue(AppHost.waitFor(() -> answers.size() == 4));
        assertEquals("seventeen2_factory_nordic_1.0.bin", answers.get(3).optString("name"));
        // Settings and model are restored, since the statistics paths below are looked up by model
        // in the product settings.
        ServerSettingParser.getInstance().setServerSetting(Utils.loadSettingFromAsset(context));
        GeneralHelper.getInstance(context).connectedModelName = GeneralHelper.DeviceModelName.LIGHT_STICK_1020;

        int before = ContentServer.statistics().size();
        APIClient.firmwareStatistics(handler, "1.0", "1.3", true);
        APIClient.seatStatistics(handler, "1,1,1", "A 1 1", "0", "2099-05-01", "1.0.2");
        assertTrue(AppHost.waitFor(() -> ContentServer.statistics().size() == before + 2));
        List<String> posts = ContentServer.statistics().subList(before, before + 2);
        // Each recorded entry starts with the path and a space; result=1 is what the true argument
        // becomes.
        assertTrue(posts.stream().anyMatch(p -> p.startsWith("api/statistics/firmware ") && p.contains("result=1")));
        assertTrue(posts.stream().anyMatch(p -> p.startsWith("statistics/seat ")));
    }

    @Test
    public void requestsAreSkippedWithoutMainUrlOrProductSetting() {
        // With an empty main URL, none of these three requests is sent.
        GeneralHelper.getInstance(context).setMainServerUrl("");
        APIClient.posterVersion(handler);
        APIClient.appSettingVersion(handler);
        APIClient.getConcertDateList(handler);

        GeneralHelper.getInstance(context).setMainServerUrl(main);
        // With empty settings, both statistics calls are skipped, but skinVersion is still
        // answered; that is the only reply, the one with images.
        ServerSettingParser.getInstance().setServerSetting("{}");
        int before = ContentServer.statistics().size();
        APIClient.seatStatistics(handler, "1", "A", "0", "2099-05-01", "1.0.2");
        APIClient.factoryfirmwareStatistics(handler, "1.0", "1.0", false);
        APIClient.skinVersion(handler);

        assertTrue(AppHost.waitFor(() -> answers.size() == 1));
        assertTrue(answers.get(0).has("images"));
        // Gives late replies another 500 ms of looper time to show that nothing else was sent.
        AppHost.run(500);
        assertEquals(1, answers.size());
        assertEquals(before, ContentServer.statistics().size());
    }
}
