/*
 * Runs a single manual streaming speech-recognition test. startTest builds a fixed configuration
 * and a listener that logs every event, then hands both to a DouBaoAudioClient and starts it.
 * stopTest stops and releases that client. The isTestRunning flag is shared by startTest, stopTest
 * and the listener: only a successful start() sets it, and either stopTest or the listener's
 * onDisconnected clears it. The static helpers print usage notes and check permissions and library
 * classes, and they never touch instance state.
 */
package com.rallabex.whisper.utils.doubao;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 豆包语音识别测试类
 */
public class DouBaoTest {
    
    private static final String TAG = "DouBaoTest";
    
    /**
     * Replaced by each startTest call that gets past the running guard, and cleared only by
     * stopTest after stop() and release().
     */
    private DouBaoAudioClient audioClient;
    private boolean isTestRunning = false;
    
    /**
     * 开始测试
     */
    public void startTest(Context context) {
        // Because the flag is set only when start() reports success, a start that failed or threw
        // can simply be retried.
        if (isTestRunning) {
            Log.w(TAG, "测试已在进行中");
            return;
        }
        
        Log.e(TAG, "开始豆包语音识别测试");
        
        try {
            // 创建测试配置
            DouBaoConfig config = createTestConfig();
            
            // 创建测试监听器
            DouBaoRecognitionListener listener = createTestListener();
            
            // 创建并启动音频客户端
            audioClient = new DouBaoAudioClient(config, listener);
            
            // The user id passed here matches the uid set in createTestConfig.
            if (audioClient.start("test_user_123", "test_stream_456")) {
                isTestRunning = true;
                Log.e(TAG, "豆包语音识别测试启动成功");
            } else {
                Log.e(TAG, "豆包语音识别测试启动失败");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "测试启动异常: " + e.getMessage());
        }
    }
    
    /**
     * 停止测试
     */
    public void stopTest() {
        // onDisconnected also clears the flag, so a call made after the server has disconnected
        // returns here without stopping or releasing the client.
        if (!isTestRunning) {
            Log.w(TAG, "测试未在运行");
            return;
        }
        
        Log.e(TAG, "停止豆包语音识别测试");
        
        if (audioClient != null) {
            // The client is stopped before it is released, and the field is cleared last so a
            // later startTest builds a new client.
            audioClient.stop();
            audioClient.release();
            audioClient = null;
        }
        
        isTestRunning = false;
    }
    
    /**
     * 创建测试配置
     */
    private DouBaoConfig createTestConfig() {
        DouBaoConfig config = new DouBaoConfig(
                "test-app-key",      // 替换为真实的AppKey
                "test-access-key",   // 替换为真实的AccessKey
                "volc.bigasr.sauc.duration"
        );
        
        // 设置用户信息
        config.setUid("test_user_123");
        config.setPlatform("Android_Test");
        config.setAppVersion("1.0.0_test");
        
        // 设置音频参数
        config.setAudioFormat("pcm");
        config.setAudioCodec("raw");
        // At 16000 samples per second, 16 bits and one channel, raw PCM runs at 32000 bytes per
        // second, so a 200 ms packet as the printed instructions describe is 6400 bytes.
        config.setAudioRate(16000);
        config.setAudioBits(16);
        config.setAudioChannel(1);
        
        // 设置识别参数
        config.setModelName("bigmodel");
        config.setEnableItn(true);      // 开启ITN
        config.setEnablePunc(true);     // 开启标点
        config.setEnableDdc(false);     // 关闭DDC
        config.setShowUtterances(true);
        config.setResultType("full");   // 返回全部结果
        
        return config;
    }
    
    /**
     * 创建测试监听器
     */
    private DouBaoRecognitionListener createTestListener() {
        // Every callback only logs except onDisconnected, which also clears the running flag.
        return new DouBaoRecognitionListener() {
            @Override
            public void onConnected() {
                Log.e(TAG, "✅ 测试 - WebSocket连接成功");
            }
            
            @Override
            public void onResult(String text, boolean isFinal, long startTime, long endTime) {
                Log.e(TAG, "✅ 测试 - 识别结果: \"" + text + "\"" + 
                        (isFinal ? " [FINAL]" : " [PARTIAL]") + 
                        " (时间: " + startTime + "-" + endTime + "ms)");
                
                // length() counts UTF-16 chars, and null text is reported as 0.
                if (isFinal) {
                    Log.e(TAG, "📊 测试统计 - 完整识别结果长度: " + 
                            (text != null ? text.length() : 0) + "字符");
                }
            }
            
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "❌ 测试 - 发生错误: [" + errorCode + "] " + errorMessage);
            }
            
            @Override
            public void onDisconnected(int code, String reason) {
                Log.e(TAG, "⚠️ 测试 - 连接断开: [" + code + "] " + reason);
                // This lets a later startTest proceed without stopTest, but the client is neither
                // stopped nor released here.
                isTestRunning = false;
            }
            
            @Override
            public void onAudioSent(int packetsSent) {
                Log.d(TAG, "📤 测试 - 音频发送: " + packetsSent + " 包");
            }
            
            @Override
            public void onConnectionStateChanged(String state) {
                Log.e(TAG, "🔄 测试 - 连接状态: " + state);
            }
        };
    }
    
    /**
     * 检查测试是否正在运行
     */
    public boolean isTestRunning() {
        return isTestRunning;
    }
    
    /**
     * 打印测试说明
     */
    public static void printTestInstructions() {
        Log.e(TAG, "==================== 豆包语音识别测试说明 ====================");
        Log.e(TAG, "1. 确保设备有麦克风权限");
        Log.e(TAG, "2. 确保网络连接正常");
        Log.e(TAG, "3. 需要配置正确的API密钥（appKey、accessKey、resourceId）");
        Log.e(TAG, "4. 测试将使用200ms音频分包进行双向流式识别");
        Log.e(TAG, "5. 识别结果会实时输出到日志中");
        Log.e(TAG, "6. 注意观察连接状态和错误信息");
        Log.e(TAG, "================================================================");
    }
    
    /**
     * 检查测试环境
     */
    public static boolean checkTestEnvironment(Context context) {
        Log.e(TAG, "🔍 检查测试环境...");
        
        // Each failed check clears this flag, but every check still runs so that all problems get
        // logged in one pass.
        boolean allChecksPass = true;
        
        // 检查网络权限
        try {
            // INTERNET is an install-time permission, granted whenever the manifest declares it,
            // while RECORD_AUDIO is a runtime permission on Android 6.0 and later and may still be
            // ungranted.
            if (context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "✅ 网络权限检查通过");
            } else {
                Log.e(TAG, "❌ 网络权限检查失败: 未授权");
                allChecksPass = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ 网络权限检查失败: " + e.getMessage());
            allChecksPass = false;
        }
        
        // 检查录音权限
        try {
            if (context.checkCallingOrSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "✅ 录音权限检查通过");
            } else {
                Log.e(TAG, "❌ 录音权限检查失败: 未授权");
                allChecksPass = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ 录音权限检查失败: " + e.getMessage());
            allChecksPass = false;
        }
        
        // 检查依赖库
        try {
            // Class.forName also initializes the class, and only ClassNotFoundException is caught,
            // so a LinkageError or an initializer error would escape this method.
            Class.forName("okhttp3.OkHttpClient");
            Log.e(TAG, "✅ OkHttp依赖检查通过");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "❌ OkHttp依赖检查失败: " + e.getMessage());
            allChecksPass = false;
        }
        
        try {
            Class.forName("com.alibaba.fastjson.JSON");
            Log.e(TAG, "✅ FastJSON依赖检查通过");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "❌ FastJSON依赖检查失败: " + e.getMessage());
            allChecksPass = false;
        }
        
        if (allChecksPass) {
            Log.e(TAG, "🎉 测试环境检查完成，可以开始测试");
        } else {
            Log.e(TAG, "⚠️ 测试环境存在问题，请检查");
        }
        
        return allChecksPass;
    }
}
