package com.rallabex.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Stand-in for the streaming speech-recognition service, one per connection. No recogniser can be
 * had here: the text of every result is a placeholder that says so. The binary protocol is spoken
 * for real: 4 header bytes (version and size, type and flags, serialization and compression,
 * reserved), a big-endian sequence, a big-endian payload size and the gzip payload. The full
 * client request must come first with sequence 1, audio packets count up from 2, and the last
 * packet (flags 3) carries the next sequence negated. Each packet in order is answered with a
 * result whose times and duration come from the audio received so far (32 bytes a millisecond);
 * the last one with a definite result, and then the connection closes normally. A packet out of
 * order is answered with an error frame. A close from the client is answered with a close.
 */
public class SpeechServiceStub extends WebSocketListener {

    private static final int FULL_CLIENT_REQUEST = 1;
    private static final int AUDIO_ONLY_REQUEST = 2;
    private static final int LAST_PACKET_FLAGS = 3;
    private static final int BYTES_PER_MS = 32;

    private int expectedSequence = 1;
    private long audioBytes;

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        ByteBuffer in = ByteBuffer.wrap(bytes.toByteArray());
        int type = (in.get(1) >> 4) & 0x0F;
        boolean last = (in.get(1) & 0x0F) == LAST_PACKET_FLAGS;
        in.position(4);
        int sequence = in.getInt();
        byte[] payload = new byte[in.getInt()];
        in.get(payload);

        boolean inOrder = type == FULL_CLIENT_REQUEST
                ? expectedSequence == 1 && sequence == 1
                : type == AUDIO_ONLY_REQUEST && expectedSequence > 1
                        && sequence == (last ? -expectedSequence : expectedSequence);
        if (!inOrder) {
            webSocket.send(errorFrame("sequence " + sequence + " of message type " + type
                    + " is out of order, expected " + expectedSequence));
            return;
        }
        try {
            int length = gunzip(payload).length;
            if (type == AUDIO_ONLY_REQUEST) {
                audioBytes += length;
            }
        } catch (IOException e) {
            webSocket.send(errorFrame("payload is not gzip: " + e.getMessage()));
            return;
        }
        expectedSequence = last ? 0 : expectedSequence + 1;
        webSocket.send(resultFrame(sequence, last));
        if (last) {
            webSocket.close(1000, "finished");
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
    }

    private ByteString resultFrame(int sequence, boolean definite) {
        long duration = audioBytes / BYTES_PER_MS;
        String text = "[stand-in, no recognition] " + duration + " ms of audio";
        JSONObject utterance = new JSONObject();
        utterance.put("text", text);
        utterance.put("start_time", 0);
        utterance.put("end_time", duration);
        utterance.put("definite", definite);
        JSONObject result = new JSONObject();
        result.put("text", text);
        result.put("utterances", new JSONArray().fluentAdd(utterance));
        JSONObject audioInfo = new JSONObject();
        audioInfo.put("duration", duration);
        JSONObject body = new JSONObject();
        body.put("result", result);
        body.put("audio_info", audioInfo);
        return frame(0x91, 0x11, sequence, gzip(body.toJSONString().getBytes(StandardCharsets.UTF_8)));
    }

    private ByteString errorFrame(String message) {
        JSONObject body = new JSONObject();
        body.put("error", message);
        return frame(0xF0, 0x10, 45000001, body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Header (version 1, size 1; type and flags; serialization and compression; reserved), then
     * the sequence (an error's code), the payload size and the payload.
     */
    public static ByteString frame(int typeAndFlags, int serializationAndCompression, int sequence, byte[] payload) {
        ByteBuffer out = ByteBuffer.allocate(12 + payload.length);
        out.put((byte) 0x11).put((byte) typeAndFlags).put((byte) serializationAndCompression).put((byte) 0);
        out.putInt(sequence).putInt(payload.length).put(payload);
        return ByteString.of(out.array());
    }

    public static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return gzip.readAllBytes();
        }
    }
}
