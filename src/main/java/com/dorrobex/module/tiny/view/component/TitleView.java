/*
 * Implements the player's top bar as a control component with a scrolling title and back,
 * screenshot, cast and download buttons. It starts hidden and is shown or hidden either by the
 * wrapper's visibility calls, which only act in full screen, or by player state changes. The cast
 * button opens a full-size popup whose grid lists renderer devices from the shared proxy. Opening
 * the popup registers for device-change broadcasts and starts a search, and closing it, picking a
 * device or detaching the view undoes both. The download button hands the current video's URL to
 * the module context given through setVideoBean, and a picked device goes to the listener given
 * through setListener.
 */
package com.dorrobex.module.tiny.view.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorrobex.module.dlna.control.AllShareProxy;
import com.dorrobex.module.dlna.control.base.IDMRDeviceChangeListener;
import com.dorrobex.module.dlna.control.model.DMRDeviceBrocastFactory;
import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.controller.ControlWrapper;
import com.dorrobex.module.tiny.controller.IControlComponent;
import com.dorrobex.module.tiny.util.PlayerUtils;
import com.dorrobex.module.tiny.view.MarqueeTextView;
import com.dorrobex.module.tiny.widget.SmartImageView;
import com.dorrobex.module.upnp.upnp.Device;
import com.dorrobex.sdk.tinyplayer.R;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标题栏
 */
public class TitleView extends FrameLayout implements IControlComponent,IDMRDeviceChangeListener {

    /**
     * Set by attach; the click handlers and the visibility and state callbacks all call it, so
     * attach must run before any of them.
     */
    private ControlWrapper mControlWrapper;
    private LinearLayout mTitleContainer;
    private MarqueeTextView mTitle;
    private ImageView capture;
    private ImageView dlna;
    private ImageView down;
    private GridView mGridView;
    private PopupWindow mPopupWindow;
    private LinearLayout mPopLayout;

    private DMRDeviceBrocastFactory rBrocastFactory;       // 已发现设备动态广播

    private AllShareProxy mAllShareProxy;

    /**
     * Devices shown by the grid adapter; replaced by the proxy's current list when the menu opens
     * and on each device-change broadcast.
     */
    private List<Device> mMultiData;

    /**
     * Receives the device picked in the cast menu; if it stays null, a pick only pauses playback,
     * hides the controls and closes the menu.
     */
    protected DlnaListener mListener;

    /**
     * Set together with mbean by setVideoBean; the download button reads the URL from mbean and
     * reports it through this context.
     */
    private UZModuleContext uzContext;

    private VideoInfoModel mbean;

    /**
     * Recreated each time the menu opens; onDMRDeviceChange only notifies it once it exists.
     */
    private GridViewAdapter mGridAdapter;

    public TitleView(Context context) {
        this(context, null);
    }

    @Override
    public void onDMRDeviceChange(boolean success) {
        // Takes the proxy's list afresh rather than editing the old one, then asks the grid to
        // redraw; the success flag is not read.
        mMultiData = mAllShareProxy.getmDeviceOperator().getDMRDeviceList();
        if (mGridAdapter != null)
        mGridAdapter.notifyDataSetChanged();
    }

    public TitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starts hidden; only onVisibilityChanged or onPlayerStateChanged make it visible.
        setVisibility(GONE);

        // The popup fills the window and is not clipped, so its root layout covers the screen and
        // its click listener below closes the menu.
        mPopupWindow = new PopupWindow(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Inflated with this as parent only to get layout params; it is not attached here because
        // the popup holds it.
        mPopLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_dlna_pop, this, false);
        mPopupWindow.setContentView(mPopLayout);

        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setClippingEnabled(false);
        mGridView = mPopLayout.findViewById(R.id.dlna_gridView);

        LayoutInflater.from(getContext()).inflate(R.layout.tiny_player_layout_title_view, this, true);
        mTitleContainer = findViewById(R.id.title_container);
        ImageView back = findViewById(R.id.back);
        SmartImageView snapshot_image = findViewById(R.id.snapshot_image);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = PlayerUtils.scanForActivity(getContext());
                // Back only acts in full screen, where it forces portrait and leaves full screen;
                // outside full screen a tap does nothing.
                if (activity != null && mControlWrapper.isFullScreen()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                }
            }
        });
        mTitle = findViewById(R.id.title);
        capture = findViewById(R.id.iv_capture);
        capture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shot is shown at once in the overlay image, and saving through ImageSaveTask
                // starts two seconds later on a handler made on the thread that ran the click.
                final Bitmap bitmap = mControlWrapper.doScreenShot();
                snapshot_image.setImageBitmap(bitmap);
                snapshot_image.setVisibility(VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ImageSaveTask(getContext(), snapshot_image, bitmap).execute();
                    }
                }, 2000);
            }
        });
        down = findViewById(R.id.iv_down);
        // The proxy and the broadcast factory are both built from the application context rather
        // than the view's own context.
        mAllShareProxy = AllShareProxy.getInstance(getContext().getApplicationContext());
        rBrocastFactory = new DMRDeviceBrocastFactory(getContext().getApplicationContext()); // 已发现设备动态广播
        mPopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDlnaMenu();
            }
        });
        dlna = findViewById(R.id.iv_dlna);
        dlna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDlnaMenu();
            }
        });
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // Reports code 1 with the URL of the bean set by setVideoBean.
                    jsonObject.put("code", 1);
                    jsonObject.put("url", mbean.getUrl());
                    uzContext.success(jsonObject, false);
                } catch (JSONException e) {

                }
            }
        });
    }

    /**
     * Each show method can only hide its button; passing true leaves visibility unchanged, so a
     * hidden button is never brought back.
     */
    public void showDlna(boolean show) {
        if (!show) {
            dlna.setVisibility(View.GONE);
        }
    }

    public void showShot(boolean show) {
        if (!show) {
            capture.setVisibility(View.GONE);
        }
    }

    public void showDown(boolean show) {
        if (!show) {
            down.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes showDlnaMenu: stops listening for device changes, stops the proxy's engine, then
     * closes the popup.
     */
    private void hideDlnaMenu() {
        rBrocastFactory.unRegisterListener();
        mAllShareProxy.stopEngine();
        mPopupWindow.dismiss();
    }

    public void setListener(DlnaListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Registering before the search starts lets broadcasts from that search reach
     * onDMRDeviceChange; the list is then read once for the first display and a fresh adapter is
     * bound.
     */
    private void showDlnaMenu() {
        rBrocastFactory.registerListener(this);
        mAllShareProxy.startSearch();
        mMultiData = mAllShareProxy.getmDeviceOperator().getDMRDeviceList();   // 已发现设备数据
        mGridAdapter = new GridViewAdapter();
        mGridView.setAdapter(mGridAdapter);

        mPopupWindow.showAtLocation(mPopLayout, Gravity.CENTER, 0, 0);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A bar taken off the screen with its cast menu open closes the menu and stops the search.
        if (mPopupWindow.isShowing()) {
            hideDlnaMenu();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        // Outside full screen the wrapper's show and hide requests are ignored, so the bar keeps
        // whatever visibility it had.
        if (!mControlWrapper.isFullScreen()) {
            return;
        }
        // The current-visibility checks make the animation play only on a real change, not when
        // the bar is already in the requested state.
        if (isVisible) {
            if (getVisibility() == GONE) {
                setVisibility(VISIBLE);
                if (anim != null) {
                    this.startAnimation(anim);
                }
            }
        } else {
            if (getVisibility() == VISIBLE) {
                setVisibility(GONE);
                if (anim != null) {
                    this.startAnimation(anim);
                }
            }
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        // Only states 10 and 11 change the layout. State 10 sets the margins to 10, hides the bar
        // and turns off the title's marquee focus. State 11 sets the margins to 80, shows the bar
        // only if the wrapper's controls are showing, and turns focus on. Every state, including
        // these two, then goes through the cutout step.
        switch (playerState) {
            case 10:
                LayoutParams lp = (LayoutParams) mTitleContainer.getLayoutParams();
                lp.leftMargin = 10;
                lp.rightMargin = 10;
                mTitleContainer.setLayoutParams(lp);
                setVisibility(GONE);
                mTitle.setNeedFocus(false);
                break;
            case 11:
                lp = (LayoutParams) mTitleContainer.getLayoutParams();
                lp.leftMargin = 80;
                lp.rightMargin = 80;
                mTitleContainer.setLayoutParams(lp);
                if (mControlWrapper.isShowing()) {
                    setVisibility(VISIBLE);
                }
                mTitle.setNeedFocus(true);
                break;
        }
        //land right 为8  left为0
        Activity activity = PlayerUtils.scanForActivity(getContext());
        // With a cutout, the inset goes on the side the cutout faces: landscape pads the left
        // edge, reverse landscape the right, and portrait clears padding. Other requested
        // orientations leave padding as it was. Example: a cutout height of 80 in landscape gives
        // a left padding of 80.
        if (activity != null && mControlWrapper.hasCutout()) {
            int orientation = activity.getRequestedOrientation();
            int cutoutHeight = mControlWrapper.getCutoutHeight();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                mTitleContainer.setPadding(0, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mTitleContainer.setPadding(cutoutHeight, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                mTitleContainer.setPadding(0, 0, cutoutHeight, 0);
            }
        }
    }

    /**
     * Must be called before the download button is tapped, since the click reads both values.
     */
    public void setVideoBean(UZModuleContext uzContext, VideoInfoModel mbean) {
        this.uzContext = uzContext;
        this.mbean = mbean;
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void setProgress(int duration, int position) {

    }

    @Override
    public void onLockStateChanged(boolean isLocked) {

    }

    /**
     * 适配器
     */
    public class GridViewAdapter extends BaseAdapter{

        /**
         * Reads mMultiData each time, so the count follows whatever list was last assigned; a new
         * list only shows after notifyDataSetChanged.
         */
        @Override
        public int getCount() {
            return mMultiData.size();
        }

        @Override
        public Object getItem(int position) {
            return mMultiData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // On a recycled row this fresh holder is replaced by the one stored in the row's tag.
            Holder holder = new Holder();
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_rate_item, null);
                holder.textView = convertView.findViewById(R.id.textView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final Device device = mMultiData.get(position);
            holder.textView.setText(device.getFriendlyName());
            holder.textView.setTag(position);
            // A new listener is set on every bind, so a recycled row always carries the device at
            // its current position. A pick pauses playback, hides the controls and closes the
            // menu, which stops the search, before the listener gets the device.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mControlWrapper.pause();
                    mControlWrapper.hide();
                    hideDlnaMenu();
                    if (mListener != null){
                        mListener.onClick(device);
                    }
                }
            });
            convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dkplayer_translucent_color));
            return convertView;
        }

        class Holder {
            private TextView textView;
        }
    }

    /**
     * Item点击回调接口
     */
    public interface DlnaListener {
        /**
         * Called with the renderer picked from the cast grid, after the menu has closed.
         */
        void onClick(Device device);
    }
}
