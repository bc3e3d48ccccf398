/*
 * Wraps a Player made by createPlayer, draws it on a TextureView inside a black container and
 * turns Player callbacks into the numbered play states. start creates and prepares the player on
 * first use, resuming from a position the progress manager saved, and release saves the position
 * and frees the player. Every state change goes through setPlayState, which tells the controller
 * first and then the listeners. Full screen moves the container, with the controller inside it,
 * between this view and the activity's decor view.
 */
package com.dorrobex.module.tiny.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorrobex.module.tiny.util.PlayerUtils;
import com.dorrobex.module.tiny.util.ProgressManagerImpl;
import com.dorrobex.module.tiny.view.StandardVideoController;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放器视图: the play states and player states, the controller, full screen, speed, screenshot
 * and progress memory. Play states: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing,
 * 4 paused, 5 completed, 6 buffering, 7 buffered. Player states: 10 normal, 11 full screen.
 */
public abstract class VideoView extends FrameLayout implements Player.Listener {

    /**
     * Holds the texture and the controller and is the unit moved in and out of full screen.
     */
    private final FrameLayout mPlayerContainer;
    private final TextureView mTextureView;
    private StandardVideoController mController;
    private Player mPlayer;
    private String mUrl;
    /**
     * Set on the first STATE_READY and cleared on release; getDuration and isPlaying touch mPlayer
     * only while it is true.
     */
    private boolean mPrepared;
    private boolean mIsFullScreen;
    private int mCurrentPlayState;
    private ProgressManagerImpl mProgressManager;
    private final List<OnStateChangeListener> mListeners = new ArrayList<>();

    public VideoView(Context context) {
        super(context);
        mPlayerContainer = new FrameLayout(context);
        mPlayerContainer.setBackgroundColor(0xff000000);
        mTextureView = new TextureView(context);
        mPlayerContainer.addView(mTextureView);
        addView(mPlayerContainer);
    }

    /** The engine that plays the media at url. */
    protected abstract Player createPlayer(String url);

    public void setVideoController(StandardVideoController controller) {
        if (mController != null) {
            mPlayerContainer.removeView(mController);
        }
        mController = controller;
        mPlayerContainer.addView(controller);
        // The controller learns its player only after it is in the container.
        controller.setMediaPlayer(this);
    }

    public void setProgressManager(ProgressManagerImpl progressManager) {
        mProgressManager = progressManager;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void start() {
        // On the first start mUrl must already be set, since createPlayer and Uri.parse both use
        // it.
        if (mPlayer == null) {
            mPlayer = createPlayer(mUrl);
            mPlayer.addListener(this);
            mPlayer.setVideoTextureView(mTextureView);
            // Position 0 when there is no manager or nothing is saved for this url.
            long position = mProgressManager == null ? 0 : mProgressManager.getSavedProgress(mUrl);
            mPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(mUrl)), position);
            mPlayer.prepare();
            mPlayer.play();
            // Preparing (1) lasts until onPlaybackStateChanged sees STATE_READY.
            setPlayState(1);
        } else if (mPrepared && mCurrentPlayState != 5 && !isPlaying()) {
            mPlayer.play();
            setPlayState(3);
        }
    }

    public void pause() {
        if (isPlaying()) {
            mPlayer.pause();
            setPlayState(4);
        }
    }

    /**
     * With no player this is a fresh start; otherwise it plays on, from 0 if asked, and reports
     * playing (3) at once.
     */
    public void replay(boolean resetPosition) {
        if (mPlayer == null) {
            start();
            return;
        }
        if (resetPosition) {
            mPlayer.seekTo(0);
        }
        mPlayer.play();
        setPlayState(3);
    }

    /** Frees the player; a position short of the end is kept for the next play of this url. */
    public void release() {
        if (mPlayer != null) {
            // After completion onPlaybackStateChanged has already saved 0, and this check keeps
            // the end position from replacing it.
            if (mProgressManager != null && mCurrentPlayState != 5) {
                mProgressManager.saveProgress(mUrl, mPlayer.getCurrentPosition());
            }
            mPlayer.release();
            mPlayer = null;
            mPrepared = false;
            // Idle (0) is reported after mPlayer is null, so receivers see no player.
            setPlayState(0);
        }
    }

    public void seekTo(long position) {
        if (mPlayer != null) {
            mPlayer.seekTo(position);
        }
    }

    public long getDuration() {
        // An unknown duration from the player is negative, so it is clamped to 0.
        return mPrepared ? Math.max(0, mPlayer.getDuration()) : 0;
    }

    public long getCurrentPosition() {
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        // getPlayWhenReady stays true while buffering, so buffering counts as playing.
        return mPrepared && mPlayer.getPlayWhenReady() && mCurrentPlayState != 5;
    }

    public void setSpeed(float speed) {
        if (mPlayer != null) {
            mPlayer.setPlaybackSpeed(speed);
        }
    }

    /** The current frame, in a bitmap of the view's size. */
    public Bitmap doScreenShot() {
        // getBitmap draws into the bitmap it is given; Math.max(1, ...) keeps createBitmap from
        // getting a zero size, as before layout.
        return mTextureView.getBitmap(Bitmap.createBitmap(Math.max(1, mTextureView.getWidth()),
                Math.max(1, mTextureView.getHeight()), Bitmap.Config.ARGB_8888));
    }

    public int getCurrentPlayState() {
        return mCurrentPlayState;
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    /** Moves the picture and controls into the window's decor view, in landscape. */
    public void startFullScreen() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        // Already full screen, or no activity behind the context: nothing changes.
        if (mIsFullScreen || activity == null) {
            return;
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        removeView(mPlayerContainer);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(mPlayerContainer);
        mIsFullScreen = true;
        // 11 tells every component to take its full-screen layout.
        mController.setPlayerState(11);
    }

    public void stopFullScreen() {
        if (!mIsFullScreen) {
            return;
        }
        ((ViewGroup) mPlayerContainer.getParent()).removeView(mPlayerContainer);
        addView(mPlayerContainer);
        mIsFullScreen = false;
        mController.setPlayerState(10);
    }

    public void addOnStateChangeListener(OnStateChangeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Hands the state to the controller's components, then to the listeners, and stops once a
     * receiver has moved the player to another state.
     */
    private void setPlayState(int playState) {
        // Stored before anyone is told, so the checks in both loops compare against the newest
        // state.
        mCurrentPlayState = playState;
        if (mController != null) {
            mController.setPlayState(playState);
        }
        // The loop walks a copy, and it stops once a receiver has changed the state; a listener
        // that calls replay on completed (5) sets 3, and the rest never hear the stale 5.
        for (OnStateChangeListener listener : new ArrayList<>(mListeners)) {
            if (mCurrentPlayState != playState) {
                return;
            }
            listener.onPlayStateChanged(playState);
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_READY && !mPrepared) {
            mPrepared = true;
            setPlayState(2);
            // Ready gives 2 and then, if no receiver moved the state and play is wanted, 3; start
            // always asks to play, so a first start normally goes 1, 2, 3.
            if (mCurrentPlayState == 2 && mPlayer.getPlayWhenReady()) {
                setPlayState(3);
            }
        } else if (state == Player.STATE_ENDED) {
            // Saving 0 makes the next start of this url begin at the beginning.
            if (mProgressManager != null) {
                mProgressManager.saveProgress(mUrl, 0);
            }
            setPlayState(5);
        } else if (mPrepared && mPlayer.getPlayWhenReady()) {
            setPlayState(state == Player.STATE_BUFFERING ? 6 : 7);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Any playback error becomes state -1.
        setPlayState(-1);
    }

    public interface OnStateChangeListener {
        void onPlayStateChanged(int playState);
    }

    /**
     * Does nothing, so a subclass overrides only the callback it needs.
     */
    public static class SimpleOnStateChangeListener implements OnStateChangeListener {
        @Override
        public void onPlayStateChanged(int playState) {
        }
    }
}
