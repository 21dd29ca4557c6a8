/*
 * Holds a status code and a message, one UserBean, lists of PositionBean and TypeBean, and two int
 * counts. Every nested class implements Serializable, so the whole object graph can be serialized
 * together.
 */
package cad.common.model;

import java.io.Serializable;
import java.util.List;

public class UserModel implements Serializable{

    public int status;
    public String msg;
    public UserBean data;
    public List<PositionBean> position;
    public List<TypeBean> type;
    public int count_friends;
    public int count_project;

    /**
     * Every field except user_id is a String, including user_age and user_sex, so numeric handling
     * falls to the reader.
     */
    public static class UserBean implements Serializable{

        public int user_id;
        public String user_name;
        public String user_portrait;
        public String user_phone;
        public String user_position;
        public String user_working_time;
        public String user_company;
        public String user_email;
        public String user_sex;
        public String user_age;
        public String user_contact_phone;
    }

    /**
     * Pairs a position_id with its name.
     */
    public static class PositionBean implements Serializable{

        public int position_id;
        public String position_name;
    }

    public static class TypeBean implements Serializable{

        public int id;
        public String name;
    }
}
