/*
 * Plain data holder: msg, an int status and a list of FriendBean records with public fields,
 * including sortLetters.
 */
package com.hyphenate.easeui.model;

import java.util.List;

public class FriendsModel {
    public String msg;
    public int status;
    public List<FriendBean> data;

    public static class FriendBean {
        public int user_ids;
        public String user_names;
        public String user_portraits;
        public String user_phones;

        public String sortLetters;
    }

}
