/*
 * Global player configuration made through Builder; build returns a new instance that has no
 * fields.
 */
package com.dorrobex.module.tiny.player;

/**
 * 播放器全局配置
 */
public class VideoViewConfig {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public VideoViewConfig build() {
            return new VideoViewConfig();
        }
    }
}
