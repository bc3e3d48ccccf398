/*
 * Plays a playlist in a view placed inside the current window, using options read from the
 * caller's module context. fixdPlay or fixzPlay positions the view from the rect option, builds a
 * StandardVideoController and a SelectView, and passes the chosen entry to playStart. playStart
 * can play an ad video (ad1) first and calls start once that ad is skipped. start then adds the
 * image ad (ad2), the back button and the default controls before setting the URL. vbs, the
 * controller, the SelectView and nextIndex are shared across calls, so next, prev and playIndex
 * need one of the two play methods to have run first.
 */
package com.dorrobex.module;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dorrobex.module.tiny.activity.AdWebviewActivity;
import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.player.VideoView;
import com.dorrobex.module.tiny.util.ModuleUtil;
import com.dorrobex.module.tiny.view.ExoVideoView;
import com.dorrobex.module.tiny.view.StandardVideoController;
import com.dorrobex.module.tiny.view.component.AdImageView;
import com.dorrobex.module.tiny.view.component.AdVideoView;
import com.dorrobex.module.tiny.view.component.BackView;
import com.dorrobex.module.tiny.view.component.SelectView;
import com.dorrobex.module.tiny.view.component.VodControlView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FixPlayer {

    private UZModuleContext uzContext;
    private YJOxePlayerModule module;
    private ExoVideoView mVideoView;
    private StandardVideoController mController;
    /**
     * Playlist for the current play call. With more than one entry, next, prev and playIndex move
     * through it; with a single entry they restart entry 0.
     */
    private List<VideoInfoModel> vbs;
    /**
     * The one SelectView of the current play call; it is passed into every playStart and re-marked
     * with setData on each switch.
     */
    private SelectView mDefinitionControlView;
    /**
     * Kept at the playing entry's position plus one, so next plays vbs[nextIndex] and prev plays
     * vbs[nextIndex - 2].
     */
    private int nextIndex;
    /**
     * Only stores its collaborators; nothing is laid out or played until fixdPlay or fixzPlay
     * runs.
     */
    public FixPlayer(YJOxePlayerModule module, UZModuleContext uzContext, ExoVideoView mVideoView) {
        this.module=module;
        this.uzContext=uzContext;
        this.mVideoView=mVideoView;
    }

    /**
     * Lays out the view, wires the controls and starts the entry given by the index option. Every
     * boolean flag defaults to true when it is absent.
     */
    public void fixdPlay(){
        // Expects a rect object: x and y default to 0, and w and h default to "auto".
        JSONObject rect = uzContext.optJSONObject("rect");
        boolean showBottomProcess = uzContext.optBoolean("showBottomProcess", true);
        boolean showSelect = uzContext.optBoolean("showSelect", true);
        boolean showSpeed = uzContext.optBoolean("showSpeed", true);
        boolean fixed = uzContext.optBoolean("fixed", true);
        String fixedOn=uzContext.optString("fixedOn");
        vbs = ModuleUtil.getfixdList(uzContext);
        int x= rect.optInt("x", 0);
        int y= rect.optInt("y", 0);
        String we = rect.optString("w", "auto");
        String he = rect.optString("h", "auto");
        // "auto" becomes MATCH_PARENT; any other value is read with optInt, so w=320 gives a width
        // of 320 px, and a non-numeric string gives 0.
        int w= TextUtils.equals(we,"auto")?FrameLayout.LayoutParams.MATCH_PARENT:rect.optInt("w");
        int h=TextUtils.equals(he,"auto")?FrameLayout.LayoutParams.MATCH_PARENT:rect.optInt("h");
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(w,h);
        // The margins place the view's top-left corner at (x, y) within its container.
        params.leftMargin=x;
        params.topMargin=y;
        module.insertViewToCurWindow(mVideoView,params,fixedOn,fixed);
        //控制控件
        mController = new StandardVideoController(module.context());
        // The controller must be attached before playStart, because playStart and start add their
        // components to it.
        mVideoView.setVideoController(mController);
        VideoInfoModel videoInfoModel;
        int index=0;
        // Only lists with several entries honour the index option. For example, index=2 on a
        // three-entry list starts the third entry and leaves nextIndex at 3.
        if(vbs.size()>1){
            index = uzContext.optInt("index", 0);
            videoInfoModel = vbs.get(index);
        }else {
            videoInfoModel=vbs.get(0);
        }
        //清晰度选择
        mDefinitionControlView = new SelectView(module.context());
        mDefinitionControlView.mIsShowBottomProgress = showBottomProcess;
        // Marks the starting entry as selected in the SelectView.
        mDefinitionControlView.setData(vbs,index);
        mDefinitionControlView.showSelect(showSelect);
        mDefinitionControlView.showSpeed(showSpeed);
        // Forwards each progress position to the page as a PositionEvent; a JSON error drops that
        // event.
        mDefinitionControlView.setOnProcessListener(new VodControlView.OnProcessListener() {
            @Override
            public void onProcessChanged(int position) {
                try {
                    JSONObject ret=new JSONObject();
                    ret.put("position", position);
                    module.sendEventToHtml5("PositionEvent", ret);
                } catch (JSONException ignored) {
                }
            }
        });
        // When the user picks another entry in the SelectView, current playback and every control
        // component are torn down before playStart runs again. playStart and start add a fresh set
        // of components each time, so skipping the clear would stack them, and ad1 can play again
        // for the new entry.
        mDefinitionControlView.setOnRateSwitchListener(new SelectView.OnRateSwitchListener() {
            @Override
            public void onRateChange(VideoInfoModel videoInfoModel, int position) {
                nextIndex=position+1;
                mVideoView.release();
                mController.removeAllControlComponent();
                playStart(mController,module.context(),videoInfoModel,mDefinitionControlView);
            }
        });
        // Set before the first playStart so navigation works relative to the starting entry.
        nextIndex=index+1;
        playStart(mController,module.context(),videoInfoModel,mDefinitionControlView);
        // On completion next is called, so the list advances on its own; a single-entry list
        // restarts entry 0 instead.
        mVideoView.addOnStateChangeListener(new VideoView.SimpleOnStateChangeListener() {
            @Override
            public void onPlayStateChanged(int playState) {
                // 播放完成
                if(playState==5){
                    next();
                }
            }
        });
    }

    /**
     * With several entries, plays vbs[nextIndex] and advances nextIndex, or shows a toast once
     * past the end. For example, on three entries while index 1 plays, nextIndex is 2, so index 2
     * starts and nextIndex becomes 3; a further call finds 3 > 2 and only shows the toast.
     */
    public void next(){
        if(vbs.size()>1){
            if(nextIndex>vbs.size()-1){
                Toast.makeText(mVideoView.getContext(), "没有下一集了!", Toast.LENGTH_LONG).show();
            }else {
                VideoInfoModel videoInfoModel = vbs.get(nextIndex);
                // setData runs before the increment so the SelectView marks the entry that is
                // about to play.
                mDefinitionControlView.setData(vbs,nextIndex);
                nextIndex++;
                // Release and clear before playStart, for the same reason as in the rate-switch
                // listener.
                mVideoView.release();
                mController.removeAllControlComponent();
                playStart(mController, module.context(), videoInfoModel, mDefinitionControlView);
            }
        }else {
            VideoInfoModel videoInfoModel = vbs.get(0);
            mDefinitionControlView.setData(vbs,0);
            mVideoView.release();
            mController.removeAllControlComponent();
            playStart(mController, module.context(), videoInfoModel, mDefinitionControlView);
        }
    }

    /**
     * Plays the entry before the current one. For example, while index 2 plays, nextIndex is 3, so
     * index 1 starts and nextIndex becomes 2. While index 0 plays, nextIndex - 2 is -1 and only
     * the toast appears.
     */
    public void prev(){
        if(vbs.size()>1){
            if(nextIndex>vbs.size()||nextIndex-2<0){
                Toast.makeText(mVideoView.getContext(), "没有上一集了!", Toast.LENGTH_LONG).show();
            }else{
                VideoInfoModel videoInfoModel = vbs.get(nextIndex-2);
                mDefinitionControlView.setData(vbs,nextIndex-2);
                nextIndex--;
                mVideoView.release();
                mController.removeAllControlComponent();
                playStart(mController, module.context(), videoInfoModel, mDefinitionControlView);
            }
        }else {
            VideoInfoModel videoInfoModel=vbs.get(0);
            mDefinitionControlView.setData(vbs,0);
            mVideoView.release();
            mController.removeAllControlComponent();
            playStart(mController,module.context(),videoInfoModel,mDefinitionControlView);
        }
    }

    /**
     * With several entries, an index outside 0..size-1 is ignored and playback is left as it is.
     * With one entry, any index restarts entry 0.
     */
    public void playIndex(int index){
        if(vbs.size()>1){
            if(nextIndex>vbs.size()||index<0||index>=vbs.size()){

            }else {
                VideoInfoModel videoInfoModel = vbs.get(index);
                mDefinitionControlView.setData(vbs,index);
                // Keeps nextIndex one past the chosen entry so next and prev continue from it.
                nextIndex=index+1;
                mVideoView.release();
                mController.removeAllControlComponent();
                playStart(mController, module.context(), videoInfoModel, mDefinitionControlView);
            }
        }else {
            VideoInfoModel videoInfoModel=vbs.get(0);
            mDefinitionControlView.setData(vbs,0);
            mVideoView.release();
            mController.removeAllControlComponent();
            playStart(mController,module.context(),videoInfoModel,mDefinitionControlView);
        }
    }

    /**
     * Uses the same layout and ad flow as fixdPlay, but takes its list from getfixzList. It
     * ignores showBottomProcess, showSelect and showSpeed.
     */
    public void fixzPlay(){
        JSONObject rect = uzContext.optJSONObject("rect");
        boolean fixed = uzContext.optBoolean("fixed", true);
        String fixedOn=uzContext.optString("fixedOn");
        vbs = ModuleUtil.getfixzList(uzContext);
        int x= rect.optInt("x", 0);
        int y= rect.optInt("y", 0);
        String we = rect.optString("w", "auto");
        String he = rect.optString("h", "auto");
        int w= TextUtils.equals(we,"auto")?FrameLayout.LayoutParams.MATCH_PARENT:rect.optInt("w");
        int h=TextUtils.equals(he,"auto")?FrameLayout.LayoutParams.MATCH_PARENT:rect.optInt("h");
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(w,h);
        params.leftMargin=x;
        params.topMargin=y;
        module.insertViewToCurWindow(mVideoView,params,fixedOn,fixed);
        //控制控件
        mController = new StandardVideoController(module.context());
        mVideoView.setVideoController(mController);
        VideoInfoModel videoInfoModel;
        int index=0;
        if(vbs.size()>1){
            index = uzContext.optInt("index", 0);
            videoInfoModel = vbs.get(index);
        }else {
            videoInfoModel=vbs.get(0);
        }
        //清晰度选择
        mDefinitionControlView = new SelectView(module.context());
        // No bottom-progress, select or speed flag is applied to the SelectView here.
        mDefinitionControlView.setData(vbs,index);
        mDefinitionControlView.setOnProcessListener(new VodControlView.OnProcessListener() {
            @Override
            public void onProcessChanged(int position) {
                try {
                    JSONObject ret=new JSONObject();
                    ret.put("position", position);
                    module.sendEventToHtml5("PositionEvent", ret);
                } catch (JSONException ignored) {
                }
            }
        });
        mDefinitionControlView.setOnRateSwitchListener(new SelectView.OnRateSwitchListener() {
            @Override
            public void onRateChange(VideoInfoModel videoInfoModel, int position) {
                nextIndex=position+1;
                mVideoView.release();
                mController.removeAllControlComponent();
                playStart(mController,module.context(),videoInfoModel,mDefinitionControlView);
            }
        });
        nextIndex=index+1;
        playStart(mController,module.context(),videoInfoModel,mDefinitionControlView);
        // Unlike fixdPlay, completion advances only while a later entry exists and stops silently
        // at the end; a single-entry list is not restarted.
        mVideoView.addOnStateChangeListener(new VideoView.SimpleOnStateChangeListener() {
            @Override
            public void onPlayStateChanged(int playState) {
                // 播放完成
                if(playState==5){
                    if(vbs.size()>1){
                        if(nextIndex<vbs.size()){
                            VideoInfoModel videoInfoModel = vbs.get(nextIndex);
                            mDefinitionControlView.setData(vbs,nextIndex);
                            nextIndex++;
                            mVideoView.release();
                            mController.removeAllControlComponent();
                            playStart(mController, module.context(), videoInfoModel, mDefinitionControlView);
                        }
                    }
                }
            }
        });
    }


    /**
     * Shows the ad1 video only when ad1 is a non-empty object with isShow true (default false) and
     * a non-empty url; in every other case it goes straight to start. When the ad plays, the main
     * video begins only from onSkipAd.
     */
    private void playStart(final StandardVideoController controller, Context context, VideoInfoModel videoInfoModel, SelectView mDefinitionControlView){
        final JSONObject adVideo = uzContext.optJSONObject("ad1");
        if(adVideo!=null && adVideo.length()>0){
            boolean isShow=adVideo.optBoolean("isShow", false);
            boolean isShowSkip=adVideo.optBoolean("isShowSkip", true);
            if(isShow){
                String url=adVideo.optString("url", "");
                if(url!=null && url.length()>0){
                    final AdVideoView component = new AdVideoView(context);
                    // showBack (default true) adds a back control to the ad component as well.
                    boolean showBack=uzContext.optBoolean("showBack",true);
                    if(showBack){
                        component.showBack();
                    }
                    component.setListener(new AdVideoView.AdVideoListener() {
                        @Override
                        public void onAdClick() {
                            String skipUrl=adVideo.optString("skipUrl", "");
                            String title=adVideo.optString("title", "广告");
                            String topBarColor=adVideo.optString("topBarColor", "#3394EC");
                            AdWebviewActivity.actionStart(context, skipUrl,topBarColor,title);
                        }
                        @Override
                        public void onSkipAd() {
                            // Releases the ad playback and clears the ad component so start builds
                            // the main components on an empty controller.
                            mVideoView.release();
                            controller.removeAllControlComponent();
                            start(context, controller, videoInfoModel, mDefinitionControlView);
                        }
                        @Override
                        public void onBack() {
                            try {
                                JSONObject ret=new JSONObject();
                                ret.put("code", 0);
                                ret.put("msg", "返回按钮事件!");
                                // Reports the back press to the page through the callback of the
                                // call that opened the player.
                                uzContext.success(ret, true);
                            } catch (JSONException ignored) {
                            }
                        }
                    });
                    controller.addControlComponent(component);
                    String realUrl=url;
                    // Paths beginning with "widget" are resolved with makeRealPath; any other URL
                    // is played as given.
                    if(url.startsWith("widget")){
                        realUrl=uzContext.makeRealPath(url);
                    }
                    // The skip control follows isShowSkip, which defaults to true.
                    component.play(realUrl,isShowSkip);
                }else {
                    start(context, controller, videoInfoModel, mDefinitionControlView);
                }
            }else {
                start(context, controller, videoInfoModel, mDefinitionControlView);
            }
        }else {
            start(context, controller, videoInfoModel, mDefinitionControlView);
        }
    }

    /**
     * Builds the main-video controls: an optional image ad, an optional back button, and then the
     * default controls with title, live flag and SelectView. It then sets the entry's URL.
     */
    private void start(final Context context, final StandardVideoController controller, VideoInfoModel videoInfoModel, SelectView mDefinitionControlView){
        final JSONObject adImage = uzContext.optJSONObject("ad2");

        boolean autoPlay = uzContext.optBoolean("autoPlay", true);
        String title=videoInfoModel.getTitle();
        boolean live=videoInfoModel.isLive();
        String url=videoInfoModel.getUrl();
        // The image ad appears only when ad2 is a non-empty object with isShow true (default
        // false).
        if(adImage!=null && adImage.length()>0){
            boolean isShow=adImage.optBoolean("isShow", false);
            if(isShow){
                AdImageView adImageView = new AdImageView(context);
                // The ad image is configured from the ad2 options together with the module
                // context.
                adImageView.setAdImage(uzContext,adImage);
                adImageView.setListener(new AdImageView.AdImageListener() {
                    @Override
                    public void onAdClick() {
                        // A click on the image ad opens skipUrl in AdWebviewActivity; title and
                        // top-bar colour fall back to defaults.
                        String skipUrl=adImage.optString("skipUrl", "");
                        String title=adImage.optString("title", "广告");
                        String topBarColor=adImage.optString("topBarColor", "#3394EC");
                        AdWebviewActivity.actionStart(context, skipUrl,topBarColor,title);
                    }
                });
                controller.addControlComponent(adImageView);
            }
        }
        boolean showBack=uzContext.optBoolean("showBack",true);
        if(showBack){
            BackView backView=new BackView(context);
            backView.setListener(new BackView.BackListener() {
                @Override
                public void onClick() {
                    try {
                        JSONObject ret=new JSONObject();
                        ret.put("code", 0);
                        ret.put("msg", "返回按钮事件!");
                        // Same back event as the ad video's back control, but reported with
                        // success(ret, false) rather than true.
                        uzContext.success(ret, false);
                    } catch (JSONException ignored) {
                    }
                }
            });
            controller.addControlComponent(backView);
        }
        controller.addDefaultControlComponent(title,live,mDefinitionControlView,uzContext,videoInfoModel);
        mVideoView.setUrl(url);
        // With autoPlay false, the URL is set but playback waits for jsmethod_start.
        if(autoPlay){
            mVideoView.start();
        }
    }

}
