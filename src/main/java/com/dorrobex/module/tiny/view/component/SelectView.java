/*
 * Extends the on-demand player controller with an episode picker and a playback-speed picker, each
 * a full-screen PopupWindow holding a GridView. setData supplies the episode list and the current
 * index. The next button and taps in the episode grid both go through switchDefinition, which
 * hides the controller, stops progress updates and hands the chosen episode to the registered
 * OnRateSwitchListener. The speed grid turns the chosen label into a float and passes it to the
 * control wrapper. setData must run before either picker or the next button is used, because all
 * three read the episode list it stores.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.widget.SmartImageView;
import com.dorrobex.sdk.tinyplayer.R;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 带选集和倍速选择的点播控制器
 */
public class SelectView extends VodControlView {
    /**
     * Index of the current episode in mMultiRateData. The next button, the episode grid's
     * highlight and its repeat-tap check all read it.
     */
    private int mCurIndex;
    private GridView mGridView;
    private GridView mbsGridView;
    /**
     * Episode picker popup. Its content is mPopLayout and it fills the window.
     */
    private PopupWindow mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Speed picker popup. Its content is mBsLayout.
     */
    private PopupWindow mBsppWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Field initializers run after the super constructor, so getContext() is already valid here.
     * Inflating without attaching leaves the layout free to become popup content.
     */
    private LinearLayout mPopLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_rate_pop, this, false);
    private LinearLayout mBsLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_bs_pop, this, false);
    private RelativeLayout mControllerLayout;
    private LinearLayout bottomNormal;
    private TextView mDefinition;
    private TextView mBeishu;
    private ImageView mNext;
    private ImageView mStartPlay;
    private SmartImageView mIcon;
    /**
     * Speed labels in the form "<number>X". The click handler strips the X and parses the rest as
     * a float.
     */
    private List<String> mMultiBsData = new ArrayList<>();
    protected ImageView mFullScreen1;
    protected ImageView mPlayButton1;
    private OnRateSwitchListener mOnRateSwitchListener;

    /**
     * Each constructor repeats the same popup setup, so a change to one must be copied to the
     * other two. find() runs last because the click handlers it wires use both popups.
     */
    public SelectView(Context context) {
        super(context);
        mPopupWindow.setContentView(mPopLayout);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setClippingEnabled(false);
        mBsppWindow.setContentView(mBsLayout);
        mBsppWindow.setOutsideTouchable(true);
        mBsppWindow.setClippingEnabled(false);
        find();
    }

    public SelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPopupWindow.setContentView(mPopLayout);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setClippingEnabled(false);
        mBsppWindow.setContentView(mBsLayout);
        mBsppWindow.setOutsideTouchable(true);
        mBsppWindow.setClippingEnabled(false);
        find();
    }

    public SelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPopupWindow.setContentView(mPopLayout);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setClippingEnabled(false);
        mBsppWindow.setContentView(mBsLayout);
        mBsppWindow.setOutsideTouchable(true);
        mBsppWindow.setClippingEnabled(false);
        find();
    }

    /**
     * Finds the grid views inside the two popup layouts and the bar controls inside this view,
     * sets the two button labels, wires every click handler, and fills the speed list.
     */
    private void find(){
        mGridView = mPopLayout.findViewById(R.id.gridView);
        mbsGridView = mBsLayout.findViewById(R.id.bs_gridView);
        mControllerLayout = findViewById(R.id.bottom_controller);
        bottomNormal = findViewById(R.id.bottom_normal);
        mDefinition = findViewById(R.id.tv_definition);
        mDefinition.setText("选集");
        mBeishu = findViewById(R.id.tv_beishu);
        mBeishu.setText("倍速");
        mNext = findViewById(R.id.iv_next);
        mFullScreen1 = findViewById(R.id.fullscreen1);
        mFullScreen1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen();
            }
        });
        mPlayButton1 = findViewById(R.id.iv_play1);
        mPlayButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mControlWrapper.togglePlay();
            }
        });
        mStartPlay = findViewById(R.id.start_play);
        mStartPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mControlWrapper.togglePlay();
            }
        });
        mIcon = findViewById(R.id.water_mark);
        // Advances to the following episode while one exists. For example, with three episodes and
        // mCurIndex 2, the test 2 < 2 fails, so only the completion toast shows.
        mNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurIndex < mMultiRateData.size() - 1) {
                    mCurIndex++;
                    switchDefinition(mMultiRateData.get(mCurIndex), mCurIndex);
                } else {
                    Toast.makeText(getContext(), R.string.dkplayer_complete, Toast.LENGTH_SHORT).show();
                }
            }
        });
        mDefinition.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup's own content layout is passed as the anchor, and the popup is centred
                // with no offset.
                mPopupWindow.showAtLocation(mPopLayout, Gravity.CENTER,0,0);
            }
        });
        // A tap on the popup background outside any grid item closes the episode picker.
        mPopLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        mBeishu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBsppWindow.showAtLocation(mBsLayout, Gravity.CENTER,0,0);
            }
        });
        // A tap on the popup background closes the speed picker.
        mBsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBsppWindow.dismiss();
            }
        });

        // Clearing first guarantees exactly six entries in this order, so index 2 is "1X". That
        // matches BGridViewAdapter's default highlight.
        mMultiBsData.clear();
        mMultiBsData.add("0.5X");
        mMultiBsData.add("0.75X");
        mMultiBsData.add("1X");
        mMultiBsData.add("1.25X");
        mMultiBsData.add("1.5X");
        mMultiBsData.add("2.0X");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_select_control_view;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        super.onVisibilityChanged(isVisible, anim);
    }

    /**
     * The base handling runs first. Play states other than the five listed leave these views
     * untouched.
     */
    @Override
    public void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        switch (playState) {
            case 2:
                mIcon.setVisibility(View.GONE);
                break;
            // In state 3 the bar button shows as selected, the watermark appears and the centre
            // start button hides.
            case 3:
                mPlayButton1.setSelected(true);
                mIcon.setVisibility(View.VISIBLE);
                mStartPlay.setVisibility(GONE);
                break;
            // In state 4 the centre start button comes back only when not in full screen.
            case 4:
                mPlayButton1.setSelected(false);
                if(!mControlWrapper.isFullScreen()){
                    mStartPlay.setVisibility(VISIBLE);
                }
                break;
            case 5:
                mIcon.setVisibility(View.GONE);
                break;
            // In state 7 the bar button's selection is resynced from isPlaying.
            case 7:
                mPlayButton1.setSelected(mControlWrapper.isPlaying());
                break;
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        super.onPlayerStateChanged(playerState);
        // 11 is full screen; every other player state uses the normal layout
        if (playerState != 11) {
            // Margins in layout params are raw pixels: 10 on each side outside full screen.
            RelativeLayout.LayoutParams layoutParamsN = (RelativeLayout.LayoutParams) bottomNormal.getLayoutParams();
            layoutParamsN.leftMargin = 10;
            layoutParamsN.rightMargin = 10;
            bottomNormal.setLayoutParams(layoutParamsN);
            RelativeLayout.LayoutParams layoutParamsC = (RelativeLayout.LayoutParams) mControllerLayout.getLayoutParams();
            layoutParamsC.leftMargin = 10;
            layoutParamsC.rightMargin = 10;
            mControllerLayout.setLayoutParams(layoutParamsC);

            mPlayButton.setVisibility(View.VISIBLE);
            mFullScreen.setVisibility(View.VISIBLE);
            mFullScreen1.setSelected(false);
            mControllerLayout.setVisibility(View.GONE);
            // Only the episode popup is dismissed when leaving full screen.
            mPopupWindow.dismiss();
        } else {
            mPlayButton.setVisibility(View.GONE);
            mFullScreen.setVisibility(View.GONE);
            mFullScreen1.setSelected(true);
            mControllerLayout.setVisibility(View.VISIBLE);
            mStartPlay.setVisibility(GONE);
            // Full screen widens the side margins: 100 for the normal bottom bar and 80 for the
            // controller bar.
            RelativeLayout.LayoutParams layoutParamsN1 = (RelativeLayout.LayoutParams) bottomNormal.getLayoutParams();
            layoutParamsN1.leftMargin = 100;
            layoutParamsN1.rightMargin = 100;
            bottomNormal.setLayoutParams(layoutParamsN1);
            RelativeLayout.LayoutParams layoutParamsC1 = (RelativeLayout.LayoutParams) mControllerLayout.getLayoutParams();
            layoutParamsC1.leftMargin = 80;
            layoutParamsC1.rightMargin = 80;
            mControllerLayout.setLayoutParams(layoutParamsC1);
        }
    }

    /**
     * 设置选集数据及当前选中的索引
     */
    public void setData(List<VideoInfoModel> data, int index) {
        // Keeps the caller's list itself; the adapter and the next button read it on every use.
        // New adapters are built on each call, so the speed grid's highlight returns to index 2.
        mMultiRateData = data;
        mGridView.setAdapter(new GridViewAdapter());
        mbsGridView.setAdapter(new BGridViewAdapter());
        // mCurIndex changes only when the label view was found.
        if (mDefinition != null) {
            mCurIndex = index;
        }
        // A list of one episode, or an empty one, hides the picker button and the next button.
        // Nothing here ever sets them visible again, so a later call with a longer list leaves
        // them hidden.
        if (data.size() <= 1) {
            mDefinition.setVisibility(GONE);
            mNext.setVisibility(GONE);
        }
    }

    /**
     * Only hides the button. Passing true has no effect and does not re-show it.
     */
    public void showSelect(boolean show){
        if(!show){
            mDefinition.setVisibility(GONE);
        }
    }

    /**
     * Same one-way behaviour as showSelect, for the speed button.
     */
    public void showSpeed(boolean show){
        if(!show){
            mBeishu.setVisibility(GONE);
        }
    }

    /**
     * Places a watermark image from a JSON object with keys url, x and y.
     */
    public void setIcon(UZModuleContext uzModuleContext, JSONObject jsObject) {
        String url = jsObject.optString("url");
        int x = jsObject.optInt("x", 0);
        int y = jsObject.optInt("y", 0);
        // A "widget" prefix is resolved through the module context and loaded as a local bitmap.
        // The "http" test also matches https. A missing url gives an empty string from optString,
        // so neither branch runs, the image is unchanged, and the position below still applies.
        if (url.startsWith("widget")) {
            Bitmap bm = UZUtility.getLocalImage(uzModuleContext.makeRealPath(url));
            mIcon.setImageBitmap(bm);
        } else if (url.startsWith("http")) {
            mIcon.setImageUrl(url);
        }
        // x and y become left and top margins in pixels. Both default to 0, which pins the icon to
        // the top-left.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = x;
        lp.topMargin = y;
        mIcon.setLayoutParams(lp);
    }

    /**
     * Builds one cell per episode in mMultiRateData. The cell at mCurIndex is highlighted.
     */
    public class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMultiRateData.size();
        }

        @Override
        public Object getItem(int position) {
            return mMultiRateData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder is stored as the item view's tag so recycled views skip the lookup. The
            // position is stored on the text view so the listener reads whichever row the view is
            // currently bound to.
            Holder holder = new Holder();
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_rate_item, null);
                holder.textView = convertView.findViewById(R.id.textView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            VideoInfoModel data = mMultiRateData.get(position);
            holder.textView.setText(data.getIndex());
            holder.textView.setTag(position);
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Holder holder = (Holder) v.getTag();
                    int currentIndex = (Integer) holder.textView.getTag();
                    // Tapping the episode already playing does nothing, and the popup stays open.
                    if(mCurIndex == currentIndex)
                        return;
                    // switchDefinition receives the new index before mCurIndex is updated. The
                    // listener therefore sees the old value in mCurIndex.
                    switchDefinition(mMultiRateData.get(currentIndex), currentIndex);
                    mPopupWindow.dismiss();
                    mCurIndex = currentIndex;
                }
            });
            // Rows are coloured on every bind, so a recycled view never keeps a stale red
            // background.
            if (mCurIndex == position) {
                convertView.setBackgroundColor(Color.RED);
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dkplayer_translucent_color));
            }
            return convertView;
        }

        class Holder {
            private TextView textView;
        }
    }

    public class BGridViewAdapter extends BaseAdapter {
        /**
         * Starts at 2, the "1X" entry. It lives in the adapter, so each new adapter from setData
         * starts there again.
         */
        private int curIndex = 2;

        @Override
        public int getCount() {
            return mMultiBsData.size();
        }

        @Override
        public Object getItem(int position) {
            return mMultiBsData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = new Holder();
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_bs_item, null);
                holder.bs_textView = convertView.findViewById(R.id.bs_textView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            String data = mMultiBsData.get(position);
            holder.bs_textView.setText(data);
            holder.bs_textView.setTag(position);
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Holder holder = (Holder) v.getTag();
                    int currentIndex = (Integer) holder.bs_textView.getTag();
                    // Re-selecting the current speed does nothing, and the popup stays open.
                    if(curIndex == currentIndex)
                        return;
                    // The tapped cell turns red at once instead of waiting for the grid to
                    // re-bind.
                    v.setBackgroundColor(Color.RED);
                    String s = mMultiBsData.get(currentIndex);
                    // For example, "1.25X" becomes "1.25" and then 1.25f, which goes to setSpeed.
                    float spd = Float.parseFloat(s.replace("X",""));
                    mControlWrapper.setSpeed(spd);
                    mBsppWindow.dismiss();
                    curIndex = currentIndex;
                }
            });
            if (curIndex == position) {
                convertView.setBackgroundColor(Color.RED);
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dkplayer_translucent_color));
            }
            return convertView;
        }

        class Holder {
            private TextView bs_textView;
        }
    }

    /**
     * Hides the controller and stops progress updates before notifying the listener. With no
     * listener set, only those two steps happen and the episode does not change.
     */
    private void switchDefinition(VideoInfoModel rate, int index) {
        mControlWrapper.hide();
        mControlWrapper.stopProgress();
        if (mOnRateSwitchListener != null) {
            mOnRateSwitchListener.onRateChange(rate, index);
        }
    }

    private List<VideoInfoModel> mMultiRateData;

    public void setOnRateSwitchListener(OnRateSwitchListener onRateSwitchListener) {
        mOnRateSwitchListener = onRateSwitchListener;
    }

    /**
     * Receives the chosen episode model and its index in the list passed to setData.
     */
    public interface OnRateSwitchListener {
        void onRateChange(VideoInfoModel data, int index);
    }
}
