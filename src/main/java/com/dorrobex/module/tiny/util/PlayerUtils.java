/*
 * Finds the activity behind a context by unwrapping ContextWrapper layers.
 */
package com.dorrobex.module.tiny.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class PlayerUtils {

    /** The activity behind a context, or null. */
    public static Activity scanForActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            // Each pass goes one wrapper deeper; the first context that is not a wrapper ends the
            // loop with null.
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
