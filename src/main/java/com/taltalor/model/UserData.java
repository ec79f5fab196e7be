/*
 * Model of a user profile. init derives avatar URLs and a pinyin spelling of the nickname. It must
 * run after deserializing, because both derived values depend on fields that init may fill in
 * first.
 */
package com.taltalor.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.taltalor.MyApp;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class UserData extends EndlessData {

    @Expose
    public String nickname;
    @Expose
    public String username;
    @Expose
    public int stats_ask;
    @Expose
    public int stats_answer;
    @Expose
    public boolean isAdmin;
    @Expose
    public String description;
    @Expose
    public double bornSeconds;
    @Expose
    public String avatarId;
    @Expose
    public String userId;
    @Expose
    public int stats_follower;
    @Expose
    public int stats_following;

    @Expose
    public String titleString;

    public String avatar;
    public String avatarLg;
    public String pinyin;

    @Expose
    public int stats_beliked;

    @Override
    public void init() {
        // The _id fallback has to run before initAvatar, which builds the URLs from userId. In the
        // other order, string concatenation would put "null" into the URLs when only _id was sent.
        if (userId == null) userId = _id;
        initAvatar();
        initPinyin();
    }

    public void initAvatar() {
        if (!TextUtils.isEmpty(avatarId)) {
            // Both URLs share host, user id and avatar id and differ only in the size numbers, 96
            // or 512. An empty avatarId leaves both unset.
            avatar = MyApp.getImageHost() + userId + avatarId + "lg?imageView2/2/w/96/h/96";
            avatarLg = MyApp.getImageHost() + userId + avatarId + "lg?imageView2/2/w/512/h/512";
        }
    }

    public void initPinyin() {
        String pinyin = "";
        // A null nickname is replaced in the field itself, so nickname reads "" after init.
        if (nickname == null) {
            nickname = "";
        }
        char[] chars = nickname.toCharArray();

        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        // Each character becomes its first pinyin reading, lowercase, without tone, with ü written
        // as v. A character with no reading, or whose lookup throws, is copied unchanged, so "小A"
        // becomes "xiaoA".
        for (char c : chars) {
            String[] temp = null;
            try {
                temp = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (temp == null) {
                pinyin += c;
            } else {
                pinyin += temp[0];
            }
        }

        this.pinyin = pinyin;
    }
}
