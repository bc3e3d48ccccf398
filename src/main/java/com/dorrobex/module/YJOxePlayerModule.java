/*
 * Exposes the player to the page as jsmethod_ calls. fixdPlay and fixzPlay first tear down any
 * open player, then create a fresh ExoVideoView and a FixPlayer that handles layout and the
 * playlist. next, prev and playIndex pass through to that FixPlayer. The other calls act directly
 * on mVideoView and do nothing when no player is open; the query calls answer through the caller's
 * callback with code 0.
 */
package com.dorrobex.module;

import android.graphics.Bitmap;

import com.dorrobex.module.tiny.player.VideoViewConfig;
import com.dorrobex.module.tiny.player.VideoViewManager;
import com.dorrobex.module.tiny.util.ModuleUtil;
import com.dorrobex.module.tiny.util.ProgressManagerImpl;
import com.dorrobex.module.tiny.view.ExoVideoView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class YJOxePlayerModule extends UZModule {

    /**
     * Set and cleared together with player: both are non-null only while a player is open.
     */
    private ExoVideoView mVideoView;

    private FixPlayer player;

    /**
     * Installs the builder's default VideoViewConfig as the global config each time the module is
     * constructed.
     */
    public YJOxePlayerModule(UZWebView webView) {
        super(webView);
        // 视频配置，此为全局配置
        VideoViewConfig config = VideoViewConfig.newBuilder()
                .build();
        VideoViewManager.setConfig(config);
    }


    public void jsmethod_fixdPlay(UZModuleContext moduleContext){
        // A player that is already open is released and taken out of the window first.
        jsmethod_remove(moduleContext);
        // Caching is on unless openCache is false; fixzPlay enables neither the cache nor a
        // progress manager.
        boolean openCache = moduleContext.optBoolean("openCache", true);
        mVideoView = new ExoVideoView(context());
        if(openCache){
            mVideoView.setCacheEnabled(true);
        }
        mVideoView.setProgressManager(new ProgressManagerImpl());
        player=new FixPlayer(this,moduleContext,mVideoView);
        player.fixdPlay();
    }

    public void jsmethod_fixzPlay(UZModuleContext moduleContext){
        // Tears down any open player first, as jsmethod_fixdPlay does.
        jsmethod_remove(moduleContext);
        mVideoView = new ExoVideoView(context());
        player=new FixPlayer(this,moduleContext,mVideoView);
        player.fixzPlay();
    }

    public void jsmethod_next(UZModuleContext moduleContext){
        if(player!=null){
            player.next();
        }
    }

    public void jsmethod_prev(UZModuleContext moduleContext){
        if(player!=null){
            player.prev();
        }
    }

    public void jsmethod_playIndex(UZModuleContext moduleContext){
        if(player!=null){
            // A missing index plays entry 0.
            int index = moduleContext.optInt("index", 0);
            player.playIndex(index);
        }
    }


    public void jsmethod_start(UZModuleContext moduleContext){
        if(mVideoView!=null){
            mVideoView.start();
        }
    }

    public void jsmethod_pause(UZModuleContext moduleContext){
        if(mVideoView!=null){
            mVideoView.pause();
        }
    }

    public void jsmethod_replay(UZModuleContext moduleContext){
        if(mVideoView!=null){
            mVideoView.replay(true);
        }
    }

    /**
     * Answers only while a player is open; a JSON error gives no callback.
     */
    public void jsmethod_duration(UZModuleContext moduleContext){
        if(mVideoView!=null){
            long duration = mVideoView.getDuration();
            try {
                JSONObject ret=new JSONObject();
                ret.put("code", 0);
                ret.put("duration", duration);
                moduleContext.success(ret, true);
            } catch (JSONException ignored) {
            }
        }
    }

    public void jsmethod_screenShot(UZModuleContext moduleContext){
        if(mVideoView!=null){
            Bitmap capture = mVideoView.doScreenShot();
            try {
                // Sends the captured frame as Base64; an IO or JSON error gives no callback.
                String base64 = ModuleUtil.base64String(capture);
                JSONObject ret=new JSONObject();
                ret.put("code", 0);
                ret.put("base64", base64);
                moduleContext.success(ret, true);
            } catch (JSONException|IOException ignored) {
            }
        }
    }

    public void jsmethod_position(UZModuleContext moduleContext){
        if(mVideoView!=null){
            long currentPosition = mVideoView.getCurrentPosition();
            try {
                JSONObject ret=new JSONObject();
                ret.put("code", 0);
                ret.put("position", currentPosition);
                moduleContext.success(ret, true);
            } catch (JSONException ignored) {
            }
        }
    }

    public void jsmethod_seekTo(UZModuleContext moduleContext){
        if(mVideoView!=null){
            // A missing position seeks to 0.
            long position = moduleContext.optLong("position", 0);
            mVideoView.seekTo(position);
        }
    }

    /**
     * Also runs at the start of both play calls. Clearing player turns next, prev and playIndex
     * into no-ops until a new play call.
     */
    public void jsmethod_remove(UZModuleContext moduleContext){
        if(mVideoView!=null){
            mVideoView.release();
            removeViewFromCurWindow(mVideoView);
            mVideoView=null;
            player=null;
        }
    }

    @Override
    public void onClean() {
        if(mVideoView!=null){
            mVideoView.release();
            mVideoView=null;
            player=null;
        }
    }

}
