// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves here.
// Entry point: builds GET, form/JSON POST and multipart upload requests that run through OkHttp 3
// (com.squareup.okhttp3) on its own threads and answer on the main thread; cancelAll cancels
// every request still running. initialize sets up the shared OkHttp client (a request also sets
// it up when none is yet).
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    private AndroidNetworking() {
    }

    /**
     * The context is ignored in this stub, which only builds the shared client, unlike the
     * library, which uses it for its cache.
     */
    public static void initialize(Context context) {
        ANRequest.defaultClient();
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    public static void cancelAll() {
        ANRequest.cancelAll();
    }
}
