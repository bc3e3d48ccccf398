package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app engine's call context (a host program that can't be had): the call's JSON
 * options; answers to the page are printed as "callback METHOD: {json}" (a long one cut short), none
 * after one sent with delete true.
 */
public class UZModuleContext extends JSONObject {
    private final String mMethod;
    private final UZWebView mWebView;
    private boolean mDeleted;

    public UZModuleContext(String method, String options, UZWebView webView) throws JSONException {
        super(options);
        mMethod = method;
        mWebView = webView;
    }

    public void success(JSONObject ret, boolean delete) {
        if (!mDeleted) {
            String text = ret.toString();
            System.out.println("callback " + mMethod + ": " + (text.length() > 300 ? text.substring(0, 300) + "... (" + text.length() + " chars)" : text));
        }
        mDeleted |= delete;
    }

    /** "widget://x" is x in the widget folder; any other path is returned as it is. */
    public String makeRealPath(String path) {
        return path.startsWith("widget://") ? new File(mWebView.getWidgetPath(), path.substring(9)).getPath() : path;
    }
}
