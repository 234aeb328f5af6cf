/*
 * Checks the message builder and the response parser against the binary framing. Builder output is
 * unpacked by read, using the stub's gunzip. Parser input is built with the stub's frame and gzip
 * helpers. One builder keeps its sequence count across calls, so the request and the packets must
 * be built in this order.
 */
package com.rallabex.whisper.utils.doubao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rallabex.stubs.SpeechServiceStub;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DouBaoProtocolTest {

    /** Checks the header bytes and the sequence, and returns the payload, gunzipped. */
    private static byte[] read(byte[] message, int typeAndFlags, int sequence) throws Exception {
        // Every client message must begin 0x11, the expected type-and-flags byte, 0x11 and a zero
        // reserved byte.
        assertArrayEquals(new byte[]{0x11, (byte) typeAndFlags, 0x11, 0}, Arrays.copyOf(message, 4));
        ByteBuffer buffer = ByteBuffer.wrap(message, 4, message.length - 4);
        assertEquals(sequence, buffer.getInt());
        // The size field must equal everything after the 12-byte header, so a short or padded
        // payload fails here.
        assertEquals(message.length - 12, buffer.getInt());
        return SpeechServiceStub.gunzip(Arrays.copyOfRange(message, 12, message.length));
    }

    @Test
    public void builderWritesTheRequestThenAudioCountingUpAndALastPacketNegated() throws Exception {
        DouBaoConfig config = new DouBaoConfig("key", "access", "resource");
        config.setUid("u1");
        DouBaoMessageBuilder builder = new DouBaoMessageBuilder(config);

        JSONObject request = JSON.parseObject(new String(read(builder.buildFullClientRequest(), 0x11, 1), StandardCharsets.UTF_8));
        assertEquals("u1", request.getJSONObject("user").getString("uid"));
        assertEquals(16000, request.getJSONObject("audio").getIntValue("rate"));

        assertArrayEquals(new byte[]{1, 2}, read(builder.buildAudioOnlyRequest(new byte[]{1, 2}, false), 0x21, 2));
        read(builder.buildAudioOnlyRequest(new byte[]{3}, false), 0x21, 3);
        // The last packet is flagged 0x23 and carries the next sequence, 4, negated. Its payload
        // is empty but still gzipped, so it gunzips to zero bytes.
        assertEquals(0, read(builder.buildAudioOnlyRequest(new byte[0], true), 0x23, -4).length);
    }

    @Test
    public void parserReadsResultErrorAndAckFrames() {
        DouBaoResponseParser parser = new DouBaoResponseParser();
        String json = "{\"result\":{\"text\":\"全部\",\"utterances\":[{\"text\":\"一\",\"start_time\":0,\"end_time\":300},"
                + "{\"text\":\"二\",\"start_time\":300,\"end_time\":900,\"definite\":true}]},\"audio_info\":{\"duration\":1000}}";
        // The parser must echo the arbitrary sequence 258 of a result frame (0x91, gzipped JSON).
        byte[] resultFrame = SpeechServiceStub.frame(0x91, 0x11, 258, SpeechServiceStub.gzip(json.getBytes(StandardCharsets.UTF_8))).toByteArray();

        DouBaoResponseParser.ParsedResponse parsed = parser.parseResponse(resultFrame);
        assertEquals(Integer.valueOf(258), parsed.sequence);
        // The second utterance is expected, the only one marked definite, with times 300 and 900.
        // The top-level text is not used.
        DouBaoResponseParser.RecognitionResult result = parser.parseRecognitionResult(parsed);
        assertFalse(result.isError);
        assertEquals("二", result.text);
        assertEquals(300, result.startTime);
        assertEquals(900, result.endTime);
        assertTrue(result.isFinal);
        assertEquals(1000, result.duration);

        // An error frame's payload is not gzipped, and the error code 45000001 sits where the
        // sequence goes. errorMessage comes from its error field.
        byte[] errorFrame = SpeechServiceStub.frame(0xF0, 0x10, 45000001, "{\"error\":\"bad\"}".getBytes(StandardCharsets.UTF_8)).toByteArray();
        result = parser.parseRecognitionResult(parser.parseResponse(errorFrame));
        assertTrue(result.isError);
        assertEquals("bad", result.errorMessage);

        byte[] ackFrame = SpeechServiceStub.frame(0xB0, 0x10, 5, "{}".getBytes(StandardCharsets.UTF_8)).toByteArray();
        result = parser.parseRecognitionResult(parser.parseResponse(ackFrame));
        assertFalse(result.isError);
        assertEquals("服务器确认: {}", result.text);

        // Seven bytes are shorter than the 12-byte header, so parseResponse must give null rather
        // than throw.
        assertNull(parser.parseResponse(Arrays.copyOf(resultFrame, 7)));
    }
}
