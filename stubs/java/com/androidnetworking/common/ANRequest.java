// Stand-in for Fast Android Networking's ANRequest and its builders: form or multipart POSTs over
// one shared OkHttpClient, answers parsed off the main thread and delivered on it.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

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

public class ANRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final List<ANRequest> IN_FLIGHT = new ArrayList<>();

    private interface Parser<R> {
        R parse(String body) throws Exception;
    }

    private interface Done<R> {
        void call(R value);
    }

    private final String url;
    private final Headers headers;
    private final RequestBody body;
    private final Object tag;
    private Call call;
    private boolean cancelled;

    ANRequest(String url, Headers headers, RequestBody body, Object tag) {
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.tag = tag;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        execute(JSONObject::new, listener::onResponse, listener::onError);
    }

    public <R> void getAsObject(final Class<R> cls, final ParsedRequestListener<R> listener) {
        execute(body -> new Gson().fromJson(body, cls), listener::onResponse, listener::onError);
    }

    private <R> void execute(final Parser<R> parser, final Done<R> ok, final Done<ANError> fail) {
        final Request request;
        try {
            request = new Request.Builder().url(url).headers(headers).tag(tag).post(body).build();
        } catch (RuntimeException e) {
            deliver(fail, new ANError(e.getMessage(), "connectionError", String.valueOf(e.getMessage()), 0));
            return;
        }
        call = CLIENT.newCall(request);
        synchronized (IN_FLIGHT) {
            IN_FLIGHT.add(this);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(fail, new ANError(e.getMessage(), "connectionError", String.valueOf(e.getMessage()), 0));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try (ResponseBody rb = response.body()) {
                    text = rb == null ? "" : rb.string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                int code = response.code();
                if (!response.isSuccessful()) {
                    deliver(fail, new ANError(serverMessage(text, response), "responseFromServerError", text, code));
                    return;
                }
                R result;
                try {
                    result = parser.parse(text);
                    if (result == null) throw new IOException("empty answer");
                } catch (Exception e) {
                    deliver(fail, new ANError(e.getMessage(), "parseError", text, code));
                    return;
                }
                deliver(ok, result);
            }
        });
    }

    // The message of a server error: the answer's "message" field when it has one, else the status line.
    private static String serverMessage(String text, Response response) {
        try {
            String m = new JSONObject(text).optString("message", "");
            if (!m.isEmpty()) return m;
        } catch (Exception ignored) {
        }
        return "HTTP " + response.code() + " " + response.message();
    }

    // Runs on the main thread, as cancel is called there, so a cancelled request delivers nothing.
    private <R> void deliver(final Done<R> done, final R value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (IN_FLIGHT) {
                IN_FLIGHT.remove(this);
            }
            // In this stub the listener of a cancelled request is never called, whereas the
            // library reports the cancel to onError with a cancellation error.
            if (!cancelled) done.call(value);
        });
    }

    public static void cancel(Object tag) {
        synchronized (IN_FLIGHT) {
            for (ANRequest request : IN_FLIGHT) {
                if (tag.equals(request.tag)) {
                    request.cancelled = true;
                    request.call.cancel();
                }
            }
        }
    }

    // What both builders share; the priority only orders requests in the library, so it is not kept.
    @SuppressWarnings("unchecked")
    abstract static class Builder<T extends Builder> {
        final String url;
        final Headers.Builder headers = new Headers.Builder();
        Object tag;

        Builder(String url) {
            this.url = url;
        }

        public T setTag(Object tag) {
            this.tag = tag;
            return (T) this;
        }

        public T setPriority(Priority priority) {
            return (T) this;
        }

        public T addHeaders(String key, String value) {
            if (key != null && value != null) headers.add(key, value);
            return (T) this;
        }
    }

    @SuppressWarnings("unchecked")
    public static class PostRequestBuilder<T extends PostRequestBuilder> extends Builder<T> {
        private final FormBody.Builder form = new FormBody.Builder();

        public PostRequestBuilder(String url) {
            super(url);
        }

        public T addBodyParameter(String key, String value) {
            if (key != null) form.add(key, value == null ? "" : value);
            return (T) this;
        }

        public ANRequest build() {
            return new ANRequest(url, headers.build(), form.build(), tag);
        }
    }

    @SuppressWarnings("unchecked")
    public static class MultiPartBuilder<T extends MultiPartBuilder> extends Builder<T> {
        private final MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);

        public MultiPartBuilder(String url) {
            super(url);
        }

        public T addMultipartParameter(String key, String value) {
            if (key != null) multipart.addFormDataPart(key, value == null ? "" : value);
            return (T) this;
        }

        public T addMultipartFile(String key, File file) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            MediaType mediaType = MediaType.parse(type == null ? "application/octet-stream" : type);
            multipart.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
            return (T) this;
        }

        public ANRequest build() {
            return new ANRequest(url, headers.build(), multipart.build(), tag);
        }
    }
}
