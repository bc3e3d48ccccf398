/*
 * Keeps the found renderers, one per description location, under the object's lock: add runs on
 * the search thread, and getDMRDeviceList returns a copy that callers can walk while more devices
 * arrive.
 */
package com.dorrobex.module.dlna.control;

import com.dorrobex.module.upnp.upnp.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * 已发现的渲染设备, each once.
 */
public class DeviceOperator {
    private final List<Device> mDevices = new ArrayList<>();

    public synchronized List<Device> getDMRDeviceList() {
        return new ArrayList<>(mDevices);
    }

    synchronized boolean add(Device device) {
        for (Device d : mDevices) {
            if (d.getLocation().equals(device.getLocation())) {
                return false;
            }
        }
        return mDevices.add(device);
    }
}
