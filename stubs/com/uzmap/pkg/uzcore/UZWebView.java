package com.uzmap.pkg.uzcore;

import android.app.Activity;

/**
 * Stand-in for the app engine's web view (a host program that can't be had): the page's activity
 * and the folder that "widget://" paths point to.
 */
public class UZWebView {
    private final Activity mActivity;
    private final String mWidgetPath;

    public UZWebView(Activity activity, String widgetPath) {
        mActivity = activity;
        mWidgetPath = widgetPath;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getWidgetPath() {
        return mWidgetPath;
    }
}
