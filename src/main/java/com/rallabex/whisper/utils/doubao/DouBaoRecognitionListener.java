package com.rallabex.whisper.utils.doubao;

/**
 * 豆包识别监听器接口
 */
public interface DouBaoRecognitionListener {

    /**
     * WebSocket连接成功
     */
    void onConnected();

    /**
     * WebSocket连接断开
     * @param code 关闭代码
     * @param reason 关闭原因
     */
    void onDisconnected(int code, String reason);

    /**
     * 识别结果回调
     * @param text 识别文本
     * @param isFinal 是否为最终结果
     * @param startTime 开始时间（毫秒）
     * @param endTime 结束时间（毫秒）
     */
    void onResult(String text, boolean isFinal, long startTime, long endTime);

    /**
     * 错误回调
     * @param errorCode 错误代码
     * @param errorMessage 错误信息
     */
    void onError(int errorCode, String errorMessage);

    /**
     * 音频发送进度回调
     * @param packetsSent 已发送包数
     */
    void onAudioSent(int packetsSent);

    /**
     * 连接状态变化回调
     * @param status 状态描述
     */
    void onConnectionStateChanged(String status);
}
