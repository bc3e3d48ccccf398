/*
 * Overlay placed in VideoView's container by setVideoController; it owns the control components
 * and passes state to them. Taps toggle show and hide with 300 ms fades, and a shown overlay hides
 * itself after 4 seconds. While the state is playing or buffering, a runnable sends duration and
 * position to every component every 500 ms. setMediaPlayer must run before setPlayState, which
 * reads the player's current state.
 */
package com.dorrobex.module.tiny.view;

import android.content.Context;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.controller.ControlWrapper;
import com.dorrobex.module.tiny.controller.IControlComponent;
import com.dorrobex.module.tiny.player.VideoView;
import com.dorrobex.module.tiny.view.component.SelectView;
import com.dorrobex.module.tiny.view.component.TitleView;
import com.dorrobex.sdk.tinyplayer.R;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 控制器: holds the control components over the video, shows and hides them on a tap, and keeps
 * them told of the play state, the player state and the progress.
 */
public class StandardVideoController extends FrameLayout {
    private final List<IControlComponent> mComponents = new ArrayList<>();
    private final Animation mShowAnim = new AlphaAnimation(0f, 1f);
    private final Animation mHideAnim = new AlphaAnimation(1f, 0f);
    private ControlWrapper mControlWrapper;
    private VideoView mPlayer;
    private boolean mShowing;

    /**
     * One Runnable instance, so removeCallbacks can cancel the pending auto-hide.
     */
    private final Runnable mFadeOut = this::hide;

    private final Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            // Milliseconds cast to int; that holds up to about 24.8 days.
            int duration = (int) mPlayer.getDuration();
            int position = (int) mPlayer.getCurrentPosition();
            // Walks a copy, so a component may add or remove components from setProgress.
            for (IControlComponent component : new ArrayList<>(mComponents)) {
                component.setProgress(duration, position);
            }
            // Posts itself again; stopProgress removes it.
            postDelayed(this, 500);
        }
    };

    public StandardVideoController(Context context) {
        super(context);
        // A fixed id lets the overlay be found with findViewById.
        setId(R.id.controller);
        mShowAnim.setDuration(300);
        mHideAnim.setDuration(300);
        setOnClickListener(v -> {
            if (mShowing) {
                hide();
            } else {
                show();
            }
        });
    }

    public void setMediaPlayer(VideoView player) {
        mPlayer = player;
        // A new wrapper for each player; components added before get it here, and later ones in
        // addControlComponent.
        mControlWrapper = new ControlWrapper(player, this);
        for (IControlComponent component : mComponents) {
            component.attach(mControlWrapper);
        }
    }

    public void addControlComponent(IControlComponent... components) {
        for (IControlComponent component : components) {
            mComponents.add(component);
            if (mControlWrapper != null) {
                component.attach(mControlWrapper);
            }
            addView(component.getView());
            // A component added during full screen is told 11 at once, since the earlier
            // setPlayerState call was made before it existed.
            if (mPlayer != null && mPlayer.isFullScreen()) {
                component.onPlayerStateChanged(11);
            }
        }
    }

    public void removeAllControlComponent() {
        for (IControlComponent component : mComponents) {
            // Only the views and the list are cleared; pending progress and auto-hide posts keep
            // their schedule.
            removeView(component.getView());
        }
        mComponents.clear();
    }

    /**
     * Adds the title bar and the selection view for an item. Options: showShot, showDown and
     * showDlna (default true) and icon {url, x, y}, the watermark. A live item has no seek bar.
     */
    public void addDefaultControlComponent(String title, boolean live, SelectView selectView,
                                           UZModuleContext uzContext, VideoInfoModel bean) {
        TitleView titleView = new TitleView(getContext());
        titleView.setTitle(title);
        titleView.setVideoBean(uzContext, bean);
        // Each of the three flags defaults to true when absent.
        titleView.showShot(uzContext.optBoolean("showShot", true));
        titleView.showDown(uzContext.optBoolean("showDown", true));
        titleView.showDlna(uzContext.optBoolean("showDlna", true));
        // Casting the item's url runs on a new thread, away from the UI thread.
        titleView.setListener(device -> new Thread(() -> device.cast(bean.getUrl())).start());
        JSONObject icon = uzContext.optJSONObject("icon");
        if (icon != null) {
            selectView.setIcon(uzContext, icon);
        }
        // INVISIBLE, not GONE, keeps the bar's space, so the layout does not move for a live item.
        selectView.findViewById(R.id.seekBar).setVisibility(live ? INVISIBLE : VISIBLE);
        // The selection view is added first, so the title bar draws above it.
        addControlComponent(selectView, titleView);
    }

    public void show() {
        if (!mShowing) {
            mShowing = true;
            for (IControlComponent component : mComponents) {
                component.onVisibilityChanged(true, mShowAnim);
            }
        }
        // Every show, even on a shown overlay, restarts the 4000 ms timer.
        removeCallbacks(mFadeOut);
        postDelayed(mFadeOut, 4000);
    }

    public void hide() {
        removeCallbacks(mFadeOut);
        if (mShowing) {
            mShowing = false;
            for (IControlComponent component : mComponents) {
                component.onVisibilityChanged(false, mHideAnim);
            }
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void stopProgress() {
        removeCallbacks(mProgress);
    }

    /** Hands the state on while it is still the player's; progress runs while it plays. */
    public void setPlayState(int playState) {
        // The loop is cancelled and then restarted only for 3, 6 and 7, so paused (4), completed
        // (5) and error (-1) stop updates.
        stopProgress();
        if (playState == 3 || playState >= 6) {
            post(mProgress);
        }
        for (IControlComponent component : new ArrayList<>(mComponents)) {
            // As in VideoView.setPlayState, the loop stops once a component has moved the player
            // to another state.
            if (mPlayer.getCurrentPlayState() != playState) {
                return;
            }
            component.onPlayStateChanged(playState);
        }
    }

    public void setPlayerState(int playerState) {
        for (IControlComponent component : mComponents) {
            component.onPlayerStateChanged(playerState);
        }
    }

    public int getCutoutHeight() {
        WindowInsets insets = getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        // Before the view is attached there are no insets, and the height is 0.
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }
}
