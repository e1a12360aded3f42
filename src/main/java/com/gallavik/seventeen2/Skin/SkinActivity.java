/*
 * Builds the list from a fixed main-image row, followed by each backgroundName in the images array
 * of skin_version.json. It checks the row that matches the stored skin index. A tap stores the new
 * index and closes the screen.
 */
package com.gallavik.seventeen2.Skin;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gallavik.seventeen2.Base.BaseActivity;
import com.gallavik.seventeen2.Helper.DownloadHelper;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the skins of the saved skin_version.json. The first row is the main image (index 100, as
 * MainActivity.refreshSkin reads it); row n + 1 is skin n. The choice is stored as the current
 * skin index.
 */
public class SkinActivity extends BaseActivity {

    /**
     * This is the stored value for the main image; any stored index at or above it checks row 0.
     */
    private static final int MAIN_IMAGE_INDEX = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin);

        List<String> names = new ArrayList<String>();
        names.add(getString(R.string.kSTRING_SKIN_MAIN_IMAGE));
        JSONObject localObj = DownloadHelper.getInstance(this).loadLocalVersion("skin_version.json");
        // With no saved file, the list holds only the main-image row.
        if (localObj != null) {
            try {
                // Throws when images is missing. A bad entry partway through ends the loop, but
                // the names read before it are kept.
                JSONArray skinArray = localObj.getJSONArray("images");
                for (int i = 0; i < skinArray.length(); i++) {
                    names.add(skinArray.getJSONObject(i).getString("backgroundName"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ListView listView = (ListView) findViewById(R.id.skin_listview);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        int skinIdx = GeneralHelper.getInstance(this).getCurrentSkinIdx();
        // Maps the stored index to a row: skin 2 checks row 3, and 100 checks row 0.
        listView.setItemChecked(skinIdx < MAIN_IMAGE_INDEX ? skinIdx + 1 : 0, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reverses that mapping: row 0 stores 100 and row 3 stores 2. Finishing right away
                // means a single tap both chooses and leaves.
                GeneralHelper.getInstance(SkinActivity.this).setCurrentSkinIdx(position == 0 ? MAIN_IMAGE_INDEX : position - 1);
                finish();
            }
        });
    }

    public void doBack(View view) {
        finish();
    }
}
