/*
 * Helpers for the module's script calls: they turn the "list" array of a call's parameters into
 * VideoInfoModel items, and they turn bitmaps into Base64 text for the script.
 */
package com.dorrobex.module.tiny.util;

import android.graphics.Bitmap;
import android.util.Base64;

import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleUtil {

    /** 点播列表: the items are not live. */
    public static List<VideoInfoModel> getfixdList(UZModuleContext uzContext) {
        return getList(uzContext, false);
    }

    /** 直播列表: every item is live. */
    public static List<VideoInfoModel> getfixzList(UZModuleContext uzContext) {
        return getList(uzContext, true);
    }

    private static List<VideoInfoModel> getList(UZModuleContext uzContext, boolean live) {
        List<VideoInfoModel> list = new ArrayList<>();
        JSONArray array = uzContext.optJSONArray("list");
        // A missing "list" gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // A missing title or url becomes an empty string, and a missing index defaults to the
            // 1-based position, so the third entry gets "3".
            list.add(new VideoInfoModel(item.optString("title"), item.optString("url"),
                    item.optString("index", String.valueOf(i + 1)), live));
        }
        return list;
    }

    public static String base64String(Bitmap bitmap) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // NO_WRAP keeps the text on one line, with no line breaks inside it.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }
}
