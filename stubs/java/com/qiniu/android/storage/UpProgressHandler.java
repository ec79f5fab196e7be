/*
 * Stand-in for the Qiniu Android SDK's UpProgressHandler (the real SDK uploads only to Qiniu's
 * own hosts, so the app's Qiniu classes are stand-ins): told the share of the bytes sent; the
 * stand-in upload reports 1.0 once it has succeeded.
 */
package com.qiniu.android.storage;

public interface UpProgressHandler {

    void progress(String key, double percent);
}
