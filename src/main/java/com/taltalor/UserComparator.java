/*
 * Orders users by their pinyin field with a collator for the China locale, so sorting follows
 * Chinese collation rules.
 */
package com.taltalor;

import com.taltalor.model.UserData;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class UserComparator implements Comparator<UserData> {

    private Collator collator = Collator.getInstance(Locale.CHINA);

    @Override
    public int compare(UserData lhs, UserData rhs) {

        return collator.compare(lhs.pinyin, rhs.pinyin);
    }
}
