/*
 * An abstract bottom control bar; the subclass supplies a layout that must contain every id looked
 * up in the constructor. After attach hands it the control wrapper, its buttons toggle play and
 * full screen through that wrapper. The host pushes in progress, controls visibility, play state
 * and player state. While the bar is hidden, a thin progress line takes its place if
 * mIsShowBottomProgress allows. Dragging the seek bar stops the wrapper's progress updates, shows
 * the dragged time, and seeks on release. Each update with a positive duration also goes to the
 * progress listener.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrobex.module.tiny.controller.ControlWrapper;
import com.dorrobex.module.tiny.controller.IControlComponent;
import com.dorrobex.sdk.tinyplayer.R;

import java.util.Locale;

/**
 * 点播底部控制栏: play and full-screen buttons, the seek bar with its times, and a thin progress
 * line while the bar is hidden.
 */
public abstract class VodControlView extends FrameLayout implements IControlComponent, SeekBar.OnSeekBarChangeListener {
    protected ControlWrapper mControlWrapper;
    protected ImageView mFullScreen;
    protected ImageView mPlayButton;
    private final View mBottomContainer;
    private final SeekBar mVideoProgress;
    private final ProgressBar mBottomProgress;
    private final TextView mCurrTime;
    private final TextView mTotalTime;
    /**
     * This is a public flag. When it is false, the thin line stays hidden even while the bar is
     * hidden.
     */
    public boolean mIsShowBottomProgress = true;
    private OnProcessListener mOnProcessListener;

    public VodControlView(Context context) {
        this(context, null);
    }

    public VodControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VodControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getLayoutId is called from this constructor, before the subclass's own fields are set,
        // so it must not depend on them.
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        mFullScreen = findViewById(R.id.fullscreen);
        mFullScreen.setOnClickListener(v -> toggleFullScreen());
        mPlayButton = findViewById(R.id.iv_play);
        // Call attach before any tap, because the play and full-screen handlers use the wrapper
        // directly.
        mPlayButton.setOnClickListener(v -> mControlWrapper.togglePlay());
        mBottomContainer = findViewById(R.id.bottom_container);
        mVideoProgress = findViewById(R.id.seekBar);
        mVideoProgress.setOnSeekBarChangeListener(this);
        mBottomProgress = findViewById(R.id.bottom_progress);
        mCurrTime = findViewById(R.id.curr_time);
        mTotalTime = findViewById(R.id.total_time);
    }

    protected abstract int getLayoutId();

    protected void toggleFullScreen() {
        mControlWrapper.toggleFullScreen();
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        mBottomContainer.setVisibility(isVisible ? VISIBLE : GONE);
        // The two bars swap places: visible controls hide the thin line, and hidden controls show
        // it only when the flag is set.
        mBottomProgress.setVisibility(!isVisible && mIsShowBottomProgress ? VISIBLE : GONE);
        // A null animation, such as the one onPlayStateChanged passes, just switches visibility.
        if (anim != null) {
            mBottomContainer.startAnimation(anim);
        }
    }

    @Override
    public void onPlayStateChanged(int playState) {
        // On every play state, the play button's selected state is made to match whether the
        // wrapper is playing.
        mPlayButton.setSelected(mControlWrapper.isPlaying());
        // State 0 resets both bars and both times to 00:00. State 3 reapplies the wrapper's
        // current showing state without animation.
        if (playState == 0) {
            setProgress(0, 0);
        } else if (playState == 3) {
            onVisibilityChanged(mControlWrapper.isShowing(), null);
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        mFullScreen.setSelected(playerState == 11);
    }

    /** Shows the progress and tells the listener the position. */
    @Override
    public void setProgress(int duration, int position) {
        // Both bars take milliseconds directly as their range and position.
        mVideoProgress.setMax(duration);
        mVideoProgress.setProgress(position);
        mBottomProgress.setMax(duration);
        mBottomProgress.setProgress(position);
        mTotalTime.setText(time(duration));
        mCurrTime.setText(time(position));
        // A zero duration, such as the one from the reset, is not reported to the listener.
        if (mOnProcessListener != null && duration > 0) {
            mOnProcessListener.onProcessChanged(position);
        }
    }

    /**
     * Minutes are not rolled into hours: 3725000 ms is 3725 s, which gives 62:05.
     */
    private static String time(int ms) {
        int s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the text here, because setProgress already writes the time for
        // updates pushed by the host.
        if (fromUser) {
            mCurrTime.setText(time(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the wrapper's progress updates while the thumb is held. On release, seekTo takes
        // the dropped position in milliseconds.
        mControlWrapper.stopProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mControlWrapper.seekTo(seekBar.getProgress());
    }

    public void setOnProcessListener(OnProcessListener onProcessListener) {
        mOnProcessListener = onProcessListener;
    }

    public interface OnProcessListener {
        void onProcessChanged(int position);
    }
}
