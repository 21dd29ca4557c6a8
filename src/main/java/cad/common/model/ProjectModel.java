/*
 * Holds a status code, a message and one ProjectDataBean; both classes implement Serializable, so
 * the nested bean serializes with its parent.
 */
package cad.common.model;

import java.io.Serializable;

public class ProjectModel implements Serializable {

    public int status;
    public String msg;
    public ProjectDataBean data;


    public static class ProjectDataBean implements Serializable {

        public String created_at;
        public String group_id;
        /**
         * Sits next to project_name; the two are separate String fields.
         */
        public String name;
        public String project_portrait;
        public String project_phone;
        public int count;
        public int project_id;
        public String project_name;
        public String add_name;
    }
}
