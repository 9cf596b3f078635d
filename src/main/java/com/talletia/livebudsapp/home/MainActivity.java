/*
 * Decides at launch whether buds are bound by reading the saved address under
 * "bonded_device_addr". With none it forwards to DeviceAddingActivity and finishes. Otherwise it
 * creates a MainViewModel that checks the phone-state and location permissions, titles the action
 * bar and adds a CurrentDeviceFragment. Permission results are then passed on to that view model,
 * and the options menu opens AboutActivity.
 */
package com.talletia.livebudsapp.home;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.LogUtils;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;
import com.talletia.livebudsapp.Utils.Utils;
import com.talletia.livebudsapp.home.viewmodel.MainViewModel;
import com.talletia.mifavor.widget.FragmentActivityZTE;

/**
 * The launcher: with no bound buds it opens the device adding screen, which becomes the task
 * root; otherwise it hosts the current device's home page.
 */
public class MainActivity extends FragmentActivityZTE {
    private static final String TAG = "MainActivity";
    private static final String FRAGMENT_TAG = CurrentDeviceFragment.class.getSimpleName();

    private static String[] sAllPermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private MainViewModel mMainViewModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TextUtils.isEmpty treats null and "" alike, so a missing key and an empty address both
        // count as unbound.
        if (TextUtils.isEmpty(SharedPreferencesManager.getString("bonded_device_addr"))) {
            LogUtils.d(TAG, "no bound device, go to device adding");
            Utils.startActivitySafely(this, new Intent(this, DeviceAddingActivity.class));
            // Finishing and returning skips the rest of onCreate, so in this path no content view
            // is set and mMainViewModel stays null.
            finish();
            return;
        }
        // NewInstanceFactory builds MainViewModel through its no-argument constructor. The
        // provider hands back the same instance to this activity across configuration changes.
        mMainViewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory())
                .get(MainViewModel.class);
        mMainViewModel.initPermissionCheckData(getLifecycle(), sAllPermissions);
        setContentView(R.layout.activity_base);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
        }
        // After a rotation or state restore, the fragment manager already holds the fragment under
        // FRAGMENT_TAG. Adding it only when absent avoids a second CurrentDeviceFragment on top of
        // the restored one.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new CurrentDeviceFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about_app_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.about_app) {
            Utils.startActivitySafely(this, new Intent(this, AboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes this activity along with the results, so the view model can act on each granted
        // or refused permission.
        mMainViewModel.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
