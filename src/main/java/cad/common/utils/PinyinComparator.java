/*
 * Orders contacts by their sortLetters string, placing "@" first and "#" last, with other letters
 * in plain String order; every contact needs sortLetters set.
 */
package cad.common.utils;

import java.util.Comparator;

import cad.common.model.ContactsModel;

/**
 * 按首字母排序联系人："@" 在最前，"#" 在最后，其余按字母顺序。
 */
public class PinyinComparator implements Comparator<ContactsModel> {

    @Override
    public int compare(ContactsModel o1, ContactsModel o2) {
        if (o1.getSortLetters().equals("@") || o2.getSortLetters().equals("#")) {
            return o1.getSortLetters().equals(o2.getSortLetters()) ? 0 : -1;
        } else if (o1.getSortLetters().equals("#") || o2.getSortLetters().equals("@")) {
            return 1;
        } else {
            return o1.getSortLetters().compareTo(o2.getSortLetters());
        }
    }
}
