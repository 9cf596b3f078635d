/*
 * Plays a looping raw-resource video inside a preference row. setVideo stores the video and
 * preview ids and asks for a rebind. onBindViewHolder takes the VideoView from the row, shows the
 * preview and loads the video. The owner calls onViewVisible and onViewInvisible to start and
 * pause playback. mViewVisible keeps the last reported visibility, so a bind that happens while
 * visible starts playing at once.
 */
package com.talletia.livebudsapp.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.LogUtils;

/**
 * A preference that loops a raw video (the "searching" animation) while it is visible.
 */
public class VideoPreference extends Preference {
    private static final String TAG = "VideoPreference";

    private int mVideoResId;
    private int mPreviewResId;
    private boolean mViewVisible;
    /**
     * The view from the latest bind; it is null until the row is first bound, which both
     * visibility calls check.
     */
    private VideoView mVideoView;

    public VideoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.video_preference);
        setSelectable(false);
    }

    /** Sets the raw video to play, and a drawable shown until it starts (0 for none). */
    public void setVideo(int videoResId, int previewResId) {
        // Unchanged ids return early, so they do not trigger notifyChanged and a rebind that would
        // reload the video.
        if (mVideoResId == videoResId && mPreviewResId == previewResId) {
            return;
        }
        mVideoResId = videoResId;
        mPreviewResId = previewResId;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mVideoView = (VideoView) holder.findViewById(R.id.video_view);
        // With no video set the row stays blank. mVideoView is still stored, and onViewVisible
        // skips start while the id is 0.
        if (mVideoResId == 0) {
            return;
        }
        if (mPreviewResId != 0) {
            mVideoView.setBackgroundResource(mPreviewResId);
        }
        // Once the player is ready, looping is switched on and the preview background is removed,
        // so the moving video replaces the still image.
        mVideoView.setOnPreparedListener(mp -> {
            mp.setLooping(true);
            mVideoView.setBackground(null);
        });
        // Returning true marks the error as handled, so VideoView neither shows its error dialog
        // nor calls a completion listener. The failure is only logged.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            LogUtils.e(TAG, "video error " + what + "/" + extra);
            return true;
        });
        mVideoView.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName()
                + "/" + mVideoResId));
        if (mViewVisible) {
            mVideoView.start();
        }
    }

    public void onViewVisible() {
        mViewVisible = true;
        if (mVideoView != null && mVideoResId != 0) {
            mVideoView.start();
        }
    }

    public void onViewInvisible() {
        mViewVisible = false;
        // Only a playing view is paused; a later onViewVisible calls start again, which resumes
        // from the paused position.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }
}
