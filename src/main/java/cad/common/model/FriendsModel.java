/*
 * Holds a status code, a message and a list of FriendBean entries.
 */
package cad.common.model;

import java.util.ArrayList;
import java.util.List;

public class FriendsModel {

    public int status;
    public String msg;
    public List<FriendBean> data = new ArrayList<>();

    public static class FriendBean {

        public int user_ids;
        public String user_names;
        public String user_phones;
        public int first_project;
        public String user_portraits;
        /**
         * The only field without the plural-style suffix used by the other FriendBean fields.
         */
        public String sortLetters;
    }
}
