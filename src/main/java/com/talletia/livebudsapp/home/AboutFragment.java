/*
 * Builds the about screen from a preference XML resource, with the installed version name, a
 * check-update item, a privacy policy link and a user experience program entry. On attach it
 * subscribes to the application-wide check-has-update LiveData, which sets mNewVersionFound and
 * the update item's indicator. Clicking the update item reads that flag to either start the
 * upgrade through UpgradeHelper or toast that the app is current. The privacy item opens a web
 * view activity with URL and title extras, and the experience item starts its own activity. The
 * update item is hidden on the abroad flavor.
 */
package com.talletia.livebudsapp.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.Utils.Utils;
import com.talletia.livebudsapp.about.UserExperienceProgram;
import com.talletia.livebudsapp.productDetail.BannerWebViewActivity;
import com.talletia.livebudsapp.upgrade.UpgradeHelper;
import com.talletia.livebudsapp.widget.preference.CheckUpdateItemPreference;
import com.talletia.livebudsapp.widget.preference.CommonItemPreference;
import com.talletia.livebudsapp.widget.preference.CommonTextPreference;

/**
 * About Fragment.
 */
public class AboutFragment extends PreferenceFragmentCompat {
    //about application preference keys
    private static final String KEY_ABOUT_APP_DESCRIPTION = "about_app_description";
    /**
     * These keys must match the keys in about_app_preference, or findPreference returns null and
     * clicks fall to the default branch.
     */
    private static final String KEY_PRIVACY_POLICY = "privacy_policy_preference";
    private static final String KEY_CHECK_UPDATE = "check_update_preference";
    private static final String KEY_USER_EXPERIENCE_PROGRAM = "user_experience_program";

    private static final String TAG = "AboutFragment";

    /**
     * The preference fields stay null until onCreatePreferences runs, and also if the XML lacks
     * the key, so every use is null-checked.
     */
    @Nullable
    private CommonTextPreference mAboutAppDescription;
    @Nullable
    private CheckUpdateItemPreference mCheckUpdatePreference;
    @Nullable
    private CommonItemPreference mPrivacyPolicyPreference;

    @Nullable
    private UpgradeHelper mUpgradeHelper;
    /**
     * Written by the LiveData observer and read on click and on resume; it starts false, so a
     * click before any update value toasts that the app is current.
     */
    private boolean mNewVersionFound = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        initViewmodel();
        // The fragment is the lifecycle owner, so values arrive only while it is started. That is
        // after onCreatePreferences, so the update item already exists. The observer is removed
        // when the fragment is destroyed.
        registerCheckUpdateLiveData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    private void initData() {
        // Created once per fragment instance, with the application object as context rather than
        // the activity.
        if (mUpgradeHelper == null) {
            mUpgradeHelper = new UpgradeHelper(LivebudsApplication.sAppContext);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the true case is re-applied here. Clearing the indicator is left to the observer.
        if (mCheckUpdatePreference != null) {
            if (mNewVersionFound) {
                mCheckUpdatePreference.setUpdateRedIconVisible();
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Logs.d(TAG, "AboutFragmnet onCreatePreferebce() --- ");
        addPreferencesFromResource(R.xml.about_app_preference);
        mAboutAppDescription = findPreference(KEY_ABOUT_APP_DESCRIPTION);
        mCheckUpdatePreference = findPreference(KEY_CHECK_UPDATE);

        mPrivacyPolicyPreference = findPreference(KEY_PRIVACY_POLICY);
        if (mAboutAppDescription != null) {
            // Fills the version view inside the description item using the version_text format. If
            // the activity or package info is unavailable, the version part is an empty string.
            mAboutAppDescription.setText(R.id.app_version_tv, getString(R.string.version_text,
                    getCurrentVersion()));
        }
        //abroad flavor does not support update
        if (Utils.flavorZTEAbroad()) {
            if (mCheckUpdatePreference != null) {
                mCheckUpdatePreference.setVisible(false);
            }
        }

    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Returning true marks the click as handled. Unknown keys go to the default handling.
        switch (preference.getKey()) {
            case KEY_CHECK_UPDATE:
                clickToCheckUpdate();
                return true;
            case KEY_PRIVACY_POLICY:
                // getActivity is null when the fragment is detached, and the click is then ignored
                // but still reported as handled.
                if (getActivity() != null) {
                    goToPrivacyPolicy(getActivity());
                }
                return true;
            case KEY_USER_EXPERIENCE_PROGRAM:
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), UserExperienceProgram.class);
                    Utils.startActivitySafely(getActivity(), intent);
                }
                return true;
            default:
                return super.onPreferenceTreeClick(preference);
        }

    }

    private void goToPrivacyPolicy(Context context) {
        Intent intent = new Intent(context, BannerWebViewActivity.class);
        // The URL and title are passed under these literal keys, so the web view activity must
        // read the same names.
        intent.putExtra("WEBVIEW_URL", getString(R.string.PRIVACY_POLICY_URL));
        intent.putExtra("WEBVIEW_TITLE", getString(R.string.privacy_policy));
        startActivity(intent);
    }

    private void initViewmodel() {
        getActivity();

    }

    private void registerCheckUpdateLiveData() {
        LivebudsApplication.sAppContext.getCheckHasUpdate().observe(AboutFragment.this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                Logs.d(TAG, "getCheckHasUpdate() onChanged");
                // Only the value 1 means a new version. Any other value clears both the flag and
                // the item's indicator.
                if (integer == 1) {
                    mNewVersionFound = true;
                    if (mCheckUpdatePreference != null) {
                        mCheckUpdatePreference.isNewVersionFound(true);
                    }
                } else {
                    mNewVersionFound = false;
                    if (mCheckUpdatePreference != null) {
                        mCheckUpdatePreference.isNewVersionFound(false);
                    }
                }
            }
        });
    }

    /**
     * User click to check update. Starts the upgrade when a new version has been found.
     */
    private void clickToCheckUpdate() {
        // Without a network only the no-network toast is shown and the flag is not consulted. The
        // up-to-date toast takes its version from Utils.getCurrentVersion, not from the local
        // method.
        if (Utils.isNetworkAvailable(getActivity())) {
            if (mNewVersionFound) {
                Logs.d(TAG, "Found new version = " + mNewVersionFound);
                if (mUpgradeHelper != null) {
                    mUpgradeHelper.upgradeNow();
                }
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.current_version_is_up_to_date,
                                Utils.getCurrentVersion()), Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.upgrade_no_network, Toast.LENGTH_SHORT).show();
        }
    }

    private String getCurrentVersion() {
        // Returns an empty string when detached, when there is no package manager, or when the
        // package lookup fails. In the last case the exception is only printed.
        if (getActivity() == null) {
            return "";
        }
        PackageManager pm = getActivity().getPackageManager();
        if (pm == null) {
            return "";
        }

        String version = "";
        try {
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;

    }
}
