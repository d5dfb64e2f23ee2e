// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves here.
// One request and its builders. The request runs on OkHttp's own threads (Call.enqueue) through
// the shared client, or the one set with setOkHttpClient. Every answer reaches the listener on
// the main thread: 2xx bodies as text or parsed as a JSON object, anything else as an ANError
// (see ANError for its errorDetail values). Upload progress is counted as the multipart body is
// written and also reported on the main thread. A cancelled request reports nothing.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ANRequest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpClient defaultClient;
    private static Handler mainHandler;
    private static final Set<Call> running = new HashSet<>();

    private final String method;
    private final String url;
    /**
     * Priority is stored but never read in this stub, unlike the library, which orders its queued
     * requests by it.
     */
    private final Priority priority;
    private final OkHttpClient client;
    private final Headers headers;
    private final Map<String, String> bodyParameters;
    private final JSONObject jsonBody;
    private final Map<String, String> multipartParameters;
    private final List<Object[]> multipartFiles;
    private UploadProgressListener uploadProgressListener;

    private ANRequest(String method, String url, Priority priority, OkHttpClient client, Headers headers,
                      Map<String, String> bodyParameters, JSONObject jsonBody,
                      Map<String, String> multipartParameters, List<Object[]> multipartFiles) {
        this.method = method;
        this.url = url;
        this.priority = priority;
        this.client = client;
        this.headers = headers;
        this.bodyParameters = bodyParameters;
        this.jsonBody = jsonBody;
        this.multipartParameters = multipartParameters;
        this.multipartFiles = multipartFiles;
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        this.uploadProgressListener = listener;
        return this;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        execute(new Answer() {
            @Override
            public void body(String body) {
                final JSONObject json;
                try {
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    error(new ANError(ANError.PARSE_ERROR, 0, body, e));
                    return;
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(json);
                    }
                });
            }

            @Override
            public void error(final ANError error) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });
            }
        });
    }

    public void getAsString(final StringRequestListener listener) {
        execute(new Answer() {
            @Override
            public void body(final String body) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(body);
                    }
                });
            }

            @Override
            public void error(final ANError error) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });
            }
        });
    }

    /** Cancels every request that has not answered yet; they report nothing. */
    public static void cancelAll() {
        List<Call> calls;
        synchronized (running) {
            calls = new ArrayList<>(running);
            running.clear();
        }
        for (Call call : calls) {
            call.cancel();
        }
    }

    private interface Answer {
        void body(String body);

        void error(ANError error);
    }

    private void execute(final Answer answer) {
        final Request request;
        try {
            request = new Request.Builder().url(url).headers(headers).method(method, requestBody()).build();
        } catch (IllegalArgumentException e) {
            answer.error(new ANError(ANError.CONNECTION_ERROR, 0, null, e));
            return;
        }
        Call call = (client != null ? client : defaultClient()).newCall(request);
        synchronized (running) {
            running.add(call);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (finished(call)) {
                    answer.error(new ANError(ANError.CONNECTION_ERROR, 0, null, e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    ResponseBody responseBody = response.body();
                    body = responseBody != null ? responseBody.string() : "";
                } catch (IOException e) {
                    if (finished(call)) {
                        answer.error(new ANError(ANError.CONNECTION_ERROR, 0, null, e));
                    }
                    return;
                } finally {
                    response.close();
                }
                if (!finished(call)) {
                    return;
                }
                if (response.isSuccessful()) {
                    answer.body(body);
                } else {
                    answer.error(new ANError(ANError.RESPONSE_FROM_SERVER_ERROR, response.code(), body, null));
                }
            }
        });
    }

    /** Takes the call off the running set; false when it was cancelled meanwhile. */
    private static boolean finished(Call call) {
        synchronized (running) {
            running.remove(call);
        }
        return !call.isCanceled();
    }

    private RequestBody requestBody() {
        if ("GET".equals(method)) {
            return null;
        }
        if (multipartParameters != null) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> parameter : multipartParameters.entrySet()) {
                multipart.addFormDataPart(parameter.getKey(), parameter.getValue());
            }
            for (Object[] part : multipartFiles) {
                File file = (File) part[1];
                String type = URLConnection.guessContentTypeFromName(file.getName());
                MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
                multipart.addFormDataPart((String) part[0], file.getName(), RequestBody.create(mediaType, file));
            }
            RequestBody body = multipart.build();
            return uploadProgressListener != null ? new CountingBody(body, uploadProgressListener) : body;
        }
        if (jsonBody != null) {
            return RequestBody.create(JSON, jsonBody.toString());
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> parameter : bodyParameters.entrySet()) {
            form.add(parameter.getKey(), parameter.getValue());
        }
        return form.build();
    }

    /** The client shared by requests that were given none. */
    public static synchronized OkHttpClient defaultClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return defaultClient;
    }

    private static void onMain(Runnable runnable) {
        synchronized (ANRequest.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(runnable);
    }

    /** A request body that reports how many of its bytes have been written. */
    private static final class CountingBody extends RequestBody {
        private final RequestBody body;
        private final UploadProgressListener listener;

        CountingBody(RequestBody body, UploadProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    final long sent = written;
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(sent, total);
                        }
                    });
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }

    public static class GetRequestBuilder {
        private final String url;
        private Priority priority;
        private OkHttpClient client;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public GetRequestBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public ANRequest build() {
            return new ANRequest("GET", url, priority, client, new Headers.Builder().build(), null, null, null, null);
        }
    }

    public static class PostRequestBuilder {
        private final String url;
        private Priority priority;
        private final Headers.Builder headers = new Headers.Builder();
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private JSONObject jsonBody;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        /** A null value leaves the field out of the form. */
        public PostRequestBuilder addBodyParameter(String key, String value) {
            if (value != null) {
                bodyParameters.put(key, value);
            }
            return this;
        }

        /** Sent as the whole body (application/json) instead of the form fields. */
        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            this.jsonBody = jsonObject;
            return this;
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.add(key, value);
            return this;
        }

        public PostRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest("POST", url, priority, null, headers.build(), bodyParameters, jsonBody, null, null);
        }
    }

    public static class MultiPartBuilder {
        private final String url;
        private Priority priority;
        private final Headers.Builder headers = new Headers.Builder();
        private final Map<String, String> parameters = new LinkedHashMap<>();
        private final List<Object[]> files = new ArrayList<>();

        public MultiPartBuilder(String url) {
            this.url = url;
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            files.add(new Object[]{key, file});
            return this;
        }

        /** A null value leaves the part out. */
        public MultiPartBuilder addMultipartParameter(String key, String value) {
            if (value != null) {
                parameters.put(key, value);
            }
            return this;
        }

        public MultiPartBuilder addHeaders(String key, String value) {
            headers.add(key, value);
            return this;
        }

        public MultiPartBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest("POST", url, priority, null, headers.build(), null, null, parameters, files);
        }
    }
}
