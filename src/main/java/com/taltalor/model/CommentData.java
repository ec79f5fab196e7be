/*
 * Model of one comment on a question, holding its author and the comment it replies to.
 */
package com.taltalor.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class CommentData extends EndlessData {
    public static class ReplyComment extends EndlessData {
        @Expose
        public String nickname;
        @Expose
        public String content;
    }

    @Expose
    public String askId;
    @Expose
    public UserData user;
    @Expose
    public Date createTime;
    @Expose
    public String content;
    @Expose
    public ReplyComment replyComment;

    /**
     * After init, user and replyComment are never null. Only user runs its own init, because
     * ReplyComment keeps the empty base init.
     */
    @Override
    public void init() {
        if (user == null) user = new UserData();
        user.init();

        if (replyComment == null) replyComment = new ReplyComment();
    }
}
