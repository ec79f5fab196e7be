/*
 * Stand-in for the Qiniu Android SDK's ResponseInfo (the real SDK uploads only to Qiniu's own
 * hosts, so the app's Qiniu classes are stand-ins): the HTTP status of an upload (-1 when none
 * was received) and the error, if any. OK means HTTP 200 with a JSON body.
 */
package com.qiniu.android.http;

public class ResponseInfo {

    private final int statusCode;
    private final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }
}
