/*
 * Gives each control component, through attach, a narrow handle on playback and on the overlay:
 * player calls go to VideoView and display calls to StandardVideoController, so components hold
 * neither directly.
 */
package com.dorrobex.module.tiny.controller;

import android.graphics.Bitmap;

import com.dorrobex.module.tiny.player.VideoView;
import com.dorrobex.module.tiny.view.StandardVideoController;

/**
 * What a control component may do: drive the player view and the controller.
 */
public class ControlWrapper {
    private final VideoView mPlayer;
    private final StandardVideoController mController;

    public ControlWrapper(VideoView player, StandardVideoController controller) {
        mPlayer = player;
        mController = controller;
    }

    public void setUrl(String url) {
        mPlayer.setUrl(url);
    }

    public void start() {
        mPlayer.start();
    }

    public void pause() {
        mPlayer.pause();
    }

    /**
     * VideoView.isPlaying is false before preparation and after completion, so togglePlay then
     * calls start, which leaves a completed video as it is; replay is what restarts it.
     */
    public void togglePlay() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public void seekTo(long position) {
        mPlayer.seekTo(position);
    }

    public void setSpeed(float speed) {
        mPlayer.setSpeed(speed);
    }

    public Bitmap doScreenShot() {
        return mPlayer.doScreenShot();
    }

    public boolean isFullScreen() {
        return mPlayer.isFullScreen();
    }

    public void toggleFullScreen() {
        if (mPlayer.isFullScreen()) {
            mPlayer.stopFullScreen();
        } else {
            mPlayer.startFullScreen();
        }
    }

    public void stopFullScreen() {
        mPlayer.stopFullScreen();
    }

    public void hide() {
        mController.hide();
    }

    public boolean isShowing() {
        return mController.isShowing();
    }

    public void stopProgress() {
        mController.stopProgress();
    }

    /**
     * A positive safe top inset from the display cutout counts as a notch; before the view has
     * insets the height is 0.
     */
    public boolean hasCutout() {
        return mController.getCutoutHeight() > 0;
    }

    public int getCutoutHeight() {
        return mController.getCutoutHeight();
    }
}
