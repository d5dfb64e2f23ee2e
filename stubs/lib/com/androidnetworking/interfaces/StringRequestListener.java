// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves here:
// receives, on the main thread, the answer body as text, or the error.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {
    void onResponse(String response);

    void onError(ANError anError);
}
