/*
 * Stand-in for the Sina Weibo SDK's WeiboException, which no registry serves. The authorisation
 * stand-in never fails, so nothing throws it.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
