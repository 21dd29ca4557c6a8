/*
 * Holds a status code, a message and a list of RequestBean entries; both levels implement
 * Serializable, so the whole object graph can be serialized.
 */
package cad.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FriendRequestModel implements Serializable{

    public int status;
    public String msg;
    public List<RequestBean> data = new ArrayList<>();

    public static class RequestBean implements Serializable {

        public int user_id;
        public String user_name;
        public String user_portrait;
        public int friends_id;
        public String user_phone;
        public String note;
        /**
         * Kept separate from user_phone; both are plain Strings.
         */
        public String user_phones;
    }
}
