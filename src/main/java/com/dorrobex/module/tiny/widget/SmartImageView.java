/*
 * An ImageView whose setImageUrl downloads and decodes a picture on a new thread, then posts the
 * bitmap back to the view's thread.
 */
package com.dorrobex.module.tiny.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that can load its picture from a url off the main thread.
 */
public class SmartImageView extends ImageView {

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        // Each call starts its own thread, so when two calls overlap, whichever finishes last sets
        // the picture. Exceptions are swallowed and leave the picture unchanged.
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                post(() -> setImageBitmap(bitmap));
            } catch (Exception ignored) {
            }
        }).start();
    }
}
