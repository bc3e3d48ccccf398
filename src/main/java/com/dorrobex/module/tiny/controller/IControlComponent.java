package com.dorrobex.module.tiny.controller;

import android.view.View;
import android.view.animation.Animation;

/**
 * A view that the controller shows over the video and keeps told of the player's states; a
 * component overrides what it reacts to.
 */
public interface IControlComponent {
    default void attach(ControlWrapper controlWrapper) {
    }

    View getView();

    default void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    default void onPlayStateChanged(int playState) {
    }

    default void onPlayerStateChanged(int playerState) {
    }

    default void setProgress(int duration, int position) {
    }

    default void onLockStateChanged(boolean isLocked) {
    }
}
