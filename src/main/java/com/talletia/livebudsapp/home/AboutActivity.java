/*
 * Hosts the about screen. On creation it locks the activity to portrait on every API level except
 * 26, then places a new AboutFragment into the fragment container, tagged with the fragment's
 * simple class name.
 */
package com.talletia.livebudsapp.home;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.Logs;

public class AboutActivity extends BaseActivity {

    private AboutFragment mAboutFragment;
    private static final String FRAGMENT_TAG = AboutFragment.class.getSimpleName();
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only API 26 keeps the orientation unlocked; every other level gets portrait.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }
        Logs.d(FRAGMENT_TAG, "AboutActivity onCreate() ---");
        mAboutFragment = new AboutFragment();
        // replace removes any fragment already in the container, and disallowing the back stack
        // makes Back close the activity instead of emptying the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mAboutFragment, FRAGMENT_TAG)
                .disallowAddToBackStack().commit();
    }
}
