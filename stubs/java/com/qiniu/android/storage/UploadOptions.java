/*
 * Stand-in for the Qiniu Android SDK's UploadOptions (the real SDK uploads only to Qiniu's own
 * hosts, so the app's Qiniu classes are stand-ins). Of its values the stand-in upload uses only
 * the progress handler; the app passes null params, a null MIME type, no CRC check and a null
 * cancellation signal.
 */
package com.qiniu.android.storage;

import java.util.Map;

public class UploadOptions {

    final UpProgressHandler progressHandler;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
                         UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
        this.progressHandler = progressHandler;
    }
}
