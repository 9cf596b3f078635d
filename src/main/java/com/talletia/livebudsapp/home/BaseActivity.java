/*
 * Gives a single-fragment screen the layout R.layout.activity_base and an up arrow in the action
 * bar. Pressing that arrow finishes the screen; it does not navigate to a declared parent.
 */
package com.talletia.livebudsapp.home;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talletia.livebudsapp.R;
import com.talletia.mifavor.widget.FragmentActivityZTE;

/**
 * A screen that hosts one fragment in R.id.fragment_container, with the "up" arrow in the
 * action bar.
 */
public class BaseActivity extends FragmentActivityZTE {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        ActionBar actionBar = getActionBar();
        // getActionBar can return null under a theme without an action bar, and the arrow is then
        // simply not set.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.arrow_back);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow reports android.R.id.home. Finishing returns to the screen below in the
        // back stack, and returning true ends handling of the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
