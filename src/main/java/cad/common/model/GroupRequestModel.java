/*
 * Holds a status code, a message and a list of GroupRequestBean entries; group_id is a String
 * while member_id is an int.
 */
package cad.common.model;

import java.util.List;

public class GroupRequestModel {

    public int status;
    public String msg;
    public List<GroupRequestBean> data;

    public static class GroupRequestBean {

        public int member_id;
        public String user_name;
        public String user_phone;
        public String group_id;
        public String user_portrait;
    }
}
