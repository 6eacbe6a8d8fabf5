/*
 * Hosts the settings screen: it places a SettingsFragment in the container, shows a back arrow in
 * the toolbar and shows a small banner ad on every resume. Leaving through either the toolbar home
 * button or the back key stores true under KEY_APP_IS_UNLOCKED before the screen closes.
 */
package com.obralix.filemanager.activities.setting;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.utility.Prefs;
import com.obralix.filemanager.ads.admob.AdManager;
import com.obralix.filemanager.activities.base.BaseActivity;
import com.obralix.filemanagerpro.v2.R;

public class SettingActivity extends BaseActivity {
    private ViewGroup bannerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar(findViewById(R.id.tool_bar));
        bannerLayout = findViewById(R.id.ll_banner_settings);
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new SettingsFragment()).commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.lbl_settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume rather than once in onCreate, so the banner is requested again
        // after returning from another screen.
        AdManager.showBanner(bannerLayout, AdManager.smallBanner);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Writes the same flag as onBackPressed, so both ways out leave it true. super is
            // still called and its result returned.
            Prefs.put(SettingActivity.this, "KEY_APP_IS_UNLOCKED", true);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Prefs.put(SettingActivity.this, "KEY_APP_IS_UNLOCKED", true);
        super.onBackPressed();
    }
}
