/*
 * Holds a status code, a message and three lists from a single response.
 */
package cad.common.model;

import java.util.List;

public class MyProjectTeamModel {

    public int status;
    public String msg;
    /**
     * Uses PorjectInvitationBean, while the two lists below share MyProjectTeamBean.
     */
    public List<PorjectInvitationBean> dataInvitation;
    public List<MyProjectTeamBean> dataCreate;
    public List<MyProjectTeamBean> dataParticipate;

    public static class PorjectInvitationBean {

        public int member_id;
        public int project_id;
        public String project_name;
        public String project_phone;
        public String group_id;
        public String project_portrait;
    }

    /**
     * One shape serves both dataCreate and dataParticipate, so each entry carries both countCreate
     * and countParticipate.
     */
    public static class MyProjectTeamBean {

        public int project_id;
        public String project_name;
        public String group_id;
        public String project_portrait;
        public int countCreate;
        public int countParticipate;
    }
}
