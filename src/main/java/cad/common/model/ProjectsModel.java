/*
 * Holds a status code, a message and a list of ProjectBean entries; project_size is a String.
 */
package cad.common.model;

import java.util.List;

public class ProjectsModel {

    public int status;
    public String msg;
    public List<ProjectBean> data;

    public static class ProjectBean {

        public int project_id;
        public String project_name;
        public String project_portrait;
        public String project_size;
        public String group_id;
    }
}
