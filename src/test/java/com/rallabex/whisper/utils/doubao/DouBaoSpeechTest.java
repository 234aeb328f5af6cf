/*
 * Drives the DouBao test harness and WebSocket client against a local MockWebServer, whose
 * dispatcher opens the speech stub. setUp points DouBaoConfig at that server before each test.
 * Microphone input comes from ShadowAudioRecord. Results and connection states are checked through
 * log lines under the DouBaoTest and DouBaoWebSocketClient tags. Await runs the main looper until
 * the awaited callbacks have been posted, and tearDown clears the static audio source so it does
 * not feed later tests.
 */
package com.rallabex.whisper.utils.doubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.rallabex.stubs.StubServer;
import com.rallabex.testing.Await;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DouBaoSpeechTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new StubServer(new File("stubs/app-server-data.json")));
        server.start();
        // The mock server gives an http URL; replacing the leading http with ws gives the
        // WebSocket address the client connects to.
        DouBaoConfig.setServerUrl(server.url(StubServer.SPEECH_PATH).toString().replaceFirst("^http", "ws"));
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioRecord.clearSource();
        server.shutdown();
    }

    private static List<String> logs() {
        // ShadowLog keeps every line logged during the test, so each call returns the whole
        // history in order, not only new lines.
        return ShadowLog.getLogsForTag("DouBaoTest").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Builds the line expected from the stub's placeholder result. For example, 200 and false give
     * "...200 ms of audio" [PARTIAL] (时间: 0-200ms).
     */
    private static String result(long duration, boolean isFinal) {
        return "✅ 测试 - 识别结果: \"[stand-in, no recognition] " + duration + " ms of audio\""
                + (isFinal ? " [FINAL]" : " [PARTIAL]") + " (时间: 0-" + duration + "ms)";
    }

    @Test
    public void startThenStopStreamsTheSpokenFramesAndLogsResultsAndTheDisconnect() throws Exception {
        // The microphone: a silent frame, three spoken ones, then silence, paced like a device.
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                int frame = reads.getAndIncrement();
                // Only reads 1 to 3 carry sound (bytes of 100); all other reads are zeros. So the
                // harness must send exactly three audio packets, never a fourth.
                Arrays.fill(data, offset, offset + size, (byte) (frame >= 1 && frame <= 3 ? 100 : 0));
                try {
                    // The 20 ms pause paces reads like a device, so reads do not spin and run far
                    // ahead of the sends.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        DouBaoTest test = new DouBaoTest();

        test.startTest(app);
        // More than six reads means at least three silent frames have followed the spoken ones. So
        // a fourth packet would have had its chance to appear before stopTest.
        Await.until("three packets", () -> logs().contains("📤 测试 - 音频发送: 3 包") && reads.get() > 6);
        test.stopTest();
        Await.until("the disconnect", () -> logs().stream().anyMatch(m -> m.startsWith("⚠️ 测试 - 连接断开")));

        List<String> logs = logs();
        assertTrue(logs.contains("✅ 测试 - WebSocket连接成功"));
        assertEquals(Arrays.asList("🔄 测试 - 连接状态: 连接中", "🔄 测试 - 连接状态: 已连接", "🔄 测试 - 连接状态: 已断开"),
                logs.stream().filter(m -> m.startsWith("🔄")).collect(Collectors.toList()));
        assertFalse(logs.contains("📤 测试 - 音频发送: 4 包"));
        List<String> results = logs.stream().filter(m -> m.startsWith("✅ 测试 - 识别结果")).collect(Collectors.toList());
        // The stub counts 32 bytes a millisecond. The full request gives 0. Each spoken frame adds
        // 200 ms, so 6400 bytes a frame. The empty last packet repeats 600 as final.
        assertEquals(Arrays.asList(result(0, false), result(200, false), result(400, false), result(600, false),
                result(600, true)), results);
        // The stub closes with 1000 and "finished" after the final result, and that disconnect
        // must be the very last line logged.
        assertEquals("⚠️ 测试 - 连接断开: [1000] finished", logs.get(logs.size() - 1));
    }

    @Test
    public void aPacketOutOfOrderIsAnsweredWithAnError() throws Exception {
        List<DouBaoResponseParser.RecognitionResult> results = Collections.synchronizedList(new ArrayList<>());
        // A one-element array lets the anonymous callback reach the client it is being handed to.
        DouBaoWebSocketClient[] client = new DouBaoWebSocketClient[1];
        client[0] = new DouBaoWebSocketClient(new DouBaoConfig("key", "access", "resource"),
                new DouBaoWebSocketClient.WebSocketCallback() {
                    @Override
                    public void onConnected() {
                        // Audio before the full client request.
                        client[0].sendAudioData(new byte[6400], false);
                    }

                    @Override
                    public void onMessage(DouBaoResponseParser.RecognitionResult result) {
                        results.add(result);
                    }

                    @Override
                    public void onClosed(int code, String reason) {
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }
                });

        assertTrue(client[0].connect());
        Await.until("the answer", () -> !results.isEmpty());
        client[0].close();

        assertTrue(results.get(0).isError);
        // The stub accepts sequence 1 only from the full client request. Audio sent first,
        // numbered 1, is rejected with this text.
        assertEquals("sequence 1 of message type 2 is out of order, expected 1", results.get(0).errorMessage);
    }

    @Test
    public void theOldSocketClosingAfterAReconnectLeavesTheNewSessionAlone() throws Exception {
        AtomicInteger connected = new AtomicInteger();
        List<String> endings = Collections.synchronizedList(new ArrayList<>());
        DouBaoWebSocketClient client = new DouBaoWebSocketClient(new DouBaoConfig("key", "access", "resource"),
                new DouBaoWebSocketClient.WebSocketCallback() {
                    @Override
                    public void onConnected() {
                        connected.incrementAndGet();
                    }

                    @Override
                    public void onMessage(DouBaoResponseParser.RecognitionResult result) {
                    }

                    @Override
                    public void onClosed(int code, String reason) {
                        endings.add("closed " + code);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        endings.add("error " + errorMessage);
                    }
                });

        assertTrue(client.connect());
        Await.until("the first session", () -> connected.get() == 1);
        // Connecting right after close means the first socket's close can finish only after the
        // second session is up. That late close must not reach the callback.
        client.close();
        assertTrue(client.connect());
        // The client's own log line shows that the old socket's close was really handled before
        // endings is checked.
        Await.until("the second session and the first one's close", () -> connected.get() == 2
                && ShadowLog.getLogsForTag("DouBaoWebSocketClient").stream().anyMatch(item -> item.msg.startsWith("WebSocket已关闭")));

        assertEquals(Collections.emptyList(), endings);
        assertTrue(client.isConnected());
        client.close();
    }

    @Test
    public void checkTestEnvironmentNeedsInternetAndRecordAudio() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO);
        assertTrue(DouBaoTest.checkTestEnvironment(app));

        // Denying only RECORD_AUDIO makes the check fail, so that permission is required even with
        // INTERNET granted.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertFalse(DouBaoTest.checkTestEnvironment(app));
    }

    @Test
    public void printTestInstructionsLogsItsLines() {
        DouBaoTest.printTestInstructions();
        List<String> logs = logs();
        // Eight lines, with the first numbered step at index 1, so exactly one line comes before
        // the list.
        assertEquals(8, logs.size());
        assertEquals("1. 确保设备有麦克风权限", logs.get(1));
    }
}
