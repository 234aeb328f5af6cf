/*
 * Push settings for a live stream. It is Serializable so it can travel as an Intent extra to
 * LiveAnchorActivity.
 */
package com.rallabex.live.bean;

import java.io.Serializable;

/**
 * 直播推流配置，由服务器的直播设置填入
 */
public class LiveConfigBean implements Serializable {

    private int bitrate;
    private int fps;

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }
}
