/*
 * Connects an audio recorder to a speech recognition WebSocket. start() sets the uid and opens the
 * connection. onConnected() sends the full client request and only then starts recording. Each
 * recorded chunk goes out as a non-final packet, and stop() ends recording and sends an empty
 * final packet. Results, errors and connection changes all go to the DouBaoRecognitionListener,
 * and release() frees the recorder and closes the socket. Both the socket and the recorder report
 * back through this one object.
 */
package com.rallabex.whisper.utils.doubao;

import android.util.Log;

/**
 * 豆包语音识别客户端：录音，连接服务器，按包发送音频，把结果交给监听器
 */
public class DouBaoAudioClient implements DouBaoWebSocketClient.WebSocketCallback,
        DouBaoAudioRecorder.AudioDataCallback {

    private static final String TAG = "DouBaoAudioClient";

    private final DouBaoConfig config;
    private final DouBaoRecognitionListener listener;
    private final DouBaoWebSocketClient webSocketClient;
    private final DouBaoAudioRecorder audioRecorder;
    /**
     * Set in start() and used only to tag log and error messages.
     */
    private String streamId;
    /**
     * Counts the chunks the socket accepted. Nothing resets it, so a second start() continues the
     * same count.
     */
    private int packetsSent;

    public DouBaoAudioClient(DouBaoConfig config, DouBaoRecognitionListener listener) {
        this.config = config;
        this.listener = listener;
        this.webSocketClient = new DouBaoWebSocketClient(config, this);
        this.audioRecorder = new DouBaoAudioRecorder();
    }

    /**
     * 连接服务器；连上后发送完整客户端请求并开始录音。录音器未初始化或连接失败时返回 false
     */
    public boolean start(String uid, String streamId) {
        this.streamId = streamId;
        // Checked before connecting, so no connection opens when the recorder cannot produce
        // audio.
        if (!audioRecorder.isInitialized()) {
            Log.e(TAG, "[" + streamId + "] 录音器未初始化");
            return false;
        }
        config.setUid(uid);
        listener.onConnectionStateChanged("连接中");
        return webSocketClient.connect();
    }

    /**
     * 停止录音并发送最后一包
     */
    public void stop() {
        audioRecorder.stopRecording();
        // An empty array flagged as last ends the stream. Recording stops first, so no ordinary
        // chunk is sent after it.
        webSocketClient.sendAudioData(new byte[0], true);
        Log.e(TAG, "[" + streamId + "] 已停止，共发送 " + packetsSent + " 包");
    }

    /**
     * 释放录音器并关闭连接
     */
    public void release() {
        audioRecorder.release();
        webSocketClient.close();
    }

    @Override
    public void onConnected() {
        listener.onConnected();
        listener.onConnectionStateChanged("已连接");
        // The || short-circuits: if the request fails to send, recording never starts, and either
        // failure is reported with code -1.
        if (!webSocketClient.sendFullClientRequest() || !audioRecorder.startRecording(this)) {
            listener.onError(-1, "[" + streamId + "] 启动识别失败");
        }
    }

    @Override
    public void onMessage(DouBaoResponseParser.RecognitionResult result) {
        if (result.isError) {
            listener.onError(result.errorCode, result.errorMessage);
        } else {
            listener.onResult(result.text, result.isFinal, result.startTime, result.endTime);
        }
    }

    @Override
    public void onClosed(int code, String reason) {
        listener.onConnectionStateChanged("已断开");
        listener.onDisconnected(code, reason);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        listener.onError(errorCode, errorMessage);
    }

    @Override
    public void onAudioData(byte[] audioData, int length) {
        if (webSocketClient.sendAudioData(audioData, false)) {
            listener.onAudioSent(++packetsSent);
        }
    }

    @Override
    public void onRecordingError(String error) {
        listener.onError(-1, error);
    }
}
