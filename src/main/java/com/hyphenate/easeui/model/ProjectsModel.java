/*
 * Plain data holder: msg, an int status and a list of ProjectBean records with public fields.
 */
package com.hyphenate.easeui.model;

import java.util.List;

public class ProjectsModel {
    public String msg;
    public int status;
    public List<ProjectBean> data;


    public static class ProjectBean {
        public int project_id;
        public String project_name;
        public String project_portrait;
        public String group_id;
    }


}
