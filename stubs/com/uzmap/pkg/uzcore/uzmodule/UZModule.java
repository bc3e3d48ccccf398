package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;

/**
 * Stand-in for the app engine's module base class (a host program that can't be had): views go
 * into the activity's content view, events to the page are printed as "event NAME: {json}".
 * This host has one window, so fixedOn and fixed place nothing differently.
 */
public class UZModule {
    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    public Activity context() {
        return mWebView.getActivity();
    }

    public void insertViewToCurWindow(View view, FrameLayout.LayoutParams params, String fixedOn, boolean fixed) {
        ((ViewGroup) context().findViewById(android.R.id.content)).addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void sendEventToHtml5(String name, JSONObject extra) {
        System.out.println("event " + name + ": " + extra);
    }

    /** Called by the engine when the page goes away. */
    public void onClean() {
    }
}
