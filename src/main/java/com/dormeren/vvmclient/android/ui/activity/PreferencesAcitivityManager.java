package com.dormeren.vvmclient.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;

/**
 * Hosts the settings, and the PIN code setup opened from them. Back leaves the PIN code setup for
 * the settings.
 */
public class PreferencesAcitivityManager extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_activity);
        VVMApplication.setMenuKey(this);

        final FragmentManager fm = getSupportFragmentManager();
        // The PIN code setup has its own title bar.
        final FragmentManager.OnBackStackChangedListener titleUpdater = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                findViewById(R.id.title_layout).setVisibility(
                        fm.getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        };
        fm.addOnBackStackChangedListener(titleUpdater);
        titleUpdater.onBackStackChanged();
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.preferences_container, new SettingsFragment()).commit();
        }
    }

    /**
     * Shows the PIN code setup in settings mode in place of the settings.
     */
    public void launchPINCodeSetupFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.preferences_container, new PINCodeSetupFragment())
                .addToBackStack(null).commit();
    }
}
