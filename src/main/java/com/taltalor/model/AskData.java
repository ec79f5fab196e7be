/*
 * Model of one question with its answer, asker, answerer, likes and comments, filled from JSON
 * through the @Expose fields. init fills the fields without @Expose with full image URLs built
 * from MyApp.getImageHost(), and makes the nested lists safe to iterate. Run init after
 * deserializing and before reading titleImage, answerImage or the avatar fields.
 */
package com.taltalor.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.taltalor.MyApp;

import java.util.ArrayList;
import java.util.Date;

public class AskData extends EndlessData {

    @Expose
    public int category;
    @Expose
    public String titleImageKey;
    @Expose
    public String answerImageKey;

    @Expose
    public boolean anonymous;

    @Expose
    public String title;
    @Expose
    public Date askDate;

    @Expose
    public String askerId;
    @Expose
    public String askerAvatarId;
    @Expose
    public String askerUsername;
    @Expose
    public String askerNickname;
    @Expose
    public String originalAskId;

    @Expose
    public String answer;
    @Expose
    public Date answerDate;
    @Expose
    public boolean answered;

    @Expose
    public String answererId;
    @Expose
    public String answererAvatarId;
    @Expose
    public String answererUsername;
    @Expose
    public String answererNickname;
    @Expose
    public boolean hasAnswerer;

    @Expose
    public int relayCount;
    @Expose
    public int likeCount;
    @Expose
    public boolean liked;
    @Expose
    public int commentCount;

    @Expose
    public ArrayList<CommentData> comment;
    @Expose
    public ArrayList<UserData> like;

    public String titleImage;
    public String answerImage;

    public String askerAvatar;
    public String answererAvatar;

    public String answerImageUri;

    /**
     * Missing lists become empty and each element's own init runs. Each URL is set only when its
     * id or key is non-empty, and otherwise keeps its current value, which is null on a fresh
     * object. An avatar URL is host + user id + avatar id + a fixed 96 by 96 suffix. An image URL
     * is just host + key, so key "k1" gives host + "k1".
     */
    @Override
    public void init() {
        if (like == null) like = new ArrayList<>();
        for (UserData item : like) item.init();

        if (comment == null) comment = new ArrayList<>();
        for (CommentData item : comment) item.init();

        if (!TextUtils.isEmpty(askerAvatarId))
            askerAvatar = MyApp.getImageHost() + askerId + askerAvatarId + "lg?imageView2/2/w/96/h/96";

        if (!TextUtils.isEmpty(answererAvatarId))
            answererAvatar = MyApp.getImageHost() + answererId + answererAvatarId + "lg?imageView2/2/w/96/h/96";

        if (!TextUtils.isEmpty(titleImageKey))
            titleImage = MyApp.getImageHost() + titleImageKey;

        if (!TextUtils.isEmpty(answerImageKey))
            answerImage = MyApp.getImageHost() + answerImageKey;
    }
}
