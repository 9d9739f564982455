/*
 * Is the base of the cloud service managers. Each one is built with a service name, a version and
 * a scheme. call does one blocking HTTP round trip and turns a non-200 answer or an I/O or JSON
 * failure into an ACException. sendReq runs call on a shared thread pool and hands the outcome to
 * the main looper. There it goes to callback.error or to the listener that reads the answer, and
 * then always to callback.onFinish.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACHelper;
import com.bradalin.common.ACSignature;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.utils.PreferencesUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls a cloud service through the router: POST {router}/{service}/v{version}/{name} with the
 * request's values as a JSON object (a binary payload as base64 under "payload") and the user's
 * signature in the headers. The answer comes back the same way; a status other than 200 carries
 * errorCode, error and description. Callbacks run on the main looper.
 */
public class ACBaseManager {
    /**
     * This pool is shared by all managers. A cached pool starts a thread whenever none is idle, so
     * concurrent calls do not queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;

    private final String service;
    private final int version;
    private final boolean https;

    public ACBaseManager(String service, int version, boolean https) {
        this.service = service;
        this.version = version;
        this.https = https;
    }

    /**
     * The listener turns the answer into the caller's success call. Doing that on the main looper
     * means callers touch their results only on the main thread, and only while that looper runs.
     */
    void sendReq(final ACMsg req, final BaseCallback callback, final ACMsgListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ACMsg resp = null;
                ACException error = null;
                try {
                    resp = call(req);
                } catch (ACException e) {
                    error = e;
                }
                final ACMsg result = resp;
                final ACException exception = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (exception != null) {
                            callback.error(exception);
                        } else {
                            listener.finish(result);
                        }
                        // onFinish runs after error as well as after success, so it is the one
                        // place to end a call's work.
                        callback.onFinish();
                    }
                });
            }
        });
    }

    /**
     * This adapts a VoidCallback: the answer's content is ignored and only its arrival counts as
     * success.
     */
    void sendReq(ACMsg req, final VoidCallback callback) {
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                callback.success();
            }
        });
    }

    /** Sends the request and waits for its answer. */
    ACMsg call(ACMsg req) throws ACException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL((https ? "https://" : "http://") + ACConfiguration.getRouterAddr() + "/"
                    + service + "/v" + version + "/" + req.getName());
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // A new signature is made for each request, with its own nonce and the current second,
            // so no signature is reused.
            ACSignature signature = new ACHelper().genSignature();
            connection.setRequestProperty("X-Major-Domain", AC.majorDomain);
            connection.setRequestProperty("X-Sub-Domain", req.getSubDomain() == null ? "" : req.getSubDomain());
            // This is "0" when no one is signed in, and the signature is then keyed with "-" in
            // place of a token.
            connection.setRequestProperty("X-User-Id", String.valueOf(PreferencesUtils.getLong(AC.context, "galbetia_private_userId", 0)));
            connection.setRequestProperty("X-Timestamp", String.valueOf(signature.getTimestamp()));
            connection.setRequestProperty("X-Timeout", String.valueOf(signature.getTimeout()));
            connection.setRequestProperty("X-Nonce", signature.getNonce());
            connection.setRequestProperty("X-Signature", signature.getSignature());

            JSONObject body = req.toJSONObject();
            if (req.getPayload() != null) {
                // NO_WRAP keeps the base64 on one line, so the JSON string has no line breaks, and
                // the answer's payload is decoded with the same flag.
                body.put("payload", Base64.encodeToString(req.getPayload(), Base64.NO_WRAP));
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();

            int status = connection.getResponseCode();
            // A non-200 answer carries its JSON in the error stream. If that body is not JSON, the
            // JSONException below turns it into INTERNAL_ERROR.
            InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            JSONObject answer = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            if (status != HttpURLConnection.HTTP_OK) {
                // Missing fields fall back to INTERNAL_ERROR and, for a 500, the text "http status
                // 500".
                throw new ACException(answer.optInt("errorCode", ACException.INTERNAL_ERROR),
                        answer.optString("error", "http status " + status), answer.optString("description", null));
            }
            ACMsg resp = new ACMsg();
            resp.fromJSONObject(answer);
            if (answer.has("payload")) {
                resp.setPayload(Base64.decode(answer.getString("payload"), Base64.NO_WRAP));
            }
            return resp;
        } catch (IOException | JSONException e) {
            throw new ACException(ACException.INTERNAL_ERROR, e);
        } finally {
            // The connection is released in every case, including after a thrown ACException.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads until read reports no more bytes, then closes the stream, so the caller must not use
     * it again.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toByteArray();
    }
}
