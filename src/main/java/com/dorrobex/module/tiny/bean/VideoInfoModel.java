/*
 * Holds one immutable playlist entry built by ModuleUtil from a call's list. The index is kept as
 * text, so a label such as "EP1" is shown as given, and the live flag decides whether the
 * controller hides the seek bar.
 */
package com.dorrobex.module.tiny.bean;

/**
 * 一个播放项: 标题、地址、选集里显示的序号, 以及是否直播
 */
public class VideoInfoModel {
    private final String title;
    private final String url;
    private final String index;
    private final boolean live;

    public VideoInfoModel(String title, String url, String index, boolean live) {
        this.title = title;
        this.url = url;
        this.index = index;
        this.live = live;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getIndex() {
        return index;
    }

    public boolean isLive() {
        return live;
    }
}
