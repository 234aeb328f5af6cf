/*
 * Settings for one recognition session. The service address is static and shared by all instances,
 * while the app key, access key and resource id are fixed when the instance is built. Each
 * instance draws its own random connect id. The user, audio and recognition options are mutable
 * fields read through getters. The audio defaults describe raw PCM at rate 16000, 16 bits and 1
 * channel, and DouBaoAudioClient.start() sets the uid before it connects.
 */
package com.rallabex.whisper.utils.doubao;

import java.util.UUID;

/**
 * 豆包语音识别配置
 */
public class DouBaoConfig {

    /**
     * 服务地址，所有配置共用；运行时可指向本机的替身（见 README）
     */
    private static String serverUrl = "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel_async";

    /**
     * These are final, so changing them needs a new instance, which also gets a new connect id.
     */
    private final String appKey;
    private final String accessKey;
    private final String resourceId;
    /**
     * Generated once when the instance is built, so every connection made with this config carries
     * the same id.
     */
    private final String connectId = UUID.randomUUID().toString();

    // 用户信息
    private String uid;
    private String platform;
    private String appVersion;

    // 音频参数，默认与 DouBaoAudioRecorder 录制的格式一致
    private String audioFormat = "pcm";
    private String audioCodec = "raw";
    /**
     * With these defaults, one second of raw audio is 16000 × 2 bytes × 1 channel = 32000 bytes.
     */
    private int audioRate = 16000;
    private int audioBits = 16;
    private int audioChannel = 1;

    // 识别参数
    private String modelName = "bigmodel";
    /**
     * These switches default to false and resultType to null; modelName is the only recognition
     * setting with a preset value.
     */
    private boolean enableItn;
    private boolean enablePunc;
    private boolean enableDdc;
    private boolean showUtterances;
    private String resultType;

    public DouBaoConfig(String appKey, String accessKey, String resourceId) {
        this.appKey = appKey;
        this.accessKey = accessKey;
        this.resourceId = resourceId;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    /**
     * Static, so the new address applies to every config, including ones already built.
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getResourceId() {
        return resourceId;
    }

    /**
     * 每个配置一个连接 ID
     */
    public String getConnectId() {
        return connectId;
    }

    public String getUid() {
        return uid;
    }

    /**
     * DouBaoAudioClient.start() calls this before connecting, replacing any earlier uid.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(String audioFormat) {
        this.audioFormat = audioFormat;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public int getAudioRate() {
        return audioRate;
    }

    public void setAudioRate(int audioRate) {
        this.audioRate = audioRate;
    }

    public int getAudioBits() {
        return audioBits;
    }

    public void setAudioBits(int audioBits) {
        this.audioBits = audioBits;
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public void setAudioChannel(int audioChannel) {
        this.audioChannel = audioChannel;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public boolean isEnableItn() {
        return enableItn;
    }

    public void setEnableItn(boolean enableItn) {
        this.enableItn = enableItn;
    }

    public boolean isEnablePunc() {
        return enablePunc;
    }

    public void setEnablePunc(boolean enablePunc) {
        this.enablePunc = enablePunc;
    }

    public boolean isEnableDdc() {
        return enableDdc;
    }

    public void setEnableDdc(boolean enableDdc) {
        this.enableDdc = enableDdc;
    }

    public boolean isShowUtterances() {
        return showUtterances;
    }

    public void setShowUtterances(boolean showUtterances) {
        this.showUtterances = showUtterances;
    }

    public String getResultType() {
        return resultType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }
}
