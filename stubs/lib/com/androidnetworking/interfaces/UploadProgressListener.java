// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves here:
// told on the main thread how many bytes of a multipart body have been sent so far.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
