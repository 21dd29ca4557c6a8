/*
 * Holds a status code, a message and a list of AgentBean records, each with ids, a name, a phone
 * and a portrait string.
 */
package cad.common.model;

import java.util.List;

public class AgentModel {

    public int status;
    public String msg;
    public List<AgentBean> data;


    public static class AgentBean {

        public int agent_id;
        public int user_id;
        public int first_project;
        public String user_portrait;
        public String user_name;
        public String user_phone;
    }
}
