package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dorrobex.module.tiny.controller.ControlWrapper;
import com.dorrobex.module.tiny.controller.IControlComponent;
import com.dorrobex.sdk.tinyplayer.R;

/**
 * 视频广告: plays the ad on the player view, with a skip and a back button; a tap on the ad
 * opens it. When the ad ends by itself it is skipped, so the item it preceded starts.
 */
public class AdVideoView extends FrameLayout implements IControlComponent {
    private ControlWrapper mControlWrapper;
    private AdVideoListener mListener;
    private final View mSkip;
    private final View mBack;

    public AdVideoView(Context context) {
        super(context);
        setId(R.id.ad_video);
        LayoutInflater.from(context).inflate(R.layout.layout_ad_video, this, true);
        mSkip = findViewById(R.id.ad_skip);
        mSkip.setOnClickListener(v -> mListener.onSkipAd());
        mBack = findViewById(R.id.ad_back);
        mBack.setOnClickListener(v -> mListener.onBack());
        setOnClickListener(v -> mListener.onAdClick());
    }

    public void setListener(AdVideoListener listener) {
        mListener = listener;
    }

    public void showBack() {
        mBack.setVisibility(VISIBLE);
    }

    public void play(String url, boolean showSkip) {
        mSkip.setVisibility(showSkip ? VISIBLE : GONE);
        mControlWrapper.setUrl(url);
        mControlWrapper.start();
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
    public void onPlayStateChanged(int playState) {
        if (playState == 5) {
            mListener.onSkipAd();
        }
    }

    public interface AdVideoListener {
        void onAdClick();

        void onSkipAd();

        void onBack();
    }
}
