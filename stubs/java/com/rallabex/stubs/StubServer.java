package com.rallabex.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the app's server and the speech-recognition service, neither of which can be had
 * here, on one local port. The app's two calls are answered from a JSON data file, read anew on
 * each call: {"subjects": {learnId: topic, ...}, "live_sdk": {...}}. The speech service's path
 * opens a {@link SpeechServiceStub}.
 */
public class StubServer extends Dispatcher {

    public static final String SPEECH_PATH = "/api/v3/sauc/bigmodel_async";

    private final File dataFile;

    public StubServer(File dataFile) {
        this.dataFile = dataFile;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        try {
            switch (url.encodedPath()) {
                case SPEECH_PATH:
                    return new MockResponse().withWebSocketUpgrade(new SpeechServiceStub());
                case "/subject/getSubjectInfo":
                    JSONObject topic = readData().getJSONObject("subjects").getJSONObject(url.queryParameter("learnId"));
                    return topic == null ? reply(1001, "课题不存在") : reply(0, "", topic);
                case "/live/getLiveSdk":
                    return reply(0, "", readData().getJSONObject("live_sdk"));
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private JSONObject readData() throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    private static MockResponse reply(int code, String msg, Object... info) {
        JSONObject body = new JSONObject();
        body.put("code", code);
        body.put("msg", msg);
        body.put("info", info);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toJSONString());
    }

    /**
     * Arguments: the port (8080) and the data file (stubs/app-server-data.json).
     */
    public static void main(String[] args) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new StubServer(new File(args.length > 1 ? args[1] : "stubs/app-server-data.json")));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("app server: " + server.url("/"));
        System.out.println("speech service: " + server.url(SPEECH_PATH).toString().replaceFirst("^http", "ws"));
        Thread.currentThread().join();
    }
}
