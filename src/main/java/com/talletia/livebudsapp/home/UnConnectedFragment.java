/*
 * Builds the settings screen shown for a device that is not connected, from the device_unconnected
 * preference XML. It keeps references to the detail and delete entries and consumes clicks on both
 * without further action. Every other click goes to the default handling.
 */
package com.talletia.livebudsapp.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.widget.preference.DeviceNamePreference;
import com.talletia.mifavor.androidx.preference.PreferenceZTE;

public class UnConnectedFragment extends PreferenceFragmentCompat {

    private static final String TAG = "UnConnectedFragment";

    private static final String KEY_PREF_DETAIL = "preference_detail";

    private static final String KEY_PREF_DEL = "preference_del";

    @Nullable
    PreferenceZTE mDetailPreference;

    @Nullable
    PreferenceZTE mDelPreference;
    private static final String DEVICE_NAME_EDIT = "pref_name_edit";
    private DeviceNamePreference mPrefNameEdit;

    @Override
    public void onResume() {
        Logs.d(TAG, "onResume() --->");
        super.onResume();
        getContext();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already run onCreatePreferences, so the screen exists here;
        // findPreference returns null when no entry has this key.
        mPrefNameEdit = (DeviceNamePreference) findPreference(DEVICE_NAME_EDIT);
        initData();
    }

    private void initData() {

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the XML into the root screen; both lookups below return null if their keys are
        // absent.
        addPreferencesFromResource(R.xml.device_unconnected);
        mDetailPreference = (PreferenceZTE) findPreference(KEY_PREF_DETAIL);
        mDelPreference = (PreferenceZTE) findPreference(KEY_PREF_DEL);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Returning true marks the click as handled, so super never sees the detail or delete
        // keys.
        switch (preference.getKey()) {
            case KEY_PREF_DETAIL:
                return true;
            case KEY_PREF_DEL:
                return true;
        }

        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Opens the given activity class with the hosting activity as the context.
     */
    private void startActivity(Class<?> clazz) {
        Intent intent = new Intent(getActivity(), clazz);
        startActivity(intent);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logs.d(TAG, "onViewCreated()");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logs.d(TAG, "UnConnectedFragment.onActivityResult()--->");
    }
}
