/*
 * Maps a numeric user title code to its display label, with "-" for null or unknown codes.
 */
package com.taltalor.util;

public class UserTitle {
    public static String parse(Object title) {
        if (title == null) {
            return "-";
        } else {
            // title must be a Double, or this throws ClassCastException; intValue truncates, so
            // 2.9 selects case 2.
            switch (((Double) title).intValue()) {
                case 0:
                    return "路人喵";
                case 1:
                    return "明星喵";
                case 2:
                    return "粉丝喵";
                case 3:
                    return "狗仔喵";
                case 4:
                    return "大嘴喵";
                case 5:
                    return "名媛喵";
                default:
                    return "-";
            }
        }
    }
}
