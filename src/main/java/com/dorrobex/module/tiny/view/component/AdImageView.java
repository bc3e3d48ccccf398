/*
 * Shows a picture ad in a fixed box at the right edge of a FrameLayout parent, centred vertically
 * and scaled to fit; a tap goes to the listener set with setListener. setAdImage chooses where the
 * picture comes from by the url prefix. A widget path is turned into a real path and loaded as a
 * local bitmap. An http url is fetched in the background by the parent image view. Any other url
 * leaves the picture as it was.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dorrobex.module.tiny.controller.IControlComponent;
import com.dorrobex.module.tiny.widget.SmartImageView;
import com.dorrobex.sdk.tinyplayer.R;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONObject;

/**
 * 图片广告: a small picture at the right of the video; a tap opens the ad.
 */
public class AdImageView extends SmartImageView implements IControlComponent {
    private AdImageListener mListener;

    public AdImageView(Context context) {
        super(context);
        setId(R.id.ad_image);
        float density = getResources().getDisplayMetrics().density;
        // The box is 160 by 90 in dp, so at density 2 it is 320 by 180 pixels.
        setLayoutParams(new FrameLayout.LayoutParams((int) (160 * density), (int) (90 * density),
                Gravity.END | Gravity.CENTER_VERTICAL));
        setScaleType(ScaleType.FIT_CENTER);
        // Set the listener before the first tap, because the click handler calls it with no null
        // check.
        setOnClickListener(v -> mListener.onAdClick());
    }

    /** url: a "widget" path or an http address. */
    public void setAdImage(UZModuleContext uzContext, JSONObject json) {
        String url = json.optString("url");
        if (url.startsWith("widget")) {
            setImageBitmap(UZUtility.getLocalImage(uzContext.makeRealPath(url)));
        } else if (url.startsWith("http")) {
            setImageUrl(url);
        }
    }

    public void setListener(AdImageListener listener) {
        mListener = listener;
    }

    @Override
    public View getView() {
        return this;
    }

    public interface AdImageListener {
        void onAdClick();
    }
}
