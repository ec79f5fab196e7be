/*
 * Clears the local login session: the Weibo token, the Renren login, Umeng push, the push
 * receiver's state, the stored app token, and the user data, which is replaced by an empty
 * UserData.
 */
package com.taltalor.util;

import com.taltalor.MyApp;
import com.taltalor.MyPushMessageReceiver;
import com.taltalor.model.UserData;
import com.renn.rennsdk.RennClient;
import com.umeng.message.PushAgent;

public class Logout {

    public static void logout() {
        WeiboAccessTokenKeeper.clear(MyApp.getInstance());
        RennClient.getInstance(MyApp.getInstance()).logout();
        PushAgent.getInstance(MyApp.getInstance()).disable();
        MyPushMessageReceiver.clear();
        MyApp.getInstance().setToken("");
        MyApp.getInstance().setUser(new UserData());
    }
}
