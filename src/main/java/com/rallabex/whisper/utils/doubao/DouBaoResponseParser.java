/*
 * Turns binary frames from the recognition service back into a header, a sequence number and a
 * payload, and then into a RecognitionResult. parseResponse runs first. It splits the frame and
 * gunzips the payload when the header's compression nibble is 1, keeping the raw bytes if that
 * fails. parseRecognitionResult then picks a handler by message type: 9 for recognition results,
 * 11 for server acknowledgements and 15 for errors; any other type yields null. Both stages report
 * failure by returning null rather than throwing, and parseRecognitionResult accepts a null
 * response.
 */
package com.rallabex.whisper.utils.doubao;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;

/**
 * 豆包大模型响应解析器
 * 负责解析WebSocket返回的二进制响应消息
 */
public class DouBaoResponseParser {

    private static final String TAG = "DouBaoResponseParser";
    /**
     * 解析响应消息结果
     */
    public static class ParsedResponse {
        public Header header;
        /**
         * parseResponse always fills this, since it rejects frames shorter than 8 bytes. For error
         * frames it holds the error code.
         */
        public Integer sequence;
        public byte[] payload;

        public ParsedResponse(Header header, Integer sequence, byte[] payload) {
            this.header = header;
            this.sequence = sequence;
            this.payload = payload;
        }
    }

    /**
     * 消息头部信息
     */
    public static class Header {
        public byte protocolVersion;
        public byte headerSize;
        public byte messageType;
        public byte flags;
        public byte serialization;
        public byte compression;
        public byte reserved;
    }

    /**
     * 识别结果信息
     */
    public static class RecognitionResult {
        /**
         * Fields a handler does not set keep these defaults. An acknowledgement, for example,
         * leaves isFinal false and the times at 0.
         */
        public boolean isError = false;
        public int errorCode = 0;
        public String errorMessage = "";

        public String text = "";
        public boolean isFinal = false;
        public long startTime = 0;
        public long endTime = 0;
        public long duration = 0;
        public Integer sequence;
    }

    /**
     * 解析二进制响应消息
     * @param data 二进制数据
     * @return 解析后的响应对象
     */
    public ParsedResponse parseResponse(byte[] data) {
        try {
            // 8 bytes is the 4-byte header plus the 4-byte sequence. The payload length field is
            // not required.
            if (data == null || data.length < 8) {
                Log.e(TAG, "响应数据长度不足，实际长度: " + (data != null ? data.length : "null"));
                return null;
            }

            Log.d(TAG, "开始解析响应，数据长度: " + data.length);
            Log.d(TAG, "原始数据前16字节: " + bytesToHex(data, Math.min(16, data.length)));

            // The getInt calls below read big-endian, as DouBaoMessageBuilder writes; the header
            // bytes are read one at a time.
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);

            // 解析头部 (4字节)
            byte[] headerBytes = new byte[4];
            buffer.get(headerBytes);
            Header header = parseHeader(headerBytes);

            Log.d(TAG, "解析头部: 协议版本=" + header.protocolVersion + ", 消息类型=" + header.messageType +
                  ", 压缩方式=" + header.compression + ", 标志=" + header.flags);

            if (header == null) {
                Log.e(TAG, "无法解析消息头");
                return null;
            }

            // 读取序列号（如果有）
            Integer sequence = null;
            if (buffer.remaining() >= 4) {
                sequence = buffer.getInt();
                Log.d(TAG, "读取序列号: " + sequence);
            }

            // 跳过额外的4字节字段
            if (buffer.remaining() >= 4) {
                // This skips the payload length field that DouBaoMessageBuilder writes, and the
                // payload is then taken as all remaining bytes. A 12-byte frame therefore has an
                // empty payload. With only 1 to 3 bytes after the sequence, nothing is skipped and
                // those bytes become the payload.
                buffer.getInt();
                Log.d(TAG, "跳过4字节字段");
            }

            // 读取Payload
            byte[] payload = new byte[buffer.remaining()];
            buffer.get(payload);

            Log.d(TAG, "Payload长度: " + payload.length + ", 内容: " + new String(payload, "UTF-8"));

            // 解压缩Payload（Gzip）
            if (header.compression == 1) {
                try {
                    byte[] decompressed = decompressGzip(payload);
                    Log.d(TAG, "Gzip解压缩成功，原长度: " + payload.length + ", 解压后: " + decompressed.length);
                    payload = decompressed;
                } catch (Exception e) {
                    // The raw payload is kept, so a later JSON parse of the compressed bytes fails
                    // and yields null there instead.
                    Log.w(TAG, "Gzip解压缩失败，使用原始数据: " + e.getMessage());
                    // 不能解压，使用原始数据
                }
            }

            return new ParsedResponse(header, sequence, payload);

        } catch (Exception e) {
            Log.e(TAG, "解析响应失败: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    private String bytesToHex(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(data.length, length); i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as FF
            // rather than as a sign-extended value.
            sb.append(String.format("%02X ", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 解析消息头部
     */
    private Header parseHeader(byte[] headerBytes) {
        if (headerBytes.length != 4) {
            return null;
        }

        Header header = new Header();

        // 字节0: 版本(4位) + 头部大小(4位)
        header.protocolVersion = (byte) ((headerBytes[0] >> 4) & 0x0F);
        header.headerSize = (byte) (headerBytes[0] & 0x0F);

        // 字节1: 消息类型(4位) + 消息标志(4位)
        header.messageType = (byte) ((headerBytes[1] >> 4) & 0x0F);
        header.flags = (byte) (headerBytes[1] & 0x0F);

        // 字节2: 序列化方式(4位) + 压缩方式(4位)
        header.serialization = (byte) ((headerBytes[2] >> 4) & 0x0F);
        header.compression = (byte) (headerBytes[2] & 0x0F);

        // 字节3: 保留字段
        header.reserved = headerBytes[3];

        return header;
    }

    /**
     * 解析识别结果
     */
    public RecognitionResult parseRecognitionResult(ParsedResponse response) {
        if (response == null || response.payload == null) {
            return null;
        }

        // 检查消息类型
        if (response.header.messageType == 15) {
            // 错误消息
            return parseErrorResponse(response);
        } else if (response.header.messageType == 11) {
            // 服务器确认消息
            return parseServerAckResponse(response);
        } else if (response.header.messageType == 9) {
            // 正常识别结果
            return parseNormalResponse(response);
        } else {
            Log.w(TAG, "未知的消息类型: " + response.header.messageType);
            return null;
        }
    }

    /**
     * 解析正常识别响应
     */
    private RecognitionResult parseNormalResponse(ParsedResponse response) {
        try {
            String jsonStr = new String(response.payload, "UTF-8");

            // 检查JSON是否完整
            if (!jsonStr.trim().startsWith("{")) {
                Log.w(TAG, "JSON不完整，尝试修复: " + jsonStr.substring(0, Math.min(50, jsonStr.length())));

                // 尝试找到JSON的起始位置
                int jsonStart = jsonStr.indexOf("{");
                // Drops any bytes before the first brace, so "xx{...}" becomes "{...}". With no
                // brace at all, the string goes to the JSON parser unchanged.
                if (jsonStart > 0) {
                    jsonStr = jsonStr.substring(jsonStart);
                    Log.d(TAG, "修复后的JSON: " + jsonStr.substring(0, Math.min(100, jsonStr.length())));
                }
            }

            JSONObject json = JSON.parseObject(jsonStr);

            RecognitionResult result = new RecognitionResult();
            result.isError = false;
            result.sequence = response.sequence;

            // 解析识别结果
            JSONObject resultObj = json.getJSONObject("result");
            if (resultObj != null) {
                result.text = resultObj.getString("text");

                // 解析utterances
                JSONArray utterances = resultObj.getJSONArray("utterances");
                if (utterances != null && utterances.size() > 0) {
                    // 获取最新的utterance
                    JSONObject utterance = utterances.getJSONObject(utterances.size() - 1);
                    // The newest utterance replaces the text read from result.text, so with a
                    // non-empty array the text, times and finality all come from that last entry.
                    result.text = utterance.getString("text");
                    // getLongValue and getBooleanValue give 0 and false for a missing key, so
                    // absent timing fields leave those values.
                    result.startTime = utterance.getLongValue("start_time");
                    result.endTime = utterance.getLongValue("end_time");
                    result.isFinal = utterance.getBooleanValue("definite");
                }
            }

            // 解析音频信息
            JSONObject audioInfo = json.getJSONObject("audio_info");
            if (audioInfo != null) {
                result.duration = audioInfo.getLongValue("duration");
            }

            return result;

        } catch (Exception e) {
            Log.e(TAG, "解析识别结果失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 解析服务器确认消息
     */
    private RecognitionResult parseServerAckResponse(ParsedResponse response) {
        try {
            String jsonStr = new String(response.payload, "UTF-8");
            Log.d(TAG, "收到服务器确认消息: " + jsonStr);

            RecognitionResult result = new RecognitionResult();
            result.isError = false;
            result.sequence = response.sequence;
            // Acknowledgements carry no recognition data. The raw payload is passed on as text
            // behind a label, and isFinal stays false.
            result.text = "服务器确认: " + jsonStr;

            return result;

        } catch (Exception e) {
            Log.e(TAG, "解析服务器确认响应失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 解析错误响应
     */
    private RecognitionResult parseErrorResponse(ParsedResponse response) {
        try {
            String jsonStr = new String(response.payload, "UTF-8");
            JSONObject json = JSON.parseObject(jsonStr);

            RecognitionResult result = new RecognitionResult();
            result.isError = true;
            // An error frame carries its error code where other frames carry the sequence.
            result.errorCode = response.sequence;
            result.errorMessage = json.getString("error");
            result.sequence = response.sequence;

            return result;

        } catch (Exception e) {
            Log.e(TAG, "解析错误响应失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Gzip解压缩
     */
    private byte[] decompressGzip(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try (GZIPInputStream gzis = new GZIPInputStream(bais)) {
            byte[] buffer = new byte[1024];
            int len;
            // Reads in 1024-byte chunks until the stream returns -1, so the size of the output is
            // not limited by the chunk size.
            while ((len = gzis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
        }

        return baos.toByteArray();
    }
}
