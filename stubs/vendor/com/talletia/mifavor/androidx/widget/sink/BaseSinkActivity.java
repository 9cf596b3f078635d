/*
 * Replacement for the phone maker's UI kit (outside code): the screen base that reports the state
 * of its sinking app bar to SpringAnimationCommon. The app has no sinking app bar (the material
 * AppBarLayout is not in the build), so every screen reports "not supported" and sinking off.
 */
package com.talletia.mifavor.androidx.widget.sink;

import com.talletia.mifavor.utils.SpringAnimationCommon;
import com.talletia.mifavor.widget.FragmentActivityZTE;

public class BaseSinkActivity extends FragmentActivityZTE {

    /**
     * @return one of SpringAnimationCommon.STATE_NOT_SUPPORT, STATE_EXPANDED, STATE_COLLAPSED,
     * STATE_IDLE
     */
    public int getAppBarExpandState() {
        return SpringAnimationCommon.STATE_NOT_SUPPORT;
    }

    public boolean getDisableSinkingStatus() {
        return false;
    }
}
