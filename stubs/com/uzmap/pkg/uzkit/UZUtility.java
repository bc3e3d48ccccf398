package com.uzmap.pkg.uzkit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the app engine's utilities (a host program that can't be had).
 */
public class UZUtility {

    public static Bitmap getLocalImage(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
