/*
 * Builds the binary frames sent to the recognition service: one configuration request, followed by
 * audio packets. Each frame is a 4-byte header, a 4-byte big-endian sequence number, a 4-byte
 * big-endian payload length and a gzip-compressed payload. The sequenceNumber field is state
 * shared across calls. buildFullClientRequest has to come first: it sends sequence 1 and sets the
 * counter to 2. Each audio packet then takes the next number, until the last packet, which sends
 * the current number negated.
 */
package com.rallabex.whisper.utils.doubao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPOutputStream;

/**
 * 豆包大模型消息构建器
 * 负责构建WebSocket协议规定的二进制消息格式
 */
public class DouBaoMessageBuilder {

    private DouBaoConfig config;
    /**
     * Next sequence number for a non-final audio packet. It starts at 1, but
     * buildFullClientRequest moves it to 2.
     */
    private int sequenceNumber = 1;

    public DouBaoMessageBuilder(DouBaoConfig config) {
        this.config = config;
    }

    /**
     * 构建完整客户端请求消息（包含配置信息）
     * @return 二进制消息数据
     */
    public byte[] buildFullClientRequest() throws IOException {
        // 构建JSON请求体
        JSONObject request = new JSONObject();

        // 用户信息
        if (config.getUid() != null) {
            // The whole user block is left out when no uid is set. The audio and request sections
            // are sent every time.
            JSONObject user = new JSONObject();
            user.put("uid", config.getUid());
            user.put("platform", config.getPlatform());
            user.put("app_version", config.getAppVersion());
            request.put("user", user);
        }

        // 音频配置
        JSONObject audio = new JSONObject();
        audio.put("format", config.getAudioFormat());
        audio.put("codec", config.getAudioCodec());
        audio.put("rate", config.getAudioRate());
        audio.put("bits", config.getAudioBits());
        audio.put("channel", config.getAudioChannel());
        request.put("audio", audio);

        // 请求配置
        JSONObject req = new JSONObject();
        req.put("model_name", config.getModelName());
        req.put("enable_itn", config.isEnableItn());
        req.put("enable_punc", config.isEnablePunc());
        req.put("enable_ddc", config.isEnableDdc());
        req.put("show_utterances", config.isShowUtterances());
        req.put("result_type", config.getResultType());
        request.put("request", req);

        // 将JSON转换为字节数组
        String jsonString = JSON.toJSONString(request);
        byte[] payload = jsonString.getBytes("UTF-8");

        // 使用Gzip压缩
        payload = compressGzip(payload);

        // 构建完整客户端请求消息
        // 头部：完整客户端请求(1)，正序列号标志(1)，JSON格式(1)，Gzip压缩(1)
        byte[] header = buildHeader(
                (byte) 1,
                (byte) 1,
                (byte) 1,
                (byte) 1
        );

        // 序列号
        byte[] seq = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(1).array();
        // For example: full request 1, audio packets 2, 3 and 4, then a final packet carrying -5.
        sequenceNumber = 2;

        // 组装完整消息
        return assembleMessage(header, seq, payload);
    }

    /**
     * 构建音频数据请求消息
     * @param audioData PCM音频数据
     * @param isLastPacket 是否为最后一包音频
     * @return 二进制消息数据
     */
    public byte[] buildAudioOnlyRequest(byte[] audioData, boolean isLastPacket) throws IOException {
        // 使用Gzip压缩音频数据
        audioData = compressGzip(audioData);

        // 确定消息标志和序列号
        byte flags;
        int sequence;

        if (isLastPacket) {
            // 最后一包：标志3，负序列号
            flags = 3;
            // The final packet does not advance the counter. After packets 2 and 3 the counter is
            // 4, so the last packet carries -4, and it stays at 4 until resetSequence or another
            // full request.
            sequence = -sequenceNumber;
        } else {
            flags = 1;
            sequence = sequenceNumber;
            sequenceNumber++;
        }

        // 构建音频数据请求消息
        // 头部：音频数据请求(2)，序列化方式(1)，Gzip压缩(1)
        byte[] header = buildHeader(
                (byte) 2,
                flags,
                (byte) 1,
                (byte) 1
        );

        // 序列号
        byte[] seq = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(sequence).array();

        // 组装完整消息
        return assembleMessage(header, seq, audioData);
    }

    /**
     * 构建消息头部
     */
    private byte[] buildHeader(byte messageType, byte flags, byte serialization, byte compression) {
        byte[] header = new byte[4];

        // 字节0: 版本1(4位) + 头部大小1(4位)
        header[0] = 0x11;

        // 字节1: 消息类型(4位) + 消息标志(4位)
        header[1] = (byte) ((messageType << 4) | flags);

        // 字节2: 序列化方式(4位) + 压缩方式(4位)
        header[2] = (byte) ((serialization << 4) | compression);

        // 字节3: 保留字段
        header[3] = 0;

        return header;
    }

    /**
     * 组装完整消息
     */
    private byte[] assembleMessage(byte[] header, byte[] sequence, byte[] payload) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // 写入头部
        baos.write(header);

        // 写入序列号（如果有）
        if (sequence != null) {
            // Both builders pass a sequence, so every frame has 12 bytes of fixed fields before
            // the payload.
            baos.write(sequence);
        }

        // 写入Payload大小（4字节大端序）
        byte[] payloadSize = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(payload.length).array();
        baos.write(payloadSize);

        // 写入Payload数据
        baos.write(payload);

        return baos.toByteArray();
    }

    /**
     * Gzip压缩数据
     */
    private byte[] compressGzip(byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Closing the gzip stream through try-with-resources writes the gzip trailer. Reading baos
        // before the close would give an incomplete stream.
        try (GZIPOutputStream gzos = new GZIPOutputStream(baos)) {
            gzos.write(data);
        }

        return baos.toByteArray();
    }

    /**
     * 重置序列号
     */
    public void resetSequence() {
        // buildFullClientRequest sets the counter to 2 itself, so this matters only for audio
        // packets built without a new full request.
        sequenceNumber = 1;
    }
}
