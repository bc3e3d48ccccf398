/*
 * Gives VideoView an ExoPlayer whose media source reads through DefaultDataSource, with http and
 * https going to DefaultHttpDataSource. When caching is on, http URLs read through one SimpleCache
 * for the whole process, made on first use.
 */
package com.dorrobex.module.tiny.view;

import android.content.Context;

import com.dorrobex.module.tiny.player.VideoView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * 基于 ExoPlayer 的播放器, with an optional disk cache for http media, shared by the whole
 * process.
 */
public class ExoVideoView extends VideoView {
    private static SimpleCache sCache;
    private boolean mCacheEnabled;

    public ExoVideoView(Context context) {
        super(context);
    }

    /**
     * Read only in createPlayer, so it affects players created by a later start.
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        mCacheEnabled = cacheEnabled;
    }

    @Override
    protected Player createPlayer(String url) {
        Context context = getContext();
        DataSource.Factory factory = new DefaultDataSource.Factory(context,
                new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true));
        // startsWith("http") covers both http and https; every other scheme skips the cache.
        if (mCacheEnabled && url.startsWith("http")) {
            factory = new CacheDataSource.Factory().setCache(getCache(context)).setUpstreamDataSourceFactory(factory);
        }
        return new ExoPlayer.Builder(context).setMediaSourceFactory(new DefaultMediaSourceFactory(factory)).build();
    }

    /**
     * Static and synchronized because SimpleCache allows one instance per folder, and a second
     * instance on the same folder throws.
     */
    private static synchronized SimpleCache getCache(Context context) {
        if (sCache == null) {
            sCache = new SimpleCache(new File(context.getCacheDir(), "exo-cache"),
                    new LeastRecentlyUsedCacheEvictor(512L * 1024 * 1024), new StandaloneDatabaseProvider(context));
        }
        return sCache;
    }
}
