/*
 * Notification that a user liked a question. init derives time from _id and makes sure ask and
 * liker are non-null and initialised.
 */
package com.taltalor.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class MessageData extends EndlessData {

    @Expose
    public AskData ask;
    @Expose
    public UserData liker;

    public Date time;

    @Override
    public void init() {
        if (_id != null) {
            // For example, "5a000000" parses to 1509949440 seconds, which is multiplied to
            // 1509949440000 ms.
            time = new Date(Long.parseLong(_id.substring(0, 8), 16) * 1000); // Hex to ms
        }
        if (ask == null) ask = new AskData();
        ask.init();
        if (liker == null) liker = new UserData();
        liker.init();
    }
}
