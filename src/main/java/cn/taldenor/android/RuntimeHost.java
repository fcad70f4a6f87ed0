package cn.taldenor.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The link to the study runtime (the host) that keeps the account, timer, preferences and records.
 * Each call is one request: POST {route, args} to the host's /rpc, answered by {ok, data} or
 * {ok:false, error}. The host's address is the system property qinglu.host.
 */
final class RuntimeHost {
    /** Blocking work (RPCs, files, downloads) runs here, never on the UI thread. */
    static final ExecutorService IO = Executors.newCachedThreadPool();

    private RuntimeHost() {}

    static String address() { return System.getProperty("qinglu.host", "http://127.0.0.1:47810"); }

    /**
     * Throws when the host cannot be reached or does not answer with JSON; an answer with ok false
     * is returned as it is, for the caller to report.
     */
    static JSONObject rpc(String route, JSONObject args) throws Exception {
        byte[] body = new JSONObject().put("route", route).put("args", args == null ? new JSONObject() : args)
            .toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(address() + "/rpc").openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("学习服务暂时无法连接");
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new String(bytes(input, 16 << 20), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Reads the whole stream, failing as soon as it passes limit bytes. */
    static byte[] bytes(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (output.size() + read > limit) throw new IOException("文件过大");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    static void write(File file, byte[] bytes) throws IOException {
        try (OutputStream output = new FileOutputStream(file)) { output.write(bytes); }
    }
}
