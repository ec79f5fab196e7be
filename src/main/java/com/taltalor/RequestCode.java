/*
 * Lists 19 request kinds; with no fields, each constant is distinguished only by name and ordinal,
 * from CREATE_ENTRY at 0 to PLAY_GAME at 18.
 */
package com.taltalor;

public enum RequestCode {
    CREATE_ENTRY,
    CREATE_COMMENT,
    SELF_INFO,
    POPUP_USER_SELF,
    CREATE_GAME,
    CREATE_GAME_2,
    UPDATE_GAME,
    UPDATE_GAME_2,
    CREATE_TOPIC,
    CREATE_FORUM_COMMENT,
    CHOOSE_IMAGE,
    CHOOSE_AUDIO,
    CHOOSE_VIDEO,
    CAPTURE_IMAGE,
    CAPTURE_AUDIO,
    CAPTURE_VIDEO,
    EDIT_NICKNAME,
    EDIT_DESCRIPTION,
    PLAY_GAME
}
