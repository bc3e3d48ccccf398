/*
 * Makes a TextView marquee scroll only after setNeedFocus(true); a marquee runs only while the
 * view is selected and focused, so setSelected follows the flag and isFocused reports it.
 */
package com.dorrobex.module.tiny.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 跑马灯标题: scrolls while it is told it needs focus.
 */
public class MarqueeTextView extends TextView {
    private boolean mNeedFocus;

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNeedFocus(boolean needFocus) {
        mNeedFocus = needFocus;
        setSelected(needFocus);
    }

    @Override
    public boolean isFocused() {
        return mNeedFocus;
    }
}
