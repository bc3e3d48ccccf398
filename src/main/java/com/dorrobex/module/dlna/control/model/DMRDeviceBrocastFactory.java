/*
 * Passes the device-change broadcast sent by AllShareProxy to a single IDMRDeviceChangeListener.
 * registerListener drops any earlier receiver first, so each factory has at most one registered,
 * and unRegisterListener does nothing when none is.
 */
package com.dorrobex.module.dlna.control.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorrobex.module.dlna.control.base.IDMRDeviceChangeListener;

/**
 * 设备变化广播: passes the broadcast sent when a renderer is found on to one listener.
 */
public class DMRDeviceBrocastFactory {
    public static final String ACTION_DEVICE_CHANGE = "com.dorrobex.module.dlna.DMR_DEVICE_CHANGE";
    private final Context mContext;
    private BroadcastReceiver mReceiver;

    public DMRDeviceBrocastFactory(Context context) {
        mContext = context;
    }

    public void registerListener(final IDMRDeviceChangeListener listener) {
        unRegisterListener();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent carries no detail, so the listener is always told true.
                listener.onDMRDeviceChange(true);
            }
        };
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_DEVICE_CHANGE), Context.RECEIVER_NOT_EXPORTED);
    }

    public void unRegisterListener() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
