/*
 * Notification of a comment on a question. init derives time from _id and makes sure ask and
 * comment are non-null and initialised.
 */
package com.taltalor.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class MessageCommentData extends EndlessData {

    @Expose
    public AskData ask;
    @Expose
    public CommentData comment;

    public Date time;

    @Override
    public void init() {
        if (_id != null) {
            // Reads the first 8 hex characters of _id as seconds. An _id shorter than 8 characters
            // or not in hex makes this throw.
            time = new Date(Long.parseLong(_id.substring(0, 8), 16) * 1000); // Hex to ms
        }
        if (ask == null) ask = new AskData();
        ask.init();
        if (comment == null) comment = new CommentData();
        comment.init();
    }
}
