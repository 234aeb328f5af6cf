/*
 * Captures microphone audio as 16 kHz, 16-bit mono PCM and hands it to a callback in 6400-byte
 * frames, from a background thread. The constructor builds the AudioRecord. If that fails the
 * field stays null, isInitialized reports false and startRecording refuses to run. startRecording
 * stores the callback, starts capture and spawns a thread running recordingLoop, which reads one
 * frame at a time and drops frames it judges silent. stopRecording clears the shared isRecording
 * flag, stops capture and joins the thread. release stops first and then frees the recorder, after
 * which this object cannot record again.
 */
package com.rallabex.whisper.utils.doubao;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * 豆包音频录制器
 * 录制16kHz、16bit、单声道的PCM音频，每200ms一包
 */
public class DouBaoAudioRecorder {

    private static final String TAG = "DouBaoAudioRecorder";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    // 200ms一包：16000 * 0.2 * 16bit / 8 * 1ch = 6400 bytes
    private static final int FRAME_SIZE_MS = 200;
    private static final int FRAME_SIZE_BYTES = (SAMPLE_RATE * FRAME_SIZE_MS / 1000) * 2;

    private AudioRecord audioRecord;
    /**
     * Shared by the caller's thread and the recording thread. startRecording sets it true. It goes
     * false either through stopRecording or when recordingLoop exits on its own.
     */
    private boolean isRecording = false;
    private Thread recordingThread;
    private AudioDataCallback callback;

    public interface AudioDataCallback {
        void onAudioData(byte[] audioData, int length);
        void onRecordingError(String error);
    }

    public DouBaoAudioRecorder() {
        initAudioRecord();
    }

    /**
     * 初始化AudioRecord
     */
    private void initAudioRecord() {
        try {
            // 确保buffer大小至少为12800字节（两帧音频数据）
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
            // Error results from getMinBufferSize are negative, so in that case max still yields
            // 12800.
            int bufferSize = Math.max(minBufferSize, FRAME_SIZE_BYTES * 2);

            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    bufferSize
            );

            // The constructor can return without throwing and still leave the object unusable, for
            // example without microphone access. Nulling the field here is what lets isInitialized
            // and startRecording see the failure.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord初始化失败");
                audioRecord = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "创建AudioRecord失败: " + e.getMessage());
            audioRecord = null;
        }
    }

    /**
     * 开始录音
     */
    public boolean startRecording(AudioDataCallback callback) {
        if (audioRecord == null) {
            Log.e(TAG, "AudioRecord未初始化");
            return false;
        }

        // A second call while recording returns true but keeps the old callback, because it
        // returns before the assignment below.
        if (isRecording) {
            Log.w(TAG, "录音已经在进行中");
            return true;
        }

        this.callback = callback;

        try {
            audioRecord.startRecording();
            // The flag is set before the thread starts, because recordingLoop checks it first and
            // would exit at once if it were still false.
            isRecording = true;

            // 启动录音线程
            recordingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    recordingLoop();
                }
            });
            recordingThread.start();

            Log.e(TAG, "开始录音，帧大小: " + FRAME_SIZE_BYTES + " bytes (" + FRAME_SIZE_MS + "ms)");
            return true;

        } catch (Exception e) {
            // This also covers a failure to start the thread after the flag was set, and leaves
            // the flag false so that a later call can retry.
            Log.e(TAG, "启动录音失败: " + e.getMessage());
            isRecording = false;
            return false;
        }
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        if (!isRecording) {
            return;
        }

        // Clearing the flag first ends the loop at its next check. The thread is joined, so a read
        // already in progress delivers its callback before this returns, and release() never
        // frees the recorder under it.
        isRecording = false;

        try {
            if (audioRecord != null) {
                audioRecord.stop();
            }

            if (recordingThread != null) {
                recordingThread.interrupt();
                // A callback running on the recording thread may call stopRecording. Joining its
                // own thread would then block forever, so the join is skipped in that case.
                if (recordingThread != Thread.currentThread()) {
                    recordingThread.join();
                }
                recordingThread = null;
            }

            Log.e(TAG, "录音已停止");

        } catch (Exception e) {
            Log.e(TAG, "停止录音时出错: " + e.getMessage());
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        stopRecording();

        if (audioRecord != null) {
            try {
                audioRecord.release();
            } catch (Exception e) {
                Log.e(TAG, "释放AudioRecord时出错: " + e.getMessage());
            }
            // With the field null, startRecording returns false from now on, so recording again
            // needs a new DouBaoAudioRecorder.
            audioRecord = null;
        }

        callback = null;
    }

    /**
     * 录音循环
     */
    private void recordingLoop() {
        // 每次读取一帧（6400字节）
        byte[] buffer = new byte[FRAME_SIZE_BYTES];

        // The loop ends on the flag, on an interrupt, on either handled read error, or on an
        // exception. Each error path reports through the callback first. Whatever ended it,
        // the flag is then false.
        while (isRecording && !Thread.currentThread().isInterrupted()) {
            try {
                int bytesRead = audioRecord.read(buffer, 0, buffer.length);

                // A read of 0, or a negative code other than the two handled below, matches no
                // branch, and the loop simply reads again.
                if (bytesRead > 0) {
                    // 静音数据不回调
                    if (!isSilence(buffer, bytesRead) && callback != null) {
                        // The read buffer is reused on every pass. A delivered frame is copied
                        // into a fresh array of exactly bytesRead bytes, so the receiver can keep
                        // it while the next read overwrites the buffer.
                        byte[] audioData = new byte[bytesRead];
                        System.arraycopy(buffer, 0, audioData, 0, bytesRead);
                        callback.onAudioData(audioData, bytesRead);
                    }
                } else if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                    Log.e(TAG, "AudioRecord无效操作");
                    if (callback != null) {
                        callback.onRecordingError("AudioRecord无效操作");
                    }
                    break;
                } else if (bytesRead == AudioRecord.ERROR_BAD_VALUE) {
                    Log.e(TAG, "AudioRecord参数错误");
                    if (callback != null) {
                        callback.onRecordingError("AudioRecord参数错误");
                    }
                    break;
                }

            } catch (Exception e) {
                Log.e(TAG, "录音循环出错: " + e.getMessage());
                if (callback != null) {
                    callback.onRecordingError("录音循环出错: " + e.getMessage());
                }
                break;
            }
        }
        isRecording = false;

        Log.e(TAG, "录音循环结束");
    }

    /**
     * 检查是否为静音数据
     * @param buffer 音频数据
     * @param length 数据长度
     * @return true 如果是静音
     */
    private boolean isSilence(byte[] buffer, int length) {
        // 简单的静音检测：检查平均音量是否低于阈值
        long sum = 0;
        // Averages the absolute value of every byte. For example, 6400 bytes summing to 32000 give
        // 5.0, which is below 10.0, so the frame counts as silent and is not delivered. The only
        // caller passes a length above 0, so the division never divides by zero.
        for (int i = 0; i < length; i++) {
            sum += Math.abs(buffer[i]);
        }
        double average = (double) sum / length;

        final double SILENCE_THRESHOLD = 10.0;
        boolean isSilent = average < SILENCE_THRESHOLD;

        if (isSilent) {
            Log.d(TAG, "检测到静音，平均音量: " + average);
        }

        return isSilent;
    }

    /**
     * AudioRecord 是否已初始化（未初始化时无法录音）
     */
    public boolean isInitialized() {
        return audioRecord != null;
    }

    /**
     * 获取录音状态
     */
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * 获取帧大小（字节）
     */
    public int getFrameSizeBytes() {
        return FRAME_SIZE_BYTES;
    }

    /**
     * 获取帧时长（毫秒）
     */
    public int getFrameSizeMs() {
        return FRAME_SIZE_MS;
    }
}
