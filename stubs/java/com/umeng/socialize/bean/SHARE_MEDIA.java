/*
 * Stand-in for the Umeng social SDK's SHARE_MEDIA, which no registry serves: the platforms the
 * app signs in with or shares to.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, SINA, WEIXIN, WEIXIN_CIRCLE
}
