package com.dorrobex.module.dlna.control.base;

/**
 * Told when the list of found renderers changes.
 */
public interface IDMRDeviceChangeListener {
    void onDMRDeviceChange(boolean success);
}
