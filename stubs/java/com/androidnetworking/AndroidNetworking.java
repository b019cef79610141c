// Stand-in for Fast Android Networking's AndroidNetworking entry point (requests over OkHttp).
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    private AndroidNetworking() {
    }

    public static void initialize(Context context) {
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    /** Cancels the requests in flight with this tag: their listeners hear nothing more. */
    public static void cancel(Object tag) {
        ANRequest.cancel(tag);
    }
}
