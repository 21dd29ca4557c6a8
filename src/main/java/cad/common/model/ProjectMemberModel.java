/*
 * Holds a status code, a message, an int role, one ProjectMemberBean and a list of them; both
 * levels are Serializable.
 */
package cad.common.model;

import java.io.Serializable;
import java.util.List;

public class ProjectMemberModel implements Serializable {

    public int status;
    public String msg;
    /**
     * The outer role sits alongside a per-member role in each ProjectMemberBean.
     */
    public int role;
    /**
     * Same type as the list entries, but held apart from the data list.
     */
    public ProjectMemberBean project_user;
    public List<ProjectMemberBean> data;


    public static class ProjectMemberBean implements Serializable {

        public int user_id;
        public String user_name;
        public String user_phone;
        public String user_portrait;
        public int role;
    }
}
