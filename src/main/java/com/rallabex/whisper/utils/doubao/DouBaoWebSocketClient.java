/*
 * Manages one OkHttp WebSocket session with the recognition server. connect() opens the session
 * with key headers taken from DouBaoConfig, and the inner listener marks it connected once the
 * handshake succeeds. Only after that do sendFullClientRequest and sendAudioData push binary
 * frames built by DouBaoMessageBuilder. Incoming binary frames are decoded by DouBaoResponseParser
 * and passed to the WebSocketCallback, while text frames are only logged. The volatile flags and
 * socket reference are shared between caller threads and OkHttp's listener thread. close() clears
 * them, and the listener ignores open, close and failure events from a socket that a newer
 * connect() has replaced.
 */
package com.rallabex.whisper.utils.doubao;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * 豆包WebSocket客户端
 * 负责处理与豆包服务器的WebSocket连接、消息收发
 */
public class DouBaoWebSocketClient {
    
    private static final String TAG = "DouBaoWebSocketClient";
    
    private DouBaoConfig config;
    private OkHttpClient httpClient;
    /**
     * Volatile because isStale reads it on OkHttp's listener thread. Each connect() replaces it
     * and close() nulls it.
     */
    private volatile WebSocket webSocket;
    private WebSocketCallback callback;
    
    // 消息构建和解析器
    private DouBaoMessageBuilder messageBuilder;
    private DouBaoResponseParser responseParser;
    
    // 连接状态
    private volatile boolean isConnected = false;
    /**
     * This flag is true from connect() until onOpen, onClosed, onFailure or close() clears it.
     * While it is set, another connect() is a no-op.
     */
    private volatile boolean isConnecting = false;
    
    /**
     * WebSocket回调接口
     */
    public interface WebSocketCallback {
        /**
         * 连接成功
         */
        void onConnected();
        
        /**
         * 接收到消息
         */
        void onMessage(DouBaoResponseParser.RecognitionResult result);
        
        /**
         * 连接关闭
         */
        void onClosed(int code, String reason);
        
        /**
         * 发生错误
         */
        void onError(int errorCode, String errorMessage);
    }
    
    /**
     * 构造函数
     */
    public DouBaoWebSocketClient(DouBaoConfig config, WebSocketCallback callback) {
        this.config = config;
        this.callback = callback;
        this.messageBuilder = new DouBaoMessageBuilder(config);
        this.responseParser = new DouBaoResponseParser();
        
        // 创建OkHttpClient
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS) // 不超时
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }
    
    /**
     * 连接到豆包服务器
     */
    public synchronized boolean connect() {
        // True here means a session is open or pending, not that it is usable; the handshake
        // outcome arrives later through onConnected or onError.
        if (isConnected || isConnecting) {
            Log.w(TAG, "已连接或正在连接中");
            return true;
        }
        
        try {
            // The flag is set before the request is built, so that an exception while building the
            // request or starting the socket is reset by the catch below.
            isConnecting = true;
            
            // 构建请求
            String url = DouBaoConfig.getServerUrl();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("X-Api-App-Key", config.getAppKey())
                    .addHeader("X-Api-Access-Key", config.getAccessKey())
                    .addHeader("X-Api-Resource-Id", config.getResourceId())
                    .addHeader("X-Api-Connect-Id", config.getConnectId())
                    .build();
            
            // 创建WebSocket连接
            webSocket = httpClient.newWebSocket(request, new InternalWebSocketListener());
            
            Log.e(TAG, "开始连接到豆包服务器: " + url);
            Log.e(TAG, "连接ID: " + config.getConnectId());
            
            // newWebSocket returns at once and connects in the background, so true only means the
            // attempt has started.
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "连接失败: " + e.getMessage());
            isConnecting = false;
            if (callback != null) {
                // -1 is the code used whenever there is no HTTP status, the same code onFailure
                // uses when it has no response.
                callback.onError(-1, "连接失败: " + e.getMessage());
            }
            return false;
        }
    }
    
    /**
     * 发送完整客户端请求
     */
    public boolean sendFullClientRequest() {
        // isConnected is set only by onOpen, so any call made before the handshake finishes fails
        // at once instead of being queued.
        if (!isConnected) {
            Log.e(TAG, "WebSocket未连接");
            return false;
        }
        
        try {
            byte[] request = messageBuilder.buildFullClientRequest();
            // OkHttp's send only enqueues the frame. It returns false once the socket is closing
            // or closed, or when its outgoing buffer is full, so true does not mean the frame was
            // delivered.
            boolean sent = webSocket.send(ByteString.of(request));
            
            if (sent) {
                Log.e(TAG, "发送完整客户端请求成功，大小: " + request.length + " bytes");
            } else {
                Log.e(TAG, "发送完整客户端请求失败");
            }
            
            return sent;
            
        } catch (Exception e) {
            Log.e(TAG, "发送完整客户端请求异常: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 发送音频数据
     */
    public boolean sendAudioData(byte[] audioData, boolean isLastPacket) {
        if (!isConnected) {
            Log.e(TAG, "WebSocket未连接");
            return false;
        }
        
        try {
            byte[] request = messageBuilder.buildAudioOnlyRequest(audioData, isLastPacket);
            boolean sent = webSocket.send(ByteString.of(request));
            
            if (sent) {
                // The gap between the raw size and the message size is the framing that the
                // builder adds around the audio.
                Log.d(TAG, "发送音频数据成功，原始大小: " + audioData.length + 
                      " bytes，消息大小: " + request.length + " bytes" + 
                      (isLastPacket ? "（最后一包）" : ""));
            } else {
                Log.e(TAG, "发送音频数据失败");
            }
            
            return sent;
            
        } catch (Exception e) {
            Log.e(TAG, "发送音频数据异常: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 关闭连接
     */
    public void close() {
        // The flags are cleared before the socket closes, so any send made during the close
        // handshake is refused at once.
        isConnected = false;
        isConnecting = false;
        
        if (webSocket != null) {
            try {
                // 1000 is the normal-closure code. The close handshake finishes later, and the
                // listener's onClosed then still forwards to the callback, unless connect() has
                // opened a newer socket by then.
                webSocket.close(1000, "Client closed");
            } catch (Exception e) {
                Log.e(TAG, "关闭WebSocket时出错: " + e.getMessage());
            }
            // With the field null, isStale treats the old socket's later events as current. Once
            // connect() sets a new socket, those events become stale.
            webSocket = null;
        }
        
        Log.e(TAG, "WebSocket连接已关闭");
    }
    
    /**
     * 是否已连接
     */
    public boolean isConnected() {
        return isConnected;
    }
    
    /**
     * 内部WebSocket监听器
     */
    private class InternalWebSocketListener extends WebSocketListener {
        
        /**
         * An event of a socket that close() let go and connect() has since replaced belongs to the
         * old session, so it must not change the new session's state or reach the callback.
         */
        private boolean isStale(WebSocket socket) {
            // Example: close() drops socket A and connect() opens socket B; a late onClosed from A
            // sees current B, which is not A, so it is stale. If the field is still null, nothing
            // is stale.
            WebSocket current = DouBaoWebSocketClient.this.webSocket;
            return current != null && current != socket;
        }
        
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.e(TAG, "WebSocket连接成功");
            if (isStale(webSocket)) {
                return;
            }
            
            // 获取服务端返回的Log ID
            String logId = response.header("X-Tt-Logid");
            if (logId != null) {
                Log.e(TAG, "服务端LogId: " + logId);
            }
            
            // The flags are set before the callback runs, so onConnected can call
            // sendFullClientRequest right away and pass its isConnected check.
            isConnected = true;
            isConnecting = false;
            
            if (callback != null) {
                callback.onConnected();
            }
        }
        
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Log.d(TAG, "收到二进制消息，大小: " + bytes.size() + " bytes");
            
            // No staleness check is applied here. An unparsable frame only logs a warning, a null
            // result is dropped silently, and any exception is reported to the callback with code
            // -1.
            try {
                // 解析响应消息
                DouBaoResponseParser.ParsedResponse parsedResponse = 
                        responseParser.parseResponse(bytes.toByteArray());
                
                if (parsedResponse != null) {
                    // 提取识别结果
                    DouBaoResponseParser.RecognitionResult result = 
                            responseParser.parseRecognitionResult(parsedResponse);
                    
                    if (result != null && callback != null) {
                        callback.onMessage(result);
                    }
                } else {
                    Log.w(TAG, "无法解析响应消息");
                }
                
            } catch (Exception e) {
                Log.e(TAG, "处理消息时出错: " + e.getMessage());
                if (callback != null) {
                    callback.onError(-1, "处理消息时出错: " + e.getMessage());
                }
            }
        }
        
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Text frames are never forwarded to the callback.
            Log.d(TAG, "收到文本消息: " + text);
        }
        
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Log.e(TAG, "WebSocket正在关闭，code: " + code + ", reason: " + reason);
        }
        
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.e(TAG, "WebSocket已关闭，code: " + code + ", reason: " + reason);
            if (isStale(webSocket)) {
                return;
            }
            isConnected = false;
            isConnecting = false;
            
            if (callback != null) {
                callback.onClosed(code, reason);
            }
        }
        
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.e(TAG, "WebSocket连接失败: " + t.getMessage());
            if (isStale(webSocket)) {
                return;
            }
            isConnected = false;
            isConnecting = false;
            
            // Example: a handshake rejected with HTTP 401 reaches onError with code 401, while a
            // network failure with no response gives -1.
            String errorMessage = "连接失败: " + t.getMessage();
            if (response != null) {
                errorMessage += ", HTTP状态码: " + response.code();
            }
            
            if (callback != null) {
                callback.onError(response != null ? response.code() : -1, errorMessage);
            }
        }
    }
}
