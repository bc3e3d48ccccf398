/*
 * Keeps the process-wide VideoViewConfig in a static field; each setConfig replaces the one
 * before.
 */
package com.dorrobex.module.tiny.player;

/**
 * 持有全局配置
 */
public class VideoViewManager {
    private static VideoViewConfig sConfig;

    public static void setConfig(VideoViewConfig config) {
        sConfig = config;
    }
}
