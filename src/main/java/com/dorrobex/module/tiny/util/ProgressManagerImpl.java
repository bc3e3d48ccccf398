package com.dorrobex.module.tiny.util;

import android.util.LruCache;

/**
 * 播放进度记忆: one store for the process, so every instance sees the positions saved before.
 */
public class ProgressManagerImpl {
    private static final LruCache<String, Long> sProgress = new LruCache<>(100);

    public void saveProgress(String url, long progress) {
        sProgress.put(url, progress);
    }

    public long getSavedProgress(String url) {
        Long progress = sProgress.get(url);
        return progress == null ? 0 : progress;
    }
}
