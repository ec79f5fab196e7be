package com.taltalor.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * Feed entry for a question. init picks the entry's time from the embedded ask.
 */
public class StatusData extends EndlessData {

    @Expose
    public AskData ask;
    @Expose
    public int statusType;

    public Date time;

    @Override
    public void init() {
        if (ask == null) ask = new AskData();
        ask.init();

        // Type 3 takes the ask date and any other type takes the answer date. Either date may be
        // null.
        if (statusType == 3) {
            time = ask.askDate;
        } else {
            time = ask.answerDate;
        }
    }
}
