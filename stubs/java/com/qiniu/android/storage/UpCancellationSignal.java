/*
 * Stand-in for the Qiniu Android SDK's UpCancellationSignal (the real SDK uploads only to Qiniu's
 * own hosts, so the app's Qiniu classes are stand-ins). The app only ever passes null for it.
 */
package com.qiniu.android.storage;

public interface UpCancellationSignal {
}
