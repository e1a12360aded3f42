package com.gallavik.seventeen2.Skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.gallavik.seventeen2.AppHost;
import com.gallavik.seventeen2.Helper.DownloadHelper;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Job 15: the skin list of the saved skin_version.json; the choice becomes the current skin index. */
@RunWith(RobolectricTestRunner.class)
public class SkinActivityTest {

    private static ListView open() {
        return Robolectric.buildActivity(SkinActivity.class).setup().get().findViewById(R.id.skin_listview);
    }

    @Test
    public void chosenSkinIsStoredAndShownCheckedNextTime() throws Exception {
        DownloadHelper.getInstance(AppHost.app()).writeFile(Files.readAllBytes(Paths.get("stubs/server-data/skins.json")), "skin_version.json");
        GeneralHelper helper = GeneralHelper.getInstance(AppHost.app());
        ListView list = open();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("skin_bg_02.png", list.getAdapter().getItem(2));
        shadowOf(list).performItemClick(2);
        assertEquals(1, helper.getCurrentSkinIdx());
        assertTrue(((SkinActivity) list.getContext()).isFinishing());

        list = open();
        assertEquals(2, list.getCheckedItemPosition());
        shadowOf(list).performItemClick(0);
        assertEquals(100, helper.getCurrentSkinIdx());
    }
}
