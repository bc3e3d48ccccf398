/*
 * Shows a back arrow in the top-left corner of a FrameLayout parent and hides it at first. The
 * arrow follows the controls' visibility, except after player state 11. A tap reaches the listener
 * if one is set and is ignored if none is.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorrobex.module.tiny.controller.IControlComponent;
import com.dorrobex.sdk.tinyplayer.R;

/**
 * 返回按钮: shown top left with the controls outside full screen.
 */
public class BackView extends ImageView implements IControlComponent {
    private BackListener mListener;
    private boolean mFullScreen;

    public BackView(Context context) {
        super(context);
        setId(R.id.back);
        setImageResource(R.drawable.ic_back);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        setVisibility(GONE);
        setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClick();
            }
        });
    }

    public void setListener(BackListener listener) {
        mListener = listener;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        // The arrow shows only when the controls are visible and the last player state was not 11.
        setVisibility(isVisible && !mFullScreen ? VISIBLE : GONE);
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        mFullScreen = playerState == 11;
        // The arrow hides at once because the controls may already be showing. Any other state
        // only clears the flag, so the arrow comes back on the next visibility change.
        if (mFullScreen) {
            setVisibility(GONE);
        }
    }

    public interface BackListener {
        void onClick();
    }
}
