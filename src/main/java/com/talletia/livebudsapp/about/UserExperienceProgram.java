/*
 * Shows the user-improvement program screen, with a check box bound to the stored
 * "user_improve_accepted" flag and an explanatory text whose first colored span becomes a
 * privacy-policy link. Toggling the box stores the choice and forwards it to the statistics
 * helper, and the up arrow closes the screen.
 */
package com.talletia.livebudsapp.about;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;
import com.talletia.livebudsapp.statistic.ReyunUtils;
import com.talletia.mifavor.widget.ActivityZTE;
import com.talletia.mifavor.widget.CheckBoxZTE;

public class UserExperienceProgram extends ActivityZTE {

    private static String TAG = UserExperienceProgram.class.getSimpleName();
    private CheckBoxZTE mCheckBox;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked on every API level except 26.
        if (Build.VERSION.SDK_INT != 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.zte_user_experience_program);
        mCheckBox = (CheckBoxZTE) findViewById(R.id.check_box);
        // The default of true means the box starts checked when the flag was never stored.
        mCheckBox.setChecked(SharedPreferencesManager.getBoolean("user_improve_accepted", true));
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle writes the preference first and then tells the statistics helper,
                // so both always see the same value.
                SharedPreferencesManager.putBoolean("user_improve_accepted", isChecked);
                ReyunUtils.getInstance().updateAcceptedUserImprovement(isChecked);
            }
        });
        TextView textView = (TextView) findViewById(R.id.text);
        CharSequence text = textView.getText();
        if (null != text) {
            SpannableString spannableString = new SpannableString(text);

            // Replace the first colored span with a link to the privacy policy, keeping its color
            ForegroundColorSpan[] spans = spannableString.getSpans(0, spannableString.length(), ForegroundColorSpan.class);
            if (spans != null && spans.length > 0) {
                // Start and end are read before removal because a detached span no longer reports
                // its position.
                int end = spannableString.getSpanEnd(spans[0]);
                int start = spannableString.getSpanStart(spans[0]);
                spannableString.removeSpan(spans[0]);

                spannableString.setSpan(new URLSpan(getString(R.string.PRIVACY_POLICY_URL)), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Re-adding the same color span after the URLSpan places it later in span order,
                // so its color is applied after the link's default link color.
                spannableString.setSpan(spans[0], start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The text is replaced only when a color span was found; otherwise the resource
                // text stays as it was.
                textView.setText(spannableString);
            }
        }
        // LinkMovementMethod is needed for taps on the URLSpan to open the link, and it is set
        // even when no link was added.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        setActionBar();
    }

    private void setActionBar() {

        // The action bar can be null under a theme without one, and then only the status bar
        // change below applies.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Hides the app icon and shows a custom back arrow that onOptionsItemSelected handles
            // as android.R.id.home.
            actionBar.setHomeAsUpIndicator(R.drawable.arrow_back);
            actionBar.setBackgroundDrawable(null);
        }

        if (getWindow() != null) {
            // Makes the status bar transparent so the content shows behind it.
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow simply finishes this activity instead of navigating to a parent.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
